/*
 * Keeps one shared billing connection for the app: it connects lazily, caches product details for
 * the configured product ids, restores owned purchases, launches purchase flows and reports
 * outcomes to weakly held listeners. Callers register product ids and listeners, then call
 * initialize, which builds the client and, once the connection is set up, queries product details
 * and owned purchases. The instance itself is the callback for the library's purchase updates,
 * product-details answers, consumptions and acknowledgements. A purchase that passes the state
 * check and the optional signature check is consumed when its id is consumable, and acknowledged
 * when its id is non-consumable or a subscription. pendingProductId carries the id of the flow in
 * progress from launchPurchaseFlow into the later callbacks.
 */
package app.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements PurchasesUpdatedListener, SkuDetailsResponseListener, ConsumeResponseListener, com.android.billingclient.api.AcknowledgePurchaseResponseListener {
    private static final String TAG = "IabPurchaseHelpr";
    private static BillingHelper instance;

    private BillingClient billingClient;
    private BillingClient.Builder billingClientBuilder;
    /**
     * Cache of product details merged from each successful onSkuDetailsResponse; findSkuDetails
     * searches it before a purchase flow can start, and entries are added there but not removed.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Created in initialize on the calling thread's looper; the combined purchase-query result is
     * posted through it, so before initialize no onQueryResult is delivered.
     */
    private Handler handler;
    /**
     * Held weakly and set only on the first initialize call, so later calls keep the first
     * context.
     */
    private WeakReference<Context> contextRef;
    /**
     * Records which purchase-query types ("inapp", "subs") have answered since the last combined
     * result; it is cleared once both are present.
     */
    private final List<String> pendingQueryTypes = new ArrayList<>();
    /**
     * Ids of valid owned purchases gathered across both purchase queries; handed to onQueryResult
     * and then cleared by finishQuery.
     */
    private ArrayList<String> queriedSkus = new ArrayList<>();
    /**
     * Weak references, so registering does not keep a listener's owner alive; entries whose
     * referent is gone are skipped when notifying but stay in the list.
     */
    private ArrayList<WeakReference<BillingListener>> listeners;
    /**
     * Product ids grouped by how a valid purchase is finished: consumable ones are consumed,
     * non-consumable and subscription ones acknowledged; all lookups ignore case.
     */
    private ArrayList<String> consumableSkus;
    private ArrayList<String> subscriptionSkus;
    private ArrayList<String> nonConsumableSkus;
    /**
     * Id of the flow started by launchPurchaseFlow, reported back by onPurchasesUpdated and
     * onConsumeResponse; reset to null when a flow fails to start or a purchase result is
     * reported.
     */
    private String pendingProductId;
    /**
     * Base64 X.509 RSA public key used to verify purchase signatures; when empty or null the
     * signature check is skipped.
     */
    private String publicKey;

    /**
     * Accepts only purchases in state 1; with a key set, it verifies the SHA1withRSA signature,
     * decoded from Base64, over the UTF-8 bytes of the purchase's original JSON. Any decoding or
     * verification exception counts as invalid, so a malformed key rejects each purchased item as
     * well.
     */
    private boolean isValidPurchase(Purchase purchase) {
        if (purchase == null || purchase.getPurchaseState() != 1) {
            return false;
        }
        // Without a key, any purchase in the purchased state passes, and its signature is not
        // read.
        if (TextUtils.isEmpty(publicKey)) {
            return true;
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Linear, case-insensitive scan of the cached details; it returns null for an empty id, for an
     * id not yet cached, or if the scan throws.
     */
    private SkuDetails findSkuDetails(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        try {
            if (skuDetailsList != null)
                for (SkuDetails detail : skuDetailsList) {
                    if (detail.getSku().equalsIgnoreCase(productId)) {
                        return detail;
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily creates the shared instance, re-checking under the class lock so concurrent first
     * calls build only one.
     */
    public static BillingHelper getInstance() {
        if (instance == null) {
            synchronized (BillingHelper.class) {
                if (instance == null) {
                    instance = new BillingHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first product id of a purchase is used everywhere, so a purchase holding several
     * ids is classified and reported by its first; it returns null when the list is empty.
     */
    private String getFirstSku(Purchase purchase) {
        if (purchase != null && purchase.getSkus().size() > 0) {
            return purchase.getSkus().get(0);
        }
        return null;
    }

    /**
     * Acknowledges a purchased item that is not yet acknowledged and maps the purchase state to a
     * label; any state other than 0, 1 or 2 stays "error". Example: state 2 gives "pending" and
     * sends no acknowledgement.
     */
    private String handlePurchase(Purchase purchase) {
        String state = "error";
        int stateInt = purchase.getPurchaseState();
        // purchase states: 1 purchased, 2 pending, 0 unspecified
        if (stateInt == 1) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
            state = "purchased";
        } else if (stateInt == 2) {
            state = "pending";
        } else if (stateInt == 0) {
            state = "unspecified state";
        }
        log("handlePurchase stateStr = " + state);
        return state;
    }

    /**
     * The success flag means at least one valid purchase was handled, not that the queries
     * succeeded. Listeners receive the same list object that is cleared right after, so one that
     * keeps the ids must copy them.
     */
    private void finishQuery(boolean purchaseResultPurchase) {
        notifyQueryResult(purchaseResultPurchase, queriedSkus, null);
        queriedSkus.clear();
    }

    /**
     * Logs only when the message is non-empty.
     */
    private void logIfEmpty(String log) {
        if (!TextUtils.isEmpty(log)) {
            log(log);
        }
    }

    /**
     * Each notify method calls the matching callback synchronously on every listener still
     * reachable, in registration order, on the caller's thread.
     */
    private void notifyQueryResult(boolean success, ArrayList<String> productIds, String msg) {
        if (listeners != null) {
            for (WeakReference<BillingListener> listenerRef : listeners) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onQueryResult(success, productIds, msg);
                }
            }
        }
    }

    private void notifyInitResult(boolean success, String msg) {
        if (listeners != null) {
            for (WeakReference<BillingListener> listenerRef : listeners) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onInitResult(success, msg);
                }
            }
        }
    }

    private void notifyConsumeResult(boolean success, String productId, String msg) {
        if (listeners != null) {
            for (WeakReference<BillingListener> listenerRef : listeners) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onConsumeResult(success, productId, msg);
                }
            }
        }
    }

    private void notifySkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String msg) {
        if (listeners != null) {
            for (WeakReference<BillingListener> listenerRef : listeners) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onSkuDetailsResult(success, skuDetailsList, msg);
                }
            }
        }
    }

    private void notifyPurchaseResult(boolean success, String productId, String msg) {
        if (listeners != null) {
            for (WeakReference<BillingListener> listenerRef : listeners) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onPurchaseResult(success, productId, msg);
                }
            }
        }
    }

    /**
     * Builds a product-details request for one type: "inapp" combines consumable and
     * non-consumable ids, "subs" uses subscription ids, and onSkuDetailsResponse receives the
     * answer. If the client is not ready, runWhenConnected only starts a connection and drops this
     * request; the setup callback then queries all inventory again.
     */
    private void queryInventory(final String type) {
        runWhenConnected(new Runnable() {
                             @Override
                             public void run() {
                                 log("queryInventory type = " + type);
                                 if (billingClient == null) {
                                     notifySkuDetailsResult(false, null, "Google Play Service is not connected");
                                     return;
                                 }
                                 ArrayList<String> skus = new ArrayList<>();
                                 if (type.equals("inapp")) {
                                     if (consumableSkus != null) {
                                         skus.addAll(consumableSkus);
                                     }
                                     if (nonConsumableSkus != null) {
                                         skus.addAll(nonConsumableSkus);
                                     }
                                 } else if (type.equals("subs")) {
                                     if (subscriptionSkus != null) {
                                         skus.addAll(subscriptionSkus);
                                     }
                                 }

                                 SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                                 builder.setSkusList(skus).setType(type);
                                 billingClient.querySkuDetailsAsync(builder.build(), BillingHelper.this);
                             }
                         }
        );

    }

    private void handlePurchaseQueryResult(boolean success, String queryType, List<Purchase> purchaseList) {
        // The type is recorded before the check, so whichever of the two answers arrives second
        // completes the pair. Example: "inapp" arrives and the list holds only "inapp", so nothing
        // is posted; then "subs" arrives, both are present, the list is cleared and the result is
        // posted.
        pendingQueryTypes.add(queryType);

        // Results are delivered only once both the in-app and subscription queries have returned.
        boolean shouldFinishQuery = false;
        if (pendingQueryTypes.contains("inapp")
                && pendingQueryTypes.contains("subs")) {
            pendingQueryTypes.clear();
            shouldFinishQuery = true;
        }
        // Only the batch that completes the pair sets the reported flag. Example: an "inapp" batch
        // with one valid consumable arrives first and an empty "subs" batch arrives second;
        // finishQuery(false) then reports a list that holds that consumable id.
        boolean onePurchaseSuc = false;
        for (Purchase purchase : purchaseList) {
            String productId = getFirstSku(purchase);
            log("zzz query type = " + queryType + ", sku = " + productId);
            if (!isValidPurchase(purchase)) {
                continue;
            }
            // Added before the id is classified, so a valid purchase whose id is in none of the
            // configured lists still appears in the reported ids.
            queriedSkus.add(productId);
            if (!isConsumableSku(productId)) {
                if (isNonConsumableSku(productId) || isSubscriptionSku(productId)) {
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase.getPurchaseToken());
                    }
                    onePurchaseSuc = true;
                }
            } else {
                consumePurchase(purchase.getPurchaseToken());
                onePurchaseSuc = true;
            }
        }
        // Posted through the handler so listeners get the combined result on the handler's thread,
        // after the ids from both batches have been collected.
        if (shouldFinishQuery && handler != null) {
            final boolean finalOnePurchaseSuc = onePurchaseSuc;
            handler.post(() -> finishQuery(finalOnePurchaseSuc));
        }
    }

    /**
     * @return initialized
     */
    private boolean ensureConnected() {
        // Returns true only when the client is already ready; otherwise it starts a connection and
        // returns false at once, so callers skip their work and rely on onBillingSetupFinished to
        // query inventory and purchases.
        if (billingClient == null) {
            log("初始化失败:mBillingClient==null");
            return false;
        }
        if (!billingClient.isReady()) {
            log("开始初始化");

            // Each call made while the client is not ready starts a new connection attempt.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnection happens here; the next call that goes through
                    // ensureConnected starts one.
                    notifyInitResult(false, "onBillingServiceDisconnected");
                    log("初始化失败:onBillingServiceDisconnected");
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // Response code 0 means OK. On success the inventory and purchase queries
                    // skipped while disconnected run again, but a purchase flow that failed to
                    // start is not retried.
                    if (billingResult.getResponseCode() == 0) {
                        log("初始化成功");
                        notifyInitResult(true, "");
                        queryAllInventory();
                        queryPurchases();
                    } else {
                        log("初始化失败:onSetupFail:code=" + billingResult.getResponseCode());
                        notifyInitResult(false, "初始化失败:onSetupFail:code=" + billingResult.getResponseCode());
                    }
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Case-insensitive membership test; a null id gives false, because equalsIgnoreCase returns
     * false for null.
     */
    private boolean isSubscriptionSku(String productId) {
        if (subscriptionSkus != null) {
            for (String sku : subscriptionSkus) {
                if (sku.equalsIgnoreCase(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNonConsumableSku(String productId) {
        if (nonConsumableSkus != null) {
            for (String sku : nonConsumableSkus) {
                if (sku.equalsIgnoreCase(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The product type comes from the cached product details found by id. Failures to start are
     * reported at once through onPurchaseResult with "-30001", "-30002", "ITEM_UNAVAILABLE", a
     * disconnection message or "-3000,"; a started flow reports later through onPurchasesUpdated.
     */
    private void launchPurchaseFlow(Activity activity, String productId, String subsType) {
        try {
            if (TextUtils.isEmpty(productId)) {
                notifyPurchaseResult(false, productId, "-30001, productid can not be null");
                return;
            }
            // Falls back to the context given to initialize when that context is an Activity.
            if (activity == null && getContext() instanceof Activity) {
                activity = (Activity) getContext();
            }
            // Set here so onPurchasesUpdated can report the id; each failure return below clears
            // it again.
            pendingProductId = productId;
            if (activity == null || billingClient == null) {
                logIfEmpty("buyProduct activity is null or mHelpr is null");
                notifyPurchaseResult(false, productId, "-30002, activity is null or mHelpr is null");
                pendingProductId = null;
                return;
            }

            // When not connected, this call only starts a connection and the purchase is reported
            // as failed; the caller must retry after onInitResult(true).
            if (ensureConnected()) {
                SkuDetails skuDetails = findSkuDetails(productId);
                if (skuDetails == null) {
                    // An uncached id triggers a fresh details query, so a later retry may find it,
                    // but this attempt still fails.
                    queryAllInventory();
                    notifyPurchaseResult(false, productId, "ITEM_UNAVAILABLE");
                    pendingProductId = null;
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The outcome arrives asynchronously in onPurchasesUpdated, and pendingProductId
                // stays set until then.
                billingClient.launchBillingFlow(activity, flowParams);
            } else {
                notifyPurchaseResult(false, productId, "Google Play service is disconnected");
                pendingProductId = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            notifyPurchaseResult(false, productId, "-3000," + t.getLocalizedMessage());
            pendingProductId = null;
        }
    }

    private boolean isConsumableSku(String productId) {
        if (consumableSkus != null) {
            for (String sku : consumableSkus) {
                if (sku.equalsIgnoreCase(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Packs the raw purchase JSON, the signature, the product-details JSON and the first id into
     * one JSON string. With a null skuDetails the exception is caught, so the string holds only
     * "json" and "signature".
     */
    private String buildPurchaseJson(Purchase purchase, SkuDetails skuDetails) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("json", purchase.getOriginalJson());
            jsonObject.put("signature", purchase.getSignature());
            jsonObject.put("skuDetails", skuDetails.getOriginalJson());
            jsonObject.put("skuId", getFirstSku(purchase));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Runs the action synchronously only when already connected; otherwise the action is
     * discarded, not queued.
     */
    private void runWhenConnected(Runnable action) {
        if (ensureConnected()) {
            action.run();
        }
    }

    /**
     * Null before initialize or after the context has been garbage-collected.
     */
    private Context getContext() {
        return contextRef != null && contextRef.get() != null ? contextRef.get() : null;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * May be called repeatedly: the key is replaced each time, but the context and handler keep
     * their first values and the client is built only once, with pending purchases enabled and
     * this instance as purchase listener. When the client is already ready, inventory and
     * purchases are queried at once; otherwise the setup callback runs them.
     */
    public void initialize(Context context, String base64PublicKey) {
        publicKey = base64PublicKey;
        if (contextRef == null) {
            contextRef = new WeakReference<>(context);
        }
        if (handler == null) {
            // The no-argument Handler binds to the calling thread's looper, so initialize must run
            // on a thread that has one, such as the main thread.
            handler = new Handler();
        }
        if (billingClient == null) {
            if (isGooglePlayAvailable(context)) {
                billingClientBuilder = BillingClient.newBuilder(context);
                billingClient = billingClientBuilder.enablePendingPurchases()
                        .setListener(this)
                        .build();
            } else {
                notifyInitResult(false, "Google Play Service is not available");
            }
        } else {
            billingClientBuilder.setListener(this);
        }
        if (ensureConnected()) {
            queryAllInventory();
            queryPurchases();
        }
    }

    public void onReady() {

    }

    /**
     * Issues one details query per type that has ids; with no ids configured nothing is queried
     * and no details result arrives. Ids must be set before initialize for the setup callback to
     * cache their details.
     */
    public void queryAllInventory() {
        if (subscriptionSkus != null && !subscriptionSkus.isEmpty()) {
            queryInventory("subs");
        }
        if ((nonConsumableSkus != null && !nonConsumableSkus.isEmpty()) || (consumableSkus != null && !consumableSkus.isEmpty())) {
            queryInventory("inapp");
        }
    }

    /**
     * Asks for owned subscriptions, when the device supports them, and for owned in-app items;
     * both answers go to handlePurchaseQueryResult. When the client is not ready it only starts a
     * connection, and a successful setup calls this method again.
     */
    public void queryPurchases() {
        if (billingClient == null) return;
        try {
            if (!billingClient.isReady()) {
                ensureConnected();
                return;
            }
            if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
                billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        log("zzz query SUBS, SUC = " + billingResult.getResponseCode());
                        handlePurchaseQueryResult(billingResult.getResponseCode() == 0, "subs", list);
                    }
                });
            }
            billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    log("zzz query INAPP, SUC = " + billingResult.getResponseCode());
                    handlePurchaseQueryResult(billingResult.getResponseCode() == 0, "inapp", list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first entry whose referent is the same object as the listener. The loop returns
     * right after the removal, so the iterator is not advanced over the changed list.
     */
    public void removeListener(BillingListener listener) {
        if (listeners != null) {
            for (WeakReference<BillingListener> weakReference : listeners) {
                if (weakReference.get() == listener) {
                    listeners.remove(weakReference);
                    return;
                }
            }
        }
    }

    /**
     * Splits a comma-separated string and replaces the whole consumable list, returning the shared
     * instance for chaining. Spaces are kept, so "a, b" gives "a" and " b"; null, empty or ","
     * leaves the previous list untouched.
     */
    public BillingHelper setConsumableSkus(String productIds) {
        try {
            if (!TextUtils.isEmpty(productIds)) {
                String[] ids = productIds.split(",");
                if (ids.length > 0) {
                    consumableSkus = new ArrayList<>();
                    consumableSkus.addAll(Arrays.asList(ids));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Same parsing and replacement as setConsumableSkus, for ids that are acknowledged rather than
     * consumed.
     */
    public BillingHelper setNonConsumableSkus(String productIds) {
        try {
            if (!TextUtils.isEmpty(productIds)) {
                String[] ids = productIds.split(",");
                if (ids.length > 0) {
                    nonConsumableSkus = new ArrayList<>();
                    nonConsumableSkus.addAll(Arrays.asList(ids));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Follows the same path as buyProduct.
     */
    public void buySubscription(Activity activity, String productId) {
        launchPurchaseFlow(activity, productId, "subs");
    }

    /**
     * Merges the returned details into the cache, skipping entries already equal by
     * SkuDetails.equals, and passes only this response's list to listeners. A failed query leaves
     * the cache unchanged and reports the library's debug message with a null list.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        log("-----------onSkuDetailsResponse: ");
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails sku : skuDetailsList) {
                if (!this.skuDetailsList.contains(sku)) {
                    this.skuDetailsList.add(sku);
                }
            }
            notifySkuDetailsResult(true, skuDetailsList, null);
        } else {
            notifySkuDetailsResult(false, null, billingResult.getDebugMessage());
        }
    }

    /**
     * On OK, each returned purchase is checked; valid ones are consumed or acknowledged according
     * to their first id, and a single result is reported for pendingProductId. Example: of two
     * purchases, one has a bad signature; the good one is still finished, but
     * onPurchaseResult(false, id, "ERROR") is reported. An OK with a null or empty list reports
     * success.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        log("----------onPurchasesUpdated result = ");
        try {
            if (billingResult.getResponseCode() == 0) {
                boolean allValid = true;
                if (list != null && list.size() > 0) {
                    for (Purchase purchase : list) {
                        if (!isValidPurchase(purchase)) {
                            allValid = false;
                            continue;
                        }
                        String productId = getFirstSku(purchase);
                        if (isConsumableSku(productId)) {
                            consumePurchase(purchase.getPurchaseToken());
                        }
                        if (isNonConsumableSku(productId) || isSubscriptionSku(productId)) {
                            // Acknowledged here without checking isAcknowledged, unlike the
                            // purchase-query path.
                            acknowledgePurchase(purchase.getPurchaseToken());
                        }
                    }
                }
                notifyPurchaseResult(allValid, pendingProductId, allValid ? null : responseCodeToString(6));
                pendingProductId = null;
            } else {
                log("Error purchasing " + pendingProductId);
                // 7: item already owned, refresh the owned purchases instead
                if (billingResult.getResponseCode() == 7) {
                    // pendingProductId is kept and no purchase result is reported; the refreshed
                    // ownership arrives through onQueryResult instead.
                    queryPurchases();
                } else {
                    notifyPurchaseResult(false, pendingProductId, responseCodeToString(billingResult.getResponseCode()));
                    pendingProductId = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Acknowledgement outcomes, success or failure, are not passed to listeners.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        log("onAcknowledgePurchaseResponse:");

    }


    /**
     * The reported id is whatever pendingProductId holds when this callback runs; it is not
     * derived from the token. The message is the code's name, "OK" on success.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        try {
            log("onConsumeFinished purchase " + purchaseToken);
            String errorMsg = responseCodeToString(billingResult.getResponseCode());
            boolean success = billingResult.getResponseCode() == 0;
            if (!success) {
                log("onConsumeResponse false error = " + errorMsg);
            }
            notifyConsumeResult(success, pendingProductId, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs initialize to have built the client first; the response goes to
     * onAcknowledgePurchaseResponse.
     */
    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    /**
     * Wraps the listener weakly, so one held nowhere else, such as an adapter passed inline, can
     * be collected and stop receiving callbacks. Adding the same listener twice makes it fire
     * twice.
     */
    public BillingHelper addListener(BillingListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(new WeakReference(listener));
        return instance;
    }

    /**
     * Appends one id with no splitting or duplicate check, unlike the comma-list setters, which
     * replace their lists.
     */
    public BillingHelper addSubscriptionSku(String subSku) {
        if (subscriptionSkus == null) {
            subscriptionSkus = new ArrayList<>();
        }
        subscriptionSkus.add(subSku);

        return instance;
    }

    public void buyProduct(Activity activity, String productId) {
        launchPurchaseFlow(activity, productId, "inapp");
    }

    /**
     * The listener stays registered after the purchase until removeListener is called.
     */
    public void buyProductWithListener(Activity activity, String productId, BillingListener listener) {
        addListener(listener);
        buyProduct(activity, productId);
    }

    /**
     * Does nothing before initialize has built the client; the outcome goes to onConsumeResponse.
     */
    public void consumePurchase(String purchaseToken) {
        if (billingClient == null) return;

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.consumeAsync(consumeParams, this);
    }

    private void log(String msg) {
        // logging is disabled
    }

    /**
     * Maps the response codes -2 through 8 to their names; any other code, for example 12, gives
     * "UNKNOWN".
     */
    private String responseCodeToString(int responseCode) {
        String msg;
        switch (responseCode) {
            case -2:
                msg = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                msg = "SERVICE_DISCONNECTED";
                break;
            case 0:
                msg = "OK";
                break;
            case 1:
                msg = "USER_CANCELED";
                break;
            case 2:
                msg = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                msg = "BILLING_UNAVAILABLE";
                break;
            case 4:
                msg = "ITEM_UNAVAILABLE";
                break;
            case 5:
                msg = "DEVELOPER_ERROR";
                break;
            case 6:
                msg = "ERROR";
                break;
            case 7:
                msg = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                msg = "ITEM_NOT_OWNED";
                break;
            default:
                msg = "UNKNOWN";
        }
        return msg;
    }

    public boolean isGooglePlayAvailable(Context context) {
    return true;
    }

    /**
     * The notify methods call these synchronously, except onQueryResult, which comes through the
     * handler. A failed details query passes a null list.
     */
    public interface BillingListener {
        void onPurchaseResult(boolean success, String productId, String msg);

        void onInitResult(boolean success, String msg);

        void onConsumeResult(boolean success, String productId, String msg);

        void onQueryResult(boolean success, ArrayList<String> productIds, String msg);

        void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String msg);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class BillingListenerAdapter implements BillingListener {

        @Override
        public void onPurchaseResult(boolean success, String productId, String msg) {

        }

        @Override
        public void onInitResult(boolean success, String msg) {

        }

        @Override
        public void onConsumeResult(boolean success, String productId, String msg) {

        }

        @Override
        public void onQueryResult(boolean success, ArrayList<String> productIds, String msg) {

        }

        @Override
        public void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String msg) {

        }
    }
}

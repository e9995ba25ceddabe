/*
 * Sends a photo to the visual API for a cartoon-style conversion and returns the result through a
 * callback. processBitmapAsync starts a new thread that encodes the bitmap as Base64 and calls
 * sendRequest. sendRequest fills VolcCredentials and builds a form POST from the image, a fixed
 * Version and the Action and style fields from CartoonType.buildParams. It then signs the request
 * with RequestSigner and executes it. A 2xx reply whose JSON holds data.image is decoded and
 * passed to onSuccess; a non-2xx status, a missing field, unparsable JSON or a thrown exception
 * leads to onError.
 */
package com.velritia.photolab.api;

import android.graphics.Bitmap;

import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;

import com.velritia.photolab.api.auth.RequestSigner;
import com.velritia.photolab.api.auth.VolcCredentials;
import com.velritia.photolab.util.ImageBase64Codec;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartoonClient {


  /**
   * Both methods run on the worker thread that processBitmapAsync starts, not on the caller's
   * thread.
   */
  public interface CartoonCallback {
    public void onSuccess(Bitmap result);

    public void onError();
  }


  private static final String accessKey = "YOUR_ACCESS_KEY_ID";
  private static final String secretKey = "YOUR_SECRET_ACCESS_KEY";
  private static final String region = "cn-north-1";
  private static final String service = "cv";

  private static final String endpoint = "https://visual.volcengineapi.com";

  /**
   * System property that names another endpoint (for example a local replacement of the API); it is
   * read on every request, and without it the requests go to endpoint.
   */
  public static final String ENDPOINT_PROPERTY = "cartoon.endpoint";

  private static final String userAgent = "volc-sdk-java/v1.0.0";

  /**
   * Returns at once. A null callback is allowed, and all outcomes are then dropped. Any exception
   * from encoding, signing or the HTTP call is printed and reported as onError.
   */
  public static void processBitmapAsync(Bitmap bitmap, CartoonType type, CartoonCallback callback) {
    new Thread(() -> {
      try {
        String image_base64 = ImageBase64Codec.encodeToBase64(bitmap);
        sendRequest(image_base64, type, callback);
      } catch (Exception e) {
        e.printStackTrace();
        if (callback != null) {
          callback.onError();
        }
      }
    }).start();

  }


  /**
   * Failures before a response is read are thrown, not reported, so that processBitmapAsync's
   * catch calls onError.
   */
  private static void sendRequest(String image_base64, CartoonType type, CartoonCallback callback) throws Exception {
    VolcCredentials volCredentials = new VolcCredentials();
    volCredentials.setAccessKeyId(accessKey);
    volCredentials.setSecretAccessKey(secretKey);
    volCredentials.setRegion(region);
    volCredentials.setService(service);

    RequestSigner requestSigner = new RequestSigner();
    // The nested finally blocks close the response and the client even when execute or parsing
    // throws.
    CloseableHttpClient client = HttpClients.createDefault();
    try {
    HttpPost hRequest = new HttpPost();
    // The system property is read on each call, so changing it affects later requests without a
    // restart.
    hRequest.setURI(new URI(System.getProperty(ENDPOINT_PROPERTY, endpoint)));
    hRequest.setHeader("User-Agent", userAgent);

    List<BasicNameValuePair> formData = new ArrayList<BasicNameValuePair>();
    formData.add(new BasicNameValuePair("image_base64", image_base64));
    formData.add(new BasicNameValuePair("Version", "2020-08-26"));
    // Adds the Action field and, for most styles, a style field. For example, JP_CARTOON_HK adds
    // Action=JPCartoon and cartoon_type=hkcartoon.
    List<BasicNameValuePair> params = type.buildParams();
    formData.addAll(params);
    UrlEncodedFormEntity requestEntity =


            new UrlEncodedFormEntity(formData, "UTF-8");
    hRequest.setEntity(requestEntity); //设置body
    // Signing runs only after the URI, the header and the body are all set, so the signer is given
    // the finished request.
    requestSigner.sign(hRequest, volCredentials);
    cz.msebera.android.httpclient.client.methods.CloseableHttpResponse res = client.execute(hRequest);
    try {
    int statusCode = res.getStatusLine().getStatusCode();
    // Any status from 200 to 299 counts as success, for example 200 or 204.
    if (statusCode >= 200 && statusCode < 300) { // 200 ok
      Bitmap result = null;
      cz.msebera.android.httpclient.HttpEntity entity = res.getEntity();
      if (entity != null) {
        String resp = EntityUtils.toString(entity);
        try {
          JSONObject jsonObject = new JSONObject(resp);
          if (jsonObject.has("data")) {
            JSONObject data = jsonObject.getJSONObject("data");
            if (data.has("image")) {
              String base64Image = data.getString("image");
              // If decoding yields null, onSuccess still receives null, and the null check below
              // then also calls onError.
              result = ImageBase64Codec.decodeBase64(base64Image);
              if (callback != null) {
                callback.onSuccess(result);
              }
            }
          }
        } catch (JSONException e) {
          // A malformed body is only printed. result stays null, so onError follows below.
          e.printStackTrace();

        }
      }
      // The response and client are closed here before onError runs, and the finally blocks close
      // them again.
      res.close();
      client.close();
      if (result == null) {
        if (callback != null) {
          callback.onError();
        }
      }
    } else {
      if (callback != null) {
        callback.onError();
      }
    }
    } finally {
      res.close();
    }
    } finally {
      client.close();
    }

  }


  /**
   * Each constant carries the Action name sent to the API, which CartoonType.buildParams reads.
   */
  public enum CartoonAction {
    POTRAIT_EFFECT("PotraitEffect"),
    T3D_GAME_CARTOON("3DGameCartoon"),
    JP_CARTOON("JPCartoon"),
    IMAGE_STYLE_CONVERSION("ImageStyleConversion"),
    ;
    private final String value;

    CartoonAction(String value) {
      this.value = value;
    }
  }

  /**
   * Pairs an action with a style value. T3D_GAME_CARTOON has no style, so its typeParam is empty.
   */
  public enum CartoonType {
    POTRAIT_EFFECT_PIXAR(CartoonAction.POTRAIT_EFFECT, "pixar"),
    POTRAIT_EFFECT_3D(CartoonAction.POTRAIT_EFFECT, "3d_cartoon"),
    POTRAIT_EFFECT_ANGEL(CartoonAction.POTRAIT_EFFECT, "angel"),
    POTRAIT_EFFECT_DEMON(CartoonAction.POTRAIT_EFFECT, "demon"),
    POTRAIT_EFFECT_UKIYOE(CartoonAction.POTRAIT_EFFECT, "ukiyoe_cartoon"),
    POTRAIT_EFFECT_BOPU(CartoonAction.POTRAIT_EFFECT, "bopu_cartoon"),
    POTRAIT_EFFECT_AM(CartoonAction.POTRAIT_EFFECT, "amcartoon"),
    T3D_GAME_CARTOON(CartoonAction.T3D_GAME_CARTOON),
    JP_CARTOON_HEAD(CartoonAction.JP_CARTOON, "jpcartoon_head"),
    JP_CARTOON_GLOBAL(CartoonAction.JP_CARTOON, "jpcartoon"),
    JP_CARTOON_HK(CartoonAction.JP_CARTOON, "hkcartoon"),
    JP_CARTOON_CLASSIC(CartoonAction.JP_CARTOON, "classic_cartoon"),
    JP_CARTOON_TC(CartoonAction.JP_CARTOON, "tccartoon"),
    IMAGE_STYLE_CONVERSION_JZ(CartoonAction.IMAGE_STYLE_CONVERSION, "jzcartoon"),
    IMAGE_STYLE_CONVERSION_WATERCOLOR(CartoonAction.IMAGE_STYLE_CONVERSION, "watercolor_cartoon")
    ;
    private final CartoonAction action;
    private final String typeParam;

    CartoonType(CartoonAction action) {
      this.action = action;
      this.typeParam = "";
    }

    CartoonType(CartoonAction action, String string) {
      this.action = action;
      this.typeParam = string;
    }

    public List<BasicNameValuePair> buildParams() {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("Action", action.value));
      // POTRAIT_EFFECT and IMAGE_STYLE_CONVERSION send the style as "type", and JP_CARTOON sends
      // it as "cartoon_type". T3D_GAME_CARTOON falls to default, so it sends only Action and its
      // empty typeParam is never sent.
      switch (action) {
        case POTRAIT_EFFECT:
        case IMAGE_STYLE_CONVERSION:
          params.add(new BasicNameValuePair("type", typeParam));
          break;
        case JP_CARTOON:
          params.add(new BasicNameValuePair("cartoon_type", typeParam));
          break;
        default:
          break;
      }
      return params;
    }
  }
}

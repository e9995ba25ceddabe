/*
 * Provides blocking HTTP helpers. downloadBytes reads a whole URL body, and postForm uses a client
 * from createHttpClient to send a POST with its parameters in the query string, returning the body
 * of a 200 response. createHttpClient sets fixed timeouts and, when Wi-Fi is off, routes through
 * the proxy of the preferred APN read from the telephony content provider. Each client made by
 * postForm is shut down after its single request.
 */
package com.velritia.collage.util.net;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    /**
     * A 2-second socket read timeout, shorter than the 5-second connect timeout; both are applied
     * in createHttpClient.
     */
    private static final int SOCKET_TIMEOUT_MS = 2 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 5 * 1000;

    /**
     * Unlike ByteDownloader.downloadBytes, failures here are printed and swallowed, so a null
     * result means the download failed at some point, even partway through the read.
     */
    public static byte[] downloadBytes(String url) {
        byte[] outbytes = null;
        InputStream is = null;
        try {
            is = new URL(url).openStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = is.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            outbytes = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outbytes;
    }

    public static void getAsync(Activity act, String url,
                                HttpCallback httpCallback) {
    }

    public static void postAsync(Activity act, String url,
                                 HashMap<String, String> values, HttpCallback httpCallback) {
    }

    /**
     * 创建HTTP客户端，未开启WiFi时使用首选APN的代理
     * <p/>
     * TODO: HTTP处理太弱，需要增强
     */
    public static HttpClient createHttpClient(Context act) {
        BasicHttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);

        HttpClient client = new DefaultHttpClient(params);

        // Only whether Wi-Fi is enabled decides if the APN proxy is looked up.
        WifiManager wifiManager = (WifiManager) act
                .getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnable = wifiManager.isWifiEnabled();

        if (!isWifiEnable) {
            final Uri PREFERRED_APN_URI = Uri
                    .parse("content://telephony/carriers/preferapn");
            ContentResolver resolver = act.getContentResolver();
            Cursor cursor = resolver.query(PREFERRED_APN_URI, null, null, null,
                    null);

            // Only the first row of the preferred-APN query is used; a null or blank proxy column
            // leaves the client without a proxy.
            if (cursor != null && cursor.moveToFirst()) {
                String proxyHost = cursor.getString(cursor
                        .getColumnIndex("proxy"));
                if (proxyHost != null && proxyHost.trim().length() > 0) {
                    // The APN's port column is not read, so the proxy is always addressed on port
                    // 80.
                    HttpHost target = new HttpHost(proxyHost, 80);
                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, target);
                }
            }
            // Closed on every path through this branch, including when moveToFirst finds no row.
            if (cursor != null) {
                cursor.close();
            }
        }
        return client;
    }

    /**
     * 以POST方式请求，参数编码在URI的查询串中；成功时返回响应内容，否则返回null
     */
    public static byte[] postForm(Activity act, String schema, String host,
                                  int port, String baseuri, HashMap<String, String> args)
            throws URISyntaxException, ClientProtocolException, IOException {
        // UTF-8 is used both as the client's content charset and for encoding the query
        // parameters.
        String charset = "UTF-8";
        HttpClient client = createHttpClient(act);
        client.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, charset);
        client.getParams().setParameter(HTTP.CONTENT_ENCODING, charset);

        // 处理参数
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        // HashMap iteration decides parameter order, so the order in the query string is not
        // fixed; for example, {a=1, b=x y} becomes a=1&b=x+y in some order.
        for (String key : args.keySet()) {
            String value = args.get(key);
            values.add(new BasicNameValuePair(key, value));
        }

        // The parameters go into the URI query and the POST carries no body; the trailing null is
        // the fragment, and a port of 0 or less is left out of the URI.
        URI uri = URIUtils.createURI(schema, host, port, baseuri,
                URLEncodedUtils.format(values, charset), null);
        uri.toString();

        HttpPost post = new HttpPost(uri);

        // 返回结果
        byte[] bytes = null;
        try {
            HttpResponse response = client.execute(post);
            // Any status other than 200, or a 200 without an entity, gives a null result; network
            // errors propagate as the declared exceptions.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    bytes = EntityUtils.toByteArray(entity);
                }
            }
        } finally {
            // The client is single-use and is shut down once the request has completed or failed.
            client.getConnectionManager().shutdown();
        }
        return bytes;
    }
}

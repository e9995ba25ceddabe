package com.velritia.photolab.api.auth;

import com.velritia.photolab.util.JoinUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a cartoon API request the way the Volcengine OpenAPI checks it (HMAC-SHA256, signature
 * version 4). It sets the Host, Content-Type, X-Date and X-Content-Sha256 headers and an
 * Authorization header whose signature covers the method, path, query, those four headers and the
 * SHA-256 of the body. The body must be set before sign is called, since its hash is signed.
 */
public class RequestSigner {

  private static final String ALGORITHM = "HMAC-SHA256";
  private static final String TERMINATOR = "request";
  private static final String HEADER_DATE = "X-Date";
  private static final String HEADER_CONTENT_SHA256 = "X-Content-Sha256";

  public void sign(HttpPost request, VolcCredentials credentials) throws Exception {
    URI uri = request.getURI();
    HttpEntity entity = request.getEntity();
    byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);

    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String xDate = format.format(new Date());
    String shortDate = xDate.substring(0, 8);
    String contentSha256 = HexCodec.toHexStringDefault(sha256(body));

    // The host as the client will send it: the port is part of it when the URI names one.
    String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    request.setHeader("Host", host);
    Header contentType = entity == null ? null : entity.getContentType();
    if (contentType != null) {
      request.setHeader("Content-Type", contentType.getValue());
    }
    request.setHeader(HEADER_DATE, xDate);
    request.setHeader(HEADER_CONTENT_SHA256, contentSha256);

    List<String> names = new ArrayList<>();
    StringBuilder canonicalHeaders = new StringBuilder();
    for (String name : new String[]{"Content-Type", "Host", HEADER_CONTENT_SHA256, HEADER_DATE}) {
      Header header = request.getFirstHeader(name);
      if (header != null) {
        names.add(name.toLowerCase(Locale.US));
        canonicalHeaders.append(name.toLowerCase(Locale.US)).append(':').append(header.getValue().trim()).append('\n');
      }
    }
    String signedHeaders = JoinUtils.joinIterable(names, ';');

    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    String canonicalRequest = JoinUtils.joinArray(new Object[]{request.getMethod(), path,
            canonicalQuery(uri.getRawQuery()), canonicalHeaders, signedHeaders, contentSha256}, "\n");

    String credentialScope = JoinUtils.joinArray(new Object[]{shortDate, credentials.getRegion(),
            credentials.getService(), TERMINATOR}, "/");
    String stringToSign = JoinUtils.joinArray(new Object[]{ALGORITHM, xDate, credentialScope,
            HexCodec.toHexStringDefault(sha256(canonicalRequest.getBytes(HexCodec.UTF_8)))}, "\n");

    byte[] key = credentials.getSecretAccessKey().getBytes(HexCodec.UTF_8);
    for (String part : new String[]{shortDate, credentials.getRegion(), credentials.getService(), TERMINATOR}) {
      key = hmacSha256(key, part);
    }
    String signature = HexCodec.toHexStringDefault(hmacSha256(key, stringToSign));

    request.setHeader("Authorization", ALGORITHM + " Credential=" + credentials.getAccessKeyId() + "/"
            + credentialScope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
  }

  /**
   * The query's name=value pairs sorted, as they appear in the URI; an absent query is "".
   */
  private static String canonicalQuery(String rawQuery) {
    if (rawQuery == null || rawQuery.isEmpty()) {
      return "";
    }
    List<String> pairs = new ArrayList<>(Arrays.asList(rawQuery.split("&")));
    Collections.sort(pairs);
    return JoinUtils.joinIterable(pairs, '&');
  }

  private static byte[] sha256(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  private static byte[] hmacSha256(byte[] key, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(HexCodec.UTF_8));
  }
}

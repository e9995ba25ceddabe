package com.velritia.collage.util.net;

/**
 * 异步HTTP请求的回调: the listener that HttpUtils.getAsync/postAsync take. Both methods have empty
 * bodies and call nothing on it, so it declares no methods.
 */
public interface HttpCallback {
}

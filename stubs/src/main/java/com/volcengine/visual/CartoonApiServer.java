// Stand-in for the Volcengine Visual API (https://visual.volcengineapi.com), the cartoon web
// service CartoonClient posts to, which cannot be reached here. It is a small HTTP server on
// 127.0.0.1 that checks the request's HMAC-SHA256 (V4) signature against the access keys it was
// given, reads the form CartoonClient sends (Action, Version, image_base64 and the type or
// cartoon_type) and answers {"code":10000,"data":{"image":<base64 JPEG>},...} with a cartoon-like
// picture computed from the sent one: smoothed, colour-quantised, with dark edges. A bad request
// gets the API's error shapes: ResponseMetadata.Error for key, signature or action faults and
// {"code":50400,"data":null,"message":...} for a bad parameter or image. Point CartoonClient at it
// with the system property cartoon.endpoint=getEndpoint().
package com.volcengine.visual;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class CartoonApiServer implements Closeable {

    private static final String VERSION = "2020-08-26";
    private static final long MAX_CLOCK_SKEW_MILLIS = 15 * 60 * 1000L;
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/request, SignedHeaders=([^,]+), Signature=([0-9a-f]{64})");

    /** Colour levels per channel for each style; fewer levels give flatter, bolder areas. */
    private static final Map<String, Integer> STYLE_LEVELS = new HashMap<>();

    static {
        STYLE_LEVELS.put("pixar", 6);
        STYLE_LEVELS.put("3d_cartoon", 7);
        STYLE_LEVELS.put("angel", 5);
        STYLE_LEVELS.put("demon", 4);
        STYLE_LEVELS.put("ukiyoe_cartoon", 4);
        STYLE_LEVELS.put("bopu_cartoon", 5);
        STYLE_LEVELS.put("amcartoon", 6);
        STYLE_LEVELS.put("jpcartoon_head", 5);
        STYLE_LEVELS.put("jpcartoon", 5);
        STYLE_LEVELS.put("hkcartoon", 5);
        STYLE_LEVELS.put("classic_cartoon", 4);
        STYLE_LEVELS.put("tccartoon", 5);
        STYLE_LEVELS.put("jzcartoon", 4);
        STYLE_LEVELS.put("watercolor_cartoon", 8);
    }

    /** The parameter that names the style, per action; 3DGameCartoon takes none. */
    private static final Map<String, String> STYLE_PARAMETER = new HashMap<>();

    static {
        STYLE_PARAMETER.put("PotraitEffect", "type");
        STYLE_PARAMETER.put("ImageStyleConversion", "type");
        STYLE_PARAMETER.put("JPCartoon", "cartoon_type");
        STYLE_PARAMETER.put("3DGameCartoon", null);
    }

    private final HttpServer server;
    private final Map<String, String> secretKeys = new HashMap<>();

    private CartoonApiServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 at a free port that accepts requests signed with this key pair.
     */
    public static CartoonApiServer start(String accessKeyId, String secretAccessKey) throws IOException {
        return start(0, accessKeyId, secretAccessKey);
    }

    public static CartoonApiServer start(int port, String accessKeyId, String secretAccessKey) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CartoonApiServer apiServer = new CartoonApiServer(httpServer);
        apiServer.secretKeys.put(accessKeyId, secretAccessKey);
        httpServer.createContext("/", apiServer::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cartoon-api");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.start();
        return apiServer;
    }

    /** The address to give CartoonClient, e.g. http://127.0.0.1:41234 */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the server in the foreground: [port [accessKeyId secretAccessKey]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String accessKey = args.length > 2 ? args[1] : "YOUR_ACCESS_KEY_ID";
        String secretKey = args.length > 2 ? args[2] : "YOUR_SECRET_ACCESS_KEY";
        CartoonApiServer apiServer = start(port, accessKey, secretKey);
        System.out.println("-Dcartoon.endpoint=" + apiServer.getEndpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        long started = System.currentTimeMillis();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = readAll(in);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String action = params.get("Action");
            String version = params.get("Version");

            if (!"POST".equals(exchange.getRequestMethod())) {
                sendGatewayError(exchange, 405, requestId, action, version, 100007, "MethodNotAllowed",
                        "The request method is not allowed");
                return;
            }
            String signatureFault = checkSignature(exchange, body);
            if (signatureFault != null) {
                boolean unknownKey = signatureFault.startsWith("InvalidAccessKey");
                sendGatewayError(exchange, 401, requestId, action, version, unknownKey ? 100009 : 100010,
                        unknownKey ? "InvalidAccessKey" : "SignatureDoesNotMatch", signatureFault);
                return;
            }
            if (action == null || !STYLE_PARAMETER.containsKey(action) || !VERSION.equals(version)) {
                sendGatewayError(exchange, 404, requestId, action, version, 100008, "InvalidActionOrVersion",
                        "Could not find operation " + action + " for version " + version);
                return;
            }
            String styleParameter = STYLE_PARAMETER.get(action);
            String style = styleParameter == null ? "3d_cartoon" : params.get(styleParameter);
            if (style == null || !STYLE_LEVELS.containsKey(style)) {
                sendAlgorithmError(exchange, requestId, started, "Invalid Parameter: " + styleParameter + "=" + style);
                return;
            }
            String imageBase64 = params.get("image_base64");
            BufferedImage image = null;
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(imageBase64)));
                } catch (IllegalArgumentException | IOException e) {
                    image = null;
                }
            }
            if (image == null) {
                sendAlgorithmError(exchange, requestId, started, "Invalid Parameter: image_base64 is not a decodable image");
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The real service draws the result with its own trained style models; this stub only
            // applies a fixed filter (two box blurs, per-channel colour levels from STYLE_LEVELS,
            // dark Sobel edges), so the response has the service's JSON shape but the picture
            // looks nothing like its output.
            ImageIO.write(cartoonize(image, STYLE_LEVELS.get(style)), "jpg", jpeg);
            String json = "{\"code\":10000,\"data\":{\"image\":\"" + Base64.getEncoder().encodeToString(jpeg.toByteArray())
                    + "\"},\"message\":\"Success\",\"request_id\":\"" + requestId + "\",\"status\":10000,\"time_elapsed\":\""
                    + elapsed(started) + "\"}";
            send(exchange, 200, json);
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"code\":50500,\"data\":null,\"message\":\"Internal Error\",\"request_id\":\""
                    + requestId + "\",\"status\":50500,\"time_elapsed\":\"" + elapsed(started) + "\"}");
        }
    }

    /** null when the Authorization header is right for this request, else what is wrong. */
    private String checkSignature(HttpExchange exchange, byte[] body) {
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        Matcher m = authorization == null ? null : AUTHORIZATION.matcher(authorization);
        if (m == null || !m.matches()) {
            return "InvalidAccessKey: missing or malformed Authorization header";
        }
        String secretKey = secretKeys.get(m.group(1));
        if (secretKey == null) {
            return "InvalidAccessKey: unknown access key " + m.group(1);
        }
        String shortDate = m.group(2);
        String region = m.group(3);
        String service = m.group(4);
        List<String> signedHeaders = Arrays.asList(m.group(5).split(";"));
        String xDate = headers.getFirst("X-Date");
        if (xDate == null || !xDate.startsWith(shortDate) || !signedHeaders.contains("x-date")
                || !signedHeaders.contains("host")) {
            return "The X-Date and Host headers must be signed and match the credential scope";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(xDate);
            if (Math.abs(System.currentTimeMillis() - date.getTime()) > MAX_CLOCK_SKEW_MILLIS) {
                return "The request time " + xDate + " is too far from the server time";
            }
            String bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body));
            String sentHash = headers.getFirst("X-Content-Sha256");
            if (sentHash != null && !sentHash.equals(bodyHash)) {
                return "X-Content-Sha256 does not match the body";
            }
            StringBuilder canonicalHeaders = new StringBuilder();
            for (String name : signedHeaders) {
                String value = headers.getFirst(name);
                canonicalHeaders.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
            }
            String rawPath = exchange.getRequestURI().getRawPath();
            String canonicalRequest = String.join("\n", exchange.getRequestMethod(),
                    rawPath == null || rawPath.isEmpty() ? "/" : rawPath,
                    canonicalQuery(exchange.getRequestURI().getRawQuery()), canonicalHeaders.toString(),
                    m.group(5), bodyHash);
            String scope = shortDate + "/" + region + "/" + service + "/request";
            String stringToSign = String.join("\n", "HMAC-SHA256", xDate, scope,
                    hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8))));
            byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
            for (String part : new String[]{shortDate, region, service, "request"}) {
                key = hmac(key, part);
            }
            String expected = hex(hmac(key, stringToSign));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    m.group(6).getBytes(StandardCharsets.UTF_8))) {
                return "The request signature we calculated does not match the signature you provided";
            }
            return null;
        } catch (Exception e) {
            return "The request could not be verified: " + e.getMessage();
        }
    }

    /**
     * Smooths the picture, reduces each channel to a few levels and draws the edges (Sobel on the
     * smoothed luminance) dark, which gives flat colour areas with ink outlines.
     */
    static BufferedImage cartoonize(BufferedImage image, int levels) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        int[] smooth = boxBlur(boxBlur(rgb, width, height), width, height);
        float[] luma = new float[smooth.length];
        for (int i = 0; i < smooth.length; i++) {
            int c = smooth[i];
            luma[i] = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
        }
        float step = 255f / (levels - 1);
        int[] out = new int[smooth.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (edgeStrength(luma, width, height, x, y) > 96f) {
                    out[i] = 0x1a1a1a;
                    continue;
                }
                int c = smooth[i];
                int r = Math.round(Math.round(((c >> 16) & 0xff) / step) * step);
                int g = Math.round(Math.round(((c >> 8) & 0xff) / step) * step);
                int b = Math.round(Math.round((c & 0xff) / step) * step);
                out[i] = (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
            }
        }
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, width, height, out, 0, width);
        return result;
    }

    private static float edgeStrength(float[] luma, int width, int height, int x, int y) {
        int x0 = Math.max(0, x - 1), x1 = Math.min(width - 1, x + 1);
        int y0 = Math.max(0, y - 1), y1 = Math.min(height - 1, y + 1);
        float gx = luma[y0 * width + x1] + 2 * luma[y * width + x1] + luma[y1 * width + x1]
                - luma[y0 * width + x0] - 2 * luma[y * width + x0] - luma[y1 * width + x0];
        float gy = luma[y1 * width + x0] + 2 * luma[y1 * width + x] + luma[y1 * width + x1]
                - luma[y0 * width + x0] - 2 * luma[y0 * width + x] - luma[y0 * width + x1];
        return (float) Math.sqrt(gx * gx + gy * gy);
    }

    private static int[] boxBlur(int[] rgb, int width, int height) {
        int[] out = new int[rgb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= width) continue;
                        int c = rgb[yy * width + xx];
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * width + x] = ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    private void sendGatewayError(HttpExchange exchange, int status, String requestId, String action,
                                  String version, int codeN, String code, String message) throws IOException {
        send(exchange, status, "{\"ResponseMetadata\":{\"RequestId\":\"" + requestId + "\",\"Action\":\""
                + escape(action) + "\",\"Version\":\"" + escape(version) + "\",\"Service\":\"cv\",\"Region\":\"cn-north-1\","
                + "\"Error\":{\"CodeN\":" + codeN + ",\"Code\":\"" + code + "\",\"Message\":\"" + escape(message) + "\"}}}");
    }

    private void sendAlgorithmError(HttpExchange exchange, String requestId, long started, String message) throws IOException {
        send(exchange, 400, "{\"code\":50400,\"data\":null,\"message\":\"" + escape(message) + "\",\"request_id\":\""
                + requestId + "\",\"status\":50400,\"time_elapsed\":\"" + elapsed(started) + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String elapsed(long started) {
        return (System.currentTimeMillis() - started) + "ms";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        List<String> pairs = new ArrayList<>(Arrays.asList(rawQuery.split("&")));
        Collections.sort(pairs);
        return String.join("&", pairs);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}

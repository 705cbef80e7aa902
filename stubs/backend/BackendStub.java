/*
 * Stand-in for the library's back end, which can't be had here: the HTTP model server at
 * modelUrl and the WebSocket server at pushWs, both on one MockWebServer on 127.0.0.1. It keeps
 * sessions in memory and works out every answer from what arrives. Start it alone with
 * `main PORT`; the tests and the example start it in-process.
 */
package backend;

import com.gardadex.apirestful.ApiRESTful.ApiRESTfulUtil;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

public class BackendStub extends Dispatcher {
    public static final String SESSION_INIT_PATH = "/session/init";
    public final MockWebServer server = new MockWebServer();
    // sessionId to {sessionKey, sessionCard}
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub().start(Integer.parseInt(args[0]));
        System.out.println("modelUrl " + stub.modelUrl());
        System.out.println("pushWs   " + stub.pushWs());
    }

    public BackendStub start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String modelUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String pushWs() {
        return "ws://127.0.0.1:" + server.getPort() + "/push";
    }

    // sockets whose reply to the sign request checked out
    public int signedSockets() {
        int signed = 0;
        for (Socket socket : sockets) {
            signed += socket.signed ? 1 : 0;
        }
        return signed;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Socket());
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : request.getHeaders().names()) {
            headers.put(name, request.getHeader(name));
        }
        URI uri = URI.create(request.getPath());
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        return answer(request.getMethod(), uri.getPath(), query, headers, request.getBody().readByteArray());
    }

    // One call, from HTTP or from an APIMODELPROXY frame: path decoded, query as sent.
    private MockResponse answer(String method, String path, String query, Map<String, String> headers, byte[] body) {
        String authorization = String.valueOf(headers.get("Authorization"));
        if (path.equals(SESSION_INIT_PATH) && authorization.startsWith("session-init-v1/")) {
            return reply(200, sessionInit(authorization.split("/")[3]));
        }
        if (!signed(method, path, query, headers)) {
            return reply(403, error("AUTH_FAILED", "unknown session or wrong signature"));
        }
        if (path.startsWith("/echo")) {
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", method);
            echo.put("path", path);
            echo.put("query", pairs(query));
            echo.put("body", pairs(new String(body, StandardCharsets.UTF_8)));
            return reply(200, echo);
        }
        if (path.startsWith("/push/") && method.equals("POST")) {
            int reached = 0;
            for (Socket socket : sockets) {
                if (socket.signed) {
                    socket.send("MESSAGE " + path.substring("/push".length()) + " PUSH/1.0", newId(), body);
                    reached++;
                }
            }
            return reply(200, Collections.singletonMap("sockets", reached));
        }
        return reply(404, error("NOT_FOUND", "no route for " + path));
    }

    private Map<String, Object> sessionInit(String cardId) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, new String[]{sessionKey, cardId});
        Map<String, String> data = new LinkedHashMap<>();
        data.put("sessionId", sessionId);
        data.put("sessionKey", sessionKey);
        data.put("sessionCard", cardId);
        data.put("sessionPrefix", "x-app-");
        data.put("serverTime", String.valueOf(System.currentTimeMillis() / 1000));
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("type", "update");
        session.put("sessionData", data);
        return session;
    }

    // "app-auth-v2/{request_id}/{sessionId}/{cardId}/{utc}/{offset}/{header names}/{signature}",
    // rebuilt the way the client signs it, from what arrived.
    private boolean signed(String method, String path, String query, Map<String, String> headers) {
        String[] parts = String.valueOf(headers.get("Authorization")).split("/", -1);
        String[] session = sessions.get(parts.length == 8 && parts[0].equals("app-auth-v2") ? parts[2] : "");
        if (session == null) {
            return false;
        }
        List<String> canonicalHeaders = new ArrayList<>();
        for (String name : parts[6].split(";")) {
            if (!name.isEmpty()) {
                canonicalHeaders.add(ApiRESTfulUtil.urlEncode(name) + ":" + ApiRESTfulUtil.urlEncode(String.valueOf(headers.get(name))));
            }
        }
        List<String> queryPairs = new ArrayList<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                queryPairs.add(pair.trim());
            }
        }
        Collections.sort(canonicalHeaders);
        Collections.sort(queryPairs);
        String canonical = method + "\n" + ApiRESTfulUtil.urlEncodeExceptSlash(path) + "\n"
                + ApiRESTfulUtil.listArrayToString(queryPairs, "&") + "\n"
                + ApiRESTfulUtil.listArrayToString(canonicalHeaders, "\n");
        try {
            String signingKey = ApiRESTfulUtil.encodeHmacSHA256(
                    ApiRESTfulUtil.arrayToString(Arrays.copyOf(parts, 6), "/").getBytes(), session[0].getBytes());
            return ApiRESTfulUtil.encodeHmacSHA256(canonical.getBytes(), signingKey.getBytes()).equals(parts[7]);
        } catch (Exception e) {
            return false;
        }
    }

    // "a=1&b=2&a=3" as {a: [1, 3], b: [2]}
    private static Map<String, List<String>> pairs(String form) {
        Map<String, List<String>> pairs = new TreeMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf("=");
            try {
                String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                if (!pairs.containsKey(key)) {
                    pairs.put(key, new ArrayList<String>());
                }
                pairs.get(key).add(index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return pairs;
    }

    private static Map<String, String> error(String errorId, String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("errorId", errorId);
        error.put("message", message);
        return error;
    }

    private MockResponse reply(int code, Object json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(json));
    }

    private static Map<String, String> newId() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("request_id", UUID.randomUUID().toString());
        return headers;
    }

    // One client's socket, speaking the library's frames.
    private class Socket implements WebSocketListener {
        private WebSocket webSocket;
        private volatile boolean signed = false;
        // request_id of each sign request sent to this socket
        private final Set<String> signRequests = ConcurrentHashMap.newKeySet();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            sockets.add(this);
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            RowrawRes frame = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(message.bytes()));
            String requestId = frame.headers.get("request_id");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (frame.type.equals("response")) {
                // the reply to a sign request, signed over its method and path
                headers.putAll(frame.headers);
                if (signRequests.remove(requestId)) {
                    signed = signed("GET", "/v1_0/sign", "", headers);
                }
            } else if (frame.protocol.equals("APIMODELPROXY")) {
                Map<String, String> carried = gson.fromJson(frame.headers.get("headers"),
                        new TypeToken<Map<String, String>>() {}.getType());
                headers.putAll(carried == null ? new HashMap<String, String>() : carried);
                String[] pathQuery = frame.path.split("\\?", 2);
                MockResponse response = answer(frame.method, pathQuery[0], pathQuery.length > 1 ? pathQuery[1] : "",
                        headers, frame.body);
                send(response.getStatus().replace("HTTP/1.1", "APIMODELPROXY/1.0"),
                        Collections.singletonMap("request_id", requestId), response.getBody().readByteArray());
            } else {
                // PUSH: OPEN and PING
                send("PUSH/1.0 200 OK", Collections.singletonMap("request_id", requestId), new byte[0]);
                if (frame.method.equals("OPEN")) {
                    Map<String, String> sign = newId();
                    sign.put("method", "GET");
                    sign.put("path", "/v1_0/sign");
                    signRequests.add(sign.get("request_id"));
                    send("PING /v1_0/sign PUSH/1.0", sign, new byte[0]);
                }
            }
        }

        synchronized void send(String start, Map<String, String> headers, byte[] body) {
            try {
                webSocket.sendMessage(RequestBody.create(WebSocket.BINARY,
                        ApiRESTfulUtil.joinDataHeaderAndDataBody(start, headers, body)));
            } catch (IOException e) {
                sockets.remove(this);
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            sockets.remove(this);
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            sockets.remove(this);
        }
    }
}

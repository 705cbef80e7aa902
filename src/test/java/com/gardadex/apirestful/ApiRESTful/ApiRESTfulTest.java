/*
 * Runs ApiRESTful in HTTP mode, with the service flag false, under Robolectric against
 * BackendStub's echo server. It covers the singleton and the factory, configuration setters and
 * getters, session setup and its encrypted storage, and failure paths. It also covers every verb
 * and overload, the event emitter, and the query and signing rules of ApiRESTfulCommon. Each test
 * resets the singletons, starts a fresh stub and points the client at it. Replies arrive
 * asynchronously, so tests wait with waitFor on Reply counts. The stub's recorded requests are
 * drained with takeRequest to check what went over the wire.
 */
package com.gardadex.apirestful.ApiRESTful;

import static com.gardadex.apirestful.ApiRESTful.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardadex.apirestful.Api;
import com.gardadex.apirestful.ApiFactory;
import com.gardadex.apirestful.ApiRESTful.HostSupport.Reply;
import com.gardadex.apirestful.Beans.RowrawRes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStub;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ApiRESTfulTest {
    private final BackendStub stub = new BackendStub();
    private ApiRESTful api;

    @Before
    public void setUp() throws Exception {
        // Without the reset, the singleton of an earlier test, with its old model URL and session,
        // would be returned.
        HostSupport.resetSingletons();
        stub.start(0);
        api = ApiRESTful.getApiRESTful(RuntimeEnvironment.getApplication(), false);
        api.setModelUrl(stub.modelUrl());
    }

    @After
    public void tearDown() throws Exception {
        stub.server.shutdown();
    }

    /**
     * Builds a one-entry mutable map for the query and data arguments.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void clientIsOneInstanceThatTheFactoryHandsOut() throws Exception {
        HostSupport.resetSingletons();
        // With no instance made yet, the factory throws ApiRESTfulException instead of creating
        // one.
        assertThrows(ApiRESTfulException.class, ApiFactory::createApi);
        ApiRESTful first = ApiRESTful.getApiRESTful(RuntimeEnvironment.getApplication(), false);
        // A second getApiRESTful returns the same instance even with a different mode flag.
        assertSame(first, ApiRESTful.getApiRESTful(RuntimeEnvironment.getApplication(), true));
        assertSame(first, ApiFactory.createApi());
        // after destroy the next call makes a new, working instance
        first.destroy();
        ApiRESTful second = ApiRESTful.getApiRESTful(RuntimeEnvironment.getApplication(), false);
        assertNotSame(first, second);
        second.setModelUrl(stub.modelUrl());
        assertSame(second, ApiFactory.createApi());
    }

    @Test
    public void configurationIsKeptAndUsed() throws Exception {
        final AtomicInteger seen = new AtomicInteger();
        // Counts each request that passes through the client built from this builder.
        api.setOKHttpClientBuider(new OkHttpClient.Builder().addInterceptor(chain -> {
            seen.incrementAndGet();
            return chain.proceed(chain.request());
        }));
        api.setSessionInitPath("/session/init");
        api.setHeadersPrefix("x-test-");
        api.setPushWs(stub.pushWs());
        api.setAutoToWs(true);
        api.setUseProxy(false);
        api.setConfigDir("/conf");
        // setCardId accepts only letters, digits, '_' and '-', because the card id becomes one
        // '/'-separated field of Authorization; "device/8" is rejected and "device-7" is kept.
        assertTrue(api.setCardId("device-7"));
        assertFalse(api.setCardId("device/8"));
        assertEquals(stub.modelUrl(), api.getModelUrl());
        assertEquals("/session/init", api.getSessionInitPath());
        assertEquals("x-test-", api.getHeadersPrefix());
        assertEquals(stub.pushWs(), api.getPushWs());
        assertTrue(api.isAutoToWs());
        assertEquals("/conf", api.getConfigDir());

        // without a service autoToWs changes nothing: the call goes over HTTP, through the builder
        Reply reply = new Reply();
        api.get("/echo", reply);
        waitFor(() -> reply.count() == 1);
        assertEquals(1, reply.ok.size());
        // Two requests went through the builder: the session setup that the call triggered, then
        // the call itself.
        assertEquals(2, seen.get());
        // The card id set above is carried into the session data.
        assertEquals("device-7", api.getSessionDataMap().get("card_Id"));
    }

    @Test
    public void sessionIsSetUpAndStoredEncrypted() throws Exception {
        final List<String> events = new ArrayList<>();
        api.sessionInit(HostSupport.recordSession(events));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("succeed"), events);

        Map<String, String> session = api.getSessionDataMap();
        // Id and key are 32 lowercase hex characters; the expiry is in seconds, so it is compared
        // with the current millis divided by 1000.
        assertTrue(session.get("session_Id").matches("[0-9a-f]{32}"));
        assertTrue(session.get("session_key").matches("[0-9a-f]{32}"));
        assertEquals("x-app-", session.get("headers_prefix"));
        assertTrue(Long.parseLong(session.get("session_expires_time")) > System.currentTimeMillis() / 1000);
        assertEquals(session.get("session_Id"), api.getSessionDataJo().getString("session_Id"));
        // The raw SharedPreferences contents must not contain the session id in plain text, which
        // shows it is stored encrypted.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PreferenceAppService.HTTP_DATA, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains(session.get("session_Id")));
    }

    @Test
    public void sessionInitAgainstAClosedPortReachesFail() throws Exception {
        // Bind to port 0 to get a free port, then close it so the model URL points at a port with
        // no listener.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        api.setModelUrl("http://127.0.0.1:" + socket.getLocalPort());
        final List<RowrawRes> sessionFails = new ArrayList<>();
        api.sessionInit(new SessionInitCallBack() {
            @Override
            public void onSessionInitSucceed() {
            }

            @Override
            public void onSessionInitFail(RowrawRes res) {
                sessionFails.add(res);
            }
        });
        Reply reply = new Reply();
        api.get("/echo", reply);
        waitFor(() -> reply.count() == 1);
        assertEquals(1, sessionFails.size());
        // The call waited for the failed session: one session failure is reported, and the call
        // fails with status "0" and "UNKNOW_ERROR" instead of an HTTP status.
        assertEquals("0", reply.failed.get(0).status);
        assertEquals("UNKNOW_ERROR", reply.failed.get(0).statusText);
    }

    @Test
    public void fromTheFourthSessionInitFailureTheRetrySignsWithTheDefaults() throws Exception {
        final List<String> events = new ArrayList<>();
        SessionInitCallBack record = HostSupport.recordSession(events);
        api.sessionInit(record);
        waitFor(() -> events.size() == 1);
        // The first init succeeded and its request was signed with "0", since no session existed
        // yet.
        String sessionId = api.getSessionDataMap().get("session_Id");
        // From here the init path has no route, so every retry of the second init fails.
        api.setSessionInitPath("/nowhere");
        api.sessionInit(record);
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("succeed", "fail"), events);
        List<String> signedWith = new ArrayList<>();
        for (int i = stub.server.getRequestCount(); i > 0; i--) {
            // The third '/'-separated field of Authorization holds the session id used to sign.
            signedWith.add(stub.server.takeRequest().getHeader("Authorization").split("/")[2]);
        }
        // The first init is signed with "0". The second init makes six attempts: four signed with
        // the existing id, then, after the fourth failure, two signed with the default "0", before
        // fail is reported.
        assertEquals(Arrays.asList("0", sessionId, sessionId, sessionId, sessionId, "0", "0"), signedWith);
    }

    @Test
    public void everyVerbAndOverloadReachesTheServer() throws Exception {
        // The space and the '&' test encoding: the echo must return them decoded as "a b" and
        // "1&2".
        Map<String, Object> query = map("q", "a b");
        Map<String, Object> data = map("d", "1&2");
        Map<String, String> headers = new HashMap<>();
        headers.put("x-app-trace", "t1");
        List<Reply> replies = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (Api.Method method : Api.Method.values()) {
            // Eight replies per verb: four verb-specific overloads, then three request overloads
            // and fullRequest.
            Reply[] r = {new Reply(), new Reply(), new Reply(), new Reply(), new Reply(), new Reply(), new Reply(), new Reply()};
            switch (method) {
                case GET:
                    api.get("/echo", query, data, headers, r[0]);
                    api.get("/echo", data, headers, r[1]);
                    api.get("/echo", data, r[2]);
                    api.get("/echo", r[3]);
                    break;
                case POST:
                    api.post("/echo", query, data, headers, r[0]);
                    api.post("/echo", data, headers, r[1]);
                    api.post("/echo", data, r[2]);
                    api.post("/echo", r[3]);
                    break;
                case PUT:
                    api.put("/echo", query, data, headers, r[0]);
                    api.put("/echo", data, headers, r[1]);
                    api.put("/echo", data, r[2]);
                    api.put("/echo", r[3]);
                    break;
                case DELETE:
                    api.delete("/echo", query, data, headers, r[0]);
                    api.delete("/echo", data, headers, r[1]);
                    api.delete("/echo", data, r[2]);
                    api.delete("/echo", r[3]);
                    break;
            }
            api.request(method, "/echo", query, data, headers, r[4]);
            api.request(method, "/echo", data, headers, r[5]);
            api.request(method, "/echo", data, r[6]);
            api.fullRequest(method, "/echo", query, data, headers, r[7]);
            // GET sends its data in the query, the others in the body
            String dataIn = method == Api.Method.GET ? "query" : "body";
            // Each expected entry is the method, the echoed query JSON, '|' and the body JSON.
            // With both maps given, a GET puts d and q together in the query; other verbs keep q
            // in the query and put d in the body.
            String both = method == Api.Method.GET
                    ? "{\"d\":[\"1&2\"],\"q\":[\"a b\"]}|{}" : "{\"q\":[\"a b\"]}|{\"d\":[\"1&2\"]}";
            String dataOnly = dataIn.equals("query") ? "{\"d\":[\"1&2\"]}|{}" : "{}|{\"d\":[\"1&2\"]}";
            expected.addAll(Arrays.asList(method + both, method + dataOnly, method + dataOnly, method + "{}|{}",
                    method + both, method + dataOnly, method + dataOnly, method + both));
            replies.addAll(Arrays.asList(r));
        }
        // Waits until every reply has a result; arrival order does not matter because results are
        // read back in call order.
        waitFor(() -> {
            for (Reply reply : replies) {
                if (reply.count() == 0) {
                    return false;
                }
            }
            return true;
        });
        List<String> got = new ArrayList<>();
        for (Reply reply : replies) {
            JSONObject echo = reply.json();
            assertEquals("/echo", echo.getString("path"));
            got.add(echo.getString("method") + echo.get("query") + "|" + echo.get("body"));
        }
        assertEquals(expected, got);
    }

    @Test
    public void failuresReachFailAndAForbiddenCallRenewsTheSession() throws Exception {
        Reply missing = new Reply();
        api.get("/nowhere", missing);
        waitFor(() -> missing.count() == 1);
        assertEquals("404", missing.failed.get(0).status);
        assertEquals("NOT_FOUND", missing.failed.get(0).statusText);
        // An unknown route reaches fail with the HTTP status, the status text and the server's
        // errorMsg.
        assertEquals("no route for /nowhere", missing.failed.get(0).errorMsg);
        String firstSession = api.getSessionDataMap().get("session_Id");

        // a restarted server no longer knows the session: 403, a new session, the call again
        BackendStub restarted = new BackendStub().start(0);
        try {
            api.setModelUrl(restarted.modelUrl());
            Reply renewed = new Reply();
            api.post("/echo", map("k", "v"), renewed);
            waitFor(() -> renewed.count() == 1);
            assertEquals("{\"k\":[\"v\"]}", renewed.json().get("body").toString());
            // The session was renewed with a new id.
            assertNotEquals(firstSession, api.getSessionDataMap().get("session_Id"));
            // Three requests reached the new server: the rejected call, the session setup and the
            // repeated call.
            assertEquals(3, restarted.server.getRequestCount());
        } finally {
            restarted.server.shutdown();
        }
    }

    /**
     * Records the listener's name and the event's path, so the order of entries shows which
     * callback ran when.
     */
    private static EventEmitterRowrawResCallback listener(final List<String> heard, final String name) {
        return new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes rowrawRes) {
                heard.add(name + rowrawRes.path);
            }
        };
    }

    @Test
    public void eventsReachTheirListeners() {
        List<String> heard = new ArrayList<>();
        EventEmitterRowrawResCallback a = listener(heard, "a");
        EventEmitterRowrawResCallback b = listener(heard, "b");
        RowrawRes res = new RowrawRes();
        res.path = "/1";
        // Both a and b listen to "a" in that order, and the array forms listen to "x::y", the once
        // form only once. emit("x") reaches neither array listener, and once("z") fires only on
        // the first "z". That gives a/1, b/1, once/1, on/1, on/1, z/1.
        api.on("a", a);
        api.on("a", b);
        api.once(new String[]{"x", "y"}, listener(heard, "once"));
        api.on(new String[]{"x", "y"}, listener(heard, "on"));
        api.once("z", listener(heard, "z"));
        api.emit("a", res);
        api.emit("x::y", res);
        api.emit("x::y", res);
        api.emit("x", res);
        api.emit("z", res);
        api.emit("z", res);
        assertEquals(Arrays.asList("a/1", "b/1", "once/1", "on/1", "on/1", "z/1"), heard);

        heard.clear();
        // removeListener(a) and off(b) each drop one callback, so only the first emit, with b
        // still registered, is heard.
        api.removeListener(a);
        api.emit("a", res);
        api.off(b);
        api.emit("a", res);
        api.on("a", a);
        // off("x::y") and removeListener("a") drop every listener of that event name, including a,
        // which was added again just before.
        api.off("x::y");
        api.emit("x::y", res);
        api.removeListener("a");
        api.emit("a", res);
        assertEquals(Arrays.asList("b/1"), heard);
        api.on("c", a);
        // offAll and removeAllListener each clear every event, so neither c nor d is heard and the
        // list keeps its single b/1.
        api.offAll();
        api.on("d", a);
        api.removeAllListener();
        api.emit("c", res);
        api.emit("d", res);
        assertEquals(1, heard.size());
    }

    @Test
    public void queryJoiningAndSigningRules() throws Exception {
        // apiJsonDataRun appends the query to one already in the path
        Reply reply = new Reply();
        // The query map's x=1 is appended to the path's own y=2, and the echo lists both.
        api.get("/echo?y=2", map("x", "1"), new HashMap<String, Object>(), new HashMap<String, String>(), reply);
        waitFor(() -> reply.count() == 1);
        assertEquals("{\"x\":[\"1\"],\"y\":[\"2\"]}", reply.json().get("query").toString());
        // a pair without '=' is signed and sent with an empty value
        Reply flag = new Reply();
        // A pair without '=' survives signing and arrives as flag with an empty value.
        api.get("/echo?flag&y=2", flag);
        waitFor(() -> flag.count() == 1);
        assertEquals("{\"flag\":[\"\"],\"y\":[\"2\"]}", flag.json().get("query").toString());

        // getSign: query pairs sorted, fixed header names, only the four signed
        ApiRESTfulCommon common = new ApiRESTfulCommon();
        common.modelUrl = "http://model.test:81";
        ApiCallback call = new Reply();
        call.method = "post";
        call.path = "echo/a b?c=3&a=1";
        call.query = "b=2";
        call.data = map("z", "0");
        call.headers = new HashMap<>();
        call.headers.put("authorization", "old");
        call.headers.put("content-type", "text/plain");
        call.headers.put("X-Other", " v ");
        // The method is upper-cased, and a leading '/' is added to the path. The path's query is
        // moved out and merged with call.query into the sorted "a=1&b=2&c=3", and the data is
        // form-encoded as the body "z=0". The port 81 is taken from the model URL, header names
        // are canonicalized and values trimmed. Content-Length is 3 for the three body bytes.
        common.getSign(call);
        assertEquals("POST", call.method);
        assertEquals("/echo/a b", call.path);
        assertEquals("a=1&b=2&c=3", call.query);
        assertEquals("z=0", new String(call.body));
        assertEquals(81, call.port);
        assertEquals("model.test", call.headers.get("Host"));
        assertEquals("text/plain", call.headers.get("Content-Type"));
        assertEquals("3", call.headers.get("Content-Length"));
        assertEquals(ApiRESTfulUtil.getMD5ToBase64("z=0".getBytes()), call.headers.get("Content-Md5"));
        assertEquals("v", call.headers.get("X-Other"));
        // Authorization begins with app-auth-v2 and the request id. Field 6 lists exactly the four
        // signed header names. Field 7 is 64 uppercase hex characters, the length of a hex
        // HMAC-SHA256.
        String[] authorization = call.headers.get("Authorization").split("/");
        assertEquals("app-auth-v2", authorization[0]);
        assertEquals(call.request_id, authorization[1]);
        assertEquals(new HashSet<>(Arrays.asList("host", "content-length", "content-type", "content-md5")),
                new HashSet<>(Arrays.asList(authorization[6].split(";"))));
        assertTrue(authorization[7].matches("[0-9A-F]{64}"));

        // queryToString joins pairs with '&', nested maps included
        Map<Object, Object> nested = new LinkedHashMap<>();
        nested.put("b", 2);
        nested.put("c", 3);
        Map<Object, Object> query = new LinkedHashMap<>();
        query.put("a", 1);
        query.put("n", nested);
        // queryToString flattens the nested map to the same level, so a=1 is followed by b=2 and
        // c=3 in the LinkedHashMaps' insertion order.
        assertEquals("a=1&b=2&c=3", common.queryToString(query));
    }
}

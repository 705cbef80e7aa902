/*
 * Runs ApiRESTful in service mode under Robolectric against BackendStub. Each test first resets
 * the singletons and starts the stub. It then creates ApiRESTfulService and registers that
 * service's binder as the answer to bindService for this Intent. Finally it gets the client with
 * the service flag set and points it at the stub's model URL and push socket address. Tests drive
 * calls, session setup, push and the service's own requestWs, then wait with waitFor until the
 * callbacks have recorded their results. serviceCommon reads the configuration held on the service
 * side, which shows what crossed the bind. The service is destroyed and the stub's server shut
 * down after each test.
 */
package com.gardadex.apirestful.ApiRESTful;

import static com.gardadex.apirestful.ApiRESTful.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.gardadex.apirestful.ApiRESTful.HostSupport.Reply;
import com.gardadex.apirestful.Beans.RowrawRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendStub;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

/**
 * Robolectric supplies the Application, the main looper and the shadow that answers bindService;
 * the HTTP and socket traffic goes to the stub's server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRESTfulServiceTest {
    private final BackendStub stub = new BackendStub();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same Intent builds the service and is registered as the bind answer, so the shadow hands
     * this controller's binder to a bind for ApiRESTfulService.
     */
    private final Intent intent = new Intent(app, ApiRESTfulService.class);
    /**
     * Holds the one service instance whose binder the library receives; getServerCommon on it
     * exposes the service-side configuration.
     */
    private ServiceController<ApiRESTfulService> controller;
    private ApiRESTful api;

    // The host's part: the service is created first, as a restarted sticky service is, and its
    // binder is what bindService hands back.
    @Before
    public void setUp() throws Exception {
        // Clears the process-wide instances of an earlier test; getApiRESTful would otherwise hand
        // back the earlier client with its old URL and bindings.
        HostSupport.resetSingletons();
        stub.start(0);
        // create() only, no bind: the connection comes from the library's own bindService,
        // answered by the shadow registered below.
        controller = Robolectric.buildService(ApiRESTfulService.class, intent).create();
        // as on Android, an unbind does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ApiRESTfulService.class), controller.get().onBind(intent));
        // true selects service mode, so from here the client starts and binds the service;
        // aCallMadeBeforeTheBindWaitsForIt relies on the bind not being complete yet on return.
        api = ApiRESTful.getApiRESTful(app, true);
        api.setModelUrl(stub.modelUrl());
        api.setPushWs(stub.pushWs());
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        stub.server.shutdown();
    }

    /**
     * Reads the service's copy of the configuration, not the client's, so a test sees what
     * actually reached the service.
     */
    private ApiRESTfulCommon serviceCommon() {
        return controller.get().getServerCommon();
    }

    /**
     * Registers a listener that records each delivered body as text; CopyOnWriteArrayList because
     * the callback and waitFor may touch the list from different threads.
     */
    private List<String> listen(String event) {
        final List<String> heard = new CopyOnWriteArrayList<>();
        api.on(event, new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes rowrawRes) {
                heard.add(rowrawRes.bodyToString());
            }
        });
        return heard;
    }

    @Test
    public void aCallMadeBeforeTheBindWaitsForIt() throws Exception {
        // Getting the client in service mode already started the service, before any call was
        // made.
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        final List<String> session = new CopyOnWriteArrayList<>();
        api.sessionInit(HostSupport.recordSession(session));
        Reply reply = new Reply();
        api.get("/echo", Collections.<String, Object>singletonMap("q", "1"), reply);
        // The bind is not complete yet, so the call is held and no reply has arrived when get
        // returns.
        assertEquals(0, reply.count());
        waitFor(() -> reply.count() == 1 && session.size() == 1);
        assertEquals(Collections.singletonList("succeed"), session);
        assertEquals("{\"q\":[\"1\"]}", reply.json().get("query").toString());
        // The model URL set before the bind was passed on to the service once it connected.
        assertEquals(stub.modelUrl(), serviceCommon().modelUrl);

        // serverRestart shows as a stop followed by a start of the same component; serverStop then
        // adds one more stop.
        api.serverRestart();
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        api.serverStop();
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // destroy unbinds once; the later serverUnbind adds no second unbind, so the count stays
        // at 1.
        api.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        api.serverUnbind();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aReconnectSendsNoQueuedCallAgain() throws Exception {
        Reply first = new Reply();
        api.get("/echo", first);
        waitFor(() -> first.count() == 1);
        // the service's process dies; the library binds again and the host connects it
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(intent.getComponent());
        shadowOf(Looper.getMainLooper()).idle();
        Reply second = new Reply();
        api.get("/echo", second);
        waitFor(() -> second.count() == 1);
        // Runs the looper and sleeps past 300 ms of delayed work; first must still have exactly
        // one result, so the reconnect did not resend a call that had already completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.count());
    }

    @Test
    public void aSocketThatClosesOrFailsFailsEveryWaitingCall() throws Exception {
        // a server that closes each socket on its first frame: the session request, over the
        // socket, fails each time, and so does the call that waits for it
        MockWebServer closing = new MockWebServer();
        // Every request is upgraded to a socket whose listener closes it, with code 1000, on the
        // first message it reads.
        closing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    private WebSocket socket;

                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        socket = webSocket;
                    }

                    @Override
                    public void onMessage(ResponseBody message) throws IOException {
                        message.close();
                        socket.close(1000, "bye");
                    }

                    @Override
                    public void onFailure(IOException e, Response response) {
                    }

                    @Override
                    public void onPong(Buffer payload) {
                    }

                    @Override
                    public void onClose(int code, String reason) {
                    }
                });
            }
        });
        closing.start(InetAddress.getByName("127.0.0.1"), 0);
        api.setPushWs("ws://127.0.0.1:" + closing.getPort() + "/push");
        api.setAutoToWs(true);
        Reply reply = new Reply();
        // With autoToWs the call waits for the session, which is tried over the socket; the socket
        // closes, the session fails and the waiting call fails with status "0".
        api.get("/echo", reply);
        waitFor(() -> reply.count() == 1);
        assertEquals("0", reply.failed.get(0).status);
        closing.shutdown();

        // connecting fails: a request that a failed one's callback sends is failed once too
        ServerSocket port = new ServerSocket(0);
        // Binding port 0 picks a free port; closing it leaves a port number with no listener, so
        // the connection is refused.
        port.close();
        api.setPushWs("ws://127.0.0.1:" + port.getLocalPort() + "/push");
        // requestWs is called on the service directly, with no client and no session in between.
        final ApiRESTfulService service = controller.get();
        final List<String> failed = new CopyOnWriteArrayList<>();
        final RequestCallback again = new RequestCallback() {
            @Override
            public void requestSuccess(RowrawRes res) {
            }

            @Override
            public void requestFail(RowrawRes res) {
                failed.add("again");
            }
        };
        // The first request's fail callback sends a second request while that failure is being
        // handled; both must fail, once each and in that order, so the nested request is neither
        // lost nor failed twice.
        service.requestWs(new HashMap<String, String>(), new byte[0], "PING /v1_0/init PUSH/1.0", new RequestCallback() {
            @Override
            public void requestSuccess(RowrawRes res) {
            }

            @Override
            public void requestFail(RowrawRes res) {
                failed.add("first");
                // The size check resends only on the first failure, so a repeated fail of the
                // first request would show as a third entry.
                if (failed.size() == 1) {
                    service.requestWs(new HashMap<String, String>(), new byte[0], "PING /v1_0/init PUSH/1.0", again);
                }
            }
        });
        waitFor(() -> failed.contains("again"));
        assertEquals(Arrays.asList("first", "again"), failed);
    }

    @Test
    public void aSetterAfterTheBindReachesTheService() throws Exception {
        // Waits until the service has taken the configuration over the bind, so the setters below
        // run after it and must be forwarded.
        waitFor(() -> serviceCommon().isConfigInit);
        api.setModelUrl("http://b.test");
        api.setPushWs("ws://b.test/push");
        api.setAutoToWs(true);
        api.setUseProxy(false);
        api.setHeadersPrefix("x-b-");
        api.setSessionInitPath("/b/init");
        api.setConfigDir("/b");
        api.setCardId("card-b");
        // The client reports the new value too, and each setter's value appears in the service's
        // ApiRESTfulCommon.
        assertEquals("http://b.test", api.getModelUrl());
        ApiRESTfulCommon common = serviceCommon();
        assertEquals("http://b.test", common.modelUrl);
        assertEquals("ws://b.test/push", common.pushWs);
        assertTrue(common.autoToWs);
        assertFalse(common.isUseProxy);
        assertEquals("x-b-", common.headersPrefix);
        assertEquals("/b/init", common.sessionInitPath);
        assertEquals("/b", common.configDir);
        assertEquals("card-b", common.cardId);
    }

    @Test
    public void callsAndTheSessionGoOverTheSocket() throws Exception {
        api.setAutoToWs(true);
        Reply reply = new Reply();
        // The path carries b=2, the query map a and the data map d; for a GET the echo shows all
        // three merged, with "x y" arriving decoded.
        api.get("/echo?b=2", Collections.<String, Object>singletonMap("a", "x y"),
                Collections.<String, Object>singletonMap("d", "1"), Collections.<String, String>emptyMap(), reply);
        waitFor(() -> reply.count() == 1);
        assertEquals("{\"a\":[\"x y\"],\"b\":[\"2\"],\"d\":[\"1\"]}", reply.json().get("query").toString());
        Reply missing = new Reply();
        api.post("/nowhere", missing);
        waitFor(() -> missing.count() == 1);
        // A missing route over the socket still reaches fail with the server's status text.
        assertEquals("NOT_FOUND", missing.failed.get(0).statusText);
        // the only HTTP requests were the socket's upgrades
        for (int i = stub.server.getRequestCount(); i > 0; i--) {
            assertEquals("/push", stub.server.takeRequest().getPath());
        }
        Map<String, String> session = api.getSessionDataMap();
        // The session id the client stores equals the one the service holds.
        assertEquals(session.get("session_Id"), serviceCommon().sessionId);
    }

    @Test
    public void pushOpensSignsAndDeliversWhatTheServerPushes() throws Exception {
        api.setAutoToWs(true);
        List<String> opened = listen(ApiRESTfulService.PUSH_EVENT_PUSH_OPEN);
        List<String> pushed = listen("push::message::/news");
        Reply session = new Reply();
        // A first call sets up the session before push is opened.
        api.get("/echo", session);
        waitFor(() -> session.count() == 1);
        api.pushOpen();
        // Waits for the open event and for the stub to count one signed socket; pushOpen also
        // registers a connectivity receiver, checked next.
        waitFor(() -> opened.size() == 1 && stub.signedSockets() == 1);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        Reply push = new Reply();
        // Posting to /push/news makes the stub push to signed sockets: the reply counts one socket
        // and the event carries the form-encoded body title=hi.
        api.post("/push/news", Collections.<String, Object>singletonMap("title", "hi"), push);
        waitFor(() -> push.count() == 1 && pushed.size() == 1);
        assertEquals("{\"sockets\":1}", push.ok.get(0).bodyToString());
        assertEquals("title=hi", pushed.get(0));
    }

    @Test
    public void theHeartbeatPingReopensPush() throws Exception {
        // The listener is registered before anything else, so the open caused by the heartbeat is
        // seen.
        List<String> opened = listen(ApiRESTfulService.PUSH_EVENT_PUSH_OPEN);
        // no pushOpen: the first ping, 5 s on, finds push closed and opens it
        waitFor(() -> opened.size() == 1);
    }
}

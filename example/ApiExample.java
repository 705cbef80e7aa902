import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.gardadex.apirestful.ApiRESTful.ApiCallback;
import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.ApiRESTfulService;
import com.gardadex.apirestful.ApiRESTful.EventEmitterRowrawResCallback;
import com.gardadex.apirestful.ApiRESTful.SessionInitCallBack;
import com.gardadex.apirestful.Beans.RowrawRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStub;

/**
 * The library used as an app uses it, against the stand-in back end of stubs/. Robolectric plays
 * Android and no more: the application Context, the main looper, and the host's part in binding
 * ApiRESTfulService. Not a test: README runs one mode per command, since ApiRESTful is one
 * instance per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExample {
    private final BackendStub stub = new BackendStub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger printed = new AtomicInteger();

    @Before
    public void startBackEnd() throws Exception {
        stub.start(0);
    }

    @After
    public void stopBackEnd() throws Exception {
        stub.server.shutdown();
    }

    @Test
    public void http() throws Exception {
        final ApiRESTful api = ApiRESTful.getApiRESTful(app, false);
        api.setModelUrl(stub.modelUrl());
        api.sessionInit(printSession(api));
        runMainLooperUntil(1);
        api.get("/echo", Collections.<String, Object>singletonMap("q", "hello world"), printReply("GET /echo"));
        runMainLooperUntil(2);
        api.post("/echo", Collections.<String, Object>singletonMap("name", "Ada"), printReply("POST /echo"));
        runMainLooperUntil(3);
    }

    @Test
    public void service() throws Exception {
        // the host creates the service and hands its binder to bindService; as on Android, an
        // unbind does not call onServiceDisconnected
        Intent intent = new Intent(app, ApiRESTfulService.class);
        ServiceController<ApiRESTfulService> service = Robolectric.buildService(ApiRESTfulService.class, intent).create();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ApiRESTfulService.class), service.get().onBind(intent));

        final ApiRESTful api = ApiRESTful.getApiRESTful(app, true);
        api.setModelUrl(stub.modelUrl());
        api.setPushWs(stub.pushWs());
        api.setAutoToWs(true);
        api.on(ApiRESTfulService.PUSH_EVENT_PUSH_OPEN, printEvent(ApiRESTfulService.PUSH_EVENT_PUSH_OPEN));
        api.on("push::message::/news", printEvent("push::message::/news"));
        // made before the bind, the call waits for it, then sets up the session over the socket;
        // a sessionInit made before the bind would go over HTTP
        api.get("/echo", Collections.<String, Object>singletonMap("q", "over the socket"), printReply("GET /echo"));
        runMainLooperUntil(1);
        api.sessionInit(printSession(api));
        runMainLooperUntil(2);
        api.post("/echo", Collections.<String, Object>singletonMap("name", "Ada"), printReply("POST /echo"));
        runMainLooperUntil(3);
        api.pushOpen();
        runMainLooperUntil(4);
        // the back end pushes to sockets that have signed its sign request
        while (stub.signedSockets() == 0) {
            Thread.sleep(20);
        }
        api.post("/push/news", Collections.<String, Object>singletonMap("title", "hello"), printReply("POST /push/news"));
        runMainLooperUntil(6);
        api.destroy();
        service.destroy();
    }

    private SessionInitCallBack printSession(final ApiRESTful api) {
        return new SessionInitCallBack() {
            @Override
            public void onSessionInitSucceed() {
                print("session " + api.getSessionDataMap());
            }

            @Override
            public void onSessionInitFail(RowrawRes res) {
                print("session failed " + res.status + " " + res.statusText);
            }
        };
    }

    private ApiCallback printReply(final String call) {
        return new ApiCallback() {
            @Override
            public void success(RowrawRes res) {
                print(call + " -> " + res.status + " " + res.bodyToString());
            }

            @Override
            public void fail(RowrawRes res) {
                print(call + " -> " + res.status + " " + res.statusText + " " + res.bodyToString());
            }
        };
    }

    private EventEmitterRowrawResCallback printEvent(final String event) {
        return new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes res) {
                print("event " + event + " " + res.bodyToString());
            }
        };
    }

    private void print(String line) {
        System.out.println(line);
        printed.incrementAndGet();
    }

    // What OkHttp's threads post to the main thread runs while the main looper runs.
    private void runMainLooperUntil(int lines) throws InterruptedException {
        while (printed.get() < lines) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}

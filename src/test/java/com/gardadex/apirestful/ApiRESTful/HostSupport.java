package com.gardadex.apirestful.ApiRESTful;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardadex.apirestful.Beans.RowrawRes;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part in tests: fresh singletons for each test's Application, and a main looper that
 * runs what OkHttp's threads post to it.
 */
public class HostSupport {

    public static void resetSingletons() throws Exception {
        setStatic(ApiRESTful.class, "apiRESTful");
        setStatic(PreferenceAppService.class, "preferenceAppService");
        setStatic(ApiRESTfulCommon.class, "httpClient");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    // Idles the main looper (and its delayed posts) until done is true or 15 s pass.
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    // Records how a session init ends: "succeed" or "fail".
    public static SessionInitCallBack recordSession(final List<String> events) {
        return new SessionInitCallBack() {
            @Override
            public void onSessionInitSucceed() {
                events.add("succeed");
            }

            @Override
            public void onSessionInitFail(RowrawRes res) {
                events.add("fail");
            }
        };
    }

    // Records what a call answers.
    public static class Reply extends ApiCallback {
        public final List<RowrawRes> ok = new CopyOnWriteArrayList<>();
        public final List<RowrawRes> failed = new CopyOnWriteArrayList<>();

        @Override
        public void success(RowrawRes rawRes) {
            ok.add(rawRes);
        }

        @Override
        public void fail(RowrawRes rawRes) {
            failed.add(rawRes);
        }

        public int count() {
            return ok.size() + failed.size();
        }

        // the body of the only success, as JSON
        public JSONObject json() throws Exception {
            return new JSONObject(ok.get(0).bodyToString());
        }
    }
}

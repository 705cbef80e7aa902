/*
 * Client-side singleton that sends REST-style calls and delivers their results on the Android main
 * thread. Each call has its session expiry checked and is signed, then sent either over HTTP by
 * the local ApiRESTfulCommon or, when a bound ApiRESTfulService has autoToWs on, through the
 * service's websocket using a proxy start line. Every reply is posted to mHandler as a Message
 * whose what is a REQUEST_* code and whose RowrawRes carries a callback_id, and apiHandleMessage
 * routes it to apiCallbackMap or to the session handlers. Settings live in two ApiRESTfulCommon
 * objects, local and service-side, kept aligned by commonConfigSyncRun. Work that needs the
 * service waits in serviceBindCallbacks until the bind succeeds or finally fails.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.gardadex.apirestful.Api;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.apirestful.Beans.RowrawResJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Implements Api by funnelling every get/post/put/delete overload into apiJsonDataRun, which in
 * turn goes through api, apiSignSend and apiSendRaw.
 */
public class ApiRESTful implements Api {

    /**
     * Used to start, stop, bind and unbind ApiRESTfulService and to initialise
     * PreferenceAppService.
     */
    private Context mContext;
    /**
     * Bound to the main looper in init; every reply callback checks it for null before posting.
     */
    Handler mHandler;
//  单例 ApiRESTful
    private static ApiRESTful apiRESTful;
//  ApiRESTful 共用变量
    private ApiRESTfulCommon apiCommon;
//  ApiRESTful 共用变量 如果使用服务 进程中的变量
    private ApiRESTfulCommon serverCommon;
//  是否有服务
    private boolean isHasServer;
//  服务链接对象 用于接触绑定用
    private ServiceConnection serviceConnection;
//  绑定记录 因绑定落败 更具次数决定是否需要重新
    private int bindServiceTryNum = 0;
//  服务配置从 被同步的对象
    private ApiRESTfulService mService;
//  是否服务被绑定
    private boolean isServerBinded = false;
//  是否在等待同步配置
    private boolean isCommonConfigSyncWait = false;
//  服务被绑定后执行队列
    private List<ServiceBindCallback> serviceBindCallbacks;
//  api执行队列
    private Map<String, ApiCallback> apiCallbackMap;
//  事件监听对象
    private EventEmitterRowrawResHandler eventEmitterRowrawResHandler;
//    http请求失败
    public final static int REQUEST_HTTP_API_FAIL = 2120;
    //    websocket请求失败
    public final static int REQUEST_WS_API_FAIL = 2220;
    //    http请求成功
    public final static int REQUEST_HTTP_API_SUCCESS = 2121;
    //    websocket请求成功
    public final static int REQUEST_WS_API_SUCCESS = 2221;
    //    http会话建立失败
    public final static int REQUEST_HTTP_SESSION_FAIL = 2110;
    //    websocket会话建立失败
    public final static int REQUEST_WS_SESSION_FAIL = 2210;
    //    http会话建立成功
    public final static int REQUEST_HTTP_SESSION_SUCCESS = 2111;
    //    websocket会话建立成功
    public final static int REQUEST_WS_SESSION_SUCCESS = 2211;
//    事件订阅返回
    public final static int EVENT_EMITTER_ROWRAWRES_CALLBACK = 1111;
//  单例 注册
    public static ApiRESTful getApiRESTful(Context context, boolean isHasServer) {
        // The first call creates the instance and, with isHasServer, starts and binds the service;
        // later calls return the existing instance and ignore both arguments.
        if (apiRESTful == null) {
            synchronized (ApiRESTful.class) {
                apiRESTful = new ApiRESTful(context, isHasServer);
            }
        }
        return apiRESTful;
    }
//  单例 获取
    public static ApiRESTful getApiRESTful() {
        // Requires a prior getApiRESTful(context, isHasServer); after destroy the instance is null
        // again and this throws.
        if (apiRESTful == null) {
            throw new ApiRESTfulException("Api RESTful has not been " +
                    "instantiated yet and needs to be instantiated first");
        }
        return apiRESTful;
    }
//  私有化创建对象 防止在外部创建新的 建立单例模式
    private ApiRESTful(Context context, boolean isHasServerBoolean) {
        mContext = context;
        // Preferences are initialised before anything else touches them.
        PreferenceAppService.init(mContext);
        isHasServer = isHasServerBoolean;
        // init must run before serverBind, because the ServiceConnection callbacks use mHandler,
        // serviceBindCallbacks and the event bridge that init creates.
        init();
        if (isHasServer) {
            serverStart();
            serverBind();
        }
    }
//  初始化
    private void init() {
        // Bridge for service events, which may arrive on any thread: the event name and RowrawRes
        // are packed into a HashMap under the keys "event" and "rowrawRes", the exact keys
        // apiHandleMessage unpacks.
        eventEmitterRowrawResHandler = new EventEmitterRowrawResHandler() {
            @Override
            public void callback(String event, RowrawRes rowrawRes) {
                if (mHandler != null) {
                    HashMap<String, Object>obj = new HashMap<>();
                    obj.put("event", event);
                    obj.put("rowrawRes", rowrawRes);
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_EMITTER_ROWRAWRES_CALLBACK;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            }
        };
        serviceBindCallbacks = new ArrayList<>();
        apiCallbackMap = new HashMap<>();
        // Because this handler runs on the main looper, apiHandleMessage, every access to
        // apiCallbackMap from replies, and every user callback it triggers run on the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                apiHandleMessage(msg);
            }
        };
        // Only the local common exists here; serverCommon stays null until onServiceConnected.
        apiCommon = new ApiRESTfulCommon();
    }
//  绑定服务
    public void serverBind() {
        // Binding switches the instance to server mode, so from now on apiSignSend reads expiry
        // from serverCommon and api queues calls until the bind completes.
        isHasServer = true;
        serverStart();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A successful connection resets the retry budget for later disconnects.
                bindServiceTryNum = 0;
                mService = ((ApiRESTfulService.ServiceIBinder)service).getService();
                // serverCommon is taken from the service object; commonConfigSync then aligns it
                // with apiCommon.
                serverCommon = mService.getServerCommon();
                isServerBinded = true;
                // Registers the event bridge so service events reach apiHandleMessage on the main
                // thread.
                mService.addHandlerEventEmitterCallback(eventEmitterRowrawResHandler);
                // Config is synced before the queued callbacks run, so queued API calls are signed
                // with aligned settings.
                commonConfigSync();
                serviceBindCallback(true);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Up to three rebinds are attempted: the counter goes 1, 2, 3, and a fourth
                // disconnect with no successful connect in between marks the service unbound and
                // fails every queued callback.
                if (bindServiceTryNum < 3 ) {
                    bindServiceTryNum++;
                    // The connection that lost its service is released before a new one is bound.
                    serverUnbind();
                    serverBind();
                }else {
                    isServerBinded = false;
                    serviceBindCallback(false);
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the ServiceConnection callbacks above
        // arrive later on the main thread.
        mContext.bindService(new Intent(mContext, ApiRESTfulService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
//  接触绑定
    public void serverUnbind() {
        // The null check makes repeated unbinds a no-op, and clearing the field lets the
        // disconnect retry rebind with a fresh connection.
        if (serviceConnection != null) {
            mContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
//  启动服务
    public void serverStart() {
        // Only acts in server mode; isHasServerCheck throws if server mode has no context.
        if (!isHasServerCheck()) {
            return;
        }
        mContext.startService(new Intent(mContext, ApiRESTfulService.class));
    }
//  停止服务
    public void serverStop() {
        if (!isHasServerCheck()) {
            return;
        }
        mContext.stopService(new Intent(mContext, ApiRESTfulService.class));
    }
//  重启服务
    public void serverRestart() {
        if (!isHasServerCheck()) {
            return;
        }
        // Restart is a plain stop then start; the binding itself is not renewed here.
        serverStop();
        serverStart();
    }
//  判断是否使用了 ApiRESTfulService
    private boolean isHasServerCheck() {
        // A null context is only an error when the service is in use.
        if (isHasServer && mContext == null) {
            throw new ApiRESTfulException("activity cannot be null");
        }
        return isHasServer;
    }
//  销毁服务
    public void destroy() {
        // Unbinds first; apiCommon is then nulled, which commonConfigSyncRun checks for and turns
        // into a no-op.
        serverUnbind();
        apiCommon = null;
        isServerBinded = false;
        if (mHandler != null) {
            // Pending reply and event messages are removed so no callbacks fire after destroy.
            // With mHandler null, later replies are dropped too.
            mHandler.removeMessages(REQUEST_HTTP_SESSION_SUCCESS);
            mHandler.removeMessages(REQUEST_HTTP_SESSION_FAIL);
            mHandler.removeMessages(REQUEST_HTTP_API_SUCCESS);
            mHandler.removeMessages(REQUEST_HTTP_API_FAIL);
            mHandler.removeMessages(REQUEST_WS_SESSION_SUCCESS);
            mHandler.removeMessages(REQUEST_WS_SESSION_FAIL);
            mHandler.removeMessages(REQUEST_WS_API_SUCCESS);
            mHandler.removeMessages(REQUEST_WS_API_FAIL);
            mHandler.removeMessages(EVENT_EMITTER_ROWRAWRES_CALLBACK);
        }
        mHandler = null;
        // The next getApiRESTful makes a new instance.
        apiRESTful = null;
    }
//  服务被绑定后的回调
    private void serviceBindCallback(boolean state) {
        // Every queued callback receives the same outcome, once: the queue is emptied first, so a
        // later bind does not run them again.
        List<ServiceBindCallback> callbacks = new ArrayList<>(serviceBindCallbacks);
        serviceBindCallbacks.clear();
        // Each callback gets success when the bind succeeded and fail when the retries ran out.
        for (ServiceBindCallback callback:callbacks) {
            if (state) {
                callback.success();
            }else {
                callback.fail();
            }
        }
    }
//  会话初始化
    public synchronized void sessionInit(SessionInitCallBack callBack) {
        // The callback is queued in apiCommon.sessionInitCallBacks whatever happens; only the
        // caller that finds the lock free sends a request, so two calls made while one is in
        // flight produce a single request and both callbacks wait for its reply. synchronized
        // makes the check and set of the lock atomic.
        apiCommon.sessionInitCallBacks.add(callBack);
        if (apiCommon.sessionInitLock) {
            return;
        }
        apiCommon.sessionInitLock = true;
        sessionInitRequest();
    }
//  Sends the session request; a retry sends it again from here
    private void sessionInitRequest() {
//          服务存在且自动执行websocket
        if (isHasServer && isServerBinded && serverCommon.autoToWs) {
            // The service common's lock is set as well, so it treats the session as being
            // initialised.
            serverCommon.sessionInitLock = true;
            HashMap<String, String> sessionSign = serverCommon.sessionInitRun();
            // Setting a callback_id matters because apiHandleMessage drops any reply without one.
            final String callback_id = "S" + sessionSign.get("requestId");
            // The start line mimics an HTTP request line, e.g. a sessionInitPath of "/session"
            // gives "GET /session APIMODELPROXY/1.0".
            String start = "GET " + serverCommon.sessionInitPath + " APIMODELPROXY/1.0";
            Map<String, String> headers = new HashMap<>();
            headers.put("request_id", sessionSign.get("requestId"));
            // The original headers travel as a JSON string built by concatenation, giving
            // {"Authorization":"<value>"}.
            headers.put("headers", "{\"Authorization\":\""+ sessionSign.get("authorization") +"\"}");
            headers.put("config_dir", serverCommon.configDir);
            // Host, port and protocol for the proxy come from the service's modelUrl.
            Uri uri = Uri.parse(serverCommon.modelUrl);
            String protocol = uri.getScheme();
            int port = uri.getPort();
            if (port == -1) {
                port = protocol.equals("http") ? 80 : 443;
            }
            headers.put("port", String.valueOf(port));
            headers.put("host", uri.getHost());
            headers.put("protocol", protocol);
            // A session request has an empty body; the result is re-posted to mHandler so it is
            // handled on the main thread.
            mService.requestWs(headers, "".getBytes(), start, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_WS_SESSION_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }

                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_WS_SESSION_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }else {
            // sessionInitRun supplies the requestId and authorization pair used below.
            final HashMap<String, String> sessionSign = apiCommon.sessionInitRun();
            final String callback_id = "A" + sessionSign.get("requestId");
            HashMap<String, String> headersHttp = new HashMap<>();
            headersHttp.put("Authorization", sessionSign.get("authorization"));
            // The URL is modelUrl and sessionInitPath joined with no separator added.
            apiCommon.requestHttp("GET", apiCommon.modelUrl + apiCommon.sessionInitPath, "".getBytes(), headersHttp, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_HTTP_SESSION_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_HTTP_SESSION_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }
    }
//  获取api
    private void api(final String method, final String path, final Map<String, Object> params,
                     final Map<String, String> headers , final ApiCallback callback) {
        // The request is stored on the callback itself, which apiSignSend, getSign and apiSendRaw
        // read from then on instead of the parameters.
        callback.method = method;
        callback.path = path;
        callback.data = params;
        callback.headers = headers;
        callback.isActivityRun = true;
        // In server mode before the bind completes, the call waits; a final bind failure answers
        // it with status "0" and a fixed error message instead of sending.
        if (isHasServer && !isServerBinded) {
            serviceBindCallbacks.add(new ServiceBindCallback() {
                @Override
                public void success() {
                    apiSignSend(callback);
                }
                @Override
                public void fail() {
                    RowrawRes rowrawRes = new RowrawRes();
                    rowrawRes.status = "0";
                    rowrawRes.errorMsg = "Netwrod error";
                    callback.fail(rowrawRes);
                }
            });
        }else {
            apiSignSend(callback);
        }
    }
//  api 签名处理
    private void apiSignSend(final ApiCallback callback) {
        // Current time in whole seconds, the unit sessionExpiresTime is compared in.
        long nowTime = new Date().getTime()/1000;
        long sessionExpiresTime;
        // In server mode api only reaches this point once bound, so serverCommon is set.
        if (isHasServer) {
            sessionExpiresTime = serverCommon.sessionExpiresTime;

        }else {
            sessionExpiresTime = apiCommon.sessionExpiresTime;
        }
        // The session is refreshed when one second or less remains: expiry 1000 at now 999 gives 1
        // and refreshes, at now 998 gives 2 and sends.
        if (sessionExpiresTime - nowTime <= 1) {
            sessionInit(new SessionInitCallBack() {
                @Override
                public void onSessionInitSucceed() {
                    // The request is re-sent 50 ms after session init on the main thread, which
                    // owns apiCallbackMap.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            apiSignSend(callback);
                        }
                    }, 50);
                }
                @Override
                public void onSessionInitFail(RowrawRes error) {
                    callback.fail(error);
                }
        });
        } else {
            if (isHasServer) {
                // The call is signed by the common that owns the session in use; apiSendRaw then
                // reads the callback's query, body, headers, protocol and port.
                serverCommon.getSign(callback);
            }else {
                apiCommon.getSign(callback);
            }
            apiSendRaw(callback);
        }
    }
//  发送Api数据请求
    private void apiSendRaw(final ApiCallback callback) {
        // A request id is created only when none was set on the callback.
        if (callback.request_id == null) {
            callback.request_id = apiCommon.createRequestId();
        }
        // The prefix follows the mode, e.g. request_id "abc" becomes "Sabc" in server mode or
        // "Aabc" otherwise; the entry is registered before sending so any reply can find it.
        final String callback_id = (isHasServer ? "S" : "A") + callback.request_id;
        apiCallbackMap.put(callback_id, callback);
        // isAutoToWs reads the local flag, which commonConfigSync keeps equal to the service's.
        if (isHasServer && isAutoToWs()) {
            // apiSignSend has signed the call with serverCommon already; a second getSign would
            // add a GET's data to the query again.
            Map<String, String> headersR = new HashMap<>();
            headersR.put("request_id", callback.request_id);
            // Gson turns the caller's header map into one JSON string for the proxy.
            headersR.put("headers", new Gson().toJson(callback.headers));
            headersR.put("config_dir", apiCommon.configDir);
            headersR.put("protocol", callback.protocol);
            // The target host is taken from the "Host" header on the callback.
            headersR.put("host", callback.headers.get("Host"));
            headersR.put("port", String.valueOf(callback.port));
            // E.g. method "GET", path "/user" and query "a=1" give "GET /user?a=1
            // APIMODELPROXY/1.0"; a null or empty query adds nothing.
            String start = callback.method + " " + callback.path +
                    ((callback.query == null || callback.query.equals("")) ? "" : "?"+callback.query)
                    + " APIMODELPROXY/1.0";
            mService.requestWs(headersR, callback.body, start, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_WS_API_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = REQUEST_WS_API_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }else {
            // The HTTP URL is modelUrl, then path, then "?query" only when a query exists.
            apiCommon.requestHttp(callback.method, apiCommon.modelUrl +
                    callback.path +
                    ((callback.query == null || callback.query.equals("")) ? "" : "?"+callback.query),
                    callback.body, callback.headers, new RequestCallback() {
                        @Override
                        public void requestSuccess(RowrawRes rowrawres) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = REQUEST_HTTP_API_SUCCESS;
                                rowrawres.callback_id = callback_id;
                                msg.obj = rowrawres;
                                mHandler.sendMessage(msg);
                            }
                        }
                        @Override
                        public void requestFail(RowrawRes rowrawres) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = REQUEST_HTTP_API_FAIL;
                                rowrawres.callback_id = callback_id;
                                msg.obj = rowrawres;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
        }
    }
//    消息处理 处理请求、接受消息
    private void apiHandleMessage(Message msg) {
        // Two payload shapes arrive: a bare RowrawRes from request and session replies, or the
        // HashMap built by the event bridge.
        RowrawRes  rowrawRes = null;
        String t_event = null;
        if (msg.obj != null) {
            if (msg.obj instanceof RowrawRes){
                rowrawRes = (RowrawRes) msg.obj;
            }else if(msg.obj instanceof HashMap) {
                HashMap t_obj = (HashMap) msg.obj;
                if (t_obj.containsKey("event") && t_obj.containsKey("rowrawRes")) {
                    try {
                        t_event = String.valueOf(t_obj.get("event"));
                        rowrawRes = (RowrawRes)t_obj.get("rowrawRes");
                        // A null value fails instanceof, so both fields are reset; a value of
                        // another type throws at the cast and the catch resets them.
                        if (!(rowrawRes instanceof RowrawRes)) {
                            t_event = null;
                            rowrawRes = null;
                        }
                    }catch (Exception e) {
                        t_event = null;
                        rowrawRes = null;
                    }
                }
            }
        }
        // Messages of every kind, events included, are ignored unless their RowrawRes carries a
        // callback_id.
        if (rowrawRes == null || rowrawRes.callback_id == null) {
            return;
        }
        switch (msg.what) {
//            http会话建立失败
            case REQUEST_HTTP_SESSION_FAIL:
//            websocket会话建立失败
            case REQUEST_WS_SESSION_FAIL:
                // Both commons record the failure while the service is bound.
                apiCommon.sessionInitFail(rowrawRes);
                if (isHasServer && serverCommon != null && isServerBinded) {
                    serverCommon.sessionInitFail(rowrawRes);
                }
                // While the lock is held a retry is due: send the session request again.
                if (apiCommon.sessionInitLock) {
                    sessionInitRequest();
                }
                break;
//            http会话建立成功
            case REQUEST_HTTP_SESSION_SUCCESS:
//            websocket会话建立成功
            case REQUEST_WS_SESSION_SUCCESS:
                // The new session is saved into both commons; marking the service common as not
                // initialised makes commonConfigSync push the local settings to it as well.
                apiCommon.sessionInitSave(rowrawRes);
                if (isHasServer && serverCommon != null && isServerBinded) {
                    serverCommon.sessionInitSave(rowrawRes);
                    serverCommon.isConfigInit = false;
                    commonConfigSync();
                }

                // Success is announced only after the save, so retries such as apiSignSend's see
                // the new expiry.
                apiCommon.sessionInitSuccess();
                if (isHasServer && serverCommon != null && isServerBinded) {
                    serverCommon.sessionInitSuccess();
                }
                break;
//            http请求失败
            case REQUEST_HTTP_API_FAIL:
//            websocket请求失败
            case REQUEST_WS_API_FAIL:
                // Each API reply is delivered at most once: the entry is removed after use, so a
                // duplicate or late reply with the same id finds nothing.
                if (apiCallbackMap.containsKey(rowrawRes.callback_id)) {
                    ApiCallback callback = apiCallbackMap.get(rowrawRes.callback_id);
                    callback.fail(rowrawRes);
                    apiCallbackMap.remove(rowrawRes.callback_id);
                }
                break;
//            http请求成功
            case REQUEST_HTTP_API_SUCCESS:
//            websocket请求成功
            case REQUEST_WS_API_SUCCESS:
                if (apiCallbackMap.containsKey(rowrawRes.callback_id)) {
                    ApiCallback callback = apiCallbackMap.get(rowrawRes.callback_id);
                    callback.success(rowrawRes);
                    apiCallbackMap.remove(rowrawRes.callback_id);
                }
                break;
//            事件订阅返回的回调
            case EVENT_EMITTER_ROWRAWRES_CALLBACK:
                // Only events typed "service" are re-emitted locally through emit.
                if (t_event != null && rowrawRes != null && rowrawRes.whatType.equals("service")) {
                    emit(t_event, rowrawRes);
                }
                break;
        }
        // Logs every message that got past the callback_id check.
        Log.d("dddd", "apiHandleMessage: ");
    }
//  emit 事件回调
    public void emit (String event, RowrawRes rowrawRes) {
        // In server mode "service"-typed events go to local listeners and every other type is
        // forwarded to the service's emit; without a server all go to local listeners.
        if (isHasServer) {
            if (rowrawRes.whatType.equals("service")) {
                apiCommon.emit(event, rowrawRes);
            } else {
                mService.emit(event, rowrawRes);
            }
        }else {
            apiCommon.emit(event, rowrawRes);
        }
    }
//  通用配置同步
    private void commonConfigSync() {
        // When bound the sync runs at once; otherwise a single deferred sync is queued, e.g. three
        // setters called before the bind leave one queued entry, because the wait flag blocks
        // duplicates until the sync runs.
        if (isServerBinded) {
            commonConfigSyncRun();
            isCommonConfigSyncWait = false;
        }else if (!isCommonConfigSyncWait) {
            isCommonConfigSyncWait = true;
            serviceBindCallbacks.add(new ServiceBindCallback() {
                @Override
                public void success() {
                    commonConfigSync();
                }
                @Override
                public void fail() {

                }
            });
        }

    }
//  Setter sync: the local value goes to the service
    private void commonConfigSet() {
        // Once bound, the service common is initialised and commonConfigSyncRun would copy its
        // values back over the setter's; marking it as not initialised pushes the local values.
        if (isServerBinded) {
            serverCommon.isConfigInit = false;
        }
        commonConfigSync();
    }
//  通用配置同步执行 同步服务和本地的配置信息
    private void commonConfigSyncRun() {
        // After destroy there is no local common, so nothing is synced.
        if (apiCommon == null) {
            return;
        }
        // isConfigInit picks the direction: true pulls the service's twelve settings into the
        // local common, false pushes the same twelve from local to service and marks the service
        // common as initialised.
        if (serverCommon.isConfigInit) {
            apiCommon.cardId = serverCommon.cardId;
            apiCommon.modelUrl = serverCommon.modelUrl;
            apiCommon.pushWs = serverCommon.pushWs;
            apiCommon.autoToWs = serverCommon.autoToWs;
            apiCommon.isUseProxy = serverCommon.isUseProxy;
            apiCommon.headersPrefix = serverCommon.headersPrefix;
            apiCommon.expiresTimeSplit = serverCommon.expiresTimeSplit;
            apiCommon.sessionId = serverCommon.sessionId;
            apiCommon.sessionKey = serverCommon.sessionKey;
            apiCommon.sessionExpiresTime = serverCommon.sessionExpiresTime;
            apiCommon.sessionInitPath = serverCommon.sessionInitPath;
            apiCommon.expiresTimeSplit = serverCommon.expiresTimeSplit;
            apiCommon.configDir = serverCommon.configDir;
        }else {
            serverCommon.cardId = apiCommon.cardId;
            serverCommon.modelUrl = apiCommon.modelUrl;
            serverCommon.pushWs = apiCommon.pushWs;
            serverCommon.autoToWs = apiCommon.autoToWs;
            serverCommon.isUseProxy = apiCommon.isUseProxy;
            serverCommon.headersPrefix = apiCommon.headersPrefix;
            serverCommon.sessionId = apiCommon.sessionId;
            serverCommon.sessionExpiresTime = apiCommon.sessionExpiresTime;
            serverCommon.sessionInitPath = apiCommon.sessionInitPath;
            serverCommon.expiresTimeSplit = apiCommon.expiresTimeSplit;
            serverCommon.sessionKey = apiCommon.sessionKey;
            serverCommon.configDir = apiCommon.configDir;
            // Marked initialised so the next sync, e.g. after a rebind, pulls instead of pushing.
            serverCommon.isConfigInit = true;
        }
    }
//  当前生效的modelUrl model服务器地址
    public String getModelUrl() {
        // Getters read only the local common, which matches the service after each sync.
        return apiCommon.modelUrl;
    }
//  当前生效的modelUrl 执行配置同步
    public void setModelUrl(String modelUrl) {
        // Setter pattern: write the local value, then commonConfigSet pushes it to the service now
        // or once bound.
        apiCommon.modelUrl = modelUrl;
        commonConfigSet();
    }
//  本地获取的会话初始化 path
    public String getSessionInitPath() {
        return apiCommon.sessionInitPath;
    }
//  会话获取的数据 typemap
    public Map<String, String> getSessionDataMap() {
        // Session data is read from the local common.
        return apiCommon.getSessionDataMap();
    }
//  会话获取的数据 JSONObject
    public JSONObject getSessionDataJo() {
        return apiCommon.getSessionDataJo();
    }
//  当前生效的sessionInitPath 会话初始化 path 地址
    public void setSessionInitPath(String sessionInitPath) {
        apiCommon.sessionInitPath = sessionInitPath;
        commonConfigSet();
    }
//  是否自动websocket
    public boolean isAutoToWs() {
        // Reads the local flag, which also selects the websocket route in apiSendRaw.
        return apiCommon.autoToWs;
    }
//  设置是否自动执行websocket 同步配置变更
    public void setAutoToWs(boolean autoToWs) {
        apiCommon.autoToWs = autoToWs;
        commonConfigSet();
    }
//  使用代理
    public void setUseProxy(boolean isUseProxy) {
        apiCommon.isUseProxy = isUseProxy;
        commonConfigSet();
    }
//  获取当前重置的  header参数
    public String getHeadersPrefix() {
        return apiCommon.headersPrefix;
    }
//  重置的  header参数
    public void setHeadersPrefix(String headersPrefix) {
        apiCommon.headersPrefix = headersPrefix;
        commonConfigSet();
    }
//  获取当前订阅的实例标识
    public String getPushWs() {
        return apiCommon.pushWs;
    }
//  设置请求订阅的实例标识
    public void setPushWs(String pushWs) {
        apiCommon.pushWs = pushWs;
        commonConfigSet();
    }
//  设置 OkHttp 库
    public void setOKHttpClientBuider(OkHttpClient.Builder builder) {
        // The OkHttp builder is applied to the local common only and is not part of the config
        // sync.
        apiCommon.setOkHttpClientBuilder(builder);
    }
//  设置cardId
    public boolean setCardId(String phoneCardId) {
        // An id rejected by ApiRESTfulUtil.isCardId returns false and leaves both commons
        // unchanged.
        if (ApiRESTfulUtil.isCardId(phoneCardId)) {
            apiCommon.cardId = phoneCardId;
            commonConfigSet();
            return true;
        }else {
            return false;
        }
    }
//  订阅事件
    public void once(String event, EventEmitterRowrawResCallback callback) {
        // Subscriptions are kept in the local common; events reach them through emit.
        apiCommon.once(event, callback);
    }
//  订阅多个事件
    public void once(String[] event, EventEmitterRowrawResCallback callback) {
        apiCommon.once(event, callback);
    }
//  订阅多个事件
    public void on(String[] event, EventEmitterRowrawResCallback callback) {
        apiCommon.on(event, callback);
    }
//  订阅事件
    public void on(String event, EventEmitterRowrawResCallback callback) {
        apiCommon.on(event, callback);
    }
//  移除订阅回调
    public void removeListener(EventEmitterRowrawResCallback callback) {
        apiCommon.removeListener(callback);
    }
//  移除订阅事件
    public void removeListener(String event) {
        apiCommon.removeListener(event);
    }
//  移除全部订阅
    public void removeAllListener() {
        apiCommon.removeAllListener();
    }
//  移除全部订阅别名
    public void offAll(){
        // Alias of removeAllListener.
        removeAllListener();
    }
//  移除订阅事件别名
    public void off (String event) {
        // Alias of removeListener(String).
        removeListener(event);
    }
//  移除订阅事件别名
    public void off (EventEmitterRowrawResCallback callback) {
        // Alias of removeListener(callback).
        removeListener(callback);
    }
//  配置文件
    public String getConfigDir() {
        return apiCommon.configDir;
    }
//  设置配置文件
    public void setConfigDir(String configDir) {
        apiCommon.configDir = configDir;
        // Config dir changes are pushed to the service like the other setters.
        commonConfigSet();
    }
//  请求
    public void apiJsonDataRun(final String method, final String path,
                               final Map<String, Object> getParms,
                               final Map<String, Object> bodyParms,
                               final Map<String, String> headers,
                               final ApiCallback callback, final int tryNum) {
        // Query parameters are folded into the path, e.g. "/list" with buildParams giving "page=2"
        // becomes "/list?page=2", and "/list?x=1" becomes "/list?x=1&page=2".
        String t_path = path;
        if (getParms != null && !getParms.isEmpty()) {
            String getParmsBody = ApiRESTfulUtil.buildParams(getParms);
            // An empty built string leaves the path unchanged.
            if (!getParmsBody.equals("") && getParmsBody.length() > 0) {
                String paramStr = t_path.contains("?") ? "&" : "?";
                paramStr += getParmsBody;
                t_path += paramStr;
            }
        }
        // Body parameters become callback.data; the wrapper turns the raw reply into success or
        // failure for the caller's callback.
        api(method, t_path, bodyParms, headers, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                try {
                    // A non-empty errorId from the JSON body becomes statusText and its message
                    // becomes errorMsg; any exception, including a null parse result or a null
                    // errorId, falls through to the catch.
                    RowrawResJson rowrawResJson = new Gson().fromJson(rowrawRes.bodyToString(), RowrawResJson.class);
                    if (!rowrawResJson.getErrorId().isEmpty()) {
                        rowrawRes.statusText = rowrawResJson.getErrorId();
                    }
                    rowrawRes.errorMsg = rowrawResJson.getMessage();
                }catch (Exception e) {
                    // Without a usable body, statusText comes from the status: "204" gives "OK"
                    // and "500" gives "UNKNOW_ERROR".
                    int code = Integer.valueOf(rowrawRes.status);
                    rowrawRes.statusText = (code >= 200 && code < 300) ? "OK" : "UNKNOW_ERROR";
                }
                int code = Integer.valueOf(rowrawRes.status);
                // Only 2xx counts as success, so a reply delivered as success with status 404 is
                // passed to the caller's fail.
                if (code >= 200 && code < 300) {
                    callback.success(rowrawRes);
                }else {
                    callback.fail(rowrawRes);
                }
            }
            @Override
            public void fail(RowrawRes rowrawRes) {
                try {
                    // Failure replies get the same body parsing before the status is checked.
                    RowrawResJson rowrawResJson = new Gson().fromJson(rowrawRes.bodyToString(), RowrawResJson.class);
                    if (!rowrawResJson.getErrorId().isEmpty()) {
                        rowrawRes.statusText = rowrawResJson.getErrorId();
                    }
                    rowrawRes.errorMsg = rowrawResJson.getMessage();
                }catch (Exception e) {
                    int code = Integer.valueOf(rowrawRes.status);
                    rowrawRes.statusText = (code >= 200 && code < 300) ? "OK" : "UNKNOW_ERROR";
                }
                int code = Integer.valueOf(rowrawRes.status);
                // A 403 is treated as an expired session: the session is re-created and the call
                // re-run, at most 3 retries (tryNum 0, 1, 2), so up to 4 attempts in all. The
                // retry passes the original path, not t_path, so the query string is not
                // appended twice.
                if (rowrawRes.status.equals("403") && tryNum < 3) {
                    sessionInit(new SessionInitCallBack() {
                        @Override
                        public void onSessionInitSucceed() {
                            // The retry runs 50 ms later on the main thread, with tryNum one
                            // higher.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    apiJsonDataRun(method, path, getParms,
                                            bodyParms, headers, callback, tryNum + 1);
                                }
                            }, 50);
                        }

                        @Override
                        public void onSessionInitFail(RowrawRes rowrawRes) {
                            // When the session cannot be renewed, the caller gets that failure
                            // instead of the 403.
                            callback.fail(rowrawRes);
                        }
                    });
                }else {
                    callback.fail(rowrawRes);
                }

            }
        });
    }
//  开启消息订阅
    public void pushOpen() {
        // mService is set only in onServiceConnected, so this needs a bound service.
        mService.pushOpen();
    }
//  http get
    @Override
    public void get(String path, ApiCallback callback) {
        get(path, new HashMap<String, Object>(), callback);
    }
    /**
     * Each shorter overload fills the missing arguments with new empty maps and delegates to the
     * fullest form, so apiJsonDataRun never sees null maps from these paths.
     */
    @Override
    public void get(String path, Map<String, Object> getParams,ApiCallback callback) {
        get(path, getParams, new HashMap<String, String>(), callback);
    }
    @Override
    public void get(String path, Map<String, Object> getParams, Map<String, String> headers, ApiCallback callback) {
        get(path, getParams, new HashMap<String, Object>(), headers, callback);
    }
    @Override
    public void get(String path, Map<String, Object> getParams, Map<String, Object> bodyParams, Map<String, String> headers, ApiCallback callback) {
        // Every public call starts with a retry count of 0.
        apiJsonDataRun("GET", path, getParams, bodyParams, headers, callback, 0);
    }
    //  http post
    @Override
    public void post(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("POST", path, getParms, bodyParms, headers, callback, 0);
    }

    @Override
    public void post(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        // Without query parameters, bodyParms become the request data.
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }

    @Override
    public void post(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }

    @Override
    public void post(String path, ApiCallback callback) {
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }
    //  http put
    @Override
    public void put(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("PUT", path, getParms, bodyParms, headers, callback, 0);
    }

    @Override
    public void put(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }

    @Override
    public void put(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }

    @Override
    public void put(String path, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }
    //  http delete
    @Override
    public void delete(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, getParms, bodyParms, headers, callback, 0);
    }

    @Override
    public void delete(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }

    @Override
    public void delete(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }

    @Override
    public void delete(String path, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }
//  请求 原始请求
    @Override
    public void request(Method method, String path,Map<String, Object> params1, Map<String, Object> params2, Map<String, String> headers, ApiCallback apiCallback) {
        // params1 becomes the query parameters and params2 the body parameters for every method.
        switch (method) {
            case GET:
                get(path, params1, params2, headers, apiCallback);
                break;
            case POST:
                post(path, params1, params2, headers, apiCallback);
                break;
            case DELETE:
                delete(path, params1, params2, headers, apiCallback);
                break;
            case PUT:
                put(path, params1, params2, headers, apiCallback);
                break;
        }
    }

    @Override
    public void request(Method method, String path, Map<String, Object> params, Map<String, String> headers, ApiCallback apiCallback) {
        // In this form params is the query for GET but the body for POST, DELETE and PUT,
        // following the overloads called.
        switch (method) {
            case GET:
                get(path, params, headers, apiCallback);
                break;
            case POST:
                post(path, params, headers, apiCallback);
                break;
            case DELETE:
                delete(path, params, headers, apiCallback);
                break;
            case PUT:
                put(path, params, headers, apiCallback);
                break;
        }
    }

    @Override
    public void request(Method method, String path, Map<String, Object> params , ApiCallback apiCallback) {
        // Delegates with empty headers.
        request(method, path, params,new HashMap<String, String>(), apiCallback);
    }

    @Override
    public void fullRequest(Method method, String url, Map<String, Object> param1, Map<String, Object> param2, Map<String, String> headers, ApiCallback apiCallback) {
        // url is passed as the path, so in HTTP mode it is still joined after modelUrl.
        request(method, url, param1, param2, headers, apiCallback);
    }
}

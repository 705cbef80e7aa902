/*
 * Keeps one OkHttp WebSocket open to serverCommon.pushWs and carries request and reply frames over
 * it, matched by their request_id header. requestWs records a callback both in a send queue and in
 * a reply map. When the socket opens, onOpen drains the send queue through a single-thread
 * executor. onMessage decodes each frame: "response" frames go to the waiting callback, and
 * "request" frames go through emit to serverCommon listeners and registered handlers. A failed
 * connect is retried up to three times before every pending callback fails, and a close fails them
 * at once; a background thread triggers a PING every five seconds that also reopens push when it
 * is down.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardadex.apirestful.Beans.RowrawRes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

public class ApiRESTfulService extends Service {
    private static final String TAG = "ApiRESTfulService";

    private Context mContext;

    // 转化用于存放所有的请求和推送回答体
    private List<EventEmitterRowrawResHandler> eventEmitterRowrawResHandlerList;

    // 服务模块的通用错做空间
    private ApiRESTfulCommon serverCommon;

    // 属性
    private boolean isWsOpened = false;// 是否开启长链接
    private boolean isWsConned = false;// 是否已连接Ws
    /**
     * Set before webSocketConnect in requestWs and pushSignV1_0, and cleared by onOpen, onClose
     * and requestConnectError, so concurrent requests start only one connect while the socket is
     * still opening.
     */
    private boolean isWsConning = false;// 是不是正在连接Ws

    // 发送消息的线程池
    private ExecutorService mSendMsgThreadPool;

    // websocket对象
    protected WebSocket mWebSocketClient;

    // okhttpclient
    protected final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(3000, TimeUnit.SECONDS)
            .writeTimeout(3000, TimeUnit.SECONDS)
            .connectTimeout(3000, TimeUnit.SECONDS)
            .build();

    // 请求回调 (the main, socket and send threads share these; the methods that use them hold
    // the service's lock)
    protected Map<String, RequestCallback> mRequestWsCallbacks;// Ws的请求回调队列
    protected final List<RequestCallback> mRequestWsConnects = new ArrayList<>();// RequestCallback队列
    protected final List<byte[]> needResendMessage = new ArrayList<>();// 需要重发的Ws消息队列

    // 是否正在重连，重连的次数
    private boolean reconnecting = false;// 服务是否正在重连
    /**
     * Counts consecutive reconnect attempts after onFailure or a failed write; onOpen, onClose and
     * the final connect error reset it to 0.
     */
    private int reconnectTime = 0;// 重连次数
    private int mMaxReconnectTime = 3; // 最大重连次数

    // 是否开启推送
    private boolean mIsPushOpened = false;
    /**
     * Set by pushOpen and never cleared here, so once push has been requested, a failed heartbeat
     * reopens it.
     */
    private boolean mIsTryPushOpen = false;

    // 记录ping业务信息最近一次的时间
    private long mLastPingWsTime = 0;

    // 是否正在尝试开启push
    private boolean mIsPushOpening = false;
    /**
     * Failed push-open attempts since the last success or final error; checked against 2 in
     * pushOpen's failure branch.
     */
    private int mPushOpenTryTimes = 0;

    // 网络广播
    private IntentFilter mNetWorkFilter;

    // 服务内的广播接受器注册
    private boolean mHasRegisteredNetReceiver = false;

    // 是否最后一次心跳收到回复
    private boolean lastHeartbeatIsResp = true;

    /**
     * Heartbeat period of the polling thread; pingWs additionally drops pings less than 1000 ms
     * apart.
     */
    private static final long CHECK_CONN_INTERVAL = 5 * 1000;
    private static final long CHECK_CONN_MAX_RESP_TIME = 3 * 1000;
    private static final int MSG_CONN_HEARTBEAT = 1001;

    @Override
    public void onCreate() {
        super.onCreate();

        // A single worker thread, so frames are written in the order sendWsMessage is called.
        mSendMsgThreadPool = Executors.newSingleThreadExecutor();

        // 持久化 (ApiRESTfulCommon reads it)
        PreferenceAppService.init(this);

        // 初始化调用的ServiceCommon参数
        serverCommon = new ApiRESTfulCommon();
        // 注册一些推送事件处理
        pushEventInit();
        eventEmitterRowrawResHandlerList = new ArrayList<>();
        mRequestWsCallbacks = new HashMap<>();

        mNetWorkFilter = new IntentFilter();
        mNetWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mContext = this;

        // The thread only sleeps and posts MSG_CONN_HEARTBEAT, so the ping itself runs on
        // mHandler's thread.
        mConnHeartbeatThread.start(); // 开启轮询

    }

    public ApiRESTfulCommon getServerCommon() {
        return serverCommon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every bind; each one hands out this same service instance
        // through getService.
        return new ServiceIBinder();//返回ServiceIBinder对象
    }

    class ServiceIBinder extends Binder {
        public ServiceIBinder() {
        }

        //得到当前这个Service，方便调用其类方法
        public ApiRESTfulService getService() {
            return ApiRESTfulService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when registerNetReceiver ran; exceptions from unregisterReceiver are
        // swallowed so the rest of the teardown still runs.
        if (mNetReceiver != null && mHasRegisteredNetReceiver) {
            try {
                unregisterReceiver(mNetReceiver);
            } catch (Exception e) {
            }
            mHasRegisteredNetReceiver = false;
        }
        if (mHandler != null) {
            // Drops any queued heartbeat and pending push-open retry; nulling the field also stops
            // the polling thread from posting again.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mConnHeartbeatThread != null) {
            // Interrupting wakes the polling thread from its sleep; its catch sets stop, and the
            // loop then exits.
            mConnHeartbeatThread.interrupt();
            mConnHeartbeatThread = null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, so pingWs and the push-open
     * retries run on that thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONN_HEARTBEAT: // 心跳
                    pingWs(System.currentTimeMillis());
                    break;
            }

        }
    };

    // ----- 心跳检测主线程 ----- //
    private Thread mConnHeartbeatThread = new Thread(new Runnable() {
        private boolean stop = false;

        @Override
        public void run() {
            // Each pass sleeps 5000 ms and then posts one heartbeat; an interrupt ends the loop
            // after at most one final post.
            while (!Thread.interrupted() && !stop) {
                try {
                    Thread.sleep(CHECK_CONN_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    stop = true;
                }
                // 服务销毁后Handler已置空
                Handler handler = mHandler;
                // The field is read once into a local, so a null written by onDestroy after the
                // check cannot reach sendMessage.
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_CONN_HEARTBEAT));
                }
            }
            ALog.d(TAG, "轮询线程关闭");
        }
    });
    // ----- 心跳检测主线程 END----- //

    /*
    * 发送一条请求
    * */
    public synchronized void requestWs(Map<String, String> header, byte[] body, String start, final RequestCallback callback) {
        // The header map must be mutable, because a generated request_id is written into it; a
        // caller-supplied id is kept as is.
        if (!header.containsKey("request_id")) {
            header.put("request_id", serverCommon.createRequestId());
        }

        callback.request_raw = ApiRESTfulUtil.joinDataHeaderAndDataBody(start, header, body);

        callback.request_id = header.get("request_id");
        callback.add_time = String.valueOf(new Date().getTime());
        // The callback now sits in both the reply map (awaiting an answer by id) and the send
        // queue (awaiting transmission); onConnectError fails both.
        mRequestWsCallbacks.put(callback.request_id, callback);

        mRequestWsConnects.add(callback);

        // When not connected, the request stays queued and onOpen flushes it; the isWsConning
        // check stops a second connect while one is already in flight.
        if (isWsConned) {
            requestWsRun();
        } else {
            // 重连
            if (!isWsConning) {
                isWsConning = true;
                webSocketConnect();
            }
        }
    }

    /*
    * 重新发送Ws消息
    */
    public void resendMessage() {
        synchronized (needResendMessage) {
            // Because i++ and i-- cancel out, every pass handles index 0; sending only queues the
            // frame on the executor, so it is removed from the list right away, and the loop stops
            // early once the socket is gone.
            for (int i = 0; i < needResendMessage.size() && mWebSocketClient != null; i++, i--) {
                sendWsMessage(needResendMessage.get(i));
                needResendMessage.remove(i);
            }
        }
    }

    /*
    * 开始请求WebSocket连接
    */
    public synchronized void requestWsRun() {
        // Always takes index 0, since i++ and i-- cancel; with no socket it starts a connect and
        // returns with the rest of the queue intact for onOpen to drain.
        for (int i = 0; i < mRequestWsConnects.size(); i++, i--) {
            RequestCallback callback = mRequestWsConnects.get(i);
            if (mWebSocketClient == null) {
                webSocketConnect();
                return;
            }

            // 发送WebSocket消息
            sendWsMessage(callback.request_raw);
            mRequestWsConnects.remove(callback);
        }
    }

    public synchronized void responseWsRun(RowrawRes rowrawRes) {
        // A reply whose request_id has no waiting callback is ignored, for example a late reply
        // after onConnectError cleared the map.
        RequestCallback callback = mRequestWsCallbacks.get(rowrawRes.headers.get("request_id"));
        try {
            if (callback != null) {
                // A status of "204" counts as success and "404" as failure; a non-numeric status
                // throws NumberFormatException, and the catch then reports failure.
                int code = Integer.valueOf(rowrawRes.status);
                if (code >= 200 && code < 300) {
                    callback.requestSuccess(rowrawRes);
                } else {
                    callback.requestFail(rowrawRes);
                }
                // Removes the map entry holding this callback, then returns at once, so the
                // iteration never continues after the map has changed.
                for (Map.Entry<String, RequestCallback> entry : mRequestWsCallbacks.entrySet()) {
                    if (entry.getValue() == callback) {
                        mRequestWsCallbacks.remove(entry.getKey());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            callback.requestFail(rowrawRes);
            for (Map.Entry<String, RequestCallback> entry : mRequestWsCallbacks.entrySet()) {
                if (entry.getValue() == callback) {
                    mRequestWsCallbacks.remove(entry.getKey());
                    return;
                }
            }
        }
    }

    // 连接异常处理
    private void requestConnectError(RowrawRes error) {
        // Resets the connect state before failing the callbacks, so any callback that issues a new
        // request triggers a fresh connect with a full retry budget.
        reconnecting = false;
        isWsConning = false;
        reconnectTime = 0;
        onConnectError(error);
    }

    /**
     * Fails every request still waiting to be sent or for its reply. Both are emptied first, so a
     * callback may send a new request.
     */
    private synchronized void onConnectError(RowrawRes error) {
        // The LinkedHashSet removes callbacks that sit in both the queue and the map, so each is
        // failed once: queued ones first, then the others in map order.
        Set<RequestCallback> failed = new LinkedHashSet<>(mRequestWsConnects);
        failed.addAll(mRequestWsCallbacks.values());
        mRequestWsConnects.clear();
        mRequestWsCallbacks.clear();
        for (RequestCallback callback : failed) {
            callback.requestFail(error);
        }
    }

    /* 连接WebSocket*/
    private void webSocketConnect() {
        // Opens asynchronously; mWebSocketListener receives onOpen or onFailure on OkHttp's
        // thread.
        Request request = new Request.Builder().url(serverCommon.pushWs).build();
        WebSocketCall webSocketCall = WebSocketCall.create(mOkHttpClient, request);
        webSocketCall.enqueue(mWebSocketListener);
        ALog.d(TAG, "webSocketConnect()");
    }

    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ALog.d(TAG, "onOpen:socketClient open");
            // The socket is published before requestWsRun, which returns early without sending
            // when mWebSocketClient is null.
            mWebSocketClient = webSocket;
            isWsConning = false;
            isWsConned = true;

            reconnectTime = 0;
            reconnecting = false;

            // Flushes requests that were queued while the connection was down, and frames whose
            // write failed.
            requestWsRun();
            resendMessage();
        }

        @Override
        public void onFailure(IOException e, Response response) {
            ALog.e(TAG, "onFailure:" + e.toString());
            if (ALog.debug) {
                e.printStackTrace();
            }

           isWsConned = false;
           mIsPushOpened = false;

            // With mMaxReconnectTime 3, failures arriving while reconnectTime is 0, 1 and 2 each
            // retry; the fourth failure, at 3, fails every pending request.
            if (reconnectTime < mMaxReconnectTime) {
                reconnecting = true;
                webSocketConnect();
                reconnectTime++;
            } else {
                reconnecting = false;
                mIsPushOpening = false;
                requestConnectError(new RowrawRes("0", e.getMessage(), e.getStackTrace()));
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            ALog.d(TAG, "onMessage receiver");
            RowrawRes rowrawRes = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(message.bytes()));
            ALog.d(TAG, "onMessage receiver message:" + rowrawRes.toString());
            // A "request" frame with protocol "PUSH" is emitted as "protocol::push", the event
            // pushEventInit listens for.
            if (rowrawRes.type.equals("response")) {
                responseWsRun(rowrawRes);
            } else if (rowrawRes.type.equals("request")) {
                emit("protocol::" + rowrawRes.protocol.toLowerCase(), rowrawRes);
            }
        }

        @Override
        public void onPong(Buffer payload) {
            // This method is invoked on Pong receipt.
        }

        @Override
        public void onClose(int code, String reason) {
            ALog.i(TAG, "onClose=>reason message : " + reason + "code:" + code);
            // A close does not reconnect. The next requestWs or pushSignV1_0 opens a new socket.
            // Requests still waiting for a reply fail.
            isWsConning = false;
            isWsConned = false;
            mIsPushOpened = false;
            mIsPushOpening = false;
            reconnectTime = 0;
            // Status "0" marks a connection-level failure, as in onFailure's final error.
            onConnectError(new RowrawRes("0", reason, null));
        }
    };


    /**
     * Handles failed writes with the same three-attempt budget as onFailure; once that budget is
     * used up, no error is reported to the callbacks.
     */
    private void onSendMessageError(Exception e) {
        isWsConned = false;
        mIsPushOpened = false;
        if (reconnectTime < mMaxReconnectTime) {
            reconnecting = true;
            webSocketConnect();
            reconnectTime++;
        } else {
            reconnecting = false;
            mIsPushOpening = false;
        }
    }

    private void sendWsMessage(final byte[] message) {
        mSendMsgThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The socket is read when the task runs, not when it was queued, so a frame queued
                // before a failed write is skipped if the socket has since been cleared.
                if (mWebSocketClient != null) {
                    try {
                        mWebSocketClient.sendMessage(RequestBody.create(WebSocket.BINARY, message));
                    } catch (IOException e) {
                        // 失败要重发
                        synchronized (needResendMessage) {
                            // Kept for resendMessage, which onOpen calls after the next successful
                            // connect.
                            needResendMessage.add(message);
                        }
                        mWebSocketClient = null;
                        onSendMessageError(e);
                        ALog.e(TAG, "onSendWsMessage :" + e.toString());
                    }
                }
            }
        });
    }

    public void emit(String method, RowrawRes rowrawRes) {
        // The tag is set before serverCommon.emit, and registered handlers receive the event only
        // if whatType is still "service" once that call returns.
        rowrawRes.whatType = "service";
        serverCommon.emit(method, rowrawRes);
        if (rowrawRes.whatType != null && rowrawRes.whatType.equals("service")) {
            emitApi(method, rowrawRes);
        }
    }

    private void emitApi(String method, RowrawRes rowrawRes) {
        // A handler that throws is removed, and the index is stepped back so the next handler,
        // which shifts into slot i, is not skipped.
        for (int i = 0; i < eventEmitterRowrawResHandlerList.size(); i++) {
            try {
                EventEmitterRowrawResHandler callback = eventEmitterRowrawResHandlerList.get(i);
                callback.callback(method, rowrawRes);
            } catch (Exception e) {
                try {
                    eventEmitterRowrawResHandlerList.remove(i);
                    i--;
                } catch (Exception e1) {
                }
            }
        }
    }

    public void registerNetReceiver() {
        // Once per service; onDestroy unregisters it.
        if (!mHasRegisteredNetReceiver) {
            registerReceiver(mNetReceiver, mNetWorkFilter);
            mHasRegisteredNetReceiver = true;
        }
    }

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only logs whether a network is available; connection state is not changed here.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                        (Context.CONNECTIVITY_SERVICE);

                if (connectivityManager.getActiveNetworkInfo() != null
                        && connectivityManager.getActiveNetworkInfo().isAvailable()) {
                    ALog.d(TAG, "NetworkReceiver 网络连接");
                } else {
                    ALog.d(TAG, "NetworkReceiver 网络断开");
                }
            }
        }
    };

    //-----开启Push Start ----
    public void pushOpen() {
        mIsTryPushOpen = true;
        // 如果push已经开启
        if (mIsPushOpened) {
            ALog.d(TAG, "push already open");
            RowrawRes rowrawRes = new RowrawRes();
            emit(PUSH_EVENT_PUSH_OPEN, rowrawRes);
            return;
        }
        // Ignores repeated calls while an open request is outstanding; the success and failure
        // callbacks clear the flag.
        if (mIsPushOpening) {
            ALog.d(TAG, "pushOpening");
            return;
        }
        ALog.d(TAG, "request push open");
        mIsPushOpening = true;
        registerNetReceiver();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("bodytype", "buffer");
        requestWs(
                headers,
                "".getBytes(),
                "OPEN /v1_0/init PUSH/1.0",
                new RequestCallback() {
                    @Override
                    public void requestSuccess(RowrawRes rowrawRes) {
                        mIsPushOpened = true;
                        mPushOpenTryTimes = 0;
                        emit(PUSH_EVENT_PUSH_OPEN, rowrawRes);
                        ALog.d(TAG, "requestSuccess: pushOpen success");
                        mIsPushOpening = false;
                    }

                    @Override
                    public void requestFail(RowrawRes rowrawRes) {
                        mIsPushOpened = false;
                        mIsPushOpening = false;

                        // Retries twice, 500 ms apart: counts 0 and 1 schedule a retry, and a
                        // third failure (count 2) emits PUSH_EVENT_PUSH_OPEN_ERROR and resets the
                        // counter.
                        if (mPushOpenTryTimes < 2) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pushOpen();
                                }
                            }, 500);
                            mPushOpenTryTimes += 1;
                            ALog.d(TAG, "requestFail: pushOpenTry:try time:" + mPushOpenTryTimes);
                        } else {
                            emit(PUSH_EVENT_PUSH_OPEN_ERROR, rowrawRes);
                            mPushOpenTryTimes = 0;
                            ALog.e(TAG, "pushOpen error");
                        }
                    }
                }
        );
    }

    // 推送事件初始化
    public void pushEventInit() {

        serverCommon.on("protocol::push", new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes rowrawRes) {
                // A push frame with method "PING" and path "/v1_0/sign" becomes
                // "push::ping::/v1_0/sign", which equals WS_EVENT_SIGN and so reaches
                // pushSignV1_0.
                emit("push::" + rowrawRes.method.toLowerCase() + "::" + rowrawRes.path, rowrawRes);
            }
        });
        // 签名请求
        serverCommon.on(WS_EVENT_SIGN, new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes rowrawRes) {
                pushSignV1_0(rowrawRes);
            }
        });
        // 心跳
        serverCommon.on(WS_EVENT_HEARTBEAT, new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes rowrawRes) {

            }
        });
    }

    /*
    * 重置连接状态并重新开启Push
    * */

    private void reOpenPush() {
        // Skips the reset while an open or a connect is already underway, so that state is not
        // overwritten mid-attempt.
        if (mIsPushOpening) {
            return;
        }
        if (isWsConning) {
            return;
        }
        mIsPushOpened = false;
        mIsPushOpening = false;
        isWsConned = false;
        isWsConning = false;
        reconnectTime = 0;

        pushOpen();
    }

    /*
    * ping 服务器，维持长链接
    */
    private void pingWs(long time) {
        final String pingPath = "/v1_0/init";
        // 1秒限制一次
        if (time - mLastPingWsTime < 1000) {
            return;
        }

        mLastPingWsTime = time;
        // Set false while a ping is outstanding; either reply sets it back to true.
        lastHeartbeatIsResp = false;

        Map<String, String> header = new HashMap<>();
        String start = "PING " + pingPath + " PUSH/1.0";

        // Goes through requestWs, so a heartbeat while disconnected also starts a connect.
        requestWs(
                header,
                "".getBytes(),
                start,
                new RequestCallback() {
                    @Override
                    public void requestFail(RowrawRes rowrawRes) {
                        lastHeartbeatIsResp = true;

                        if (mIsTryPushOpen) {
                            reOpenPush();
                        }

                        ALog.d(TAG, "pingWs()->requestFail:" + rowrawRes.bodyToString());
                    }

                    @Override
                    public void requestSuccess(RowrawRes rowrawRes) {
                        lastHeartbeatIsResp = true;
                        // A successful ping while push is closed reopens it; a failed ping reopens
                        // it only when push was requested earlier.
                        if (!mIsPushOpened) {
                            reOpenPush();
                        }
                        ALog.d(TAG, "pingWs()->requestSuccess:" + rowrawRes.bodyToString());
                    }
                }
        );
    }

    // 签名请求事件处理：签名后回复请求头
    private synchronized void pushSignV1_0(RowrawRes rowrawRes) {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void fail(RowrawRes rowrawRes) {
            }

            @Override
            public void success(RowrawRes rowrawRes) {
            }
        };

        // Takes path, method, request_id and a JSON-encoded header map from the server's sign
        // request and passes them to serverCommon.getSign.
        callback.path = rowrawRes.headers.get("path");
        callback.method = rowrawRes.headers.get("method");

        callback.request_id = rowrawRes.headers.get("request_id");
        try {
            callback.headers = new Gson().fromJson(
                    rowrawRes.headers.get("headers"),
                    new TypeToken<Map<String, String>>() {
                    }.getType());
        } catch (Exception e) {
            // 没有请求头
        }

        serverCommon.getSign(callback);

        // The reply carries the server's request_id, so the server can match the signed headers to
        // its sign request.
        callback.headers.put("request_id", callback.request_id);

        RequestCallback callbackSend = new RequestCallback() {
            @Override
            public void requestFail(RowrawRes rowrawRes) {
                // 无需返回接管异常
            }

            @Override
            public void requestSuccess(RowrawRes rowrawRes) {
            }
        };

        callbackSend.add_time = String.valueOf(new Date().getTime());
        callbackSend.request_id = callback.request_id;

        // The reply is a response line with an empty body.
        callbackSend.request_raw = ApiRESTfulUtil.joinDataHeaderAndDataBody("PUSH/1.0 200 OK", callback.headers, "".getBytes());

        // Added only to the send queue, not to mRequestWsCallbacks, because no answer to this
        // reply is expected.
        mRequestWsConnects.add(callbackSend);

        if (isWsConned) {
            requestWsRun();
        } else {
            // 重连
            if (!isWsConning) {
                isWsConning = true;
                webSocketConnect();
            }
        }
    }
    //-----开启Push END ----

    // 事件常量定义
    // 推送开启成功事件
    public static final String PUSH_EVENT_PUSH_OPEN = "push::server::push_open";
    // 推送开启失败事件
    public static final String PUSH_EVENT_PUSH_OPEN_ERROR = "push::server::push_open_error";

    /**
     * The event name produced when a push frame has method PING and path /v1_0/sign; see
     * pushEventInit.
     */
    public static final String WS_EVENT_SIGN = "push::ping::/v1_0/sign";
    private static final String WS_EVENT_HEARTBEAT = "push::heartbeat";

    public void addHandlerEventEmitterCallback(EventEmitterRowrawResHandler eventEmitterRowrawResHandler) {
        // Handlers are called in the order they were added, and one that throws is dropped on its
        // first failure in emitApi.
        eventEmitterRowrawResHandlerList.add(eventEmitterRowrawResHandler);
    }
}

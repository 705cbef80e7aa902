/*
 * Holds the client session state, signs API requests with two rounds of HMAC-SHA256, sends
 * requests through OkHttp and dispatches results to named listeners. Session fields are loaded
 * from PreferenceAppService at construction and reloaded when sessionInitSave receives an "update"
 * response. sessionInitRun and getSign both sign with the in-memory sessionId, sessionKey and
 * cardId, and getUTC shifts local time by the stored server offset. A session init ends in
 * sessionInitSuccess, or in sessionInitFail once its retries are spent, and either one drains the
 * queued SessionInitCallBack list and clears sessionInitLock. requestHttp runs asynchronously and
 * reports a RowrawRes to a RequestCallback, while on, once, off and emit keep one listener list
 * per event name.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.net.Uri;

import com.google.gson.Gson;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.apirestful.Beans.RowrawResJson;
import com.gardadex.apirestful.Beans.SessionBean;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API Model 的最基础配置
 * 配置信息
 * eventEmitter（事件）
 *
 */
public class ApiRESTfulCommon {
    /**
     * 是否初始化配置
     */
    public boolean isConfigInit = false;
    /**
     * 用户的唯一标识（userId 或者 deviceId ）
     */
    public  String cardId = "";
    /**
     * API带允许的地址
     */
    public  String modelUrl = "";
    /**
     * 会话 session key
     * session ID (用于签名)
     */
    public  String sessionId = "", sessionKey = "";
    /**
     * session 初始化地址
     */
    public  String sessionInitPath = "/session/init";

    /**
     * 是否允许自动连接推送WebSocket
     */
    public boolean autoToWs = false;
    /**
     * 是否使用代理
     */
    public boolean isUseProxy = true;

    /**
     * 过期时间
     * 过期会话自动清理的时间(秒)
     * timestamp秒单位,clear过期的session回话时切割时间片段，7 days(s)
     */
    public long expiresTimeSplit = 3600 * 168;

    /**
     * 请求头前缀
     */
    public String headersPrefix = "x-app-";
    /**
     * session 过期时间
     * 会话过期时间
     */
    public long sessionExpiresTime = 0;
    /**
     * 过期的时间偏移
     */
    public String expiredTimeOffset = "1800";
    /**
     * 推送这地址
     */
    public String pushWs = "";

    //    存放的配置的地址
    public String configDir;
    /**
     * session初始化最多尝试5次
     */
    private int sessionInitTryTime = 0;
    /**
     * 同一秒内生成pid的计数
     */
    private long createNewidSumLast = 0;
    /**
     * 上次获取时间戳
     */
    private long createNewidTimeLast = 0;

    /**
     * Keys into PreferenceAppService; the expiry is stored as text holding epoch seconds.
     */
    public static final String SESSION_DATA_EXPIRES_TIME = "expires_time";
    public static final String SESSION_ID = "session_id"; // session Id
    public static final String SESSION_CARD = "session_card"; // CardId

    /**
     * Besides naming the preference, this constant's own text is the fallback signing key when no
     * key is stored.
     */
    public static final String SESSION_KEY = "session_key"; // session key
    public static final String SESSION_SIGN = "session_sign"; // session sign
    public static final String SESSION_HEADERS_PREFIX = "session_prefix"; // session headers prefix
    public static final String SESSION_SERVER_TIME = "server_time"; // Session server time
    /**
     * Holds server seconds minus local seconds; sessionInitSave writes it and getUTC reads it.
     */
    public static final String DIFFERENT_TIME = "different_time"; // Different time
    public static final String n = "\n";


    /**
     * Loads the persisted session into the fields, so signing can work before any session init.
     * The stored expiry must parse as an int, or Integer.valueOf throws NumberFormatException and
     * construction fails.
     */
    public ApiRESTfulCommon() {
        eventEmitterListMap = new HashMap<String, List<EventEmitterRowrawResCallback>>();
        configDir = "/wap/config";
        sessionId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_ID);
        sessionKey = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_KEY);
        cardId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
        headersPrefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_HEADERS_PREFIX);
        sessionExpiresTime = Integer.valueOf(PreferenceAppService.getInstance().getItemAndroid(SESSION_DATA_EXPIRES_TIME))
                .intValue();
        String sessionCard = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
        if (sessionCard != null && sessionCard.equals("")) {
            cardId = sessionCard;
        }


    }

    /**
     * 创建一个pid
     *
     * @param is_10 是否是10进制
     */
    public String createPid(boolean is_10) {
        // The pid is the whole seconds and a counter that resets when the second changes. For
        // example, 5000 ms with a first call gives seconds 5 and counter 1, so the pid is "51".
        long nowTime = new Date().getTime() / 1000;
        String pid;
        if (createNewidTimeLast != nowTime) {
            createNewidTimeLast = nowTime;
            createNewidSumLast = 0;
        }
        pid = String.valueOf(nowTime) + String.valueOf(createNewidSumLast += 1);
        // Base 36 shortens the decimal digits: "51" becomes "1f", since 51 = 1×36 + 15.
        if (!is_10) {
            pid = Long.toString(Long.valueOf(pid), 36);
        }

        return pid;


    }

    //    OKHttpClient的做配置
    private OkHttpClient.Builder mOkHttpClientBuilder;
    private static OkHttpClient httpClient;

    /**
     * This only takes effect if set before the first requestHttp builds the shared client.
     */
    public void setOkHttpClientBuilder(OkHttpClient.Builder okHttpClientBuilder) {
        mOkHttpClientBuilder = okHttpClientBuilder;
    }

    public static UUID createGuid() {
        return UUID.randomUUID();
    }

    public String createRequestId() {
//        生成一个规则的字符串
        String uid = createGuid().toString();
        // The decimal pid is re-encoded in hex, so "51" gives "33", and that hex string then
        // overwrites the tail of the random UUID.
        String pid = Long.toString(Long.valueOf(this.createPid(true)), 16);

        byte[] uidBytes = uid.getBytes();
        byte[] pidBytes = pid.getBytes();
        int uidLength = uidBytes.length;
        int pidLength = pidBytes.length;
        byte spec = '-';
        int time = 0;
        if (uid == null) {
            uid = "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx";
        }
        // Walks back from the end of both strings, copying pid characters over the UUID's. A hex
        // pid of up to 12 characters stays inside the final dash-free group, so with "33" only the
        // last two UUID characters change.
        for (int i = 0; i < pidLength; i++) {
            if (uidBytes[uidLength - i - 1] != spec) {
                uidBytes[uidLength - i - time - 1] = pidBytes[pidLength - i - 1];
            } else {
                uidBytes[uidLength - i - (++time) - 1] = pidBytes[pidLength - 1 - i];
            }
        }

        return new String(uidBytes);
    }


    /**
     * 记录Sessin
     * 将session存储起来
     * 设置session过期时间
     */
    public void sessionInitSave(RowrawRes rowrawResAbstract) {
        // If parsing fails, sessionBean stays null and the method returns with sessionInitLock
        // set, storing nothing, not even a new expiry.
        String jsonData = new String(rowrawResAbstract.body);
        SessionBean sessionBean = null;
        try {
            sessionBean = new Gson().fromJson(jsonData, SessionBean.class);
        } catch (Exception je) {
        }
        if (sessionBean == null) {
            sessionInitLock = true;
            return;
        }

        // Only an "update" response replaces the stored credentials; any other type just refreshes
        // the expiry below.
        if (sessionBean.getType().equals("update")) {

            SessionBean.SessionDataBean sessionDataBean = sessionBean.getSessionData();
            // With no session data the method returns early, again without refreshing the expiry.
            if (sessionDataBean == null) return;
            long localTime = new Date().getTime() / 1000;
            long serverTime = Long.valueOf(sessionDataBean.getServerTime());
            // The offset is in seconds, server minus local: server 1030 and local 1000 give "30",
            // which getUTC then adds to every signed timestamp.
            String differentTime = String.valueOf(serverTime - localTime);

            PreferenceAppService.getInstance().setItemAndroid(SESSION_KEY, sessionDataBean
                    .getSessionKey());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_ID, sessionDataBean
                    .getSessionId());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_CARD, sessionDataBean
                    .getSessionCard());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_HEADERS_PREFIX, sessionDataBean
                    .getSessionPrefix());
            PreferenceAppService.getInstance().setItemAndroid(DIFFERENT_TIME, differentTime);
            PreferenceAppService.getInstance().setItemAndroid(SESSION_SERVER_TIME, String.valueOf
                    (serverTime));

            // Fields are reloaded from the values just written, so memory and storage agree; the
            // expiry read here is replaced by the fresh one computed below.
            sessionId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_ID);
            sessionKey = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_KEY);
            cardId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
            headersPrefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_HEADERS_PREFIX);
            sessionExpiresTime = Integer.valueOf(PreferenceAppService.getInstance().getItemAndroid(SESSION_DATA_EXPIRES_TIME))
                    .intValue();
            String sessionCard = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
            if (sessionCard != null && sessionCard.equals("")) {
                cardId = sessionCard;
            }

        }
        // Expiry is now plus expiresTimeSplit (604800 seconds), in epoch seconds: now 1000 gives
        // 605800.
        sessionExpiresTime = new Date().getTime() / 1000 + this.expiresTimeSplit;
        PreferenceAppService.getInstance().setItemAndroid(SESSION_DATA_EXPIRES_TIME, String.valueOf
                (sessionExpiresTime));


    }

    /**
     * Reads the stored values rather than the in-memory fields, so the map reflects the last save.
     * The keys "session_Id" and "card_Id" keep their capital I, matching getSessionDataJo.
     */
    public Map<String, String> getSessionDataMap() {

        String sessionId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_ID);
        String sessionKey = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_KEY);
        String cardId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_CARD);
        String headersPrefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_HEADERS_PREFIX);
        String sessionExpiresTime = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_DATA_EXPIRES_TIME);
        Map<String, String> sessionData = new HashMap<>();
        sessionData.put("session_Id", sessionId);
        sessionData.put("session_key", sessionKey);
        sessionData.put("card_Id", cardId);
        sessionData.put("headers_prefix", headersPrefix);
        sessionData.put("session_expires_time", sessionExpiresTime);


        return sessionData;
    }

    /**
     * Packs the same five stored values under the same keys as getSessionDataMap into a
     * JSONObject; if a put throws, it is printed and the later keys are not added.
     */
    public JSONObject getSessionDataJo() {
        String sessionId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_ID);
        String sessionKey = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_KEY);
        String cardId = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_CARD);
        String headersPrefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_HEADERS_PREFIX);
        String sessionExpiresTime = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon
                .SESSION_DATA_EXPIRES_TIME);
        JSONObject sessionData = new JSONObject();

        try {
            sessionData.put("session_Id", sessionId);
            sessionData.put("session_key", sessionKey);
            sessionData.put("card_Id", cardId);
            sessionData.put("headers_prefix", headersPrefix);
            sessionData.put("session_expires_time", sessionExpiresTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionData;

    }

    /**
     * session 初始化成功
     *
     */
    public void sessionInitSuccess() {
        ALog.d(TAG, "session init ");
        SessionInitCallBack callBack;
        // The decrement and increment cancel, so i stays 0. Each pass calls the head callback and
        // removes it, which runs the callbacks in queue order until the list is empty.
        for (int i = 0; i < sessionInitCallBacks.size(); i--, i++) {
            callBack = sessionInitCallBacks.get(i);
            if (callBack != null) {
                callBack.onSessionInitSucceed();
            }
            sessionInitCallBacks.remove(i);
        }
        sessionInitCallBacks.clear();
        // Clearing the lock and the try counter lets the next session init start fresh.
        sessionInitLock = false;
        sessionInitTryTime = 0;
    }

    /**
     * session 初始化失败
     *
     * @param rowrawResResult 原始的数据返回结果
     */
    public void sessionInitFail(RowrawRes rowrawResResult) {
        // Counts 0 to 4 retry, so there are five retries; the sixth failure reaches the callbacks.
        // A retry keeps sessionInitLock set, and ApiRESTful sends the session request again.
        if (sessionInitTryTime < 5) {
            if (sessionInitTryTime > 2) {
                // From the fourth failure on, the stored and the in-memory key and id are
                // overwritten with the defaults SESSION_KEY and "0", which the retry signs with.
                PreferenceAppService.getInstance().setItemAndroid(SESSION_KEY, SESSION_KEY);
                PreferenceAppService.getInstance().setItemAndroid(SESSION_ID, "0");
                sessionKey = SESSION_KEY;
                sessionId = "0";
            }
            sessionInitTryTime++;
        } else {

            // Retries are spent, so every queued callback gets the last failure result; then the
            // queue, lock and counter reset for a later attempt.
            for (SessionInitCallBack callBack : sessionInitCallBacks) {
                callBack.onSessionInitFail(rowrawResResult);
            }
            sessionInitCallBacks.clear();
            sessionInitLock = false;
            sessionInitTryTime = 0;
        }


    }

    /**
     * 初始化
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> sessionInitRun() {
        // Builds "session-init-v1/requestId/sessionId/cardId/UTC/offset", where sessionId defaults
        // to "0" and sessionKey to SESSION_KEY when unset.
        String requestId = this.createRequestId();
        String authorization = "session-init-v1";
        authorization += "/";
        authorization += requestId;
        if (sessionId == null)
            sessionId = "0";
        if (sessionKey == null)
            sessionKey = SESSION_KEY;
        authorization += "/";
        authorization += sessionId;
        authorization += "/";
        authorization += cardId;
        authorization += "/";
        authorization += getUTC();
        authorization += "/";
        authorization += expiredTimeOffset;

        // The first HMAC-SHA256, keyed on sessionKey, yields signing_key; if it throws,
        // signing_key stays empty and the second HMAC is keyed with that.
        String signing_key = "";
        try {
            signing_key = ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), sessionKey
                    .getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        authorization += "/";
        // A second, fresh request id is appended, so the string carries two different ids, and
        // only the first is returned as "requestId".
        authorization += this.createRequestId();
        try {
            authorization += "/";
            // The final segment is the HMAC of everything before it, keyed by signing_key.
            authorization += ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), signing_key
                    .getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> sessionSign = new HashMap<>();
        sessionSign.put("requestId", requestId);
        sessionSign.put("authorization", authorization);
        return sessionSign;


    }


    /**
     * Fills apiCallback in place: method, path, query, body and headers are all normalised, then
     * "Authorization" is added. modelUrl must have a scheme and headersPrefix must be non-null.
     */
    public void getSign(ApiCallback apiCallback) {

        // A request_id the caller supplies is kept, so that same id appears in the signature.
        if (apiCallback.request_id == null)
            apiCallback.request_id = this.createRequestId();
        // Method defaults to GET and is upper-cased, so later checks can compare against "GET"
        // exactly.
        apiCallback.method = apiCallback.method == null ? "GET" : apiCallback.method.toUpperCase();
        List<String> queryList = new ArrayList<String>();
        if (apiCallback.path == null) {
            apiCallback.path = "/";
        } else {
            Uri uri_temp = Uri.parse(apiCallback.path);
            String query_str = uri_temp.getEncodedQuery();
            if (query_str != null && !query_str.equals("")) {
                List<String> query_array = new ArrayList<String>();
                // A pair without '=' gets an empty value: "a" becomes "a=". Pairs are split
                // before they are decoded, so an encoded '&' stays in its value.
                for (String t : query_str.split("&")) {
                    t = t.contains("=") ? t : t + "=";
                    int index = t.indexOf("=");
                    String key = Uri.decode(t.substring(0, index));
                    String value = Uri.decode(t.substring(index + 1, t.length()));
                    query_array.add(ApiRESTfulUtil.urlEncode(key.trim()) + "=" + ApiRESTfulUtil
                            .urlEncode(value.trim()));
                }
                query_str = ApiRESTfulUtil.listToString(query_array, '&');
            } else {
                query_str = "";
            }
            // Pairs from the path are URL-encoded, while pairs from apiCallback.query are only
            // trimmed.
            queryStrAddArray(query_str, queryList);
            // Only the path part stays here, because the query has already moved into queryList.
            apiCallback.path = uri_temp.getPath();
            apiCallback.path = apiCallback.path == null ? "/" : apiCallback.path;
        }
        queryStrAddArray(apiCallback.query, queryList);
        // Forces a leading slash: "a/b" becomes "/a/b".
        apiCallback.path = (apiCallback.path.substring(0, 1).equals("/") ? "" : "/") +
                apiCallback.path;
        String data_body_str = "";
        if (apiCallback.data != null) {
            data_body_str = ApiRESTfulUtil.buildParams(apiCallback.data);
        }
        // For GET, the buildParams string becomes query pairs and the body is empty; for any other
        // method it becomes the body and adds nothing to the query.
        if (apiCallback.method.equals("GET")) {
            queryStrAddArray(data_body_str, queryList);
            apiCallback.body = "".getBytes();
        } else {
            apiCallback.body = data_body_str.getBytes();
        }
        // Pairs sort as whole "key=value" strings, so "b=2" and "a=1" always give "a=1&b=2",
        // whatever order they arrived in.
        Collections.sort(queryList);
        apiCallback.query = ApiRESTfulUtil.listArrayToString(queryList, "&");

        if (apiCallback.headers != null && !apiCallback.headers.isEmpty()) {
            Map<String, String> headers_temp = new HashMap<>();
            String key = "";
            for (Map.Entry<String, String> entry : apiCallback.headers.entrySet()) {
                key = entry.getKey().trim();
                // The continue drops any Authorization header, so an earlier one never enters the
                // new signature. The four names below get fixed casing so the containsKey checks
                // further down match them.
                switch (key.toLowerCase()) {
                    case "authorization":
                        continue;
                    case "host":
                        key = "Host";
                        break;
                    case "content-length":
                        key = "Content-Length";
                        break;
                    case "content-type":
                        key = "Content-Type";
                        break;
                    case "content-md5":
                        key = "Content-Md5";
                        break;
                }
                // Values are trimmed; if two keys map to the same canonical name, only one of them
                // survives.
                headers_temp.put(key, entry.getValue().trim());
            }
            apiCallback.headers = headers_temp;
        } else {
            apiCallback.headers = new HashMap<>();
        }


        // Scheme, port and host come from modelUrl, not from the request path.
        Uri modelUrlTemp = Uri.parse(modelUrl);
        apiCallback.protocol = modelUrlTemp.getScheme();
        apiCallback.port = modelUrlTemp.getPort();
        // Without an explicit port, "http" gives 80 and any other scheme gives 443.
        apiCallback.port = apiCallback.port != -1 ? apiCallback.port : apiCallback.protocol.equals
                ("http") ? 80 : 443;
        if (!apiCallback.headers.containsKey("Host")) {
            apiCallback.headers.put("Host", modelUrlTemp.getHost());
        }


        // Content headers are added only for a non-empty body, so an empty body adds none of its
        // own.
        if (apiCallback.body != null && apiCallback.body.length > 0) {
            apiCallback.headers.put("Content-Length", apiCallback.headers.containsKey
                    ("Content-Length") ? apiCallback.headers.get("Content-Length") : String.valueOf
                    (apiCallback.body.length));
            apiCallback.headers.put("Content-Type", apiCallback.headers.containsKey("Content-Type") ?
                    apiCallback.headers.get("Content-Type") : "application/x-www-form-urlencoded; " +
                    "charset=UTF-8");
            // Content-Md5 is always recomputed from the body, replacing any value the caller gave.
            apiCallback.headers.put("Content-Md5", ApiRESTfulUtil.getMD5ToBase64(apiCallback.body));
        }


        List<String> headers_string_list = new ArrayList<String>();
        List<String> canonical_headers_list = new ArrayList<String>();

        int headers_prefix_length = headersPrefix.length();
        String key_lower = "";
        String[] strings = {"host", "content-length", "content-type", "content-md5"};
        // Only host, content-length, content-type and content-md5 are signed; other headers are
        // sent but not covered by the signature.
        for (String key : apiCallback.headers.keySet()) {

            key_lower = key.toLowerCase();

            if (ApiRESTfulUtil.arrayIndexOf(strings, key_lower) > -1) {

                headers_string_list.add(key_lower);
                canonical_headers_list.add(ApiRESTfulUtil.urlEncode(key_lower) + ":" + ApiRESTfulUtil
                        .urlEncode(apiCallback.headers.get(key)));
            }
        }

        // The canonical lines are sorted, while the list of names keeps the map's iteration order.
        Collections.sort(canonical_headers_list);
        String headers_string = ApiRESTfulUtil.listArrayToString(headers_string_list, ";");
        // Each line is the URL-encoded name, a ':', and the URL-encoded value, with lines joined
        // by newlines.
        String canonical_headers = ApiRESTfulUtil.listArrayToString(canonical_headers_list, "\n");


        if (sessionKey == null)
            sessionKey = SESSION_KEY;
        // Uses the same prefix layout as sessionInitRun, but is tagged "app-auth-v2" and carries
        // the request's own id.
        String authorization = "app-auth-v2";
        authorization += "/";
        authorization += apiCallback.request_id;
        authorization += "/";
        authorization += sessionId;
        authorization += "/";
        authorization += cardId;
        authorization += "/";
        authorization += getUTC();
        authorization += "/";
        authorization += expiredTimeOffset;

        // Two-step key: the HMAC of the prefix with sessionKey gives signing_key, which then signs
        // the canonical request; a failing HMAC leaves its result empty.
        String signing_key = "";
        try {
            signing_key = ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), sessionKey
                    .getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The canonical request is the method, the encoded path with its slashes kept, the sorted
        // query and the canonical headers, one per line.
        String canonical_request = apiCallback.method + "\n" + ApiRESTfulUtil.urlEncodeExceptSlash
                (apiCallback.path) + "\n" + apiCallback.query + "\n" + canonical_headers;
        String session_sign = "";
        try {
            session_sign = ApiRESTfulUtil.encodeHmacSHA256(canonical_request.getBytes(), signing_key
                    .getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        authorization += "/";
        authorization += headers_string;
        authorization += "/";
        authorization += session_sign;
        // The header value is the prefix, then the signed header names joined by ';', then the
        // signature.
        apiCallback.headers.put("Authorization", authorization);


    }

    /**
     * Splits at each '&' and then at the first '=', trimming both sides, so " a = 1 " gives "a=1";
     * null or empty input adds nothing.
     */
    private void queryStrAddArray(String query_str, List<String> query_array) {
        if (query_str == null || query_str.equals("")) return;
        for (String t : query_str.split("&")) {
            int index = t.indexOf("=");
            String key = t.substring(0, index);
            String value = t.substring(index + 1, t.length());
            query_array.add(key.trim() + "=" + value.trim());
        }
    }

    /**
     * Nested maps add their pairs without the parent key, so {a=1, b={c=2}} gives "a=1&c=2" in the
     * map's key order.
     */
    public String queryToString(Map<Object, Object> query) {
        StringBuilder builder = new StringBuilder();
        // Pairs are joined with '&'; a nested map adds its own pairs.
        for (Object key : query.keySet()) {
            Object value = query.get(key);
            if (builder.length() > 0) {
                builder.append("&");
            }
            if (value instanceof Map) {
                builder.append(queryToString((Map) value));

            } else {
                builder.append(key);
                builder.append("=");
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Formats the current time, shifted by the stored DIFFERENT_TIME seconds, as UTC with second
     * precision; the stored offset must parse as a long.
     */
    public String getUTC() {
        final Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long differentTime = Long.valueOf(PreferenceAppService.getInstance().getItemAndroid
                (DIFFERENT_TIME));
        Date date = cd.getTime();
        long time = date.getTime() + differentTime * 1000;
        return sdf.format(time);
    }

    private static final String CL = "\r\n";
    private static final String DOUBLE_CL = "\r\n\r\n";
    private int readBufSize = 8192;
    private boolean keepConnection = false;
    private static final String TAG = "ApiRESTfulCommon";
    /**
     * Set when an init response cannot be parsed; cleared by sessionInitSuccess and by the final
     * sessionInitFail.
     */
    protected boolean sessionInitLock = false;

    public void destroy() {
    }

    public void requestHttp(String method, String url, byte[] data,
                            Map<String, String> headers, final RequestCallback requestCallback) {
        // The defaults describe an unknown failure, so paths that fail before any response still
        // report status "0" and "UNKNOW_ERROR".
        final RowrawRes rowrawres = new RowrawRes();
        rowrawres.status = "0";
        rowrawres.statusText = "UNKNOW_ERROR";
        rowrawres.protocol = "APIMODELPROXY";
        rowrawres.type = "response";
        try {
            final URL requestUrl = new URL(url);
            // The client is static, so it is built once and then shared by every instance and
            // every later request.
            if (httpClient == null) {
                if (mOkHttpClientBuilder != null)
                    httpClient = mOkHttpClientBuilder.build();
                else {
                    httpClient = new OkHttpClient();
                }
            }

            Request.Builder builder = new Request.Builder();
            builder.url(requestUrl);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // A null or GET method with a non-empty body is sent as POST; with no data it is a GET
            // without a body.
            if (method == null || method.toUpperCase().equals("GET")) {
                builder.method((data != null && data.length > 0) ? "POST" : "GET", (data !=
                        null && data.length > 0) ? RequestBody.create(null, data) : null);
            } else {
                builder.method(method, RequestBody.create(null, data));
            }
            Call call = httpClient.newCall(builder.build());
            // enqueue returns at once, and both callbacks below run later on OkHttp's thread, not
            // the caller's.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (e != null) {
                        rowrawres.stack = e.getStackTrace();
                    }
                    requestCallback.requestFail(rowrawres);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    rowrawres.status = String.valueOf(code);
                    rowrawres.statusText = response.message();
                    rowrawres.protocol = "APIMODELPROXY";
                    rowrawres.type = "response";
                    // bytes() reads the whole response body into memory.
                    rowrawres.body = response.body().bytes();

                    if (rowrawres.body == null) {
                        rowrawres.body = "".getBytes();
                    }

                    // A JSON body with a non-empty errorId overrides the HTTP reason text, and its
                    // message goes to errorMsg.
                    try {
                        RowrawResJson rowrawresHttp = new Gson().fromJson(rowrawres.bodyToString(),
                                RowrawResJson.class);
                        if (!rowrawresHttp.getErrorId().isEmpty())
                            rowrawres.statusText = rowrawresHttp.getErrorId();
                        rowrawres.errorMsg = rowrawresHttp.getMessage();
                    } catch (Exception jsonException) {

                        // Any exception while reading the JSON falls back to "OK" for 2xx and
                        // "UNKNOW_ERROR" otherwise.
                        rowrawres.statusText = code >= 200 && code < 300 ? "OK" : "UNKNOW_ERROR";
                    }

//                    拼成字符串
                    rowrawres.startSource = rowrawres.protocol + "/" + String.valueOf
                            (rowrawres.version[0]) + "." + String.valueOf(rowrawres.version[1]) +
                            " " + rowrawres.status + " " + rowrawres.statusText;
                    // Only 2xx counts as success; the startSource built above reads like
                    // "APIMODELPROXY/x.y 200 OK".
                    if (code >= 200 && code < 300) {
                        requestCallback.requestSuccess(rowrawres);
                    } else
                        requestCallback.requestFail(rowrawres);
                }
            });

        } catch (Exception e) {


            // Errors raised while building the request, such as a malformed URL, reach requestFail
            // synchronously on the caller's thread.
            if (e != null) {
                rowrawres.stack = e.getStackTrace();
            }
            requestCallback.requestFail(rowrawres);
        }


    }


    /**
     * event 事件
     */
    private Map<String, List<EventEmitterRowrawResCallback>> eventEmitterListMap;

    public void once(String event_name, EventEmitterRowrawResCallback rowrawres_callback) {
        this.on(event_name, true, rowrawres_callback);
    }

    public void once(String[] event_name, EventEmitterRowrawResCallback rowrawres_callback) {
        // ApiRESTfulUtil.arrayToString joins the parts with "::" into a single event name.
        this.once(ApiRESTfulUtil.arrayToString(event_name, "::"), rowrawres_callback);
    }

    public void on(String[] event_name, EventEmitterRowrawResCallback rowrawres_callback) {

        this.on(ApiRESTfulUtil.arrayToString(event_name, "::"), false, rowrawres_callback);
    }

    public void on(String event_name, EventEmitterRowrawResCallback rowrawres_callback) {
        this.on(event_name, false, rowrawres_callback);
    }

    /**
     * Callbacks queued for the session init in progress; sessionInitSuccess or the final
     * sessionInitFail drains them.
     */
    protected List<SessionInitCallBack> sessionInitCallBacks = new ArrayList<>();

    /**
     * The event name and once flag are written onto the callback object itself, so a callback
     * registered under two names keeps only the last. Duplicates are allowed, and each copy is
     * called.
     */
    private void on(String event_name, boolean is_once, EventEmitterRowrawResCallback rowrawres_callback) {
        rowrawres_callback.event = event_name;
        rowrawres_callback.isOnce = is_once;
        List<EventEmitterRowrawResCallback> callbackList = null;
        if (eventEmitterListMap.containsKey(event_name)) {
            callbackList = eventEmitterListMap.get(event_name);
        } else {
            callbackList = new ArrayList<EventEmitterRowrawResCallback>();
        }
        callbackList.add(rowrawres_callback);
        eventEmitterListMap.put(event_name, callbackList);
    }

    /**
     * Removes one occurrence from the first list that holds it and then stops, so copies under
     * other events stay registered.
     */
    public void removeListener(EventEmitterRowrawResCallback rowrawres_callback) {
        for (List<EventEmitterRowrawResCallback> callbackList : eventEmitterListMap.values()) {
            if (callbackList.contains(rowrawres_callback)) {
                callbackList.remove(rowrawres_callback);
                break;
            }
        }
    }

    /**
     * Drops every listener of that event at once.
     */
    public void removeListener(String event_name) {
        eventEmitterListMap.remove(event_name);
    }

    public void removeAllListener() {
        eventEmitterListMap.clear();
    }

    public void offAll() {
        this.removeAllListener();
    }

    public void off(String event_name) {
        this.removeListener(event_name);
    }

    public void off(EventEmitterRowrawResCallback rowrawres_callback) {
        this.removeListener(rowrawres_callback);
    }

    /**
     * Calls listeners in registration order; once-listeners are removed after their call, and i
     * steps back so the next one is not skipped. The size is re-read on each pass, so a listener
     * added to the same event during emit runs in this pass. An unknown name does nothing.
     */
    public void emit(String event_name, RowrawRes rowrawres_callback_param) {
        if (eventEmitterListMap.containsKey(event_name)) {
            List<EventEmitterRowrawResCallback> list = eventEmitterListMap.get(event_name);
            EventEmitterRowrawResCallback eventEmitterRowrawResCallback;
            for (int i = 0; i < list.size(); i++) {
                eventEmitterRowrawResCallback = list.get(i);
                eventEmitterRowrawResCallback.callback(rowrawres_callback_param);
                if (eventEmitterRowrawResCallback.isOnce) {
                    list.remove(eventEmitterRowrawResCallback);
                    i--;

                }
            }
        }
    }
}

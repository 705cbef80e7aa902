/*
 * Declares an HTTP client contract: each verb (GET, POST, PUT, DELETE) has overloads ranging from
 * a URL and callback up to separate query, body data and header maps. The request methods take the
 * verb as a Method value instead. Every method returns void, so results reach the caller only
 * through the ApiCallback's success or fail, each given a RowrawRes. Query and data maps hold
 * Object values, while headers hold String values.
 */
package com.gardadex.apirestful;

import com.gardadex.apirestful.ApiRESTful.ApiCallback;

import java.util.Map;

public interface Api {

    /**
     * The four verbs match the get, post, put and delete groups; request and fullRequest take one
     * of them so the verb can be chosen at runtime.
     */
    static enum Method{
        GET, POST, DELETE, PUT
    }

    void get(String url, ApiCallback apiCallback);

    void get(String url, Map<String, Object> data, ApiCallback apiCallback);

    void get(String url, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);

    /**
     * Widest get form: query and data are separate maps, so a GET call can pass both.
     */
    void get(String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);

    void post(String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void post(String url, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void post(String url, Map<String, Object> data, ApiCallback apiCallback);
    void post(String url, ApiCallback apiCallback);

    void put(String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void put(String url, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void put(String url, Map<String, Object> data, ApiCallback apiCallback);
    void put(String url, ApiCallback apiCallback);

    void delete(String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void delete(String url, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void delete(String url, Map<String, Object> data, ApiCallback apiCallback);
    void delete(String url, ApiCallback apiCallback);

    /**
     * Unlike the verb groups, request has no url-only form; its narrowest overload still takes a
     * data map.
     */
    void request(Method method, String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void request(Method method, String url, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);
    void request(Method method, String url, Map<String, Object> data, ApiCallback apiCallback);

    /**
     * Same as the widest request: sends method to url with query and data, answering through
     * apiCallback.
     */
    void fullRequest(Method method, String url, Map<String, Object> query, Map<String, Object> data, Map<String, String> headers, ApiCallback apiCallback);

}

/*
 * Abstract callback whose success or fail receives a RowrawRes. Its public fields carry request
 * details such as method, path, query, port, protocol, headers and body. By default they describe
 * a GET of / over http on port 80, with empty maps and an empty body.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

import java.util.HashMap;
import java.util.Map;

abstract public class ApiCallback {
    abstract public void success(RowrawRes rawRes);
    abstract public void fail(RowrawRes rawRes);
    public String method = "GET";
    public String path = "/";
    public String query = "";
    public int port = 80;
    public String protocol = "http";
    public String request_id;
    public boolean isActivityRun = false;
    public Map<String, Object> data = new HashMap<String, Object>();
    public Map<String, String> headers = new HashMap<String, String>();
    public byte[] body = "".getBytes();
    public Map<String, Object> getParams = new HashMap<String, Object>();
}

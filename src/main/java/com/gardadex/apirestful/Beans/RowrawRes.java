/*
 * A mutable holder for one message: headers both as a map and as raw lines, status, path, method,
 * body bytes and error details. Both constructors run _init, so the collections are never null and
 * version starts at 1.0. The three-argument form then overrides status, statusText and stack.
 */
package com.gardadex.apirestful.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowrawRes {

    public Map<String,String> headers;
    public List<String> headersRaw;
    public String type;
    public String protocol;
    public String startSource;
    public String status;
    public String statusText;
    public String path;
    public String method;
    public Map<String,String> data;
    public byte[] body = null;
    public String errorMsg;
    public String callback_id;
    public StackTraceElement[] stack;
    /**
     * This initializer is replaced by _init, which every constructor calls.
     */
    public Integer[] version = new Integer[2];
    public String whatType = "";
    public RowrawRes(String status, String statusText, StackTraceElement[] stack) {
        _init();
        this.stack = stack;
        this.status = status;
        this.statusText = statusText;
    }

    public RowrawRes() {
        _init();
    }

    private void _init() {
        this.headers = new HashMap<String,String>();
        this.headersRaw = new ArrayList<String>();
        this.type = "response";
        this.protocol = "unknow";
        this.path = "";

        this.status = "0";
        this.statusText = "";
        this.errorMsg = "unknow error";
        this.version = new Integer[]{1, 0};
        this.callback_id = "";
    }

    public String bodyToString() {
        // Decodes with the platform default charset; a null body gives "".
        return this.body == null ? "" : new String(this.body);

    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Integer getCode() {
        // Parses status, so the default "0" gives 0 and a non-numeric status throws
        // NumberFormatException.
        return Integer.valueOf(this.status);
    }

    @Override
    public String toString() {
        // Labels run together without separators, and startSource and method print as null unless
        // set, since _init leaves them unset; the body follows a CRLF.
        String str = "";
        str += "startSource :"+this.startSource;
        str += "map headers : "+this.headers.toString();
        str += "list headers :"+this.headersRaw.toString();
        str += "protocol :"+this.protocol;
        str += "status :"+this.status;
        str += "statusText :"+this.statusText;
        str += "path :"+this.path;
        str += "method :"+this.method;
        str += "version :"+this.version[0]+"."+this.version[1];
        str += "\r\n body : "+bodyToString();

        return str;
    }

}

/*
 * Base for a request's result handler: subclasses get a RowrawRes on success or failure, and the
 * constructor stamps add_time in Unix seconds.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

import java.util.Date;

public abstract class RequestCallback {
    public String request_id = "";
    public byte[] request_raw = null;
    public String add_time = "";
    public abstract void requestSuccess(RowrawRes res);
    public abstract void requestFail(RowrawRes res);

    public RequestCallback() {
        Date date = new Date();
        this.add_time = String.valueOf(date.getTime()/1000);
    }
}

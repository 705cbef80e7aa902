/*
 * Abstract handler given a RowrawRes, tagged by a type that defaults to unknow.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class ApiHandleMessage {
    public String type = "unknow";
    abstract public void callback(RowrawRes rawRes);
}

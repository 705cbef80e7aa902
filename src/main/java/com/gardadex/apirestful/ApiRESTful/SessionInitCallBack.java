/*
 * Outcome callback for session setup; only the failure case receives a RowrawRes.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class SessionInitCallBack {
    public abstract void onSessionInitSucceed();
    public abstract void onSessionInitFail(RowrawRes res);
}

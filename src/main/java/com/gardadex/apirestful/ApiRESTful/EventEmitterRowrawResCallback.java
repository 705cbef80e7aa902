/*
 * Listener for a single named event that receives only the decoded RowrawRes frame.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class EventEmitterRowrawResCallback {
    public String event;
    public boolean isOnce = false;
    public abstract void callback(RowrawRes rowrawRes);
}

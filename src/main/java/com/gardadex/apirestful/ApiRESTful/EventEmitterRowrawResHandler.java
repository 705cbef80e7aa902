/*
 * Listener that receives both the event name and the RowrawRes, so one handler can serve many
 * events.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class EventEmitterRowrawResHandler {
    public String event;
    public boolean isOnce = false;
    public abstract void callback(String event, RowrawRes rowrawRes);
}

/*
 * Two-way outcome callback, success or fail, carrying no data.
 */
package com.gardadex.apirestful.ApiRESTful;

public interface ServiceBindCallback {
    void success();
    void fail();
}

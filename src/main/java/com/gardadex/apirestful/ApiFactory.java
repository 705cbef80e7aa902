/*
 * Returns the Api from ApiRESTful.getApiRESTful, throwing NullPointerException instead of ever
 * returning null.
 */
package com.gardadex.apirestful;

import com.gardadex.apirestful.ApiRESTful.ApiRESTful;

public class ApiFactory {

    public static Api createApi(){
        Api api = ApiRESTful.getApiRESTful();
        if(api == null)
            throw new NullPointerException("api implements can not be null");
        return api;
    }
}

/*
 * Unchecked exception for API errors that carries only a detail message.
 */
package com.gardadex.apirestful.ApiRESTful;

public class ApiRESTfulException  extends RuntimeException {
    public ApiRESTfulException(String detailMessage) {
        super(detailMessage);
    }
}

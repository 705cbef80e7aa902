package com.gardadex.apirestful.ApiRESTful;

/**
 * Checked, so a caller that throws it catches it as well.
 */
public class EncrypException extends Exception {
    public EncrypException(String detailMessage) {
        super(detailMessage);
    }
}

package com.gardadex.apirestful.Beans;

/**
 * Gson bean of a reply body. A body without errorId leaves it null.
 */
public class RowrawResJson {
    private String errorId;
    private String message;

    public String getErrorId() {
        return errorId;
    }

    public String getMessage() {
        return message;
    }
}

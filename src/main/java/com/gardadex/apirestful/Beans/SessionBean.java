/*
 * A plain data object for a session reply: top-level flag, error id, message, status code and
 * type, plus two nested holders. It has only getters and setters with no checks, so unset fields
 * keep Java defaults: null, false or 0. Nothing here reads or derives values; whatever fills the
 * object decides what they mean.
 */
package com.gardadex.apirestful.Beans;

public class SessionBean {

    /**
     * Nested holder for per-request fields; null until setSysdata is called.
     */
    private SysdataBean sysdata;
    /**
     * Exposed through isState, the JavaBean form for a boolean property.
     */
    private boolean state;
    private String errorId;
    private String message;
    /**
     * A primitive int, so it reads as 0 when never set, not null.
     */
    private int statusCode;
    private String type;
    /**
     * Nested holder for the session fields; null until setSessionData is called.
     */
    private SessionDataBean sessionData;

    public SysdataBean getSysdata() {
        return sysdata;
    }

    public void setSysdata(SysdataBean sysdata) {
        this.sysdata = sysdata;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SessionDataBean getSessionData() {
        return sessionData;
    }

    public void setSessionData(SessionDataBean sessionData) {
        this.sessionData = sessionData;
    }

    /**
     * Static nested class, so it can be created without an outer SessionBean.
     */
    public static class SysdataBean {

        /**
         * Snake_case field names are kept as written; the accessors carry them over, as in
         * getRequest_id.
         */
        private String request_id;
        /**
         * A boolean read through isIs_sign, the name the JavaBean "is" prefix yields for this
         * field.
         */
        private boolean is_sign;
        private String session_sign;

        public String getRequest_id() {
            return request_id;
        }

        public void setRequest_id(String request_id) {
            this.request_id = request_id;
        }

        public boolean isIs_sign() {
            return is_sign;
        }

        public void setIs_sign(boolean is_sign) {
            this.is_sign = is_sign;
        }

        public String getSession_sign() {
            return session_sign;
        }

        public void setSession_sign(String session_sign) {
            this.session_sign = session_sign;
        }
    }

    /**
     * Static nested class holding five string fields, with a getter and setter for each.
     */
    public static class SessionDataBean {

        private String sessionPrefix;
        private String sessionId;
        private String sessionCard;
        private String sessionKey;
        /**
         * Kept as a String; nothing here parses it as a number or date.
         */
        private String serverTime;

        public String getSessionPrefix() {
            return sessionPrefix;
        }

        public void setSessionPrefix(String sessionPrefix) {
            this.sessionPrefix = sessionPrefix;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionCard() {
            return sessionCard;
        }

        public void setSessionCard(String sessionCard) {
            this.sessionCard = sessionCard;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        public String getServerTime() {
            return serverTime;
        }

        public void setServerTime(String serverTime) {
            this.serverTime = serverTime;
        }
    }


}

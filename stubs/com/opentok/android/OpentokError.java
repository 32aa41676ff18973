/* STAND-IN for the OpenTok SDK (a video service): see Session. */
package com.opentok.android;

public class OpentokError {
    private final String domain;
    private final int code;
    private final String message;

    OpentokError(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    /**
     * A String and int here; OpenTok returns enums.
     */
    public String getErrorDomain() {
        return domain;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

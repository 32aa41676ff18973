/* STAND-IN for the OpenTok SDK (a video service): see Session. Renders nothing. */
package com.opentok.android;

public class BaseVideoRenderer {
    /**
     * Ignored here, whereas OpenTok applies the style to the rendered video.
     */
    public void setStyle(String key, String value) {
    }
}

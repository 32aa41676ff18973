/* STAND-IN for the OpenTok SDK (a video service): see Session. */
package com.opentok.android;

public class Stream {
    private final String streamId;

    Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}

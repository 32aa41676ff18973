/* STAND-IN for the OpenTok SDK (a video service): see Session. Plays no video or audio. */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {
    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }

    private final View view;
    private final Stream stream;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();

    private Subscriber(Context context, Stream stream) {
        this.view = new View(context);
        this.stream = stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * Both toggles are ignored; OpenTok stops or resumes receiving that track.
     */
    public void setSubscribeToVideo(boolean subscribeToVideo) {
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    public void destroy() {
    }
}

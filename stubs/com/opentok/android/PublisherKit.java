/* STAND-IN for the OpenTok SDK (a video service): see Session. No camera, no microphone. */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    PublisherListener listener;
    Stream stream;

    PublisherKit(Context context) {
        view = new View(context);
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * Both toggles are ignored; OpenTok stops or resumes sending that track.
     */
    public void setPublishVideo(boolean publishVideo) {
    }

    public void setPublishAudio(boolean publishAudio) {
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public void destroy() {
    }
}

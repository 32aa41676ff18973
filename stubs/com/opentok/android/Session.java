/*
 * STAND-IN for the OpenTok SDK (a video service with its devices, served by no registry here): only
 * the members the app calls. Sessions with the same sessionId in one process form a room; every
 * callback arrives on the main thread. Connecting reports onConnected and the streams already
 * published; publishing gives the publisher a Stream and tells the others; a signal reaches every
 * session of the room, the sender too; unpublishing or disconnecting tells the others.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and apiKey are ignored, where OpenTok needs the key to reach its service.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private static final Map<String, List<Session>> rooms = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final String sessionId;
    private final Connection connection = new Connection();
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private PublisherKit publisher;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    private List<Session> room() {
        List<Session> room = rooms.get(sessionId);
        if (room == null) {
            room = new ArrayList<>();
            rooms.put(sessionId, room);
        }
        return room;
    }

    /**
     * The token is never checked; OpenTok refuses a token not issued for the session.
     */
    public void connect(String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Session> others = new ArrayList<>(room());
                room().add(Session.this);
                if (sessionListener != null)
                    sessionListener.onConnected(Session.this);
                for (Session other : others) {
                    if (other.publisher != null && sessionListener != null)
                        sessionListener.onStreamReceived(Session.this, other.publisher.stream);
                }
            }
        });
    }

    /**
     * This session's own listener never gets onDisconnected here, which OpenTok sends once
     * disconnected.
     */
    public void disconnect() {
        if (publisher != null)
            unpublish(publisher);
        room().remove(this);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void publish(final PublisherKit publisher) {
        this.publisher = publisher;
        publisher.stream = new Stream(UUID.randomUUID().toString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (publisher.listener != null)
                    publisher.listener.onStreamCreated(publisher, publisher.stream);
                for (Session other : new ArrayList<>(room())) {
                    if (other != Session.this && other.sessionListener != null)
                        other.sessionListener.onStreamReceived(other, publisher.stream);
                }
            }
        });
    }

    /**
     * The publisher's listener gets no onStreamDestroyed here, unlike OpenTok.
     */
    public void unpublish(final PublisherKit publisher) {
        if (this.publisher != publisher)
            return;
        this.publisher = null;
        for (final Session other : new ArrayList<>(room())) {
            if (other != this && other.sessionListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        other.sessionListener.onStreamDropped(other, publisher.stream);
                    }
                });
            }
        }
    }

    /**
     * Does nothing, so no media arrives; OpenTok starts receiving the stream here.
     */
    public void subscribe(Subscriber subscriber) {
    }

    public void unsubscribe(Subscriber subscriber) {
    }

    public void sendSignal(final String type, final String data) {
        for (final Session member : new ArrayList<>(room())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (member.signalListener != null && member.room().contains(member))
                        member.signalListener.onSignalReceived(member, type, data, connection);
                }
            });
        }
    }
}

/*
 * Plays a second session participant that the tests script by hand. join posts to the server's
 * /room/<code> endpoint through WebServiceCoordinator, which calls onSessionConnectionDataReady
 * with the key, session id and token. That callback connects a Session, onConnected publishes a
 * stream, and onStreamCreated records the stream id and broadcasts a join message. join blocks
 * until streamId is set, so send, which needs the session, can be used once join returns. Every
 * signal that arrives is kept in received, tagged with its type, and last looks up the newest one
 * for an action.
 */
package com.minenex.rockmountain;

import android.content.Context;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.tok.WebServiceCoordinator;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another device in the room, as the host's TokClient sees it: it fetches the room's credentials,
 * joins, publishes its stream, announces itself and sends and records signals.
 */
public class SecondPlayer implements WebServiceCoordinator.Listener, Session.SessionListener,
        Session.SignalListener, PublisherKit.PublisherListener {

    private final Context context;
    private final int id;
    private final String username;
    private Session session;
    /**
     * Stays empty until onStreamCreated runs; join waits on that change, and send copies the value
     * into every message.
     */
    public String streamId = "";
    /**
     * Holds every signal received, of any type, in order of arrival.
     */
    public final List<JSONObject> received = new ArrayList<>();

    public SecondPlayer(Context context, int id, String username) {
        this.context = context;
        this.id = id;
        this.username = username;
    }

    public void join(String code) {
        new WebServiceCoordinator(context, this)
                .fetchSessionConnectionData(System.getProperty(RMApi.SERVER_PROPERTY) + "/room/" + code);
        AppTestBase.waitFor("the second player's stream", () -> !streamId.isEmpty());
    }

    public void leave() {
        // Calling this before join has connected does nothing.
        if (session != null)
            session.disconnect();
    }

    /** Sends as TokClient.sendJSONObj does; type is broadcast, client or host. */
    public void send(String type, String action, JSONObject data) {
        try {
            // Builds the envelope of action, stream_id and user_id; data is added only when it
            // isn't null.
            JSONObject root = new JSONObject().put("action", action).put("stream_id", streamId).put("user_id", id);
            if (data != null)
                root.put("data", data);
            // The type argument becomes the signal type, so "host" or "client" choose who gets the
            // signal and "broadcast" reaches everyone.
            session.sendSignal(type, root.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject last(String action) {
        // Searches from newest to oldest and returns the latest message with that action, or null
        // if there is none; optString makes a message with no action read as "".
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).optString("action").equals(action))
                return received.get(i);
        }
        return null;
    }

    @Override
    public void onSessionConnectionDataReady(String apiKey, String sessionId, String token) {
        session = new Session.Builder(context, apiKey, sessionId).build();
        // The listeners are set before connect, so callbacks from the connect reach this object.
        session.setSessionListener(this);
        session.setSignalListener(this);
        session.connect(token);
    }

    @Override
    public void onWebServiceCoordinatorError(Exception error) {
        // A failed credential fetch is rethrown as an AssertionError instead of leaving join to
        // time out silently.
        throw new AssertionError(error);
    }

    @Override
    public void onConnected(Session session) {
        Publisher publisher = new Publisher.Builder(context).build();
        publisher.setPublisherListener(this);
        session.publish(publisher);
    }

    @Override
    public void onStreamCreated(PublisherKit publisher, Stream stream) {
        // Set before send, so the join announcement already carries this stream id in both the
        // envelope and its data.
        streamId = stream.getStreamId();
        try {
            // The avatar path comes from the id, for example id 2 gives "/images/avatar/2.png".
            send("broadcast", "join", new JSONObject().put("stream_id", streamId).put("id", id)
                    .put("username", username).put("avatar", "/images/avatar/" + id + ".png"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        try {
            // Adds the signal type to the parsed payload; data that isn't JSON raises a
            // RuntimeException.
            received.add(new JSONObject(data).put("type", type));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Left empty, because the tests read only stream creation and received signals.
     */
    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
    }

    @Override
    public void onError(Session session, OpentokError error) {
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
    }

    @Override
    public void onError(PublisherKit publisher, OpentokError error) {
    }
}

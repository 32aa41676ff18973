/*
 * Keeps one process-wide socket.io connection to a signalling server. It joins a named room,
 * passes game messages between a host and clients, and relays offer, answer and ICE candidate
 * messages. init connects and registers handlers that update the public room flags and forward
 * each event to the single SignalingInterface listener; events that arrive while no listener is
 * set are dropped, not queued. Outgoing game messages share a JSON envelope of type, action and
 * data, where type decides which side handles them. close tears down the socket and resets every
 * flag and list so init can run again.
 */
package com.minenex.rockmountain.api;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SignallingClient {

    private static final String TAG = "RockMountain";

    private String roomName = null;
    private Socket socket = null;
    public boolean isChannelReady = false;
    public boolean isCreateGame = false;
    public boolean isStartGame = false;
    /**
     * Ids of users who sent ready2play and have not yet sent ready2start; filled only on the host
     * side.
     */
    public HashSet<String> ready_users = new HashSet<>();
    /**
     * Ids moved here by ready2start; because this is a list, a repeated ready2start adds the same
     * id again.
     */
    public ArrayList<String> all_users = new ArrayList<>();
    public boolean isHost = false;
    public boolean isStarted = false;
    private static SignallingClient instance;
    private SignalingInterface callback = null;

    /**
     * Creates the shared instance on first call; the message handler reads isHost through this
     * same instance.
     */
    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        return instance;
    }

    public void setSignalingListener(SignalingInterface callback) {
        this.callback = callback;
    }

    /**
     * Only the first call after construction or close connects; later calls return at once and
     * keep the first room name, even if a different one is passed.
     */
    public void init(String roomName) {
        if (socket != null) return;

        this.roomName = roomName;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the platform's default key and trust
            // managers.
            sslContext.init(null, null, null);
            IO.setDefaultSSLContext(sslContext);
            socket = IO.socket("https://signal.example");
            socket.connect();

            Log.d(TAG, "init() called");
            // An empty room name connects without asking to create or join a room.
            if (!this.roomName.isEmpty()) {
                emitInitStatement(this.roomName);
            }

            // Only the client that created the room becomes host; join and joined mark the channel
            // ready but leave isHost false.
            socket.on("created", args -> {
                Log.d(TAG, "created call() called with: args = [" + Arrays.toString(args) + "]");
                isHost = true;
                isChannelReady = true;
                onCreatedRoom();
            });

            socket.on("full", args -> Log.d(TAG, "full call() called with: args = [" + Arrays.toString(args) + "]"));

            socket.on("join", args -> {
                Log.d(TAG, "join call() called with: args = [" + Arrays.toString(args) + "]");
                isChannelReady = true;
                onNewPeerJoined();
            });

            socket.on("joined", args -> {
                Log.d(TAG, "joined call() called with: args = [" + Arrays.toString(args) + "]");
                isChannelReady = true;
                onJoinedRoom();
            });

            socket.on("log", args -> Log.d(TAG, "log call() called with: args = [" + Arrays.toString(args) + "]"));

            socket.on("bye", args -> {
                // The first argument is passed on unchanged as the hang-up message.
                onRemoteHangUp((String) args[0]);
            });

            socket.on("message", args -> {
                Log.d(TAG, "message call() called with: args = [" + Arrays.toString(args) + "]");
                // A plain string matters only when it is bye, in any letter case; other strings
                // are logged and ignored.
                if (args[0] instanceof String) {
                    String message = (String) args[0];
                    if (message.equalsIgnoreCase("bye")) {
                        onRemoteHangUp(message);
                    }

                }
                else if (args[0] instanceof JSONObject) {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        // Routing by type: host messages are handled only on the host and client
                        // messages only on non-hosts, while broadcast goes to both. Offer is
                        // always forwarded, but answer and candidate are forwarded only once
                        // isStarted is true. A message without a type throws, and it is dropped
                        // after the stack trace.
                        String type = data.getString("type");
                        if(type.equalsIgnoreCase("host"))
                        {
                            if(SignallingClient.getInstance().isHost)
                                onHostReceived(data);
                        }
                        else if(type.equalsIgnoreCase("client"))
                        {
                            if(!SignallingClient.getInstance().isHost)
                                onClientReceived(data);
                        }
                        else if(type.equalsIgnoreCase("broadcast"))
                        {
                            if(SignallingClient.getInstance().isHost)
                                onHostReceived(data);
                            else
                                onClientReceived(data);
                        }
                        else if(type.equalsIgnoreCase("offer")) {
                            onOfferReceived(data);
                        }
                        else if(type.equalsIgnoreCase("answer")) {
                            if(isStarted)
                                onAnswerReceived(data);
                        }
                        else if(type.equalsIgnoreCase("candidate")) {
                            if(isStarted)
                                onIceCandidateReceived(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (URISyntaxException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the room name under the create or join event; the handlers registered in init react to
     * the created, joined and full replies.
     */
    private void emitInitStatement(String message) {
        Log.d(TAG, "emitInitStatement() called with: event = [" + "create or join" + "], message = [" + message + "]");
        socket.emit("create or join", message);
    }

    public void emitCreateGame() {
    }

    public void emitStartGame() {
    }

    /**
     * Sends raw text on the message channel; a receiver acts on it only when the text is bye.
     */
    public void emitMessage(String message) {
        Log.d(TAG, "emitMessage() called with: message = [" + message + "]");
        socket.emit("message", message);
    }

    /*
    0 - CLIENT
    1 - HOST
    2 - BROADCAST
     */
    public void emitGameData(String action, JSONObject data, int direction) {
        // Any direction other than 0 or 1 is sent as broadcast, so 5 yields broadcast; receivers
        // route it by the type field as in init.
        try {
            JSONObject json = new JSONObject();
            json.put("type", direction == 0 ? "client" : direction == 1 ? "host" : "broadcast");
            json.put("action", action);
            json.put("data", data);
            socket.emit("message", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the host that the current RMApi user is ready; the host's onHostReceived adds that id
     * to ready_users.
     */
    public void emitReady2Play() {
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", RMApi.GetApi().m_user.id);
            JSONObject json = new JSONObject();
            json.put("type", "host");
            json.put("action", "ready2play");
            json.put("data", data);
            socket.emit("message", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step after emitReady2Play: the host moves the same id from ready_users to all_users.
     */
    public void emitReady2Start() {
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", RMApi.GetApi().m_user.id);
            JSONObject json = new JSONObject();
            json.put("type", "host");
            json.put("action", "ready2start");
            json.put("data", data);
            socket.emit("message", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends bye with the room name before disconnecting so the other side gets the hang-up, and
     * clearing socket lets a later init reconnect. Flags and lists are reset even when no socket
     * was open.
     */
    public void close() {
        if (socket != null) {
            socket.emit("bye", roomName);
            socket.disconnect();
            socket.close();
            socket = null;
        }

        isChannelReady = false;
        isCreateGame = false;
        isStartGame = false;
        ready_users.clear();
        all_users.clear();
        isHost = false;
        isStarted = false;
    }

    /**
     * Needs data whenever action is present; without it the JSONException skips both the list
     * update and the listener call. The lists change before the listener runs, so the listener
     * already sees the new state.
     */
    void onHostReceived(JSONObject object) {
        try {
            if(object.has("action")) {
                String action = object.getString("action");
                JSONObject data = object.getJSONObject("data");
                // new user joined and send ready2play command to host
                if (action.equals("ready2play")) {
                    // make ready2user list
                    ready_users.add(data.getString("user_id"));
                } else if (action.equals("ready2start")) {
                    // user is ready to start: move it from the ready list to all_users
                    ready_users.remove(data.getString("user_id"));
                    all_users.add(data.getString("user_id"));
                }
                if(callback!=null) {
                    callback.onHostReceived(action, data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void onClientReceived(JSONObject data) {
    }

    void onRemoteHangUp(String msg) {
        if(callback!=null){
            callback.onRemoteHangUp(msg);
        }
    }

    void onOfferReceived(JSONObject data) {
        if(callback!=null){
            callback.onOfferReceived(data);
        }
    }

    void onAnswerReceived(JSONObject data) {
        if(callback!=null){
            callback.onAnswerReceived(data);
        }
    }

    void onIceCandidateReceived(JSONObject data) {
        if(callback!=null){
            callback.onIceCandidateReceived(data);
        }
    }

    void onCreatedRoom() {
        if(callback!=null){
            callback.onCreatedRoom();
        }
    }

    void onJoinedRoom() {
        if(callback!=null){
            callback.onJoinedRoom();
        }
    }

    void onNewPeerJoined() {
        if(callback!=null){
            callback.onNewPeerJoined();
        }
    }


    /**
     * Listener set through setSignalingListener; only one is held at a time, and a new one
     * replaces the old.
     */
    public interface SignalingInterface {
        void onHostReceived(String action, JSONObject data);
        void onClientReceived(String action, JSONObject data);
        void onRemoteHangUp(String msg);

        void onOfferReceived(JSONObject data);

        void onAnswerReceived(JSONObject data);

        void onIceCandidateReceived(JSONObject data);

        void onCreatedRoom();
        void onJoinedRoom();
        void onNewPeerJoined();
    }
}

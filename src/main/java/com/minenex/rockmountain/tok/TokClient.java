/*
 * Keeps one shared video session for a game room: it fetches session credentials from a signaling
 * server, connects, publishes the local camera, subscribes to other streams, and runs a small JSON
 * signal protocol on top of the session. Each signal carries an action plus the sender's stream
 * and user id. The host answers each join with the full ordered player list. A one-second tick
 * makes the host send heartbeats, while each client counts missed ones and gives up after too
 * many. All participants, the local one included, sit in mUsers, whose order decides which view
 * container shows which video; screen updates go to a SignalingInterface listener.
 */
package com.minenex.rockmountain.tok;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMFriend;
import com.minenex.rockmountain.api.RMUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the web-service, session, signal and publisher callbacks in one object, so all of them
 * share the fields below; getInstance hands out one process-wide instance.
 */
public class TokClient implements	WebServiceCoordinator.Listener,
									Session.SessionListener,
									Session.SignalListener,
									PublisherKit.PublisherListener
{
    /**
     * Callbacks to the screen using this client; every call site checks mCallback for null, so a
     * screen may go without one. onHostDisconnect also fires when the local stream ends, when a
     * client misses host heartbeats, and when too few players remain.
     */
    public static interface SignalingInterface {
		public void onUpdateUser();
		public void onUpdateMessage(String message, JSONObject data);
		public void onConnectFailed();
		public void onHostDisconnect();
	}

    private static final String LOG_TAG = "RockMountain";
    /**
     * Read from a system property when set, otherwise the fixed default; init appends /room/ and
     * the room id to build the credentials endpoint.
     */
    private static final String CHAT_SERVER_URL = System.getProperty(RMApi.SERVER_PROPERTY, "https://signal-server.example");

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static TokClient instance;
    private WebServiceCoordinator mWebServiceCoordinator;
    private Context mContext;

    private Session mSession;
    private SignalingInterface mCallback = null;
    /**
     * Cap on mUsers entries checked in onStreamReceived; since mUsers also holds the local user
     * after onConnected, at most five remote streams are subscribed from then on.
     */
    private final int MAX_NUM_SUBSCRIBERS = 6;

    /**
     * Finishes an avatar download for one user. It clears the in-progress flag either way. On
     * success it stores a circle-cropped image on the user and on the matching friend entry, so a
     * later updateAvatar reuses it without downloading again.
     */
    class AvatarEventListener implements RMApi.RMEventEventListener {
        private TUser user;
        AvatarEventListener(TUser user) {
            this.user = user;
        }
        @Override
        public void ReceiveFinish(RMApi.RMEvent e) {
            user.isAvatarUpdating = false;
            if(e.m_response==null || e.m_response.bitmap==null)
                return;
            user.m_img = RMApi.getCircledBitmap(e.m_response.bitmap);
            RMUser rmUser = RMApi.GetApi().m_user;
            for(int i=0;i<rmUser.friends.size();i++) {
                if(rmUser.friends.get(i).id == user.user_id) {
                    rmUser.friends.get(i).m_img = user.m_img;
                    break;
                }
            }
            if(mCallback!=null)
                mCallback.onUpdateUser();
        }
        @Override
        public void ReceiveFailed(RMApi.RMEvent e1) {
            user.isAvatarUpdating = false;
        }
    };

    /**
     * One participant in the room. Remote entries carry a subscriber, and the local entry mPUser
     * carries the publisher; container is the view now showing that video, or null when none is
     * assigned.
     */
    public class TUser {
        public RelativeLayout container = null;
        public Subscriber subscriber = null;
        public Publisher mPublisher = null;
        public String stream_id = "";
        public int user_id = 0;
        public String username = "";
        public String avatar = "";
        /**
         * 0 after joining or cancelready, 1 after ready2play, 2 after ready2start, 3 after
         * ready2start2. The host's own value above 1 switches its tick to active2 and changes how
         * onStreamDropped ends the game.
         */
        public int isready = 0;
        public boolean ishost = false;
        /**
         * Stays -1 until a sendscore signal from this user sets it.
         */
        public int score = -1;
        /**
         * Position the host assigns as the index in its own mUsers when answering a join; clients
         * sort mUsers by it.
         */
        public int user_order = 0;
        /**
         * Stops updateAvatar from starting a second download for the same user while one is
         * pending.
         */
        private boolean isAvatarUpdating = false;
        public Bitmap m_img = null;

        public TUser(){

        }

        /**
         * Used for a newly received remote stream; name, id and avatar keep their defaults until a
         * join or reply signal fills them in.
         */
        public TUser(String streamId, Subscriber subscriber){
            this.container = null;
            this.stream_id = streamId;
            this.subscriber = subscriber;
        }
    }

    /**
     * The local participant; its stream_id stays empty until the publisher's stream is created,
     * and isConnect relies on that.
     */
    public TUser mPUser = new TUser();
    /**
     * Ordered participants; entry i is shown in container i by updateViewContainer.
     */
    public ArrayList<TUser> mUsers = new ArrayList();
    private ArrayList<RelativeLayout> mContainers=new ArrayList();

    private boolean mIsPublishVideo = true;
    private boolean mIsPublishAudio = true;
    private boolean mIsSubscribeVideo = false;
    private boolean mIsSubscribeAudio = false;

    public void setListener(SignalingInterface callback){
        mCallback = callback;
    }

    public static TokClient getInstance()
    {
        if( instance == null )
        {
            instance = new TokClient();
        }
        return instance;
    }

    /**
     * Starts the connect sequence: the web-service coordinator fetches credentials and calls back
     * onSessionConnectionDataReady, which builds and connects the session. Does nothing while a
     * session exists, so a second call before disconnectSession keeps the old room and role.
     */
    public void init(Context context, String roomID, boolean ishost) {
        if(mSession!=null)
            return;
        mIsPublishVideo = true;
        mIsPublishAudio = true;
        mIsSubscribeVideo = false;
        mIsSubscribeAudio = false;
        // Cleared so that only a later creategame signal marks the game as created in this room.
        mIsCreateGame = false;
        mContext = context;
        mIsHost = ishost;
        mWebServiceCoordinator = new WebServiceCoordinator(mContext, TokClient.this);
        mWebServiceCoordinator.fetchSessionConnectionData(CHAT_SERVER_URL + "/room/" + roomID);
    }

    /**
     * Tears down in order: stops the tick so it can't fire against a dropped session, lets the
     * host warn clients, detaches and releases every subscriber, then the publisher, and finally
     * disconnects. Clearing mPUser.stream_id makes isConnect false, and nulling mSession lets init
     * run again.
     */
    public void disconnectSession(){
        if(mSession==null)
            return;
        mTickHandler.removeCallbacks(mTick);
        if(mIsHost){
            // Sent first, while the session is still connected, with signal type client.
            sendJSONObj("hostexit", 0, null);
        }
        for(int i=0;i<mUsers.size();i++){
            TUser user = mUsers.get(i);
            if(user.subscriber!=null){
                if(user.container!=null)
                    user.container.removeView(user.subscriber.getView());
                mSession.unsubscribe(user.subscriber);
                user.subscriber.destroy();
            }
        }
        // Also drops mPUser, which onConnected adds again on the next connection.
        mUsers.clear();
        if(mPUser.mPublisher!=null){
            if(mPUser.container!=null){
                mPUser.container.removeView(mPUser.mPublisher.getView());
            }
            mSession.unpublish(mPUser.mPublisher);
            mPUser.mPublisher.destroy();
            mPUser.mPublisher = null;
            mPUser.container = null;
        }
        mPUser.stream_id = "";
        mSession.disconnect();
        mSession = null;
    }

    /**
     * Also stops the tick, so while paused a host sends no heartbeats and a client counts no
     * missed ones.
     */
    public void pause(){
        if(mSession!=null) {
            mSession.onPause();
            mTickHandler.removeCallbacks(mTick);
        }
    }

    public void resume(){
        if(mSession!=null) {
            mSession.onResume();
            // Removing first leaves at most one pending tick; posting on top of a pending one
            // would run the tick twice per second.
            mTickHandler.removeCallbacks(mTick);
            mTickHandler.postDelayed(mTick, 1000);
        }
    }

    /**
     * True once the local publisher's stream exists, not merely once the session is connected.
     */
    public boolean isConnect() {
        return !mPUser.stream_id.isEmpty();
    }

    /**
     * Stored so a publisher built later in initializePublisher picks up the setting.
     */
    public void setPublishVideo(boolean isPublishVideo) {
        mIsPublishVideo = isPublishVideo;
        if(mPUser.mPublisher!=null)
            mPUser.mPublisher.setPublishVideo(mIsPublishVideo);
    }

    public void setPublishAudio(boolean isPublishAudio) {
        mIsPublishAudio = isPublishAudio;
        if(mPUser.mPublisher!=null)
            mPUser.mPublisher.setPublishAudio(mIsPublishAudio);
    }

    /**
     * Applies to current subscribers and, through the stored flag, to those built later in
     * onStreamReceived; init turns both video and audio subscription off.
     */
    public void setSubscribeVideo(boolean isSubscribeVideo) {
        mIsSubscribeVideo = isSubscribeVideo;
        for(int i=0;i<mUsers.size();i++){
            TUser user = mUsers.get(i);
            if(user.subscriber!=null)
                user.subscriber.setSubscribeToVideo(mIsSubscribeVideo);
        }
    }

    public void setSubscribeAudio(boolean isSubscribeAudio) {
        mIsSubscribeAudio = isSubscribeAudio;
        for(int i=0;i<mUsers.size();i++){
            TUser user = mUsers.get(i);
            if(user.subscriber!=null)
                user.subscriber.setSubscribeToAudio(mIsSubscribeAudio);
        }
    }

    /**
     * The first argument is passed as the signal type, not as a recipient, and receivers branch on
     * that type in onSignalReceived. Nothing is sent without a session.
     */
    public void sendMessage(String to, String msg) {
        if(mSession!=null)
            mSession.sendSignal(to, msg);
    }

    /**
     * Wraps an action with the sender's stream and user id and an optional data object, then sends
     * it under a signal type chosen from to: 0 gives client, 1 gives host, and any other value
     * gives broadcast. For example, sendJSONObj("reply", 0, d) sends
     * {"action":"reply","stream_id":...,"user_id":...,"data":d} as type client. JSON errors are
     * only printed.
     */
    public void sendJSONObj(String action, int to, JSONObject data) {
        try {
            JSONObject root = new JSONObject();
            root.put("action", action);
            root.put("stream_id", mPUser.stream_id);
            root.put("user_id", mPUser.user_id);
            if (data != null)
                root.put("data", data);
            String sendto = "broadcast";
            if (to == 0)
                sendto = "client";
            else if (to == 1)
                sendto = "host";
            sendMessage(sendto, root.toString());
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    // Game
    public boolean mIsHost = false;
    /**
     * Starts true, but init resets it to false; only a received creategame signal sets it again.
     */
    public boolean mIsCreateGame = true;
    /**
     * Broadcasts the current game and module indices; each receiver copies them into its game
     * session in the broadcast branch of onSignalReceived and sets mIsCreateGame.
     */
    public void sendCreateGame() {
        try {
            JSONObject data = new JSONObject();
            data.put("game_index", RMApi.GetApi().m_gameSession.game_index);
            data.put("game_module_index", RMApi.GetApi().m_gameSession.game_module_index);
            sendJSONObj("creategame", -1, data);
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Puts entry i of mUsers into container i. A view gains a container when one exists for its
     * index, moves when its index now maps to a different container, and is detached when its
     * index runs past the list. Nothing is placed until the local publisher exists, but the
     * containers are still stored for the next call. It adds and removes views, so it runs on the
     * main thread.
     */
    public void updateViewContainer(ArrayList<RelativeLayout> m_containers){
        mContainers = m_containers;
        if(mPUser.mPublisher==null)
            return;
        for(int i=0;i<mUsers.size();i++){
            TUser user = mUsers.get(i);
            // The local entry is checked for a publisher first; remote entries only have
            // subscribers.
            if(user.mPublisher!=null){
                if(user.container==null){
                    if(i<mContainers.size()){
                        user.container = mContainers.get(i);
                        user.container.addView(user.mPublisher.getView());
                    }
                } else {
                    // Example: with three containers and four users, the view of the fourth user
                    // (index 3) is removed and its container cleared.
                    if(i>=mContainers.size()){
                        user.container.removeView(user.mPublisher.getView());
                        user.container = null;
                    } else if(user.container!= mContainers.get(i)) {
                        user.container.removeView(user.mPublisher.getView());
                        user.container = mContainers.get(i);
                        user.container.addView(user.mPublisher.getView());
                    }
                }
            }
            else if(user.subscriber!=null){
                if(user.container==null){
                    if(i<mContainers.size()){
                        user.container = mContainers.get(i);
                        user.container.addView(user.subscriber.getView());
                    }
                } else {
                    if(i>=mContainers.size()){
                        user.container.removeView(user.subscriber.getView());
                        user.container = null;
                    } else if(user.container!= mContainers.get(i)) {
                        user.container.removeView(user.subscriber.getView());
                        user.container = mContainers.get(i);
                        user.container.addView(user.subscriber.getView());
                    }
                }
            }
        }
    }

    /**
     * Linear search by stream id; returns the first matching entry, or null when none matches.
     */
    private TUser findUser(String stream_id) {
        for(int i=0;i<mUsers.size();i++){
            TUser user = mUsers.get(i);
            if(user.stream_id.equals(stream_id))
                return user;
        }
        return null;
    }

    /**
     * Fills in a user's image. The local user takes the account image, and any other user takes
     * the image of the matching friend; an unknown user is added as a friend locally and on the
     * server. If the user has an avatar URL, still no image, and no download running, a download
     * starts and AvatarEventListener notifies later; otherwise the listener is told at once.
     */
    private void updateAvatar(TUser user){
        int userId = RMApi.GetApi().m_user.id;
        RMUser rmUser = RMApi.GetApi().m_user;
        if(user.user_id!=userId){
            int i=0;
            for(i=0;i<rmUser.friends.size();i++){
                if(rmUser.friends.get(i).id == user.user_id){
                    user.m_img = rmUser.friends.get(i).m_img;
                    break;
                }
            }
            // i equals the list size only when the loop ended without a break, that is, when no
            // friend matched.
            if(i==rmUser.friends.size()) {
                RMFriend rmFriend = new RMFriend();
                rmFriend.id = user.user_id;
                rmFriend.username = user.username;
                rmFriend.avatar = user.avatar;
                RMApi.GetApi().m_user.friends.add(rmFriend);
                // The server result is ignored, since the local friend entry is already added.
                RMApi.GetApi().post_users_friend(user.user_id, new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent rmEvent) {

                    }

                    @Override
                    public void ReceiveFailed(RMApi.RMEvent rmEvent) {

                    }
                });
            }
        } else {
            user.m_img = rmUser.m_img;
        }
        if(!user.avatar.isEmpty() && user.m_img==null && !user.isAvatarUpdating) {
            user.isAvatarUpdating = true;
            RMApi.GetApi().downloads(user.avatar, new AvatarEventListener(user));
        } else {
            if(mCallback!=null)
                mCallback.onUpdateUser();
        }
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        try {
            JSONObject root = new JSONObject(data);
            String action = root.getString("action");
            int sender_id = root.getInt("user_id");
            String sender_stream = root.getString("stream_id");
            // Null when the sender's stream isn't subscribed here, for example past the subscriber
            // cap; the per-user updates below are then skipped.
            TUser user = findUser(sender_stream);
            JSONObject jdata = null;
            if(type.equals("broadcast")) {
                if (root.has("data"))
                    jdata = root.getJSONObject("data");
                if(action.equals("join")){
                    if(user!=null){
                        user.username = jdata.getString("username");
                        user.user_id = jdata.getInt("id");
                        user.avatar = jdata.getString("avatar");
                        updateAvatar(user);
                    }
                    // The host answers every join with the whole list, numbering user_order by its
                    // own mUsers order, so all clients get the same order and game session id.
                    if(mIsHost){
                        JSONArray ja = new JSONArray();
                        for(int i=0;i<mUsers.size();i++) {
                            TUser u = mUsers.get(i);
                            u.user_order = i;
                            JSONObject ju = new JSONObject();
                            ju.put("stream_id", u.stream_id);
                            ju.put("id", u.user_id);
                            ju.put("username", u.username);
                            ju.put("avatar", u.avatar);
                            ju.put("isready", u.isready);
                            ju.put("ishost", u.ishost);
                            ju.put("user_order", u.user_order);
                            ja.put(ju);
                        }

                        // Reuses root for the reply payload; sendJSONObj adds the envelope around
                        // it.
                        root = new JSONObject();
                        // Carries the joiner's user id, though every client processes the reply.
                        root.put("sender_id", sender_id);
                        root.put("gameSession_id", RMApi.GetApi().m_gameSession.id);
                        root.put("users", ja);
                        sendJSONObj("reply", 0, root);
                    }
                } else if(action.equals("cancelready")){
                    if(user!=null)
                        user.isready = 0;
                } else if(action.equals("ready2play")){
                    if(user!=null)
                        user.isready = 1;
                } else if(action.equals("creategame")) {
                    mIsCreateGame = true;
                    RMApi.GetApi().m_gameSession.game_index = jdata.getInt("game_index");
                    RMApi.GetApi().m_gameSession.game_module_index = jdata.getInt("game_module_index");
                } else if(action.equals("ready2start")){
                    if(user!=null)
                        user.isready = 2;
                } else if(action.equals("ready2start2")){
                    if(user!=null)
                        user.isready = 3;
                } else if(action.equals("sendscore")){
                    if(user!=null) {
                        user.score = jdata.getInt("score");
                    }
                }
                if(mCallback!=null)
                    mCallback.onUpdateMessage(action, jdata);
            } else if(type.equals("host")) {
                if (root.has("data"))
                    jdata = root.getJSONObject("data");
                if(mIsHost) {
                    if(mCallback!=null)
                        mCallback.onUpdateMessage(action, jdata);
                }
            } else if(type.equals("client")) {
                if (root.has("data")) {
                    jdata = root.getJSONObject("data");
                }
                // Copies each listed user's fields onto the entry with the same stream id; entries
                // missing from the list keep their old values.
                if(action.equals("reply")){
                    JSONArray ja = jdata.getJSONArray("users");
                    if(jdata.has("gameSession_id")) {
                        RMApi.GetApi().m_gameSession.id = jdata.getInt("gameSession_id");
                    }
                    for(int i=0;i<ja.length();i++){
                        JSONObject ju = ja.getJSONObject(i);
                        TUser u = findUser(ju.getString("stream_id"));
                        if(u!=null){
                            u.username = ju.getString("username");
                            u.user_id = ju.getInt("id");
                            u.avatar = ju.getString("avatar");
                            u.isready = ju.getInt("isready");
                            u.ishost = ju.getBoolean("ishost");
                            if(ju.has("user_order"))
                                u.user_order = ju.getInt("user_order");
                            updateAvatar(u);
                        }
                    }
                    // Rebuilds mUsers by repeatedly taking the entry with the smallest user_order,
                    // and strict less-than keeps the earliest of equal orders first. Example:
                    // orders 2, 0, 1 are taken as 0, then 1, then 2.
                    ArrayList<TUser> old_users = new ArrayList(mUsers);
                    mUsers.clear();
                    while(old_users.size()!=0) {
                        int order = old_users.get(0).user_order;
                        int t = 0;
                        for (int i = 1; i < old_users.size(); i++) {
                            TUser u = old_users.get(i);
                            if (u.user_order < order) {
                                t = i;
                                order = u.user_order;
                            }
                        }
                        mUsers.add(old_users.get(t));
                        old_users.remove(t);
                    }
                } else if(action.equals("active")){
                    if(!mIsHost) {
                        Log.d(LOG_TAG, "active " + lostConnectCounter);
                        lostConnectCounter = 0;
                        if(mPUser.mPublisher==null)
                            initializePublisher();
                    }
                    return;
                } else if(action.equals("active2")){
                    if(!mIsHost) {
                        Log.d(LOG_TAG, "active2 " + lostConnectCounter);
                        if(mPUser.mPublisher!=null)
                            lostConnectCounter = 0;
                    }
                    return;
                }
                if(!mIsHost) {
                    if(mCallback!=null)
                        mCallback.onUpdateMessage(action, jdata);
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionConnectionDataReady(String apiKey, String sessionId, String token) {
        Log.d(LOG_TAG, "ApiKey: " + apiKey + " SessionId: " + sessionId);
        mSession = new Session.Builder(mContext, apiKey, sessionId).build();
        mSession.setSessionListener(this);
        mSession.setSignalListener(this);
        mSession.connect(token);
    }

    @Override
    public void onWebServiceCoordinatorError(Exception error) {
        Log.e(LOG_TAG, "Web Service error: " + error.getMessage());
        if(mCallback!=null) {
            mCallback.onConnectFailed();
        }
    }

    /**
     * Client-side count of ticks since the last host heartbeat; the tick gives up at 8.
     */
    private int lostConnectCounter = 0;

    @Override
    public void onConnected(Session session) {
        Log.d(LOG_TAG, "onConnected: Connected to session: " + session.getSessionId());
        lostConnectCounter = 4;
        mTickHandler.removeCallbacks(mTick);
        mTickHandler.postDelayed(mTick, 1000);
        mPUser.ishost = mIsHost;
        mPUser.isready = 0;
        mPUser.user_id = RMApi.GetApi().m_user.id;
        mPUser.m_img = RMApi.GetApi().m_user.m_img;
        mUsers.add(mPUser);
        if(mIsHost)
            initializePublisher();
    }

    /**
     * Builds the local publisher with the stored audio and video flags, registers for its stream
     * events, and publishes it; onStreamCreated then sends the join. The view update is posted to
     * the main thread, where view changes must happen.
     */
    public void initializePublisher(){
        mPUser.mPublisher = new Publisher.Builder(mContext).build();
        mPUser.mPublisher.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mPUser.mPublisher.setPublishVideo(mIsPublishVideo);
        mPUser.mPublisher.setPublishAudio(mIsPublishAudio);
        mPUser.mPublisher.setPublisherListener(this);
        mSession.publish(mPUser.mPublisher);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateViewContainer(mContainers);
                if(mCallback!=null) {
                    mCallback.onUpdateUser();
                }
            }
        });
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(LOG_TAG, "onDisconnected: Disconnected from session: " + session.getSessionId());
        if(mCallback!=null) {
            mCallback.onConnectFailed();
        }
        disconnectSession();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamReceived: New Stream Received " + stream.getStreamId() + " in session: " + session.getSessionId());
        if(mUsers.size()<MAX_NUM_SUBSCRIBERS){
            Subscriber subscriber = new Subscriber.Builder(mContext, stream).build();
            subscriber.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
            subscriber.setSubscribeToVideo(mIsSubscribeVideo);
            subscriber.setSubscribeToAudio(mIsSubscribeAudio);
            mSession.subscribe(subscriber);
            mUsers.add(new TUser(stream.getStreamId(), subscriber));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateViewContainer(mContainers);
                    if(mCallback!=null) {
                        mCallback.onUpdateUser();
                    }
                }
            });
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamDropped: Stream Dropped: " + stream.getStreamId() + " in session: " + session.getSessionId());
        // Each posted removal keeps its own stream id, so a second drop can't overwrite it.
        final String removeStreamId = stream.getStreamId();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean host = false;
                // Walks backward so that removing an entry does not skip the next one.
                for(int i=mUsers.size()-1;i>=0;i--){
                    TUser user = mUsers.get(i);
                    if(user.subscriber==null) {
                        // The local publisher has no subscriber and stays, wherever the reply
                        // put it.
                        if(user!=mPUser)
                            mUsers.remove(user);
                        continue;
                    }
                    if(user.subscriber.getStream().getStreamId().equals(removeStreamId)){
                        host = user.ishost;
                        if(user.container!=null){
                            user.container.removeView(user.subscriber.getView());
                            user.container = null;
                        }
                        mUsers.remove(user);
                        break;
                    }
                }
                // Decides what the drop means. The host leaving ends the game. Otherwise, with
                // only the local user left, a client always ends, and the host ends only once its
                // isready is above 1. Example: a host at isready 2 whose last client drops has
                // mUsers size 1 and gets onHostDisconnect, while at isready 0 it just redraws and
                // waits.
                if(host) {
                    if(mCallback!=null)
                        mCallback.onHostDisconnect();
                } else if(mUsers.size()<=1 && (!mIsHost || mPUser.isready>1)) {
                    if(mCallback!=null)
                        mCallback.onHostDisconnect();
                } else {
                    updateViewContainer(mContainers);
                    if(mCallback!=null) {
                        mCallback.onUpdateUser();
                    }
                }
            }
        });
    }

    @Override
    public void onError(Session session, OpentokError error) {
        Log.e(LOG_TAG, "onError: " + error.getErrorDomain() + " : " +
                error.getErrorCode() + " - " + error.getMessage() + " in session: " + session.getSessionId());
        if(mCallback!=null) {
            mCallback.onConnectFailed();
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        mPUser.stream_id = stream.getStreamId();
        try {
            JSONObject data = new JSONObject();
            data.put("stream_id", mPUser.stream_id);
            data.put("id", RMApi.GetApi().m_user.id);
            data.put("username", RMApi.GetApi().m_user.username);
            data.put("avatar", RMApi.GetApi().m_user.avatar);
            sendJSONObj("join", -1, data);
        } catch(JSONException e){
            e.printStackTrace();
        }
        if(mCallback!=null) {
            mCallback.onUpdateUser();
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        if(mCallback!=null) {
            mCallback.onHostDisconnect();
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError error) {
        if(mCallback!=null) {
            mCallback.onConnectFailed();
        }
    }

    // active host
    private Handler mTickHandler = new Handler(Looper.getMainLooper());
    /**
     * On the host, sends a heartbeat each second with signal type client, active while its isready
     * is 0 or 1 and active2 after that, and always reschedules. On a client, counts one missed
     * second; at 8 it disconnects and reports host loss without rescheduling, and otherwise it
     * reschedules. Example: after an active resets the counter to 0, eight silent seconds end the
     * session.
     */
    private Runnable mTick= new Runnable() {
        @Override
        public void run() {
            if(mIsHost){
                if(mPUser.isready<=1)
                    sendJSONObj("active", 0, null);
                else
                    sendJSONObj("active2", 0, null);
                mTickHandler.postDelayed(this, 1000);
            } else {
                lostConnectCounter++;
                if(lostConnectCounter>=8 && mCallback!=null) {
                    disconnectSession();
                    mCallback.onHostDisconnect();
                } else {
                    mTickHandler.postDelayed(this, 1000);
                }
            }
        }
    };
}

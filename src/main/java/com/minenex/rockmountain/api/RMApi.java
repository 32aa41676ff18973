/*
 * Wraps the game server's JSON endpoints behind one lazily created object whose public fields are
 * the state the screens read. Each public call builds a path and an optional JSON body and passes
 * them to request. request fetches on a pooled thread, then on the main thread runs a Reader that
 * copies the reply into those fields before the listener hears of it; downloads does the same for
 * images. Calls chain through listeners: login stores the token that later requests send, then
 * loads the game module lists and the user. A main-thread poll fetches notifications every ten
 * seconds once a token exists, and new notifications, friend data and video thumbnails are
 * reported through one notification listener.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.minenex.rockmountain.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the game server: one process-wide instance that holds the logged-in user and the data
 * the screens read. Every call runs off the main thread and answers once, on the main thread.
 */
public class RMApi {

    /** The game server's address; the system property points it at another server. */
    public static final String SERVER_PROPERTY = "rockmountain.server";
    /**
     * Used only when the system property is unset.
     */
    private static final String DEFAULT_SERVER_URL = "https://signal-server.example/";

    /**
     * Delay between notification polls, and also before the first one.
     */
    private static final long NOTIFICATION_INTERVAL_MS = 10000;

    /**
     * Created on the first GetApi call; nothing in this class clears it.
     */
    private static RMApi instance;

    /**
     * Carries the server's error body for a failed request, or the decoded image for a successful
     * download; a successful request leaves m_response null.
     */
    public static class RMEvent {
        public RMResponse m_response = null;
    }

    public interface RMEventEventListener {
        void ReceiveFinish(RMEvent e);
        void ReceiveFailed(RMEvent e);
    }

    /**
     * All three callbacks arrive on the main thread: one for a new notification, one for a
     * friend's data or avatar, and one for a video thumbnail.
     */
    public interface RMNotificationListener {
        void onReceiveNotification();
        void onFriendAvatarUpdate();
        void onVideoImageUpdate();
    }

    /**
     * Copies one parsed reply into this object's fields on the main thread; a JSONException it
     * throws turns the call into a failure.
     */
    private interface Reader {
        void read(Object json) throws JSONException;
    }

    /**
     * Readers overwrite these public fields on the main thread, and screens read them directly.
     */
    public RMUser m_user = new RMUser();
    public ArrayList<RMGameType> m_gameTypes = new ArrayList<>();
    public RMGameSession m_gameSession = new RMGameSession();
    public ArrayList<RMVideo> m_videos = new ArrayList<>();
    public ArrayList<RMNotification> m_notifications = new ArrayList<>();
    public ArrayList<RMReward> m_rewards = new ArrayList<>();
    public ArrayList<RMReward> m_lotteries = new ArrayList<>();
    public ArrayList<RMCap> m_caps = new ArrayList<>();
    public RMFriend m_searchFriend = new RMFriend();
    public RMVersion m_version = new RMVersion();
    public String m_token = "";
    public String m_forceJoinSession = "";
    public boolean m_firstCollectPoint = true;

    /**
     * Only one listener is held; setting another replaces it.
     */
    private RMNotificationListener m_notificationListener = null;
    /** The avatar address that m_user.m_img was loaded from. */
    private String m_loadedAvatar = "";
    /**
     * Replies and the notification poll are posted here, so the fields written by readers only
     * change on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Network work runs here; a cached pool starts a new thread when no idle one is free, so
     * concurrent requests do not wait on each other.
     */
    private final ExecutorService m_executor = Executors.newCachedThreadPool();

    /**
     * The first call also starts the notification poll, through the constructor.
     */
    public static RMApi GetApi() {
        if (instance == null) {
            instance = new RMApi();
        }
        return instance;
    }

    private RMApi() {
        // The nine games in the app's order; a negative id has no server data.
        m_gameTypes.add(new RMGameType(10, "วาดภาพ", R.drawable.ic_game_draw));
        m_gameTypes.add(new RMGameType(-1, "หมุนขวด", R.drawable.ic_game_bottle));
        m_gameTypes.add(new RMGameType(12, "จับผิดภาพ", R.drawable.ic_game_imgdiff));
        m_gameTypes.add(new RMGameType(13, "ปริศนาภาพ", R.drawable.ic_game_decode));
        // Its five levels are built locally with id -1 and carry no server id.
        RMGameType cap = new RMGameType(-1, "เก็บฝา", R.drawable.ic_game_cap);
        for (int i = 1; i <= 5; i++)
            cap.gameModules.add(new RMGameModule(-1, "ระดับ " + i, R.drawable.ic_game_cap));
        m_gameTypes.add(cap);
        m_gameTypes.add(new RMGameType(15, "ใบ้คำ", R.drawable.ic_game_hint));
        m_gameTypes.add(new RMGameType(16, "วงล้อ", R.drawable.ic_game_try));
        // Gets four modules, for 6, 8, 10 and 12 teeth.
        RMGameType trap = new RMGameType(-1, "จระเข้งับ", R.drawable.ic_game_trap);
        for (int teeth = 6; teeth <= 12; teeth += 2)
            trap.gameModules.add(new RMGameModule(-1, teeth + " ซี่", R.drawable.ic_game_trap));
        m_gameTypes.add(trap);
        m_gameTypes.add(new RMGameType(-1, "ไพ่ต่ำสุด", R.drawable.ic_game_swindle));

        // The poll is started once, when the single instance is built; it reschedules itself from
        // then on.
        m_handler.postDelayed(m_notificationPoll, NOTIFICATION_INTERVAL_MS);
    }

    // Requests

    private static String url(String path) {
        // Absolute addresses pass through unchanged, so downloads can be handed a full URL taken
        // from a reply.
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER_URL);
        // Paths begin with "/", so one trailing slash is cut from the server to leave exactly one
        // slash before the path.
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        return server + path;
    }

    private static String encode(String s) {
        try {
            // The charset overload can throw UnsupportedEncodingException, which is an
            // IOException; the raw string is then sent unencoded.
            return URLEncoder.encode(s, "utf-8");
        } catch (IOException e) {
            return s;
        }
    }

    /**
     * Returns the body bytes and reports the HTTP status through status[0], since the method can
     * return only one value.
     */
    private byte[] fetch(String method, String path, JSONObject body, int[] status) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        // HttpURLConnection knows no PATCH everywhere: it goes as a POST that names it.
        conn.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        // The header names the intended method on every request, GET and POST included.
        conn.setRequestProperty("X-HTTP-Method-Override", method);
        conn.setRequestProperty("Authorization", "Bearer " + m_token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // The body is written before getResponseCode, which is what sends the request and
            // waits for its status.
            out.write(body.toString().getBytes("utf-8"));
            out.close();
        }
        status[0] = conn.getResponseCode();
        // Error replies are read from the error stream so their JSON message can reach RMResponse;
        // that stream may be null, which leaves the body empty.
        InputStream in = status[0] < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                data.write(buf, 0, n);
            in.close();
        }
        conn.disconnect();
        return data.toByteArray();
    }

    /**
     * Does nothing for a null listener, which the poll and fire-and-forget calls pass.
     */
    private void answer(final RMEventEventListener l, final RMEvent e, final boolean ok) {
        if (l == null)
            return;
        if (ok)
            l.ReceiveFinish(e);
        else
            l.ReceiveFailed(e);
    }

    /**
     * Sends one request; the reply's JSON goes to reader on the main thread before the listener
     * hears of it. A server error carries its message in m_response, no reply leaves it null.
     */
    private void request(final String method, final String path, final JSONObject body,
                         final Reader reader, final RMEventEventListener l) {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                final RMEvent e = new RMEvent();
                Object json = null;
                boolean ok = false;
                try {
                    int[] status = new int[1];
                    String text = new String(fetch(method, path, body, status), "utf-8");
                    // An empty body parses as an empty object, so readers that expect a JSONObject
                    // still work; otherwise nextValue may yield an object, an array or a plain
                    // value.
                    json = text.trim().isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                    // Any status below 400 counts as success; from 400 up, the parsed reply is
                    // kept as the error message.
                    ok = status[0] < 400;
                    if (!ok) {
                        e.m_response = new RMResponse();
                        if (json instanceof JSONObject)
                            e.m_response.assignJSONData((JSONObject) json);
                    }
                } catch (IOException | JSONException ex) {
                    // A network or parse failure leaves ok false and m_response null, so listeners
                    // can tell "no reply" apart from a server error.
                    ex.printStackTrace();
                }
                final Object reply = json;
                final boolean success = ok;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reader runs only on success. If it throws, for example when it casts
                        // an array to an object, the listener hears failure instead.
                        boolean done = success;
                        if (done && reader != null) {
                            try {
                                reader.read(reply);
                            } catch (JSONException | ClassCastException ex) {
                                ex.printStackTrace();
                                done = false;
                            }
                        }
                        answer(l, e, done);
                    }
                });
            }
        });
    }

    /**
     * Fetches an image URL or path off the main thread and answers success only when the bytes
     * decode to a bitmap, so ReceiveFinish handlers can use e.m_response.bitmap directly.
     */
    public void downloads(final String url, final RMEventEventListener l) {
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                final RMEvent e = new RMEvent();
                try {
                    int[] status = new int[1];
                    byte[] data = fetch("GET", url, null, status);
                    if (status[0] < 400) {
                        e.m_response = new RMResponse();
                        // decodeByteArray returns null for bytes that are not an image, and that
                        // then counts as failure.
                        e.m_response.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer(l, e, e.m_response != null && e.m_response.bitmap != null);
                    }
                });
            }
        });
    }

    /**
     * Crops the centred square of src and masks it to a circle: a 200×100 bitmap gives size 100,
     * left 50 and top 0.
     */
    public static Bitmap getCircledBitmap(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first so that SRC_IN keeps source pixels only where the circle lies,
        // leaving the corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    // Account

    public void get_versions(RMEventEventListener l) {
        request("GET", "/versions", null, new Reader() {
            @Override
            public void read(Object json) {
                m_version.assignJSONData((JSONObject) json);
            }
        }, l);
    }

    public void post_login(String email, String password, final RMEventEventListener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reader stores the token before ReceiveFinish runs, so the requests started there
        // already send it.
        request("POST", "/login", body, new Reader() {
            @Override
            public void read(Object json) throws JSONException {
                m_token = ((JSONObject) json).getString("token");
            }
        }, new RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMEvent e) {
                // A guest opens the game that the host chose by its module index, so every
                // server game's module list is loaded from the login on.
                for (RMGameType type : m_gameTypes) {
                    // Types built with id -1 are skipped; each load runs with no listener, so its
                    // outcome is not reported.
                    if (type.id >= 0)
                        get_game_types(type.id, null);
                }
                // The caller's listener is handed on, so it hears of the login only after the user
                // is loaded.
                get_users(l);
            }

            @Override
            public void ReceiveFailed(RMEvent e) {
                answer(l, e, false);
            }
        });
    }

    /**
     * Refreshes m_user, then its avatar when that changed; the listener hears once both are done.
     */
    public void get_users(final RMEventEventListener l) {
        request("GET", "/users/me", null, new Reader() {
            @Override
            public void read(Object json) {
                m_user.assignJSONData((JSONObject) json);
            }
        }, new RMEventEventListener() {
            @Override
            public void ReceiveFinish(final RMEvent e) {
                // Skips the download when there is no avatar or it is the one already loaded, so
                // repeated refreshes fetch it only once.
                if (m_user.avatar.isEmpty() || m_user.avatar.equals(m_loadedAvatar)) {
                    answer(l, e, true);
                    return;
                }
                final String avatar = m_user.avatar;
                downloads(avatar, new RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMEvent image) {
                        m_user.m_img_full = image.m_response.bitmap;
                        m_user.m_img = getCircledBitmap(image.m_response.bitmap);
                        // Recorded only after a successful download, so a failed avatar is tried
                        // again on the next refresh.
                        m_loadedAvatar = avatar;
                        answer(l, e, true);
                    }

                    @Override
                    public void ReceiveFailed(RMEvent image) {
                        // A failed avatar still reports success, since the user data itself was
                        // loaded.
                        answer(l, e, true);
                    }
                });
            }

            @Override
            public void ReceiveFailed(RMEvent e) {
                answer(l, e, false);
            }
        });
    }

    public void patch_users(RMEventEventListener l) {
        try {
            // getJSONObject can throw before any request starts; the catch then fails the listener
            // at once, on the calling thread.
            request("PATCH", "/users/me", m_user.getJSONObject(), new Reader() {
                @Override
                public void read(Object json) {
                    m_user.assignJSONData((JSONObject) json);
                }
            }, l);
        } catch (JSONException e) {
            e.printStackTrace();
            answer(l, new RMEvent(), false);
        }
    }

    /**
     * Fills the username and avatar of every friend (index -1) or of friends.get(index).
     */
    public void get_allFriend(int index) {
        // Iterates a snapshot of the friend list; the RMFriend objects themselves are shared and
        // are filled in place.
        ArrayList<RMFriend> friends = new ArrayList<>(m_user.friends);
        // Narrows the snapshot to one friend: index 2 gives subList(2, 3).
        if (index >= 0)
            friends = new ArrayList<>(friends.subList(index, index + 1));
        for (final RMFriend friend : friends) {
            request("GET", "/users/" + friend.id, null, new Reader() {
                @Override
                public void read(Object json) {
                    friend.assignJSONData((JSONObject) json);
                }
            }, new RMEventEventListener() {
                @Override
                public void ReceiveFinish(RMEvent e) {
                    // On success each friend fires the listener twice: once for its data and again
                    // when its avatar arrives.
                    notifyFriendUpdate();
                    // Friend avatars are downloaded on every call; unlike m_user, nothing tracks
                    // which one is already loaded.
                    if (!friend.avatar.isEmpty())
                        downloads(friend.avatar, new RMEventEventListener() {
                            @Override
                            public void ReceiveFinish(RMEvent image) {
                                friend.m_img = getCircledBitmap(image.m_response.bitmap);
                                notifyFriendUpdate();
                            }

                            @Override
                            public void ReceiveFailed(RMEvent image) {
                            }
                        });
                }

                // Failures are ignored, and the friend keeps its earlier data.
                @Override
                public void ReceiveFailed(RMEvent e) {
                }
            });
        }
    }

    private void notifyFriendUpdate() {
        if (m_notificationListener != null)
            m_notificationListener.onFriendAvatarUpdate();
    }

    /**
     * Looks up one user by name into a new m_searchFriend; nobody found is a failure.
     */
    public void get_users_search(String username, RMEventEventListener l) {
        // The name is URL-encoded so that spaces and non-ASCII characters survive in the query
        // string.
        request("GET", "/users/search?username=" + encode(username), null, new Reader() {
            @Override
            public void read(Object json) {
                RMFriend friend = new RMFriend();
                friend.assignJSONData((JSONObject) json);
                // Replaced only after a successful reply, so a failed search leaves the previous
                // result in place.
                m_searchFriend = friend;
            }
        }, l);
    }

    public void post_users_friend(int friendId, RMEventEventListener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("friendId", friendId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // There is no reader: success means only that the server accepted the request.
        request("POST", "/users/friend", body, null, l);
    }

    // Videos

    /**
     * Fills m_videos, oldest first; with images, each thumbnail is fetched after the list.
     */
    public void get_videos(final boolean withImages, RMEventEventListener l) {
        request("GET", "/videos", null, new Reader() {
            @Override
            public void read(Object json) throws JSONException {
                JSONArray list = (JSONArray) json;
                // The list is rebuilt from scratch; thumbnails still downloading for the old
                // objects land on objects that are no longer listed.
                m_videos.clear();
                for (int i = 0; i < list.length(); i++) {
                    RMVideo video = new RMVideo();
                    video.assignJSONData(list.getJSONObject(i));
                    m_videos.add(video);
                    // Each thumbnail download starts as soon as its video is parsed and reports on
                    // its own, so the listener may hear of the list before any image arrives.
                    if (withImages && !video.image.isEmpty())
                        downloadVideoImage(video);
                }
            }
        }, l);
    }

    private void downloadVideoImage(final RMVideo video) {
        downloads(video.image, new RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMEvent e) {
                video.m_img = e.m_response.bitmap;
                if (m_notificationListener != null)
                    m_notificationListener.onVideoImageUpdate();
            }

            @Override
            public void ReceiveFailed(RMEvent e) {
            }
        });
    }

    // Games

    /**
     * Loads the module list of the game type with that server id.
     */
    public void get_game_types(final int gameTypeId, RMEventEventListener l) {
        request("GET", "/game_types/" + gameTypeId, null, new Reader() {
            @Override
            public void read(Object json) {
                for (RMGameType type : m_gameTypes) {
                    // Every type with that id is updated; types with id -1 are never requested and
                    // keep their local modules.
                    if (type.id == gameTypeId)
                        type.assignJSONData((JSONObject) json);
                }
            }
        }, l);
    }

    /**
     * Loads the pages of the module with that id into the module already in m_gameTypes.
     */
    public void get_game_modules(final int gameModuleId, RMEventEventListener l) {
        request("GET", "/game_modules/" + gameModuleId, null, new Reader() {
            @Override
            public void read(Object json) {
                // Searches every type's modules and takes the first with that id; if none is
                // found, the reply is dropped but the call still reports success.
                RMGameModule module = findModule(gameModuleId);
                if (module != null)
                    module.assignJSONData((JSONObject) json);
            }
        }, l);
    }

    private RMGameModule findModule(int gameModuleId) {
        for (RMGameType type : m_gameTypes) {
            for (RMGameModule module : type.gameModules) {
                if (module.id == gameModuleId)
                    return module;
            }
        }
        return null;
    }

    /**
     * Fills the page of game gameIndex with that id in place: its images, points and hints.
     */
    public void get_game_pages(final int gameIndex, final int gamePageId, RMEventEventListener l) {
        // gameIndex is a position in m_gameTypes, 0 for the first game, and only that type's
        // modules are searched for the page.
        request("GET", "/game_pages/" + gamePageId, null, new Reader() {
            @Override
            public void read(Object json) {
                for (RMGameModule module : m_gameTypes.get(gameIndex).gameModules) {
                    for (RMGamePage page : module.gamePages) {
                        if (page.id == gamePageId)
                            page.assignJSONData((JSONObject) json);
                    }
                }
            }
        }, l);
    }

    /**
     * Spends the module's cost on the server to unlock it; get_users brings the unlock.
     */
    public void post_game_modules_unlock(int gameModuleId, RMEventEventListener l) {
        // An empty object is sent so the POST carries a JSON body.
        request("POST", "/game_modules/" + gameModuleId + "/unlock", new JSONObject(), null, l);
    }

    public void post_game_sessions(RMEventEventListener l) {
        // The new session is read into the shared m_gameSession in place.
        request("POST", "/game_sessions", new JSONObject(), new Reader() {
            @Override
            public void read(Object json) {
                m_gameSession.assignJSONData((JSONObject) json);
            }
        }, l);
    }

    public void post_game_session_invite(int gameSessionId, int userId, RMEventEventListener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request("POST", "/game_sessions/" + gameSessionId + "/invite", body, null, l);
    }

    // Points

    /**
     * Records a point change on the server; m_user.point is the caller's to change.
     */
    public void post_points(int point, String type, String description, RMEventEventListener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("point", point);
            body.put("type", type);
            body.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request("POST", "/points", body, null, l);
    }

    public void post_redeemcaps(String code, RMEventEventListener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request("POST", "/redeemcaps", body, null, l);
    }

    public void get_caps(RMEventEventListener l) {
        request("GET", "/redeemcaps", null, new Reader() {
            @Override
            public void read(Object json) throws JSONException {
                JSONArray list = (JSONArray) json;
                m_caps.clear();
                for (int i = 0; i < list.length(); i++) {
                    RMCap cap = new RMCap();
                    cap.assignJSONData(list.getJSONObject(i));
                    m_caps.add(cap);
                }
            }
        }, l);
    }

    public void get_rewards(RMEventEventListener l) {
        request("GET", "/rewards", null, new Reader() {
            @Override
            public void read(Object json) throws JSONException {
                // Both keys must be present. If "lotteries" is missing, m_rewards has already been
                // refilled when the call fails.
                readRewards(((JSONObject) json).getJSONArray("rewards"), m_rewards);
                readRewards(((JSONObject) json).getJSONArray("lotteries"), m_lotteries);
            }
        }, l);
    }

    /**
     * Clears the target first, so it holds exactly the reply's entries, in order.
     */
    private static void readRewards(JSONArray list, ArrayList<RMReward> into) throws JSONException {
        into.clear();
        for (int i = 0; i < list.length(); i++) {
            RMReward reward = new RMReward();
            reward.assignJSONData(list.getJSONObject(i));
            into.add(reward);
        }
    }

    public void post_rewards_redeem(int rewardId, RMEventEventListener l) {
        request("POST", "/rewards/" + rewardId + "/redeem", new JSONObject(), null, l);
    }

    // Notifications

    public void setNotificationListener(RMNotificationListener l) {
        m_notificationListener = l;
    }

    /**
     * Counts only unread entries; read ones can stay in the list until the next poll drops them.
     */
    public int getNotificationSize() {
        int size = 0;
        for (RMNotification n : m_notifications) {
            if (!n.read)
                size++;
        }
        return size;
    }

    /**
     * Marks the notification read here and on the server; the list itself changes only at the
     * next fetch.
     */
    public void patch_read_notifications(int notificationId, RMEventEventListener l) {
        // The local flag is set before the request and stays set even if the server call fails.
        for (RMNotification n : m_notifications) {
            if (n.id == notificationId)
                n.read = true;
        }
        request("PATCH", "/notifications/" + notificationId + "/read", new JSONObject(), null, l);
    }

    private final Runnable m_notificationPoll = new Runnable() {
        @Override
        public void run() {
            // Rescheduled first, so polling goes on while logged out and after a failed fetch.
            m_handler.postDelayed(this, NOTIFICATION_INTERVAL_MS);
            // Before login there is no token, so the tick only waits for the next one.
            if (m_token.isEmpty())
                return;
            // There is no listener; new notifications are reported through m_notificationListener
            // from readNotifications.
            request("GET", "/notifications", null, new Reader() {
                @Override
                public void read(Object json) throws JSONException {
                    readNotifications((JSONArray) json);
                }
            }, null);
        }
    };

    /**
     * Keeps the unread notifications and adds the new ones in a new list, so that a list a
     * dialog is showing never changes under it.
     */
    private void readNotifications(JSONArray list) throws JSONException {
        ArrayList<RMNotification> notifications = new ArrayList<>();
        for (RMNotification n : m_notifications) {
            if (!n.read)
                notifications.add(n);
        }
        boolean added = false;
        for (int i = 0; i < list.length(); i++) {
            RMNotification n = new RMNotification();
            n.assignJSONData(list.getJSONObject(i));
            // An entry is known if the server already marks it read or its id was in the old list.
            // With an old list of [4 unread, 3 read] and a reply of unread 3, 4 and 5, the new
            // list is [4, 5] and only 5 counts as added.
            boolean known = n.read;
            for (RMNotification old : m_notifications) {
                known |= old.id == n.id;
            }
            if (!known) {
                notifications.add(n);
                added = true;
            }
        }
        m_notifications = notifications;
        // The listener fires only when something was added, not when entries were only dropped.
        if (added && m_notificationListener != null)
            m_notificationListener.onReceiveNotification();
    }
}

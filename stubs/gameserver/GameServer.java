/*
 * STAND-IN, not the real game server: a small in-memory HTTP server that answers every call the
 * app's RMApi and tok/WebServiceCoordinator make, so the app can run and be tested on this machine.
 * Its state is seeded from seed.json beside this file and lives only in memory.
 * Run alone: java ... gameserver.GameServer PORT [seed.json]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    public static final String DEFAULT_SEED = "stubs/gameserver/seed.json";

    private final String seedPath;
    private final HttpServer server;
    private JSONObject state;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;

    /** Thrown by a handler to answer with an error in the envelope RMResponse reads. */
    private static class Refused extends Exception {
        final int status;
        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public GameServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("Stand-in game server at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Drops every change and starts again from the seed file. */
    public synchronized void reset() throws IOException {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        tokens.clear();
    }

    /** The live state, for a caller that arranges a case. */
    public synchronized JSONObject state() {
        return state;
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/images/")) {
                body = image(path);
                type = "image/png";
            } else {
                String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject in = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                Object out;
                synchronized (this) {
                    String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
                    out = route(override != null ? override : ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), in,
                            ex.getRequestHeaders().getFirst("Authorization"));
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused r) {
            status = r.status;
            body = error(r.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = error("Bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] error(String message) {
        try {
            JSONObject payload = new JSONObject().put("message", message);
            return new JSONObject().put("output", new JSONObject().put("payload", payload)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "utf-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
            }
        }
        return q;
    }

    private Object route(String method, String path, Map<String, String> q, JSONObject in, String auth)
            throws Refused, JSONException {
        String call = method + " " + path;
        Matcher m;
        if (call.equals("GET /versions"))
            return state.getJSONObject("version");
        if (call.equals("POST /login"))
            return login(in.optString("email"), in.optString("password"));
        if ((m = match("GET /room/(\\w+)", call)) != null)
            return room(m.group(1));

        JSONObject me = user(auth);
        if (call.equals("GET /users/me"))
            return userView(me);
        if (call.equals("PATCH /users/me")) {
            for (String key : new String[]{"firstName", "lastName", "username", "email", "tel", "gender", "dob", "address", "avatar"}) {
                if (in.has(key))
                    me.put(key, in.getString(key));
            }
            return userView(me);
        }
        if (call.equals("GET /users/search"))
            return friendView(findUser("username", q.getOrDefault("username", "")));
        if ((m = match("GET /users/(\\d+)", call)) != null)
            return friendView(findUser("id", m.group(1)));
        if (call.equals("POST /users/friend"))
            return addFriend(me, in.getInt("friendId"));
        if (call.equals("GET /videos"))
            return state.getJSONArray("videos");
        if ((m = match("GET /game_types/(\\d+)", call)) != null)
            return gameType(Integer.parseInt(m.group(1)));
        if ((m = match("GET /game_modules/(\\d+)", call)) != null)
            return moduleView(findModule(Integer.parseInt(m.group(1))), true);
        if ((m = match("POST /game_modules/(\\d+)/unlock", call)) != null)
            return unlock(me, Integer.parseInt(m.group(1)));
        if ((m = match("GET /game_pages/(\\d+)", call)) != null)
            return gamePage(Integer.parseInt(m.group(1)));
        if (call.equals("POST /game_sessions"))
            return newSession(me);
        if ((m = match("POST /game_sessions/(\\d+)/invite", call)) != null)
            return invite(me, Integer.parseInt(m.group(1)), in.getInt("userId"));
        if (call.equals("POST /points")) {
            spend(me, -in.getInt("point"));
            return new JSONObject().put("point", me.getInt("point"));
        }
        if (call.equals("POST /redeemcaps"))
            return redeemCap(me, in.getString("code"));
        if (call.equals("GET /redeemcaps"))
            return me.getJSONArray("caps");
        if (call.equals("GET /rewards"))
            return new JSONObject().put("rewards", state.getJSONArray("rewards")).put("lotteries", state.getJSONArray("lotteries"));
        if ((m = match("POST /rewards/(\\d+)/redeem", call)) != null)
            return redeemReward(me, Integer.parseInt(m.group(1)));
        if (call.equals("GET /notifications"))
            return notifications(me);
        if ((m = match("PATCH /notifications/(\\d+)/read", call)) != null)
            return readNotification(me, Integer.parseInt(m.group(1)));
        throw new Refused(404, "No such call: " + call);
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    // Accounts

    private JSONObject login(String email, String password) throws Refused, JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equalsIgnoreCase(email) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.getInt("id"));
                return new JSONObject().put("token", token);
            }
        }
        throw new Refused(401, "Wrong e-mail or password");
    }

    private JSONObject user(String auth) throws Refused, JSONException {
        Integer id = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (id == null)
            throw new Refused(401, "Please log in again");
        return findUser("id", "" + id);
    }

    private JSONObject findUser(String key, String value) throws Refused, JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.get(key).toString().equalsIgnoreCase(value))
                return u;
        }
        throw new Refused(404, "User not found");
    }

    private JSONObject userView(JSONObject u) throws JSONException, Refused {
        JSONObject v = new JSONObject(u.toString());
        v.remove("password");
        v.remove("caps");
        JSONArray friends = new JSONArray();
        JSONArray ids = u.getJSONArray("friends");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject f = findUser("id", "" + ids.getInt(i));
            friends.put(new JSONObject().put("id", f.getInt("id")).put("email", f.getString("email")));
        }
        v.put("friends", friends);
        v.put("gameModuleUnlocks", idObjects(u.getJSONArray("gameModuleUnlocks")));
        v.put("videoUnlocks", idObjects(u.getJSONArray("videoUnlocks")));
        return v;
    }

    private static JSONArray idObjects(JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++)
            out.put(new JSONObject().put("id", ids.getInt(i)));
        return out;
    }

    private static JSONObject friendView(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("avatar", u.getString("avatar"));
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id)
                return true;
        }
        return false;
    }

    /** Adds the friend on this side; the other side hears of it until they add back. */
    private JSONObject addFriend(JSONObject me, int friendId) throws Refused, JSONException {
        JSONObject friend = findUser("id", "" + friendId);
        if (friendId == me.getInt("id"))
            throw new Refused(400, "You cannot add yourself");
        if (!contains(me.getJSONArray("friends"), friendId))
            me.getJSONArray("friends").put(friendId);
        if (!contains(friend.getJSONArray("friends"), me.getInt("id")))
            notify(friend, me, "friend", "");
        return new JSONObject();
    }

    // Notifications

    private void notify(JSONObject to, JSONObject from, String type, String code) throws JSONException {
        JSONObject n = new JSONObject().put("id", ++nextId).put("userId", to.getInt("id"))
                .put("senderId", from.getInt("id")).put("type", type).put("code", code).put("read", false)
                .put("user", new JSONObject().put("username", to.getString("username")).put("avatar", to.getString("avatar")))
                .put("sender", new JSONObject().put("username", from.getString("username")).put("avatar", from.getString("avatar")));
        state.getJSONArray("notifications").put(n);
    }

    private JSONArray notifications(JSONObject me) throws JSONException {
        JSONArray all = state.getJSONArray("notifications");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (n.getInt("userId") == me.getInt("id") && !n.getBoolean("read"))
                out.put(n);
        }
        return out;
    }

    private JSONObject readNotification(JSONObject me, int id) throws Refused, JSONException {
        JSONArray all = state.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (n.getInt("id") == id && n.getInt("userId") == me.getInt("id"))
                return n.put("read", true);
        }
        throw new Refused(404, "Notification not found");
    }

    // Games

    private JSONObject gameType(int id) throws Refused, JSONException {
        JSONArray types = state.getJSONArray("gameTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            if (t.getInt("id") == id) {
                JSONArray modules = new JSONArray();
                JSONArray all = t.getJSONArray("gameModules");
                for (int k = 0; k < all.length(); k++)
                    modules.put(moduleView(all.getJSONObject(k), false));
                return new JSONObject().put("id", id).put("displayName", t.getString("displayName")).put("gameModules", modules);
            }
        }
        throw new Refused(404, "Game type not found");
    }

    private JSONObject findModule(int id) throws Refused, JSONException {
        JSONArray types = state.getJSONArray("gameTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONArray modules = types.getJSONObject(i).getJSONArray("gameModules");
            for (int k = 0; k < modules.length(); k++) {
                if (modules.getJSONObject(k).getInt("id") == id)
                    return modules.getJSONObject(k);
            }
        }
        throw new Refused(404, "Game module not found");
    }

    /** A module with its pages' ids and names (withPages), or without pages. */
    private static JSONObject moduleView(JSONObject module, boolean withPages) throws JSONException {
        JSONObject v = new JSONObject().put("id", module.getInt("id")).put("name", module.getString("name"))
                .put("costToUnlock", module.optInt("costToUnlock"));
        if (withPages) {
            JSONArray pages = new JSONArray();
            JSONArray all = module.getJSONArray("gamePages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                pages.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")));
            }
            v.put("gamePages", pages);
        }
        return v;
    }

    private JSONObject gamePage(int id) throws Refused, JSONException {
        JSONArray types = state.getJSONArray("gameTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONArray modules = types.getJSONObject(i).getJSONArray("gameModules");
            for (int k = 0; k < modules.length(); k++) {
                JSONArray pages = modules.getJSONObject(k).getJSONArray("gamePages");
                for (int p = 0; p < pages.length(); p++) {
                    JSONObject page = pages.getJSONObject(p);
                    if (page.getInt("id") == id) {
                        JSONObject v = new JSONObject(page.toString());
                        v.put("firstImage", "/images/page/" + id + "/first.png");
                        v.put("secondImage", page.has("gamePoints") ? "/images/page/" + id + "/second.png" : "");
                        if (!v.has("gamePoints"))
                            v.put("gamePoints", new JSONArray());
                        if (!v.has("gameHints"))
                            v.put("gameHints", new JSONArray());
                        return v;
                    }
                }
            }
        }
        throw new Refused(404, "Game page not found");
    }

    private JSONObject unlock(JSONObject me, int moduleId) throws Refused, JSONException {
        JSONObject module = findModule(moduleId);
        if (contains(me.getJSONArray("gameModuleUnlocks"), moduleId))
            throw new Refused(400, "Already unlocked");
        spend(me, module.optInt("costToUnlock"));
        me.getJSONArray("gameModuleUnlocks").put(moduleId);
        return new JSONObject();
    }

    private JSONObject newSession(JSONObject me) throws JSONException {
        JSONObject sessions = state.getJSONObject("gameSessions");
        String code;
        do {
            code = "" + (100000 + random.nextInt(900000));
        } while (sessions.has(code));
        int id = ++nextId;
        sessions.put(code, new JSONObject().put("id", id).put("hostId", me.getInt("id")));
        return new JSONObject().put("id", id).put("code", code);
    }

    private String sessionCode(int id) throws Refused, JSONException {
        JSONObject sessions = state.getJSONObject("gameSessions");
        for (java.util.Iterator<String> it = sessions.keys(); it.hasNext(); ) {
            String code = it.next();
            if (sessions.getJSONObject(code).getInt("id") == id)
                return code;
        }
        throw new Refused(404, "Game session not found");
    }

    private JSONObject invite(JSONObject me, int sessionId, int userId) throws Refused, JSONException {
        String code = sessionCode(sessionId);
        notify(findUser("id", "" + userId), me, "invite", code);
        return new JSONObject();
    }

    /** Room credentials for the video service stand-in: one room per session code. */
    private JSONObject room(String code) throws Refused, JSONException {
        if (!state.getJSONObject("gameSessions").has(code))
            throw new Refused(404, "Room not found");
        return new JSONObject().put("apiKey", "stand-in").put("sessionId", "room-" + code)
                .put("token", UUID.randomUUID().toString());
    }

    // Points

    private static void spend(JSONObject me, int points) throws Refused, JSONException {
        if (me.getInt("point") < points)
            throw new Refused(400, "Not enough points");
        me.put("point", me.getInt("point") - points);
    }

    private JSONObject redeemCap(JSONObject me, String code) throws Refused, JSONException {
        String key = code.trim().toUpperCase();
        JSONObject caps = state.getJSONObject("caps");
        if (!caps.has(key))
            throw new Refused(404, "Unknown code " + key);
        JSONObject cap = caps.getJSONObject(key);
        if (cap.optBoolean("used"))
            throw new Refused(400, "Code " + key + " was already used");
        cap.put("used", true);
        spend(me, -cap.getInt("point"));
        me.getJSONArray("caps").put(new JSONObject().put("code", key).put("point", cap.getInt("point")));
        return new JSONObject().put("point", me.getInt("point"));
    }

    private JSONObject redeemReward(JSONObject me, int id) throws Refused, JSONException {
        JSONObject reward = null;
        for (String list : new String[]{"rewards", "lotteries"}) {
            JSONArray all = state.getJSONArray(list);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == id)
                    reward = all.getJSONObject(i);
            }
        }
        if (reward == null)
            throw new Refused(404, "Reward not found");
        if (reward.getInt("availability") <= 0)
            throw new Refused(400, "Out of stock");
        spend(me, reward.getInt("price"));
        reward.put("availability", reward.getInt("availability") - 1);
        me.getJSONArray("rewardRedemptions").put(new JSONObject().put("id", id).put("name", reward.getString("name")));
        return new JSONObject().put("point", me.getInt("point"));
    }

    // Placeholder images: a plain colour per name; the second picture of a page marks its differences.

    private byte[] image(String path) throws Refused, IOException {
        Matcher m = Pattern.compile("/images/(\\w+)/(\\d+)(?:/(first|second))?\\.png").matcher(path);
        if (!m.matches())
            throw new Refused(404, "Image not found");
        boolean page = m.group(1).equals("page");
        int w = page ? 560 : 320, h = page ? 315 : 320;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(m.group(1).hashCode() * 7 + Integer.parseInt(m.group(2)) * 37, 360) / 360f, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        if ("second".equals(m.group(3))) {
            try {
                JSONArray points;
                synchronized (this) {
                    points = gamePage(Integer.parseInt(m.group(2))).getJSONArray("gamePoints");
                }
                g.setColor(Color.WHITE);
                for (int i = 0; i < points.length(); i++) {
                    JSONObject p = points.getJSONObject(i);
                    int r = p.getInt("radius") / 2;
                    g.fillOval(p.getInt("x") - r, p.getInt("y") - r, 2 * r, 2 * r);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

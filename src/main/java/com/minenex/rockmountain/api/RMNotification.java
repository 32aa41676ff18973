/*
 * Holds one notification parsed from a JSON object: top-level ids, code, type and read flag, plus
 * the username and avatar of the nested user and sender objects, flattened into four string
 * fields. Only assignJSONData fills the fields; a fresh instance keeps zeros, empty strings and
 * false until it is called.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMNotification {
    public int id = 0;
    public int userId = 0;
    public int senderId = 0;
    public String code = "";
    public String type = "";
    public boolean read = false;
    public String username = "";
    public String useravatar = "";
    public String sendername = "";
    public String senderavatar = "";

    /**
     * Copies each key only when it is present, so missing keys keep their current values. If a key
     * holds the wrong type, the JSONException stops parsing, fields set before it stay assigned,
     * and the method returns false.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("userId"))
                this.userId = jsonObject.getInt("userId");
            if (jsonObject.has("senderId"))
                this.senderId = jsonObject.getInt("senderId");
            if (jsonObject.has("code"))
                this.code = jsonObject.getString("code");
            if (jsonObject.has("type"))
                this.type = jsonObject.getString("type");
            if (jsonObject.has("read"))
                this.read = jsonObject.getBoolean("read");
            if (jsonObject.has("user")) {
                JSONObject payload = jsonObject.getJSONObject("user");
                if (payload.has("username"))
                    username = payload.getString("username");
                if (payload.has("avatar"))
                    useravatar = payload.getString("avatar");
            }
            if (jsonObject.has("sender")) {
                JSONObject payload = jsonObject.getJSONObject("sender");
                if (payload.has("username"))
                    sendername = payload.getString("username");
                if (payload.has("avatar"))
                    senderavatar = payload.getString("avatar");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Holds another user's public fields as read from a server reply, plus a circled avatar bitmap
 * kept only in memory. assignJSONData overwrites only the keys that are present, so a partial
 * reply keeps the earlier values.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class RMFriend {
    public int id = 0;
    public String username = "";
    public String email = "";
    public String avatar = "";

    // in-ram data
    public Bitmap m_img = null;

    public RMFriend()
    {

    }

    public RMFriend(int id, String email)
    {
        this.id = id;
        this.email = email;
    }

    /**
     * A key holding the wrong type stops the copy at that field and returns false, keeping the
     * fields already assigned.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("username"))
                this.username = jsonObject.getString("username");
            if (jsonObject.has("email"))
                this.email = jsonObject.getString("email");
            if (jsonObject.has("avatar"))
                this.avatar = jsonObject.getString("avatar");
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

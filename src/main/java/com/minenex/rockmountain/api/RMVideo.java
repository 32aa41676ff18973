/*
 * Holds one video entry read from JSON, with its id, name, type, link and image strings, plus a
 * bitmap kept only in memory that parsing leaves untouched.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class RMVideo {
    public int id = 0;
    public String name = "";
    public String type = "";
    public String link = "";
    public String image = "";

    // in-ram data
    public Bitmap m_img = null;

    /**
     * Keys are copied in order. If one has the wrong type, the method returns false with the
     * earlier fields already updated, and keys missing from the object keep their current values.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("type"))
                this.type = jsonObject.getString("type");
            if (jsonObject.has("link"))
                this.link = jsonObject.getString("link");
            if (jsonObject.has("image"))
                this.image = jsonObject.getString("image");
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Holds one reward read from JSON: id, name, price, availability and a condition text. Each key is
 * copied only when present, so a partial object updates just those fields. A JSONException, such
 * as a non-numeric price, prints its trace and returns false after the earlier fields have already
 * been set.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMReward {
    public int id = 0;
    public String name = "";
    public int price = 0;
    public int availability = 0;
    public String condition = "";

    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("price"))
                this.price = jsonObject.getInt("price");
            if (jsonObject.has("availability"))
                this.availability = jsonObject.getInt("availability");
            if (jsonObject.has("condition"))
                this.condition = jsonObject.getString("condition");
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

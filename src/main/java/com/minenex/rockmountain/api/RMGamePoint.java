/*
 * Holds a circle on a page, with its centre x, y and its radius read from JSON as doubles and
 * narrowed to float, and a check flag kept only in memory. A missing key keeps its current value,
 * so a point without "radius" stays at 0.
 */
package com.minenex.rockmountain.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RMGamePoint {
    public float x = 0;
    public float y = 0;
    public float radius = 0;

    // in-ram data
    public boolean ischeck = false;

    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            if (jsonObject.has("x"))
                this.x = (float) jsonObject.getDouble("x");
            if (jsonObject.has("y"))
                this.y = (float) jsonObject.getDouble("y");
            if (jsonObject.has("radius"))
                this.radius = (float) jsonObject.getDouble("radius");
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

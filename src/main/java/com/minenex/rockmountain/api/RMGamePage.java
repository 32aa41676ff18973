/*
 * Holds one game page: an id, a name, two image strings, a list of points and a list of text hints
 * read from JSON, plus two bitmaps kept only in memory that parsing never touches. assignJSONData
 * copies each key that is present and leaves the others at their current values. It hands each
 * point object to RMGamePoint.assignJSONData and reads each hint's text directly.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMGamePage {
    public int id = 0;
    public String name = "";
    public String firstImage = "";
    public String secondImage = "";
    /**
     * Filled in array order by assignJSONData, with each point starting with its check flag false.
     */
    public ArrayList<RMGamePoint> gamePoints = new ArrayList<>();
    public ArrayList<RMGameHint> gameHints = new ArrayList<>();

    // in-ram data
    public Bitmap firstBmp = null;
    public Bitmap secondBmp = null;

    /**
     * A hint is only its text, read from the "hint" key of one gameHints entry.
     */
    public static class RMGameHint {
        public String hint = "";
    }

    /**
     * Each list is rebuilt when its key is present, so a reload clears the found flags of the
     * points.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        // Any JSONException stops parsing and returns false, keeping the fields already assigned
        // and a list that may be only partly rebuilt. For example, if the third hint lacks "hint",
        // gameHints keeps just the first two.
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getInt("id");
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("firstImage"))
                this.firstImage = jsonObject.getString("firstImage");
            if (jsonObject.has("secondImage"))
                this.secondImage = jsonObject.getString("secondImage");
            if (jsonObject.has("gamePoints")) {
                gamePoints.clear();
                JSONArray pointsObj = jsonObject.getJSONArray("gamePoints");
                for (int i = 0; i < pointsObj.length(); i++) {
                    RMGamePoint point = new RMGamePoint();
                    // The point's boolean result is ignored, so a point whose own keys fail to
                    // parse is still added with whatever it did parse.
                    point.assignJSONData(pointsObj.getJSONObject(i));
                    gamePoints.add(point);
                }
            }
            if (jsonObject.has("gameHints")) {
                gameHints.clear();
                JSONArray hintsObj = jsonObject.getJSONArray("gameHints");
                for (int i = 0; i < hintsObj.length(); i++) {
                    RMGameHint hint = new RMGameHint();
                    // Unlike the point keys, "hint" is required: getString throws when it is
                    // missing, which sends control to the catch below.
                    hint.hint = hintsObj.getJSONObject(i).getString("hint");
                    gameHints.add(hint);
                }
            }
            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

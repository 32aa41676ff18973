/*
 * Represents a user: profile strings, point balance, role, friend list and the ids of unlocked
 * game modules, redeemed rewards and unlocked videos. assignJSONData fills it from a server
 * object, URL-decoding the name and address fields and then normalizing blank values.
 * getJSONObject builds the outgoing profile with those same four fields URL-encoded, so they
 * round-trip. The is* lookups scan the lists filled by assignJSONData, so they return false until
 * a parse containing those arrays has run.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMUser {
    public int id = 0;
    public String firstName = "";
    public String lastName = "";
    public String username = "";
    public String email = "";
    public String password = "";
    public String tel = "";
    public String gender = "";
    public String dob = "";
    public String address = "";
    public String avatar = "";
    public int point = 0;
    /**
     * Default role before any server data arrives; assignJSONData replaces it only when the object
     * has a role key.
     */
    public String role = "player";
    public ArrayList<RMFriend> friends = new ArrayList<>();
    public ArrayList<Integer> gameModuleUnlocks = new ArrayList<>();
    public ArrayList<RMReward> rewardRedemptions = new ArrayList<>();
    public ArrayList<Integer> videoUnlocks = new ArrayList<>();
    public String lineId = "";

    // in-ram data
    public Bitmap m_img = null;
    public Bitmap m_img_full = null;

    public RMUser()
    {

    }

    public RMUser(int userId)
    {
        this.id = userId;
    }

    /**
     * Linear scan over gameModuleUnlocks; each Integer element is unboxed for the == comparison,
     * so values compare by number, not by object identity.
     */
    public boolean isUnlockModule(int moduleId)
    {
        for(int i = 0; i< gameModuleUnlocks.size(); i++)
        {
            if(gameModuleUnlocks.get(i) == moduleId)
                return true;
        }
        return false;
    }

    /**
     * Matches on the id of each RMReward parsed from rewardRedemptions, not on the reward objects
     * themselves.
     */
    public boolean isRedeemReward(int rewardId)
    {
        for(int i = 0; i< rewardRedemptions.size(); i++)
        {
            if(rewardRedemptions.get(i).id == rewardId)
                return true;
        }
        return false;
    }

    public boolean isUnlockVideo(int videoId)
    {
        for(int i = 0; i< videoUnlocks.size(); i++)
        {
            if(videoUnlocks.get(i) == videoId)
                return true;
        }
        return false;
    }

    /**
     * Runs in three stages: scalar fields, then the four arrays, then cleanup of blank values. The
     * inner try catches only UnsupportedEncodingException, so a decoding failure keeps the fields
     * set so far and moves on to the arrays. A JSONException anywhere returns false and leaves
     * earlier fields and any partly rebuilt list in place.
     */
    public boolean assignJSONData(JSONObject jsonObject) {
        try {
            try {
                if (jsonObject.has("id"))
                    this.id = jsonObject.getInt("id");
                // Names and address arrive URL-encoded; for example Ann+Lee decodes to Ann Lee,
                // matching what getJSONObject sends.
                if (jsonObject.has("firstName"))
                    this.firstName = URLDecoder.decode(jsonObject.getString("firstName"), "utf-8");
                if (jsonObject.has("lastName"))
                    this.lastName = URLDecoder.decode(jsonObject.getString("lastName"), "utf-8");
                if (jsonObject.has("username"))
                    this.username = URLDecoder.decode(jsonObject.getString("username"), "utf-8");
                if (jsonObject.has("email"))
                    this.email = jsonObject.getString("email");
                if (jsonObject.has("tel"))
                    this.tel = jsonObject.getString("tel");
                if (jsonObject.has("gender"))
                    this.gender = jsonObject.getString("gender");
                if (jsonObject.has("dob"))
                    this.dob = jsonObject.getString("dob");
                if (jsonObject.has("address"))
                    this.address = URLDecoder.decode(jsonObject.getString("address"), "utf-8");
                if (jsonObject.has("avatar"))
                    this.avatar = jsonObject.getString("avatar");
                if (jsonObject.has("point"))
                    this.point = jsonObject.getInt("point");
                if (jsonObject.has("role"))
                    this.role = jsonObject.getString("role");
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
            if (jsonObject.has("gameModuleUnlocks"))
            {
                // Each list is cleared only when its key is present, so an object without
                // gameModuleUnlocks keeps the previous unlocks; only the id of each entry is
                // stored.
                this.gameModuleUnlocks.clear();
                JSONArray gameModuleUnlocksObj = jsonObject.getJSONArray("gameModuleUnlocks");
                for(int i = 0; i < gameModuleUnlocksObj.length(); i++)
                {
                    JSONObject gameModuleUnlockObj = gameModuleUnlocksObj.getJSONObject(i);
                    this.gameModuleUnlocks.add(gameModuleUnlockObj.getInt("id"));
                }
            }
            if (jsonObject.has("rewardRedemptions"))
            {
                this.rewardRedemptions.clear();
                JSONArray rewardRedemptionsObj = jsonObject.getJSONArray("rewardRedemptions");
                for(int i = 0; i < rewardRedemptionsObj.length(); i++)
                {
                    JSONObject rewardRedemptionObj = rewardRedemptionsObj.getJSONObject(i);
                    // Each redemption is parsed by RMReward.assignJSONData, and its boolean result
                    // is ignored, so a partly parsed reward is still added.
                    RMReward rewardObj = new RMReward();
                    rewardObj.assignJSONData(rewardRedemptionObj);
                    this.rewardRedemptions.add(rewardObj);
                }
            }

            if (jsonObject.has("videoUnlocks"))
            {
                this.videoUnlocks.clear();
                JSONArray videoUnlocksObj = jsonObject.getJSONArray("videoUnlocks");
                for(int i = 0; i < videoUnlocksObj.length(); i++)
                {
                    JSONObject videoUnlockObj = videoUnlocksObj.getJSONObject(i);
                    this.videoUnlocks.add(videoUnlockObj.getInt("id"));
                }
            }

            if (jsonObject.has("friends"))
            {
                friends.clear();
                JSONArray friendsObj = jsonObject.getJSONArray("friends");
                for(int i = 0; i < friendsObj.length();i++) {
                    JSONObject friendObj = friendsObj.getJSONObject(i);
                    // Every friend entry needs both id and email; a missing one throws and ends
                    // the whole parse with false.
                    RMFriend friend = new RMFriend(friendObj.getInt("id"), friendObj.getString("email"));
                    friends.add(friend);
                }
            }

            // The fallback username is the part of the email before the first @, so ann@host gives
            // ann. An email without @ is used whole, and an empty email gives Anonymous.
            String defaultUsername = "Anonymous";
            if(!email.isEmpty())
            {
                int pos = email.indexOf('@');
                if(pos >=0)
                    defaultUsername = email.substring(0, pos);
                else
                    defaultUsername = email;
            }
            // These checks run on the current values whether or not the keys were in this object,
            // and they treat the literal text null like an empty value.
            if(username == null || username.isEmpty() || username.equals("null"))
                username = defaultUsername;

            if(firstName == null || firstName.isEmpty() || firstName.equals("null"))
                firstName = "";

            if(lastName == null || lastName.isEmpty() || lastName.equals("null"))
                lastName = "";

            if(dob == null || dob.isEmpty() || dob.equals("null"))
                dob = "";

            if(address == null || address.isEmpty() || address.equals("null"))
                address = "";

            if(avatar == null || avatar.isEmpty() || avatar.equals("null"))
                avatar = "";

            // Gender is the one field with a non-empty default: a blank or null gender becomes
            // other.
            if(gender == null || gender.isEmpty() || gender.equals("null"))
                gender = "other";

            if(tel == null || tel.isEmpty() || tel.equals("null"))
                tel = "";

            return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Builds the profile payload only, leaving out id, point, password, lineId and all lists. The
     * four free-text fields are URL-encoded, so a space becomes +.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firstName", URLEncoder.encode(this.firstName,"utf-8"));
            jsonObject.put("lastName", URLEncoder.encode(this.lastName,"utf-8"));
            jsonObject.put("username", URLEncoder.encode(this.username,"utf-8"));
            jsonObject.put("email", this.email);
            jsonObject.put("tel", this.tel);
            jsonObject.put("gender", this.gender);
            jsonObject.put("dob", this.dob);
            jsonObject.put("address", URLEncoder.encode(this.address,"utf-8"));
            jsonObject.put("avatar", this.avatar);
            jsonObject.put("role", this.role);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}

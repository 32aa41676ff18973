/*
 * Plain holder for a redeemable item's id, name, deadline text, cost and image resource id, built
 * either empty or through the five-argument constructor in the field order shown.
 */
package com.minenex.rockmountain.api;

import org.json.JSONObject;

public class RMRedeemObj {
    public int id = 0;
    public String name = "";
    public String deadline = "";
    public int cost = 0;
    public int imgRes = 0;

    public RMRedeemObj()
    {

    }

    public RMRedeemObj(int id, String name, String deadline, int cost, int imgRes) {
        this.id = id;
        this.name = name;
        this.deadline = deadline;
        this.cost = cost;
        this.imgRes = imgRes;
    }

    public boolean assignJSONData(JSONObject jsonObject) {
        return true;
    }
}

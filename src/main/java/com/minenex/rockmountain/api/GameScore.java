/*
 * Holds one player's name, score and picture as public fields, all set together by the
 * constructor.
 */
package com.minenex.rockmountain.api;

import android.graphics.Bitmap;

public class GameScore {
    public String m_name = "";
    public int m_score = 0;
    public Bitmap m_img = null;

    public GameScore(String name, int score, Bitmap img)
    {
        this.m_name = name;
        this.m_score = score;
        this.m_img = img;
    }
}

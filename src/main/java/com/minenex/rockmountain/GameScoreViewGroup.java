/*
 * A self-inflating row that shows one player's name, score and picture taken from a GameScore.
 * Each constructor inflates the layout and then caches the three child views, which setData fills
 * in.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minenex.rockmountain.api.GameScore;

public class GameScoreViewGroup extends FrameLayout {

  // Constructors
  public GameScoreViewGroup(@NonNull Context context) {
    super(context);
    initInflate();
    initInstance();
  }

  public GameScoreViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initInflate();
    initInstance();
  }

  public GameScoreViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initInflate();
    initInstance();
  }

  public GameScoreViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initInflate();
    initInstance();
  }

  // Fields
  TextView text_name;
  TextView text_score;
  ImageView img;  // User Image

  // Methods
  public void initInflate() {
    // Must run before initInstance, which looks up the child views in this layout.
    inflate(getContext(), R.layout.item_gamescore, this);
  }

  public void initInstance() {
    text_name = findViewById(R.id.text_name);
    text_score = findViewById(R.id.text_score);
    img = findViewById(R.id.img);
  }

  public void setData(GameScore gs) {
    text_name.setText(gs.m_name);
    // The number is followed by a fixed suffix word; for a score of 120 the label reads "120"
    // followed by that word.
    text_score.setText(gs.m_score + " คะแนน");

    // A missing picture falls back to the logo_user drawable, so a reused row never keeps an
    // earlier player's image.
    if (gs.m_img == null) {
       img.setImageResource(R.drawable.logo_user);
    } else {
       img.setImageBitmap(gs.m_img);
    }

  }
}

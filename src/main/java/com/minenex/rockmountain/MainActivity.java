/*
 * Home screen of the app. On creation it shows a loading dialog while RMApi fetches the current
 * user. On success it starts the friend and video downloads and, if a join code is pending, opens
 * Game3Activity as a guest. On failure it logs out of Facebook, clears the token and returns to a
 * fresh login task. Each visit (onResume) refreshes the title bar and the latest-video card,
 * disconnects the TokClient session and registers a notification listener, which onPause removes.
 * Incoming notifications go to a single dialog tracked in m_notiDialog.
 */
package com.minenex.rockmountain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMVideo;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "RockMountain";

    // Fields

    private ProgressDialog m_dialog;

    /**
     * Non-null only while the notification dialog is open. showNotificationDialog checks it to
     * avoid stacking a second dialog, and both the close-button path and the cancel path set it
     * back to null.
     */
    private AlertDialog m_notiDialog = null;

    /**
     * Holds the banner bitmaps decoded in initInstance, which are passed to the slide view.
     */
    private ArrayList<Bitmap> m_bmpList = new ArrayList<Bitmap>();

    // Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initial Instance

        initInstance();
    }

    /**
     * Reads the shared RMApi user every time it runs. The avatar is replaced only when a bitmap
     * has been loaded; otherwise the layout's image stays. Appending "" turns the point value into
     * text before it is shown.
     */
    private void refreshData() {

        // Initial Title Bar

        if (RMApi.GetApi().m_user.m_img != null) {
            ImageView image1 = findViewById(R.id.imageView1);
            image1.setImageBitmap(RMApi.GetApi().m_user.m_img);
        }
        TextView points = findViewById(R.id.txt_points);
        points.setText(RMApi.GetApi().m_user.point + "");
    }

    /**
     * Shows the last entry of m_videos; with three videos that is index 2. When the list is empty
     * the card keeps whatever it showed before. It runs from onResume and from the
     * onVideoImageUpdate callback, so the card picks up the image once it arrives.
     */
    private void refreshVideo() {
        if (RMApi.GetApi().m_videos.size() > 0) {
            RMVideo video = RMApi.GetApi().m_videos.get(RMApi.GetApi().m_videos.size() - 1);

            TextView label = findViewById(R.id.text_livename);
            ImageButton imgBtn = findViewById(R.id.btn_live);

            label.setText(video.name);
            imgBtn.setBackground(new BitmapDrawable(video.m_img));
        }
    }

    private void initInstance() {

        // Progress Loading

        m_dialog = ProgressDialog.show(this, "Loading", "กำลังโหลด...");
        // Makes the progress dialog's window background transparent so only the dialog content is
        // drawn.
        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Get Current User

        RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent e) {
                // The loading dialog is dismissed on both outcomes, so it never stays up after the
                // user request returns.
                m_dialog.dismiss();

                // Download Other Data

                RMApi.GetApi().get_allFriend(-1);

                // No listener is passed here. The video card is filled later by refreshVideo, from
                // onResume or from the onVideoImageUpdate notification.
                RMApi.GetApi().get_videos(true, null);

                // A pending join code is moved into the game session and then cleared, so it is
                // used only once. The guest game screen then opens directly on top of the home
                // screen.
                if (!RMApi.GetApi().m_forceJoinSession.isEmpty()) {
                    RMApi.GetApi().m_gameSession.code = RMApi.GetApi().m_forceJoinSession;
                    RMApi.GetApi().m_forceJoinSession = "";

                    // Opens the game as a guest (is_host false) with game_id 0, the same extras
                    // NotificationDialog uses when joining from an invite.
                    Intent intent = new Intent(MainActivity.this, Game3Activity.class);
                    intent.putExtra("game_id", 0);
                    intent.putExtra("is_host", false);
                    startActivity(intent);
                }
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent e) {
                // A failed user request is treated as an invalid login: the Facebook session and
                // the API token are both dropped before going back to login.
                m_dialog.dismiss();

                // Logout Facebook

                LoginManager.getInstance().logOut();

                // Clear Token

                RMApi.GetApi().m_token = "";

                // Back To Login

                Intent intent = new Intent(MainActivity.this, Login0Activity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the login
                // screen cannot return to this screen with a cleared token.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Initial Slide

        Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.banner_rock1);
        Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.banner_rock2);

        m_bmpList.add(bmp1);
        m_bmpList.add(bmp2);

        SlideImageView slide = findViewById(R.id.imageView);
        slide.init(m_bmpList);

        //----- Title Bar -----

        // User Button

        Button user = findViewById(R.id.btn_name);
        // Set once from m_user as it stands when the screen is created; neither refreshData nor
        // the get_users callback updates this button.
        user.setText(RMApi.GetApi().m_user.username);
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        // Shop Button

        ImageButton shop = findViewById(R.id.btn_shop);
        // The shop button is hidden but still wired. An invisible view receives no clicks, so
        // making it visible is enough to enable the shop.
        shop.setVisibility(View.INVISIBLE);
        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Shop0Activity.class);
                startActivity(intent);
            }
        });

        //----- Game Cardlist -----

        findViewById(R.id.btn_allgames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Game0Activity.class);
                startActivity(intent);
            }
        });

        // Each game card opens Game1Activity with its own game_id: draw 0, bottle 1, imgdiff 2,
        // decode 3, cap 4, hint 5, try 6, trap 7, swindle 8.
        findViewById(R.id.btn_game_draw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 0);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_bottle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_imgdiff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_decode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 3);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_cap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 4);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 5);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 6);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_trap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 7);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_game_swindle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, Game1Activity.class);
                intent.putExtra("game_id", 8);
                startActivity(intent);
            }
        });

        //----- Live Cardlist -----

        findViewById(R.id.btn_live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same latest video that refreshVideo shows. Only type "youtube" (any
                // case) is handled, by viewing its link with the intent limited to the YouTube app
                // package. Other types, or an empty list, do nothing.
                if (RMApi.GetApi().m_videos.size() > 0) {
                    RMVideo video = RMApi.GetApi().m_videos.get(RMApi.GetApi().m_videos.size() - 1);

                    if (video.type.equalsIgnoreCase("youtube")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.link));
                        intent.setPackage("com.google.android.youtube");
                        startActivity(intent);
                    }
                }
            }
        });

        findViewById(R.id.btn_alllives).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Live0Activity.class);
                startActivity(intent);
            }
        });

        //----- Point & Redeem -----

        findViewById(R.id.btn_collectpoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three point cards share CollectPointActivity and pick a page with page_id:
                // collect 0, gacha 1, redeem 2.
                Intent intent = new Intent(MainActivity.this, CollectPointActivity.class);
                intent.putExtra("page_id", 0);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_gacha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CollectPointActivity.class);
                intent.putExtra("page_id", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CollectPointActivity.class);
                intent.putExtra("page_id", 2);
                startActivity(intent);
            }
        });
    }

    /**
     * Makes the status and navigation bars see-through for any activity passed in. On API 19 and
     * 20 it only sets the translucent flags. From API 19 up it lets the layout extend behind both
     * bars. From API 21 up it clears the translucent flags again, because the bar colors set next
     * have no effect while those flags are on.
     */
    public static void transparentStatusAndNavigation(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets or clears the given bits in the window flags, then writes the parameters back, since
     * changes to the attributes object are not applied until setAttributes is called. Example:
     * flags 0b0101, bits 0b0100, on false gives 0b0001.
     */
    private static void setWindowFlag(Window win, final int bits, boolean on) {
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }

    // Event Methods

    public void onReturn(View view) {
        // Finishes this activity, returning to whatever is below it in the back stack.
        Log.d(TAG, "onReturn");
        finish();
    }

    // Event Methods

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so points or videos changed on other screens show
        // up here.
        super.onResume();

        refreshData();
        // Coming back to the home screen ends any TokClient session left open by a game screen.
        TokClient.getInstance().disconnectSession();

        refreshVideo();

        // The friend-avatar callback is left empty because this screen shows no friend avatars.
        RMApi.GetApi().setNotificationListener(new RMApi.RMNotificationListener() {
            @Override
            public void onReceiveNotification() {
                showNotificationDialog();
            }

            @Override
            public void onFriendAvatarUpdate() {
            }

            @Override
            public void onVideoImageUpdate() {
                refreshVideo();
            }
        });

        // Shows notifications that were already waiting, for example ones that arrived while the
        // screen was paused and had no listener.
        if (RMApi.GetApi().getNotificationSize() > 0) {
            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the listener set in onResume, so notification callbacks do not reach this screen
        // while it is paused.
        RMApi.GetApi().setNotificationListener(null);
    }

    // Special Methods

    private void showNotificationDialog() {

        // Only one notification dialog at a time; later notifications are shown in the list of the
        // dialog already open.
        if (m_notiDialog != null) {
            return;
        }

        final NotificationDialog notiDialog = new NotificationDialog(MainActivity.this);
        // The close button marks every notification read and then dismisses the dialog itself.
        // dismiss() does not fire the cancel listener below, so this path clears m_notiDialog on
        // its own.
        notiDialog.setNotificationEventListener(new NotificationDialog.NotificationEventListener() {
            @Override
            public void onCloseClick() {

                // Mark all notifications as read on server

                notiDialog.removeAllNotification();

                // Close popup

                m_notiDialog.dismiss();
                m_notiDialog = null;
            }
        });

        // Back or a tap outside takes the cancel path, which does the same clean-up as the close
        // button without calling dismiss again.
        m_notiDialog = new AlertDialog
                .Builder(MainActivity.this)
                .setView(notiDialog)
                // Back or a tap outside closes it as the close button does.
                .setOnCancelListener(dialog -> {
                    notiDialog.removeAllNotification();
                    m_notiDialog = null;
                })
                .create();
        m_notiDialog.show();
    }
}

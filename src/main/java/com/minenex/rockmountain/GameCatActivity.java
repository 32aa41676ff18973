/*
 * Shows the modules of the game picked by the game_id extra through one of three row adapters, and
 * turns a tapped row into a started game. Every adapter reports a row position to choose. choose
 * skips empty slots, sends locked paid modules through unlock, records the game and module in the
 * shared game session, and then either asks the room to create the game or loads the module and
 * opens the game's activity. unlock pays on the server, refreshes the user and calls choose again
 * for the same position.
 */
package com.minenex.rockmountain;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMGameModule;
import com.minenex.rockmountain.api.RMGameType;
import com.minenex.rockmountain.tok.TokClient;

import java.util.ArrayList;

/**
 * Category or level choice for one game. Online the choice goes to the room, which starts the game
 * on every device; offline the module is loaded and the game starts here.
 */
public class GameCatActivity extends AppCompatActivity {

    /**
     * Shared by the loading and unlocking requests; each response callback dismisses it.
     */
    private ProgressDialog m_dialog;
    /**
     * Indexes both RMApi's game types and the activity array in startGame, so it must lie between
     * 0 and 8.
     */
    private int m_game_id = 0;
    private boolean m_isMulti = false;
    /**
     * The game type's own module list; the positions reported by the adapters index into it.
     */
    private ArrayList<RMGameModule> m_modules;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamecat);

        initInstance();
    }

    private void initInstance() {
        m_game_id = getIntent().getIntExtra("game_id", 0);
        m_isMulti = getIntent().getBooleanExtra("is_multi", false);
        // A missing game_id extra falls back to 0, the first game type.
        RMGameType game = RMApi.GetApi().m_gameTypes.get(m_game_id);
        m_modules = game.gameModules;

        ((TextView) findViewById(R.id.text_name)).setText(game.displayName);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        // Word games list text categories, picture games picture categories with a cost, and the
        // cap and trap games their levels.
        if (m_game_id == 0 || m_game_id == 5 || m_game_id == 6) {
            GameCat0Adapter adapter = new GameCat0Adapter();
            adapter.setData(m_modules);
            adapter.setGameCat0EventListener(new GameCat0Adapter.GameCat0EventListener() {
                @Override
                public void onBtnClick(int position) {
                    choose(position);
                }
            });
            listView.setAdapter(adapter);
        } else if (m_game_id == 2 || m_game_id == 3) {
            GameCat1Adapter adapter = new GameCat1Adapter();
            adapter.setData(m_modules);
            adapter.setGameCat1EventListener(new GameCat1Adapter.GameCat1EventListener() {
                @Override
                public void onBtnClick(int position) {
                    choose(position);
                }
            });
            listView.setAdapter(adapter);
        } else {
            GameCat2Adapter adapter = new GameCat2Adapter();
            adapter.setData(m_modules);
            adapter.setGameCat2EventListener(new GameCat2Adapter.GameCat2EventListener() {
                @Override
                public void onBtnClick(int position) {
                    choose(position);
                }
            });
            listView.setAdapter(adapter);
        }
    }

    private void choose(final int position) {
        // The empty half of an odd last row reports data.size().
        if (position >= m_modules.size())
            return;
        RMGameModule module = m_modules.get(position);

        // A module with a positive cost that the user has not unlocked cannot start here; a free
        // module, or one already unlocked, falls through.
        if (module.costToUnlock > 0 && !RMApi.GetApi().m_user.isUnlockModule(module.id)) {
            unlock(module, position);
            return;
        }

        // Set before branching, so the session holds the choice on both the online path and the
        // offline path.
        RMApi.GetApi().m_gameSession.game_index = m_game_id;
        RMApi.GetApi().m_gameSession.game_module_index = position;

        if (m_isMulti) {
            // Online, this device only asks the room to create the game and closes the list; no
            // module is loaded here.
            TokClient.getInstance().sendCreateGame();
            finish();
            return;
        }

        // Modules with a negative id skip the get_game_modules request and open at once.
        if (module.id < 0) {
            startGame(module);
            return;
        }
        // A final copy for the anonymous callback, which starts the game only after the module has
        // been fetched.
        final RMGameModule chosen = module;
        m_dialog = ProgressDialog.show(this, "Loading", "กำลังโหลด...");
        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The game opens only after this request finishes. On failure the dialog closes, a toast
        // appears and the list stays open.
        RMApi.GetApi().get_game_modules(module.id, new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent event) {
                m_dialog.dismiss();
                startGame(chosen);
            }

            @Override
            public void ReceiveFailed(RMApi.RMEvent event) {
                m_dialog.dismiss();
                showFailure("Cannot Load game_modules", event);
            }
        });
    }

    private void startGame(RMGameModule module) {
        // Ordered by game id: for example, id 4 opens GameCapActivity and id 8 opens
        // GameSwindleActivity.
        Class<?>[] games = {GameDrawActivity.class, GameBottleActivity.class, GameImgDiffActivity.class,
                GameDecodeActivity.class, GameCapActivity.class, GameHintActivity.class,
                GameTryActivity.class, GameTrapActivity.class, GameSwindleActivity.class};
        Intent intent = new Intent(this, games[m_game_id]);
        // The game activity receives the module id, which is negative for modules that skipped the
        // fetch.
        intent.putExtra("game_module_id", module.id);
        startActivity(intent);
    }

    /**
     * Asks, then spends the module's cost on the server; with the refreshed user the list redraws
     * and the module starts.
     */
    private void unlock(final RMGameModule module, final int position) {
        // Checked locally before any dialog: with 30 points and a cost of 50, only the toast
        // shows.
        if (RMApi.GetApi().m_user.point < module.costToUnlock) {
            Toast.makeText(this, "คะแนนของคุณไม่เพียงพอ", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("ปลดล็อก " + module.name)
                .setMessage("ใช้ " + module.costToUnlock + " คะแนนเพื่อปลดล็อก")
                .setNegativeButton("ยกเลิก", null)
                .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_dialog = ProgressDialog.show(GameCatActivity.this, "Loading", "กำลังโหลด...");
                        m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        // Runs only after the positive button; cancelling sends nothing and leaves
                        // the module locked.
                        RMApi.GetApi().post_game_modules_unlock(module.id, new RMApi.RMEventEventListener() {
                            @Override
                            public void ReceiveFinish(RMApi.RMEvent event) {
                                RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
                                    @Override
                                    public void ReceiveFinish(RMApi.RMEvent event) {
                                        m_dialog.dismiss();
                                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                                        // Calling choose again reruns every check, so the module
                                        // starts through the normal online or offline path.
                                        choose(position);
                                    }

                                    @Override
                                    public void ReceiveFailed(RMApi.RMEvent event) {
                                        // If the user refresh fails, the dialog just closes: the
                                        // list is not redrawn and the module does not start.
                                        m_dialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void ReceiveFailed(RMApi.RMEvent event) {
                                m_dialog.dismiss();
                                showFailure("Unlock Failed", event);
                            }
                        });
                    }
                })
                .show();
    }

    private void showFailure(String title, RMApi.RMEvent event) {
        // Adds the server's message only when a response came back; otherwise only the title
        // shows.
        if (event.m_response != null) {
            Toast.makeText(getApplication(), title + ": " + event.m_response.message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplication(), title, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Runs a three-tab points screen: tab 0 lets the user type or scan up to five codes and send them,
 * tab 1 lists lotteries and tab 2 lists rewards, both filled from the lists held by the RMApi
 * singleton. Each tab change goes through setTabState, which switches which view is visible and,
 * the first time a list tab is shown, fetches rewards and then rebuilds both lists through
 * refreshTable. Sending codes starts one post_redeemcaps request per non-empty field, and three
 * shared counters let finishRedeem act only after every request has answered. A lottery or reward
 * tap passes points, stock and profile checks, then a condition dialog, a confirm dialog and a
 * redeem request before CollectPoint2Activity opens. Results from HistoryActivity (request 100)
 * switch the tab, and results from TextDetector2Activity (request 101) fill one code field.
 */
package com.minenex.rockmountain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.minenex.rockmountain.api.RMApi;
import com.minenex.rockmountain.api.RMReward;
import com.minenex.rockmountain.api.RMUser;
import com.minenex.rockmountain.tok.TokClient;

public class CollectPointActivity extends AppCompatActivity {

    /**
     * Shown only while m_tabState is 1; its rows come from RMApi's m_lotteries through
     * m_pointGachaAdapter.
     */
    private ListView m_listView_gacha; // listView object
    /**
     * Shown only while m_tabState is 2; its rows come from RMApi's m_rewards through
     * m_pointRedeemAdapter.
     */
    private ListView m_listView_redeem; // listView object

    /**
     * Both adapters get fresh data only in refreshTable, which runs on every resume and after the
     * rewards fetch.
     */
    private PointGachaAdapter m_pointGachaAdapter; // adapter
    private PointRedeemAdapter m_pointRedeemAdapter; // adapter

    /**
     * Title text that setTabState rewrites for each of the three tabs.
     */
    private TextView m_text1;
    /**
     * Non-null exactly while a notification dialog is open; showNotificationDialog returns early
     * when it is set, and both ways of closing reset it to null so the next notification can open
     * a new dialog.
     */
    private AlertDialog m_notiDialog = null;
    /**
     * Progress dialog shared by the rewards fetch, the code submission and both redeem flows; each
     * flow reassigns it, and its callbacks dismiss whichever dialog the field holds when the
     * response arrives.
     */
    private ProgressDialog m_dialog;
    /**
     * Content of the code-entry tab; it is visible only when m_tabState is 0.
     */
    private ScrollView m_scrollView;
    /**
     * Header currently attached to the gacha list, kept so refreshTable can remove it before
     * adding a new one; without that, each refresh would add one more header.
     */
    private View m_header_gacha = null;
    /**
     * The rule, condition and confirm dialogs are stored in fields because their button listeners
     * are created before the dialog exists and must dismiss it later.
     */
    private AlertDialog m_ruleDialog = null;
    private AlertDialog m_rule2Dialog = null;
    private AlertDialog m_conDialog = null;
    private AlertDialog m_alertDialog = null;
    /**
     * Code fields 1 to 5 match scan index 0 to 4, the text_id that onActivityResult uses to choose
     * which field receives scanned text.
     */
    private EditText m_text_code1;
    private EditText m_text_code2;
    private EditText m_text_code3;
    private EditText m_text_code4;
    private EditText m_text_code5;

    /**
     * Number of requests sent by the current code submission; finishRedeem proceeds once
     * m_finish_counter plus m_fail_counter equals it. Example: three filled fields, two successes
     * and one failure give 2 + 1 = 3 on the third response.
     */
    private int m_redeem_counter = 0;
    private int m_finish_counter = 0;
    private int m_fail_counter = 0;

    /**
     * Set by the most recent list tap; the redeem request reads its id when the confirm button is
     * pressed, not when the row was tapped.
     */
    private RMReward m_select_reward = null;
    /**
     * Becomes true the first time a tab other than 0 is shown and is never cleared in this class,
     * so get_rewards runs at most once per activity instance.
     */
    private boolean m_isLoadReward = false;

    /**
     * 0 is code entry, 1 the lottery list, 2 the reward list; the start value comes from the
     * "page_id" extra, and later values come from the tab buttons or a HistoryActivity result.
     */
    private int m_tabState = 0;

    /**
     * Request code checked in onActivityResult; it differs from 100 (history) and 101 (text
     * detection).
     */
    static final int TAKE_PHOTO_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collectpoint);

        // Pan mode moves the window so the focused code field stays visible above the keyboard
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Only wires views and listeners; the list contents and point balance are filled in
        // onResume through refreshData.
        initInstance();
    }

    /**
     * Rebuilds both lists and shows the cached point balance of RMApi's m_user; runs on every
     * resume and after a code submission once get_users has answered.
     */
    private void refreshData() {
        refreshTable();
        TextView points = findViewById(R.id.txt_points);
        // Prepending "" turns the int into text; passing an int to setText would treat it as a
        // string resource id.
        points.setText(""+RMApi.GetApi().m_user.point);
    }

    /**
     * The gacha header depends on the lottery list: header_gacha when m_lotteries is empty,
     * header_collectpoint otherwise, so the header can change between refreshes.
     */
    private void refreshTable() {
        // Removing the old header first keeps exactly one header on the gacha list.
        if( m_header_gacha != null ) {
            m_listView_gacha.removeHeaderView(m_header_gacha);
        }
        if( RMApi.GetApi().m_lotteries.size() == 0 ) {
            m_header_gacha = getLayoutInflater().inflate(R.layout.header_gacha, null);
        } else {
            m_header_gacha = getLayoutInflater().inflate(R.layout.header_collectpoint, null);
        }
        m_listView_gacha.addHeaderView(m_header_gacha);

        m_pointGachaAdapter.setData(RMApi.GetApi().m_lotteries);
        // notifyDataSetChanged makes each list redraw its rows from the data just set.
        m_pointGachaAdapter.notifyDataSetChanged();

        m_pointRedeemAdapter.setData(RMApi.GetApi().m_rewards);
        m_pointRedeemAdapter.notifyDataSetChanged();
    }

    private void initInstance() {

        Intent intent = getIntent();
        // page_id picks the first tab shown (default 0); start_history opens HistoryActivity at
        // the end of this method.
        m_tabState = intent.getIntExtra("page_id", 0);
        boolean start_history = intent.getBooleanExtra("start_history", false);

        m_text1 = findViewById(R.id.text1);

        m_scrollView = findViewById(R.id.scrollView);

        m_listView_gacha = findViewById(R.id.listView_gacha);

        // create adapter
        m_pointGachaAdapter = new PointGachaAdapter();
        // Checks run in a fixed order: already redeemed (silent return), too few points, none
        // left, incomplete profile; the first that matches shows its alert and stops. Example:
        // with 50 points and a price of 80, only the points alert appears and no condition dialog
        // opens.
        m_pointGachaAdapter.setPointGachaEventListener(new PointGachaAdapter.PointGachaEventListener() {
            @Override
            public void onGachaClick(int idx) {
                // idx is item position

                CollectPointActivity.this.m_select_reward = RMApi.GetApi().m_lotteries.get(idx);

                // A reward this user already redeemed ends the tap without any message.
                if( RMApi.GetApi().m_user.isRedeemReward(CollectPointActivity.this.m_select_reward.id) ) {
                    return;
                }

                // Points must be at least the price; equal points pass.
                if( RMApi.GetApi().m_user.point < CollectPointActivity.this.m_select_reward.price ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("คะแนนของคุณไม่เพียงพอ");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                // Zero or negative availability both count as out of stock.
                if( CollectPointActivity.this.m_select_reward.availability <= 0 ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("รางวัลหมดแล้ว");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                // check user profile
                RMUser user = RMApi.GetApi().m_user;
                // All seven profile fields must be non-empty before redeeming; any empty one stops
                // here with an alert.
                if( (user.address.isEmpty())|| (user.dob.isEmpty())|| (user.email.isEmpty())|| (user.gender.isEmpty())|| (user.tel.isEmpty())|| (user.firstName.isEmpty())|| user.lastName.isEmpty() ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("กรุณากรอกข้อมูลผู้ใช้เพิ่มเติม");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                // do collect point
                ConditionDialog dialog = new ConditionDialog(CollectPointActivity.this);
                dialog.setReward(m_select_reward);
                dialog.setConditionEventListener(new ConditionDialog.ConditionEventListener() {
                    @Override
                    public void onCloseClick() {
                        // Each tap builds a new dialog, so the closed one is dismissed.
                        CollectPointActivity.this.m_conDialog.dismiss();
                    }
                    @Override
                    public void onRedeemClick() {

                        // The condition dialog closes before the confirm dialog opens, so only one
                        // of them is on screen.
                        CollectPointActivity.this.m_conDialog.dismiss();

                        MessageDialog dialog = new MessageDialog(CollectPointActivity.this);
                        dialog.setText("ยืนยันการใช้สิทธิ์");
                        dialog.setButton("ลุ้นรางวัล");
                        dialog.setTextEventListener(new MessageDialog.MessageEventListener() {
                            @Override
                            public void onCloseClick() {
                                CollectPointActivity.this.m_alertDialog.dismiss();
                            }
                            @Override
                            public void onOkClick() {
                                CollectPointActivity.this.m_alertDialog.dismiss();

                                // One progress dialog covers both chained requests, redeem and
                                // then user refresh; the transparent background shows only the
                                // dialog's content.
                                CollectPointActivity.this.m_dialog = ProgressDialog.show(CollectPointActivity.this, "Loading","กำลังโหลด...");
                                CollectPointActivity.this.m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                                // do post
                                RMApi.GetApi().post_rewards_redeem(m_select_reward.id, new RMApi.RMEventEventListener() {
                                    @Override
                                    public void ReceiveFinish(RMApi.RMEvent event) {

                                        // update user point
                                        RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
                                            @Override
                                            public void ReceiveFinish(RMApi.RMEvent event) {
                                                CollectPointActivity.this.m_dialog.dismiss();
                                                Intent intent = new Intent(CollectPointActivity.this, CollectPoint2Activity.class);
                                                intent.putExtra("show_text", true);
                                                startActivity(intent);
                                            }
                                            @Override
                                            public void ReceiveFailed(RMApi.RMEvent event) {
                                                CollectPointActivity.this.m_dialog.dismiss();
                                                Intent intent = new Intent(CollectPointActivity.this, CollectPoint2Activity.class);
                                                intent.putExtra("show_text", true);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void ReceiveFailed(RMApi.RMEvent event) {
                                        CollectPointActivity.this.m_dialog.dismiss();
                                        // The server message is appended only when a response
                                        // object came back; otherwise a plain message is shown.
                                        if( event.m_response != null ) {
                                            Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        AlertDialog.Builder builder = new AlertDialog.Builder(CollectPointActivity.this);
                        // m_alertDialog is assigned here, before the user can press either button.
                        // That is why both button handlers can call dismiss() on it.
                        CollectPointActivity.this.m_alertDialog = builder.setView(dialog).show();
                    }
                });

                // m_conDialog is assigned before show(), so it is already set when either
                // condition button can be pressed.
                CollectPointActivity.this.m_conDialog = new AlertDialog.Builder(CollectPointActivity.this)
                        .setView(dialog).create();
                CollectPointActivity.this.m_conDialog.show();
            }
        });
        m_listView_gacha.setAdapter(m_pointGachaAdapter);
        m_listView_gacha.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        m_listView_redeem = findViewById(R.id.listView_redeem);
        // The reward list gets a fixed header once here, unlike the gacha list, whose header
        // refreshTable replaces.
        View header = getLayoutInflater().inflate(R.layout.header_collectpoint, null);
        m_listView_redeem.addHeaderView(header);

        // create adapter
        m_pointRedeemAdapter = new PointRedeemAdapter();
        // Same check order and dialog chain as the lottery listener, with three differences: the
        // out-of-stock message, the confirm button label, and show_text false passed to
        // CollectPoint2Activity.
        m_pointRedeemAdapter.setPointRedeemEventListener(new PointRedeemAdapter.PointRedeemEventListener() {
            @Override
            public void onRedeemClick( final int idx) {
                // idx is item position

                CollectPointActivity.this.m_select_reward = RMApi.GetApi().m_rewards.get(idx);

                if( RMApi.GetApi().m_user.isRedeemReward(CollectPointActivity.this.m_select_reward.id) ) {
                    return;
                }

                if( RMApi.GetApi().m_user.point < CollectPointActivity.this.m_select_reward.price ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("คะแนนของคุณไม่เพียงพอ");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                if( CollectPointActivity.this.m_select_reward.availability <= 0 ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("สินค้าหมด\nกรุณาร่วมสนุกใหม่ในเดือนถัดไป");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                // check user profile
                RMUser user = RMApi.GetApi().m_user;
                if( (user.address.isEmpty())|| (user.dob.isEmpty())|| (user.email.isEmpty())|| (user.gender.isEmpty())|| (user.tel.isEmpty())|| (user.firstName.isEmpty())|| user.lastName.isEmpty() ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("กรุณากรอกข้อมูลผู้ใช้เพิ่มเติม");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                    return;
                }

                // do collect point
                ConditionDialog dialog = new ConditionDialog(CollectPointActivity.this);
                dialog.setReward(m_select_reward);
                dialog.setConditionEventListener(new ConditionDialog.ConditionEventListener() {
                    @Override
                    public void onCloseClick() {
                        CollectPointActivity.this.m_conDialog.dismiss();
                    }
                    @Override
                    public void onRedeemClick() {

                        CollectPointActivity.this.m_conDialog.dismiss();

                        MessageDialog dialog = new MessageDialog(CollectPointActivity.this);
                        dialog.setText("ยืนยันการใช้สิทธิ์");
                        dialog.setButton("แลกรางวัล");
                        dialog.setTextEventListener(new MessageDialog.MessageEventListener() {
                            @Override
                            public void onCloseClick() {
                                CollectPointActivity.this.m_alertDialog.dismiss();
                            }
                            @Override
                            public void onOkClick() {
                                CollectPointActivity.this.m_alertDialog.dismiss();

                                CollectPointActivity.this.m_dialog = ProgressDialog.show(CollectPointActivity.this, "Loading","กำลังโหลด...");
                                CollectPointActivity.this.m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                                // do post
                                RMApi.GetApi().post_rewards_redeem(m_select_reward.id, new RMApi.RMEventEventListener() {
                                    @Override
                                    public void ReceiveFinish(RMApi.RMEvent event) {

                                        // update user point
                                        RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
                                            @Override
                                            public void ReceiveFinish(RMApi.RMEvent event) {
                                                CollectPointActivity.this.m_dialog.dismiss();
                                                Intent intent = new Intent(CollectPointActivity.this, CollectPoint2Activity.class);
                                                // show_text false tells CollectPoint2Activity the
                                                // redeem came from the reward tab; the lottery flow
                                                // passes true.
                                                intent.putExtra("show_text", false);
                                                startActivity(intent);
                                            }
                                            @Override
                                            public void ReceiveFailed(RMApi.RMEvent event) {
                                                CollectPointActivity.this.m_dialog.dismiss();
                                                Intent intent = new Intent(CollectPointActivity.this, CollectPoint2Activity.class);
                                                intent.putExtra("show_text", false);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void ReceiveFailed(RMApi.RMEvent event) {
                                        CollectPointActivity.this.m_dialog.dismiss();
                                        if( event.m_response != null ) {
                                            Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        AlertDialog.Builder builder = new AlertDialog.Builder(CollectPointActivity.this);
                        // Assigned before either confirm button can be pressed, so both handlers
                        // can dismiss it.
                        CollectPointActivity.this.m_alertDialog = builder.setView(dialog).show();
                    }
                });

                CollectPointActivity.this.m_conDialog = new AlertDialog.Builder(CollectPointActivity.this)
                        .setView(dialog).create();
                CollectPointActivity.this.m_conDialog.show();
            }
        });
        m_listView_redeem.setAdapter(m_pointRedeemAdapter);
        m_listView_redeem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });


        ImageButton back_btn = findViewById(R.id.btn_back);
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button goes through onBackPressed, so it behaves like the system back
                // key.
                CollectPointActivity.this.onBackPressed();
            }
        });


        Button history = findViewById(R.id.btn_history);
        history.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CollectPointActivity.this, HistoryActivity.class);
                // Request code 100 is matched in onActivityResult, where a returned page_id
                // switches the tab.
                startActivityForResult(intent, 100);
            }
        });


        Button rule = findViewById(R.id.btn_rule);
        rule.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tab 0 shows RuleDialog and other tabs show Rule2Dialog; setTabState disables
                // this button on tab 1, so Rule2Dialog opens from tab 2.
                if( m_tabState == 0 ) {
                    RuleDialog dialog = new RuleDialog(CollectPointActivity.this);
                    dialog.setRuleEventListener(new RuleDialog.RuleEventListener() {
                        @Override
                        public void onCloseClick() {
                            CollectPointActivity.this.m_ruleDialog.dismiss();
                        }

                        @Override
                        public void onDontShowClick() {
                            CollectPointActivity.this.m_ruleDialog.dismiss();
                        }
                    });
                    // A new dialog is built on each tap, and the field is overwritten so its
                    // listeners dismiss this newest one.
                    CollectPointActivity.this.m_ruleDialog = new AlertDialog.Builder(CollectPointActivity.this)
                            .setView(dialog).create();
                    CollectPointActivity.this.m_ruleDialog.show();
                } else {
                    Rule2Dialog dialog = new Rule2Dialog(CollectPointActivity.this);
                    dialog.setRuleEventListener(new Rule2Dialog.RuleEventListener() {
                        @Override
                        public void onCloseClick() {
                            CollectPointActivity.this.m_rule2Dialog.dismiss();
                        }

                        @Override
                        public void onDontShowClick() {
                            CollectPointActivity.this.m_rule2Dialog.dismiss();
                        }
                    });
                    CollectPointActivity.this.m_rule2Dialog = new AlertDialog.Builder(CollectPointActivity.this)
                            .setView(dialog).create();
                    CollectPointActivity.this.m_rule2Dialog.show();
                }
            }
        });

        //
        // rule dialog
        //
        if( RMApi.GetApi().m_firstCollectPoint ) {
            // The flag lives on the RMApi singleton and is cleared before showing, so this dialog
            // opens automatically once for that singleton, not once per activity instance.
            RMApi.GetApi().m_firstCollectPoint = false;

            RuleDialog dialog = new RuleDialog(this);
            dialog.setRuleEventListener(new RuleDialog.RuleEventListener() {
                @Override
                public void onCloseClick() {
                    CollectPointActivity.this.m_ruleDialog.dismiss();
                }

                @Override
                public void onDontShowClick() {
                    CollectPointActivity.this.m_ruleDialog.dismiss();
                }
            });
            m_ruleDialog = new AlertDialog.Builder(CollectPointActivity.this)
                    .setView(dialog).create();
            m_ruleDialog.show();
        }

        //
        // set tab state
        //
        ImageButton btn1 = findViewById(R.id.btn_collectpoint);
        btn1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CollectPointActivity.this.m_tabState = 0;
                CollectPointActivity.this.setTabState();
            }
        });
        ImageButton btn2 = findViewById(R.id.btn_gacha);
        btn2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CollectPointActivity.this.m_tabState = 1;
                CollectPointActivity.this.setTabState();
            }
        });
        ImageButton btn3 = findViewById(R.id.btn_redeem);
        btn3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CollectPointActivity.this.m_tabState = 2;
                CollectPointActivity.this.setTabState();
            }
        });

        //
        // code inputs
        //
        m_text_code1 = findViewById(R.id.text_code1);
        m_text_code2 = findViewById(R.id.text_code2);
        m_text_code3 = findViewById(R.id.text_code3);
        m_text_code4 = findViewById(R.id.text_code4);
        m_text_code5 = findViewById(R.id.text_code5);

        // A scan control beside each code field reads a code into that field.
        int[] scans = {R.id.btn_scan1, R.id.btn_scan2, R.id.btn_scan3, R.id.btn_scan4, R.id.btn_scan5};
        // text_id (0 to 4) is captured per button, sent to TextDetector2Activity and returned, so
        // the result fills the matching field.
        for( int i = 0; i < scans.length; i++ ) {
            final int text_id = i;
            findViewById(scans[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTextDetector(v, text_id);
                }
            });
        }

        Button btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All five fields are read at tap time; later edits do not change what this
                // submission sends.
                final String text1 = m_text_code1.getText().toString();
                final String text2 = m_text_code2.getText().toString();
                final String text3 = m_text_code3.getText().toString();
                final String text4 = m_text_code4.getText().toString();
                final String text5 = m_text_code5.getText().toString();

                // All non-empty fields are counted before any request is sent, so the total is
                // fixed before the first response can be counted in finishRedeem.
                m_redeem_counter = 0;
                m_finish_counter = 0;
                m_fail_counter = 0;
                if( !text1.isEmpty() ) m_redeem_counter++;
                if( !text2.isEmpty() ) m_redeem_counter++;
                if( !text3.isEmpty() ) m_redeem_counter++;
                if( !text4.isEmpty() ) m_redeem_counter++;
                if( !text5.isEmpty() ) m_redeem_counter++;

                // With every field empty, nothing is sent and no progress dialog appears.
                if( m_redeem_counter == 0 ) {
                    return;
                }

                // This progress dialog stays up until finishRedeem has seen every response and
                // get_users has answered.
                m_dialog = ProgressDialog.show(CollectPointActivity.this, "Loading","กำลังโหลด...");
                m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


                if( !text1.isEmpty() ) {
                    // do post
                    RMApi.GetApi().post_redeemcaps(text1, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_finish_counter++;
                            m_text_code1.setText("");
                            finishRedeem();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            // A failure still counts toward the total; otherwise finishRedeem
                            // would never reach it and the progress dialog would stay up.
                            m_fail_counter++;
                            if (event.m_response != null) {
                                Toast.makeText(getApplication(), "Redeem Failed: " + event.m_response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                            }
                            finishRedeem();
                        }
                    });
                }

                if( !text2.isEmpty() ) {
                    // do post
                    RMApi.GetApi().post_redeemcaps(text2, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_finish_counter++;
                            m_text_code2.setText("");
                            finishRedeem();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_fail_counter++;
                            if( event.m_response != null ) {
                                Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                            }
                            finishRedeem();
                        }
                    });
                }

                if( !text3.isEmpty() ) {
                    // do post
                    RMApi.GetApi().post_redeemcaps(text3, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_finish_counter++;
                            m_text_code3.setText("");
                            finishRedeem();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_fail_counter++;
                            if( event.m_response != null ) {
                                Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                            }
                            finishRedeem();
                        }
                    });
                }

                if( !text4.isEmpty() ) {
                    // do post
                    RMApi.GetApi().post_redeemcaps(text4, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_finish_counter++;
                            m_text_code4.setText("");
                            finishRedeem();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_fail_counter++;
                            if( event.m_response != null ) {
                                Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                            }
                            finishRedeem();
                        }
                    });
                }

                if( !text5.isEmpty() ) {
                    // do post
                    RMApi.GetApi().post_redeemcaps(text5, new RMApi.RMEventEventListener() {
                        @Override
                        public void ReceiveFinish(RMApi.RMEvent event) {
                            m_finish_counter++;
                            m_text_code5.setText("");
                            finishRedeem();
                        }

                        @Override
                        public void ReceiveFailed(RMApi.RMEvent event) {
                            m_fail_counter++;
                            if( event.m_response != null ) {
                                Toast.makeText(getApplication(), "Redeem Failed: "+event.m_response.message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), "Redeem Failed", Toast.LENGTH_SHORT).show();
                            }
                            finishRedeem();
                        }
                    });
                }

            }
        });

        // set state
        setTabState();

        // Opened after setTabState has set the tab, with no animation, so the history screen
        // appears straight over this one.
        if( start_history ) {
            Intent historyIntent = new Intent(CollectPointActivity.this, HistoryActivity.class);
            historyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(historyIntent, 100);
        }
    }

    /**
     * Offers camera or gallery in a popup anchored to the tapped scan button; both choices open
     * TextDetector2Activity with request code 101, the field index and a use_camera flag.
     */
    private void startTextDetector( final View view, final int text_id ) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.menu_image, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_camera:
                        Intent intent2 = new Intent(CollectPointActivity.this, TextDetector2Activity.class);
                        intent2.putExtra("text_id", text_id);
                        intent2.putExtra("use_camera", true);
                        startActivityForResult(intent2, 101);
                        return true;
                    case R.id.action_gallery:
                        Intent intent1 = new Intent(CollectPointActivity.this, TextDetector2Activity.class);
                        intent1.putExtra("text_id", text_id);
                        intent1.putExtra("use_camera", false);
                        startActivityForResult(intent1, 101);
                        return true;
                    default:
                        // Returning false leaves any other menu item unhandled.
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back always starts MainActivity in a cleared task, which removes this activity and the
        // rest of the back stack instead of simply finishing.
        Intent intent = new Intent(CollectPointActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Runs after every code response, but returns until the last one has arrived; then it reloads
     * the user, dismisses the progress dialog, redraws the screen, and shows the success alert
     * only when no code failed. Example: with two codes sent, the first response gives 1 of 2 and
     * returns, and the second gives 2 of 2 and proceeds.
     */
    private void finishRedeem() {
        if( m_redeem_counter != m_finish_counter + m_fail_counter ) {
            return;
        }


        // update user point
        RMApi.GetApi().get_users(new RMApi.RMEventEventListener() {
            @Override
            public void ReceiveFinish(RMApi.RMEvent event) {
                m_dialog.dismiss();

                refreshData();

                // Failed codes have already shown their own toasts, so a mixed result shows no
                // extra alert.
                if( m_fail_counter == 0 ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(CollectPointActivity.this);
                    ad.setTitle("Alert");
                    ad.setMessage("แลกสำเร็จ");
                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                }
            }
            @Override
            public void ReceiveFailed(RMApi.RMEvent event) {
                // When the user reload fails, the progress dialog closes but the points and lists
                // are not redrawn.
                m_dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first

        // Redraws from the singleton each time the screen comes to the front, so changes made on
        // other screens appear here.
        refreshData();

        // Ends any TokClient session whenever this screen comes to the front.
        TokClient.getInstance().disconnectSession();

        // Registered here and cleared in onPause, so this activity gets notification callbacks
        // only while it is resumed.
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

            }
        });

        // Notifications that arrived while the screen was paused are shown as soon as it resumes.
        if( RMApi.GetApi().getNotificationSize() > 0 ) {

            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        RMApi.GetApi().setNotificationListener(null);
    }

    private void showNotificationDialog() {

        // At most one notification dialog is open at a time; further notifications wait in RMApi
        // until that one closes.
        if( m_notiDialog != null ) {
            return;
        }

        final NotificationDialog dialog = new NotificationDialog(this);
        dialog.setNotificationEventListener(new NotificationDialog.NotificationEventListener() {
            @Override
            public void onCloseClick() {
                // Notifications are removed before the dialog closes, and the field is reset to
                // null so a later notification can open a new dialog.
                dialog.removeAllNotification();
                m_notiDialog.dismiss();
                m_notiDialog = null;
            }
        });
        m_notiDialog = new AlertDialog.Builder(this)
                .setView(dialog)
                // Back or a tap outside closes it as the close button does.
                .setOnCancelListener(d -> {
                    dialog.removeAllNotification();
                    m_notiDialog = null;
                }).create();
        m_notiDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A HistoryActivity result changes the tab only on RESULT_OK; its page_id defaults to 0,
        // the code-entry tab.
        if( requestCode == 100 ) {
            if (resultCode == Activity.RESULT_OK) {

                m_tabState = data.getIntExtra("page_id", 0);
                setTabState();
            }
        }

        if( requestCode == 101 ) {
            if (resultCode == Activity.RESULT_OK) {

                // text_id picks the field to fill; empty text leaves every field unchanged, and
                // ids outside 0 to 4 match no case.
                int text_id = data.getIntExtra("text_id", 0);
                String text = data.getStringExtra("text");
                if( !text.isEmpty()) {
                    switch( text_id ) {
                        case 0:
                            m_text_code1.setText(text);
                            break;
                        case 1:
                            m_text_code2.setText(text);
                            break;
                        case 2:
                            m_text_code3.setText(text);
                            break;
                        case 3:
                            m_text_code4.setText(text);
                            break;
                        case 4:
                            m_text_code5.setText(text);
                            break;
                    }
                }
            }
        }

        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
            }
        }

    }

    /**
     * Shows exactly one of the three views for tabs 0 to 2, sets the title, and enables the rule
     * button everywhere except tab 1. A value outside 0 to 2 changes none of them but can still
     * start the rewards fetch. Example: page_id 2 from the intent shows the reward list and starts
     * the first fetch.
     */
    private void setTabState() {
        Button rule = findViewById(R.id.btn_rule);
        // on tab click
        switch( m_tabState ) {
            case 0:
                rule.setEnabled(true);
                m_text1.setText("สะสมคะแนน");
                m_scrollView.setVisibility(View.VISIBLE);
                m_listView_gacha.setVisibility(View.INVISIBLE);
                m_listView_redeem.setVisibility(View.INVISIBLE);
                break;
            case 1:
                rule.setEnabled(false);
                m_text1.setText("ลุ้นเลย");
                m_scrollView.setVisibility(View.INVISIBLE);
                m_listView_gacha.setVisibility(View.VISIBLE);
                m_listView_redeem.setVisibility(View.INVISIBLE);
                break;
            case 2:
                rule.setEnabled(true);
                m_text1.setText("แลกเลย");
                m_scrollView.setVisibility(View.INVISIBLE);
                m_listView_gacha.setVisibility(View.INVISIBLE);
                m_listView_redeem.setVisibility(View.VISIBLE);
                break;
        }

        // Rewards load lazily the first time a list tab opens; on success refreshTable rebuilds
        // both lists, and on failure only the progress dialog closes while m_isLoadReward stays
        // true.
        if( m_tabState != 0 ) {
            if( !m_isLoadReward ) {
                m_isLoadReward = true;

                m_dialog = ProgressDialog.show( CollectPointActivity.this, "Loading","กำลังโหลด...");
                m_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                RMApi.GetApi().get_rewards(new RMApi.RMEventEventListener() {
                    @Override
                    public void ReceiveFinish(RMApi.RMEvent event) {
                        m_dialog.dismiss();
                        refreshTable();
                    }

                    @Override
                    public void ReceiveFailed(RMApi.RMEvent event) {
                        m_dialog.dismiss();
                    }
                });
            }
        }
    }
}

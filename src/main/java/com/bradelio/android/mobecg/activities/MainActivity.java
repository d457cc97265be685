/*
 * Settings and file-status screen for the app. It loads the stored profile, shows it through radio
 * groups, seek bars and text fields, and switches among a login panel, a settings panel and a
 * files panel by setting the visibility of layout groups. Edits are gathered into a new Settings
 * object and persisted through PreferencesUtils, and a repeating alarm that broadcasts to
 * RegularFolderCheckService is rescheduled from the sync period in seconds. The file lists come
 * from scanning a folder on external storage; a file counts as sent when its name is a key in the
 * transferred-files map, and a local broadcast triggers the same rebuild. Two AsyncTasks request a
 * token with the entered credentials and colour a connection label green or red.
 */
package com.bradelio.android.mobecg.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;
import com.bradelio.android.mobecg.models.UserLoginResult;
import com.bradelio.android.mobecg.service.RegularFolderCheckService;
import com.bradelio.android.mobecg.utils.ApiUtils;
import com.bradelio.android.mobecg.utils.PreferencesUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Profile the screen works from. It is loaded in onCreate, reloaded and then replaced in
     * saveProfile, and replaced by the login handler. ProfileSaverTask persists whatever this
     * holds when the task finishes.
     */
    private Settings mCurrentSettings;
    /**
     * Labels beside the three seek bars. Each shows the chosen value with its unit, such as
     * "(30sec)", "(20%)" or "(35min)".
     */
    private TextView mMemDeleteLimit;
    private TextView mMemSyncLimit;
    private TextView mMemSplitLimit;
    private RadioGroup mOperationalMode;
    private RadioGroup mMobileTransfer;
    private RadioGroup mSaveMode;
    private Button mSaveButton;
    private Button mBackButton;
    private Button mRefreshButton;
    private EditText mUserName;
    private EditText mPassWord;
    private Button mSettingsButton;
    private Button mFilesButton;
    private Button mLoginButton;
    private EditText mListViewSentFiles;
    private EditText mListViewFileQueue;
    private SeekBar mSeekbarDeleteThresholdDelete;
    private SeekBar mSeekbarSyncPeriod;
    private SeekBar mSeekBarSplitPeriod;
    /**
     * Rebuilds both file lists when a local broadcast arrives. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mNewList;
    /**
     * The three values below are kept as decimal strings. They are seeded from the stored settings
     * and rewritten by the seek bar listeners. They must parse as integers because
     * populateAvailableSettings and installServiceForChecking call Integer.valueOf on them.
     */
    private String mCurrentDeleteMemLimit;
    private String mCurrentSyncPeriod;
    private String mCurrentSplitPeriod;
    /**
     * Connection status label that both token tasks set to a connected or not-connected text and
     * colour.
     */
    private TextView currentConnected;

    private String mOperationalModeText;
    /**
     * Save-location value stored in the new Settings. The save-mode listener sets it, and
     * saveProfile recomputes it from the checked button before use.
     */
    private String mSaveModeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is two string resources joined by a single space.
        getSupportActionBar().setTitle(this.getString(R.string.setting_title)+" "+this.getString(R.string.version));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The receiver swallows every exception, so a failed rebuild leaves the lists as they are
        // instead of crashing. synchronized locks on this receiver object and serialises
        // overlapping onReceive calls on it.
        this.mNewList = new BroadcastReceiver() {
            public synchronized void onReceive(Context context, Intent intent) {
                try {
                    refreshFilesLists();
                } catch (Exception ex) {
                }
            }
        };

        // Registered with LocalBroadcastManager, so only in-process broadcasts sent through that
        // manager with action UPDATE_ON_FILE_SYSTEM reach it. The matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.mNewList, new IntentFilter(PreferencesUtils.UPDATE_ON_FILE_SYSTEM));

        currentConnected = (TextView) findViewById(R.id.currentConnectedMsg);
        mMemDeleteLimit = (TextView) findViewById(R.id.seekBarDeleteThresholdCurrent);
        mMemSyncLimit = (TextView) findViewById(R.id.seekBarSyncCurrentPeriod);
        mMemSplitLimit = (TextView) findViewById(R.id.seekBarCurrentSplitPeriod);

        mUserName = (EditText)findViewById(R.id.username);
        mPassWord = (EditText)findViewById(R.id.password);

        // Any scroll of the main ScrollView hides the soft keyboard. The listener uses the local
        // scrollView's window token, so that variable must stay effectively final.
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewMain);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
             public void onScrollChanged() {
                 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(scrollView.getWindowToken(), 0);
             }
         });

        // Touching the background of either settings layout hides the keyboard. Returning false
        // leaves the touch unconsumed, so normal touch handling still runs.
        LinearLayout touchInterceptor = (LinearLayout) findViewById(R.id.settingsLayout);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

        LinearLayout touchInterceptor1 = (LinearLayout) findViewById(R.id.settingsLayout1);
        touchInterceptor1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });

        mListViewFileQueue = (EditText) findViewById(R.id.listViewFileQueue);
        mListViewSentFiles = (EditText) findViewById(R.id.listViewSentFiles);

        mMobileTransfer = (RadioGroup) findViewById(R.id.mobile_transfer);
        mMobileTransfer.setOnCheckedChangeListener(
           new RadioGroup.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(RadioGroup group, int checkedId) {
                   if (checkedId == R.id.manual_mode) {
                       mOperationalModeText = getString(R.string.delete_no_value);
                   } else {
                       mOperationalModeText = getString(R.string.delete_yes_value);
                   }
               }
           }
        );

        // Maps manual_mode to delete_no_value and any other checked id to delete_yes_value.
        // saveProfile reads the checked id directly, so it does not depend on this text.
        mOperationalMode = (RadioGroup) findViewById(R.id.operational_mode);
        mOperationalMode.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.manual_mode) {
                            mOperationalModeText = getString(R.string.delete_no_value);
                        } else {
                            mOperationalModeText = getString(R.string.delete_yes_value);
                        }
                    }
                }
        );

        // Three-way mapping. Any id other than local_mode or remote_mode, including no selection
        // (-1), gives save_both_value.
        mSaveMode = (RadioGroup) findViewById(R.id.save_mode);
        mSaveMode.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.local_mode) {
                            mSaveModeText = getString(R.string.save_local_only_value);
                        } else if (checkedId == R.id.remote_mode) {
                            mSaveModeText = getString(R.string.save_remote_only_value);
                        } else {
                            mSaveModeText = getString(R.string.save_both_value);
                        }
                    }
                }
        );

        mSaveButton=(Button) findViewById(R.id.saveButton);
        // Save persists the current controls through saveProfile and then shows a snackbar
        // anchored to the same button. The "Action" entry has a null listener, so it does nothing.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                saveProfile();
                                                Snackbar.make(findViewById(R.id.saveButton), getString(R.string.preferences_saved), Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();
                                            }
                                        }
        );

        mBackButton=(Button) findViewById(R.id.backButton);
        // Back only switches to the login panel. The controls keep their values, and nothing is
        // saved or reloaded.
        mBackButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               defaultSettingsConfiguration();
                                           }
                                       }
        );

        mLoginButton=(Button) findViewById(R.id.loginButton);
        // Login builds a Settings object that keeps the stored operational mode, version, mobile
        // transfer, delete limit, sync period, busy flag, split period and save location. It takes
        // the username and password from the fields and uses the default file size limit. It then
        // reschedules the alarm and starts ProfileSaverTask, which persists this object after the
        // token request.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Settings mNewSettings = new Settings(
                                                        mCurrentSettings.getOperationalMode(),
                                                        mCurrentSettings.getVersion(),
                                                        getString(R.string.def_file_size_limit),
                                                        mCurrentSettings.getMobileTransfer(),
                                                        "",
                                                        "",
                                                        mCurrentSettings.getDefaultDeleteMemLimit(),
                                                        mUserName.getText().toString(),
                                                        mPassWord.getText().toString(),
                                                        mCurrentSettings.getmSyncPeriod(),
                                                        mCurrentSettings.getmIsBusy(),
                                                        mCurrentSettings.getmSplitPeriod(),
                                                        mCurrentSettings.getmSaveLocally());
                                                // installServiceForChecking reads mCurrentSyncPeriod
                                                // rather than mCurrentSettings, so the schedule it
                                                // sets does not depend on the swap on the next line.
                                                installServiceForChecking();
                                                mCurrentSettings=mNewSettings;
                                                installServiceForChecking();
                                                // The task copies the username and password from the
                                                // fields when it is constructed on the UI thread.
                                                // Its background step therefore never touches views.
                                                new ProfileSaverTask().execute();
                                            }
                                        }
        );

        mSettingsButton=(Button) findViewById(R.id.settings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   defaultSettingsView();
                                               }
                                           }
        );

        mFilesButton=(Button) findViewById(R.id.files);
        mFilesButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                defaultFilesView();
                                            }
                                        }
        );

        mRefreshButton=(Button) findViewById(R.id.refreshButton);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  refreshFilesLists();
                                                  Snackbar.make(findViewById(R.id.refreshButton), getString(R.string.list_refreshed), Snackbar.LENGTH_LONG)
                                                          .setAction("Action", null).show();
                                              }
                                          }
        );

        // Sync period in seconds is min_sync_per_limit plus progress. With a minimum of 10 and
        // progress 20, mCurrentSyncPeriod becomes "30" and the label shows "(30sec)".
        // Integer.valueOf throws if the resource is not an integer string.
        mSeekbarSyncPeriod = (SeekBar) findViewById(R.id.seekBarSyncPeriod);
        mSeekbarSyncPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentSyncPeriod = Integer.toString(
                        Integer.valueOf(getString(R.string.min_sync_per_limit)) + progress);
                mMemSyncLimit.setText("(" + mCurrentSyncPeriod + "sec)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Delete threshold percentage is min_delete_threshold plus progress. With a minimum of 5
        // and progress 15, the value is "20" and the label shows "(20%)".
        mSeekbarDeleteThresholdDelete = (SeekBar) findViewById(R.id.deleteThreasholdPercentage);
        mSeekbarDeleteThresholdDelete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentDeleteMemLimit = Integer.toString(
                        Integer.valueOf(getString(R.string.min_delete_threshold)) + progress);
                mMemDeleteLimit.setText("(" + mCurrentDeleteMemLimit + "%)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Split period moves in steps of 10 minutes above min_file_split_period. With a minimum of
        // 5 and progress 3, the value is 3*10+5 = "35" and the label shows "(35min)".
        mSeekBarSplitPeriod = (SeekBar) findViewById(R.id.seekBarSplitPeriod);
        mSeekBarSplitPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentSplitPeriod = Integer.toString(
                        (progress * 10) + Integer.valueOf(getString(R.string.min_file_split_period)));
                mMemSplitLimit.setText("(" + mCurrentSplitPeriod + "min)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Settings must be loaded and the three period strings seeded before
        // populateAvailableSettings runs, because that method parses those strings to place the
        // seek bars.
        mCurrentSettings = PreferencesUtils.getProfileSettings(getBaseContext());
        mCurrentDeleteMemLimit = mCurrentSettings.getDefaultDeleteMemLimit();
        mCurrentSyncPeriod = mCurrentSettings.getmSyncPeriod();
        mCurrentSplitPeriod = mCurrentSettings.getmSplitPeriod();

        // Runs last, after every view and listener is wired, because checking radio buttons and
        // setting seek bar progress can fire the listeners above.
        populateAvailableSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops local broadcasts from rebuilding lists on a destroyed
        // screen.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(this.mNewList);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the stored profile into the controls. Each radio group compares the stored string
     * with a resource value and falls back when nothing matches: an unknown operational mode
     * checks automatic_mode, an unknown save location checks both_mode, and an unknown mobile
     * value checks mobile_transfer_yes. Checking a button fires that group's listener.
     */
    private void populateAvailableSettings() {
        if (mCurrentSettings.getOperationalMode().contentEquals(getString(R.string.delete_no_value))) {
            mOperationalMode.check(R.id.manual_mode);
        } else {
            mOperationalMode.check(R.id.automatic_mode);
        }

        if (mCurrentSettings.getmSaveLocally().contentEquals(getString(R.string.save_local_only_value))) {
            mSaveMode.check(R.id.local_mode);
        } else if (mCurrentSettings.getmSaveLocally().contentEquals(getString(R.string.save_remote_only_value))) {
            mSaveMode.check((R.id.remote_mode));
        } else {
            mSaveMode.check((R.id.both_mode));
        }

        if (mCurrentSettings.getMobileTransfer().contentEquals(getString(R.string.mobile_no_value))) {
            mMobileTransfer.check(R.id.mobile_transfer_no);
        } else {
            mMobileTransfer.check(R.id.mobile_transfer_yes);
        }

        // The credentials must be in the fields before CheckUserTokenTask is constructed at the
        // end of this method, because the task copies them from the fields.
        mUserName.setText(mCurrentSettings.getmUserName());
        mPassWord.setText(mCurrentSettings.getmPassWord());

        // Each label first shows the stored value. setProgress then places the slider at value
        // minus minimum, and SeekBar clamps that into 0..max. When the progress changes, the
        // listener recomputes the value from the clamped progress and overwrites both the string
        // and the label.
        mMemDeleteLimit.setText("(" + mCurrentDeleteMemLimit + "%)");
        mSeekbarDeleteThresholdDelete.setProgress(
                Integer.valueOf(mCurrentDeleteMemLimit) - Integer.valueOf(getString(R.string.min_delete_threshold)));

        mMemSyncLimit.setText("(" + mCurrentSyncPeriod + "sec)");
        mSeekbarSyncPeriod.setProgress(
                Integer.valueOf(mCurrentSyncPeriod) - Integer.valueOf(getString(R.string.min_sync_per_limit)));

        mMemSplitLimit.setText("(" + mCurrentSplitPeriod + "min)");
        // The division by 10 truncates, so a stored split period off the 10-minute grid snaps
        // down. With a minimum of 5 and a stored 42, progress is (42-5)/10 = 3, and if that fires
        // the listener the value becomes 35.
        mSeekBarSplitPeriod.setProgress(
                (Integer.valueOf(mCurrentSplitPeriod) - Integer.valueOf(getString(R.string.min_file_split_period))) / 10);

        // Builds the file lists once at startup, then opens the login panel and checks the stored
        // credentials in the background.
        refreshFilesLists();
        defaultSettingsConfiguration();
        new CheckUserTokenTask().execute();
    }

    /**
     * Login panel. It shows the credential fields, the connection message, the Settings/Files
     * buttons, the Login button and spacer blankLayout1, and hides everything else. All three
     * panel methods assign visibility to the same set of layouts, so each one fully sets the
     * screen no matter which panel was showing before.
     */
    private void defaultSettingsConfiguration () {
        LinearLayout saveButtonLayout = (LinearLayout) findViewById(R.id.saveButtonLayout);
        saveButtonLayout.setVisibility(View.GONE);
        LinearLayout refreshButtonLayout = (LinearLayout) findViewById(R.id.refreshButtonLayout);
        refreshButtonLayout.setVisibility(View.GONE);
        LinearLayout listViewSentFilesLayout = (LinearLayout) findViewById(R.id.listViewSentFilesLayout);
        listViewSentFilesLayout.setVisibility(View.GONE);
        LinearLayout listViewSentFilesTextLayout = (LinearLayout) findViewById(R.id.listViewSentFilesTextLayout);
        listViewSentFilesTextLayout.setVisibility(View.GONE);
        LinearLayout listViewFileQueueLayout = (LinearLayout) findViewById(R.id.listViewFileQueueLayout);
        listViewFileQueueLayout.setVisibility(View.GONE);
        LinearLayout listViewFileQueueTextLayout = (LinearLayout) findViewById(R.id.listViewFileQueueTextLayout);
        listViewFileQueueTextLayout.setVisibility(View.GONE);
        LinearLayout deleteThreasholdPercentageLayout = (LinearLayout) findViewById(R.id.deleteThreasholdPercentageLayout);
        deleteThreasholdPercentageLayout.setVisibility(View.GONE);
        LinearLayout seekBarDeleteThresholdCurrentLayout = (LinearLayout) findViewById(R.id.seekBarDeleteThresholdCurrentLayout);
        seekBarDeleteThresholdCurrentLayout.setVisibility(View.GONE);
        LinearLayout operationalModeLayout = (LinearLayout) findViewById(R.id.operationalModeLayout);
        operationalModeLayout.setVisibility(View.GONE);
        LinearLayout operationalModeTextLayout = (LinearLayout) findViewById(R.id.operationalModeTextLayout);
        operationalModeTextLayout.setVisibility(View.GONE);
        LinearLayout saveLocationLayout = (LinearLayout) findViewById(R.id.saveLocationValueLayout);
        saveLocationLayout.setVisibility(View.GONE);
        LinearLayout saveLocationTextLayout = (LinearLayout) findViewById(R.id.saveLocationTextLayout);
        saveLocationTextLayout.setVisibility(View.GONE);
        LinearLayout mobileTransferLayout = (LinearLayout) findViewById(R.id.mobileTransferLayout);
        mobileTransferLayout.setVisibility(View.GONE);
        LinearLayout mobileTransferTextLayout = (LinearLayout) findViewById(R.id.mobileTransferTextLayout);
        mobileTransferTextLayout.setVisibility(View.GONE);
        LinearLayout seekBarSplitPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSplitPeriodLayout);
        seekBarSplitPeriodLayout.setVisibility(View.GONE);
        LinearLayout settingsLayout1 = (LinearLayout) findViewById(R.id.settingsLayout1);
        settingsLayout1.setVisibility(View.GONE);
        LinearLayout seekBarSyncPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSyncPeriodLayout);
        seekBarSyncPeriodLayout.setVisibility(View.GONE);
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.GONE);

        LinearLayout textPasswordLayout = (LinearLayout) findViewById(R.id.textPasswordLayout);
        textPasswordLayout.setVisibility(View.VISIBLE);
        LinearLayout username = (LinearLayout) findViewById(R.id.usernameLayout);
        username.setVisibility(View.VISIBLE);
        LinearLayout currentConnectedMsgLayout = (LinearLayout) findViewById(R.id.currentConnectedMsgLayout);
        currentConnectedMsgLayout.setVisibility(View.VISIBLE);

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.backButtonLayout);
        backButtonLayout.setVisibility(View.GONE);
        LinearLayout blankLayout1 = (LinearLayout) findViewById(R.id.blankLayout1);
        blankLayout1.setVisibility(View.VISIBLE);
        LinearLayout blankLayout2 = (LinearLayout) findViewById(R.id.blankLayout2);
        blankLayout2.setVisibility(View.GONE);
        LinearLayout blankLayout3 = (LinearLayout) findViewById(R.id.blankLayout3);
        blankLayout3.setVisibility(View.GONE);
        LinearLayout blankLayout31 = (LinearLayout) findViewById(R.id.blankLayout31);
        blankLayout31.setVisibility(View.GONE);
        LinearLayout blankLayout4 = (LinearLayout) findViewById(R.id.blankLayout4);
        blankLayout4.setVisibility(View.GONE);
        LinearLayout blankLayout5 = (LinearLayout) findViewById(R.id.blankLayout5);
        blankLayout5.setVisibility(View.GONE);
        LinearLayout blankLayout6 = (LinearLayout) findViewById(R.id.blankLayout6);
        blankLayout6.setVisibility(View.GONE);
        LinearLayout blankLayout7 = (LinearLayout) findViewById(R.id.blankLayout7);
        blankLayout7.setVisibility(View.GONE);
        LinearLayout settingsFilesButtonLayout = (LinearLayout) findViewById(R.id.settingsFilesButtonLayout);
        settingsFilesButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout loginButtonLayout = (LinearLayout) findViewById(R.id.loginButtonLayout);
        loginButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Settings panel. It shows the mode, save-location, mobile-transfer and three seek bar groups
     * with the Save and Back buttons and spacers 2, 3, 31, 4 and 5. It hides the credentials, the
     * file lists and the login controls.
     */
    private void defaultSettingsView () {
        LinearLayout saveButtonLayout = (LinearLayout) findViewById(R.id.saveButtonLayout);
        saveButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout refreshButtonLayout = (LinearLayout) findViewById(R.id.refreshButtonLayout);
        refreshButtonLayout.setVisibility(View.GONE);
        LinearLayout listViewSentFilesLayout = (LinearLayout) findViewById(R.id.listViewSentFilesLayout);
        listViewSentFilesLayout.setVisibility(View.GONE);
        LinearLayout listViewSentFilesTextLayout = (LinearLayout) findViewById(R.id.listViewSentFilesTextLayout);
        listViewSentFilesTextLayout.setVisibility(View.GONE);
        LinearLayout listViewFileQueueLayout = (LinearLayout) findViewById(R.id.listViewFileQueueLayout);
        listViewFileQueueLayout.setVisibility(View.GONE);
        LinearLayout listViewFileQueueTextLayout = (LinearLayout) findViewById(R.id.listViewFileQueueTextLayout);
        listViewFileQueueTextLayout.setVisibility(View.GONE);
        LinearLayout deleteThreasholdPercentageLayout = (LinearLayout) findViewById(R.id.deleteThreasholdPercentageLayout);
        deleteThreasholdPercentageLayout.setVisibility(View.VISIBLE);
        LinearLayout seekBarDeleteThresholdCurrentLayout = (LinearLayout) findViewById(R.id.seekBarDeleteThresholdCurrentLayout);
        seekBarDeleteThresholdCurrentLayout.setVisibility(View.VISIBLE);
        LinearLayout operationalModeLayout = (LinearLayout) findViewById(R.id.operationalModeLayout);
        operationalModeLayout.setVisibility(View.VISIBLE);
        LinearLayout operationalModeTextLayout = (LinearLayout) findViewById(R.id.operationalModeTextLayout);
        operationalModeTextLayout.setVisibility(View.VISIBLE);
        LinearLayout saveLocationLayout = (LinearLayout) findViewById(R.id.saveLocationValueLayout);
        saveLocationLayout.setVisibility(View.VISIBLE);
        LinearLayout saveLocationTextLayout = (LinearLayout) findViewById(R.id.saveLocationTextLayout);
        saveLocationTextLayout.setVisibility(View.VISIBLE);
        LinearLayout mobileTransferLayout = (LinearLayout) findViewById(R.id.mobileTransferLayout);
        mobileTransferLayout.setVisibility(View.VISIBLE);
        LinearLayout mobileTransferTextLayout = (LinearLayout) findViewById(R.id.mobileTransferTextLayout);
        mobileTransferTextLayout.setVisibility(View.VISIBLE);
        LinearLayout seekBarSplitPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSplitPeriodLayout);
        seekBarSplitPeriodLayout.setVisibility(View.VISIBLE);
        LinearLayout settingsLayout1 = (LinearLayout) findViewById(R.id.settingsLayout1);
        settingsLayout1.setVisibility(View.VISIBLE);
        LinearLayout seekBarSyncPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSyncPeriodLayout);
        seekBarSyncPeriodLayout.setVisibility(View.VISIBLE);
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);

        LinearLayout textPasswordLayout = (LinearLayout) findViewById(R.id.textPasswordLayout);
        textPasswordLayout.setVisibility(View.GONE);
        LinearLayout username = (LinearLayout) findViewById(R.id.usernameLayout);
        username.setVisibility(View.GONE);
        LinearLayout currentConnectedMsgLayout = (LinearLayout) findViewById(R.id.currentConnectedMsgLayout);
        currentConnectedMsgLayout.setVisibility(View.GONE);

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.backButtonLayout);
        backButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout blankLayout1 = (LinearLayout) findViewById(R.id.blankLayout1);
        blankLayout1.setVisibility(View.GONE);
        LinearLayout blankLayout2 = (LinearLayout) findViewById(R.id.blankLayout2);
        blankLayout2.setVisibility(View.VISIBLE);
        LinearLayout blankLayout3 = (LinearLayout) findViewById(R.id.blankLayout3);
        blankLayout3.setVisibility(View.VISIBLE);
        LinearLayout blankLayout31 = (LinearLayout) findViewById(R.id.blankLayout31);
        blankLayout31.setVisibility(View.VISIBLE);
        LinearLayout blankLayout4 = (LinearLayout) findViewById(R.id.blankLayout4);
        blankLayout4.setVisibility(View.VISIBLE);
        LinearLayout blankLayout5 = (LinearLayout) findViewById(R.id.blankLayout5);
        blankLayout5.setVisibility(View.VISIBLE);
        LinearLayout blankLayout6 = (LinearLayout) findViewById(R.id.blankLayout6);
        blankLayout6.setVisibility(View.GONE);
        LinearLayout blankLayout7 = (LinearLayout) findViewById(R.id.blankLayout7);
        blankLayout7.setVisibility(View.GONE);
        LinearLayout settingsFilesButtonLayout = (LinearLayout) findViewById(R.id.settingsFilesButtonLayout);
        settingsFilesButtonLayout.setVisibility(View.GONE);
        LinearLayout loginButtonLayout = (LinearLayout) findViewById(R.id.loginButtonLayout);
        loginButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Files panel. It shows both file lists, Refresh and Back, and spacers 6 and 7. It does not
     * rescan the folder, so the lists show the last rebuild until Refresh or a broadcast runs one.
     */
    private void defaultFilesView () {
        LinearLayout saveButtonLayout = (LinearLayout) findViewById(R.id.saveButtonLayout);
        saveButtonLayout.setVisibility(View.GONE);
        LinearLayout refreshButtonLayout = (LinearLayout) findViewById(R.id.refreshButtonLayout);
        refreshButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout listViewSentFilesLayout = (LinearLayout) findViewById(R.id.listViewSentFilesLayout);
        listViewSentFilesLayout.setVisibility(View.VISIBLE);
        LinearLayout listViewSentFilesTextLayout = (LinearLayout) findViewById(R.id.listViewSentFilesTextLayout);
        listViewSentFilesTextLayout.setVisibility(View.VISIBLE);
        LinearLayout listViewFileQueueLayout = (LinearLayout) findViewById(R.id.listViewFileQueueLayout);
        listViewFileQueueLayout.setVisibility(View.VISIBLE);
        LinearLayout listViewFileQueueTextLayout = (LinearLayout) findViewById(R.id.listViewFileQueueTextLayout);
        listViewFileQueueTextLayout.setVisibility(View.VISIBLE);
        LinearLayout deleteThreasholdPercentageLayout = (LinearLayout) findViewById(R.id.deleteThreasholdPercentageLayout);
        deleteThreasholdPercentageLayout.setVisibility(View.GONE);
        LinearLayout seekBarDeleteThresholdCurrentLayout = (LinearLayout) findViewById(R.id.seekBarDeleteThresholdCurrentLayout);
        seekBarDeleteThresholdCurrentLayout.setVisibility(View.GONE);
        LinearLayout operationalModeLayout = (LinearLayout) findViewById(R.id.operationalModeLayout);
        operationalModeLayout.setVisibility(View.GONE);
        LinearLayout operationalModeTextLayout = (LinearLayout) findViewById(R.id.operationalModeTextLayout);
        operationalModeTextLayout.setVisibility(View.GONE);
        LinearLayout saveLocationLayout = (LinearLayout) findViewById(R.id.saveLocationValueLayout);
        saveLocationLayout.setVisibility(View.GONE);
        LinearLayout saveLocationTextLayout = (LinearLayout) findViewById(R.id.saveLocationTextLayout);
        saveLocationTextLayout.setVisibility(View.GONE);
        LinearLayout mobileTransferLayout = (LinearLayout) findViewById(R.id.mobileTransferLayout);
        mobileTransferLayout.setVisibility(View.GONE);
        LinearLayout mobileTransferTextLayout = (LinearLayout) findViewById(R.id.mobileTransferTextLayout);
        mobileTransferTextLayout.setVisibility(View.GONE);
        LinearLayout seekBarSplitPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSplitPeriodLayout);
        seekBarSplitPeriodLayout.setVisibility(View.GONE);
        LinearLayout settingsLayout1 = (LinearLayout) findViewById(R.id.settingsLayout1);
        settingsLayout1.setVisibility(View.GONE);
        LinearLayout seekBarSyncPeriodLayout = (LinearLayout) findViewById(R.id.seekBarSyncPeriodLayout);
        seekBarSyncPeriodLayout.setVisibility(View.GONE);
        LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
        settingsLayout.setVisibility(View.GONE);

        LinearLayout textPasswordLayout = (LinearLayout) findViewById(R.id.textPasswordLayout);
        textPasswordLayout.setVisibility(View.GONE);
        LinearLayout username = (LinearLayout) findViewById(R.id.usernameLayout);
        username.setVisibility(View.GONE);
        LinearLayout currentConnectedMsgLayout = (LinearLayout) findViewById(R.id.currentConnectedMsgLayout);
        currentConnectedMsgLayout.setVisibility(View.GONE);

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.backButtonLayout);
        backButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout blankLayout1 = (LinearLayout) findViewById(R.id.blankLayout1);
        blankLayout1.setVisibility(View.GONE);
        LinearLayout blankLayout2 = (LinearLayout) findViewById(R.id.blankLayout2);
        blankLayout2.setVisibility(View.GONE);
        LinearLayout blankLayout3 = (LinearLayout) findViewById(R.id.blankLayout3);
        blankLayout3.setVisibility(View.GONE);
        LinearLayout blankLayout31 = (LinearLayout) findViewById(R.id.blankLayout31);
        blankLayout31.setVisibility(View.GONE);
        LinearLayout blankLayout4 = (LinearLayout) findViewById(R.id.blankLayout4);
        blankLayout4.setVisibility(View.GONE);
        LinearLayout blankLayout5 = (LinearLayout) findViewById(R.id.blankLayout5);
        blankLayout5.setVisibility(View.GONE);
        LinearLayout blankLayout6 = (LinearLayout) findViewById(R.id.blankLayout6);
        blankLayout6.setVisibility(View.VISIBLE);
        LinearLayout blankLayout7 = (LinearLayout) findViewById(R.id.blankLayout7);
        blankLayout7.setVisibility(View.VISIBLE);
        LinearLayout settingsFilesButtonLayout = (LinearLayout) findViewById(R.id.settingsFilesButtonLayout);
        settingsFilesButtonLayout.setVisibility(View.GONE);
        LinearLayout loginButtonLayout = (LinearLayout) findViewById(R.id.loginButtonLayout);
        loginButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds both lists from scratch. Every file in the source folder whose name ends with the
     * transfer format suffix goes to the sent list when its name maps to a non-null date in the
     * transferred-files map, and to the queue otherwise. Entries are numbered from 1 in the order
     * listFiles returns, which File does not define. Any exception is swallowed, which can leave a
     * list partly filled.
     */
    private void refreshFilesLists() {
        try {
            mListViewFileQueue.setText("");
            mListViewSentFiles.setText("");
            int filesQueueCounter = 1;
            int filesSentCounter = 1;

            // The folder resource is appended directly to the external storage root, with no
            // separator inserted between them.
            String path = Environment.getExternalStorageDirectory().toString() +
                    getString(R.string.default_source_folder);
            File directory = new File(path);
            File[] files = directory.listFiles();
            // listFiles returns null when the path is missing, is not a directory or cannot be
            // read. Treating that as an empty array makes both lists show their placeholder text.
            if (files == null) files = new File[0];

            HashMap<String, Date> mTransferedHash = PreferencesUtils.getTransferredFilesHash(getBaseContext());
            // A missing map counts as nothing transferred, so every matching file goes to the
            // queue.
            if (mTransferedHash == null) {
                mTransferedHash = new HashMap<String, Date>();
            }

            for (int i = 0; i < files.length; i++) {
                //Accept only files of the configured transfer format
                if (files[i].getName().endsWith(getString(R.string.transfer_file_formats))) {
                    // For example, a file of 1,572,864 bytes has a size of 1.5, and the first
                    // queued entry reads "1. <name> (1.5mb)". "#.##" keeps at most two decimals
                    // and drops trailing zeros, so a file under about 5 KB shows as "0".
                    double fileSizeMb = fileSizeInMb(files[i].length());
                    if (mTransferedHash.get(files[i].getName()) == null) {
                        //Add new files to the queue list
                        if (filesQueueCounter > 1) {
                            mListViewFileQueue.setText((mListViewFileQueue.getText() + "\n" +
                                    filesQueueCounter + ". " + files[i].getName() + " (" +
                                    new DecimalFormat("#.##").format(fileSizeMb)+ "mb)"));
                        } else {
                            mListViewFileQueue.setText((filesQueueCounter + ". " +
                                    files[i].getName() + " (" +
                                    new DecimalFormat("#.##").format(fileSizeMb)+ "mb)"));
                        }
                        filesQueueCounter++;
                    } else {
                        //Add transferred files to the sent list
                        if (filesSentCounter > 1) {
                            mListViewSentFiles.setText((mListViewSentFiles.getText() + "\n" +
                                    filesSentCounter + ". " + files[i].getName() + " (" +
                                    new DecimalFormat("#.##").format(fileSizeMb)+ "mb)"));
                        } else {
                            mListViewSentFiles.setText((filesSentCounter + ". " +
                                    files[i].getName() + " (" +
                                    new DecimalFormat("#.##").format(fileSizeMb)+ "mb)"));
                        }
                        filesSentCounter++;
                    }
                }
            }

            //Set the number of lines of each list based on the # of entries
            mListViewFileQueue.setLines(filesQueueCounter);
            mListViewSentFiles.setLines(filesSentCounter * 2);

            // A counter still at 1 means no entries, so a placeholder message replaces the empty
            // text.
            if (filesQueueCounter == 1) {
                mListViewFileQueue.setText("There are no files on the queue.");
            }
            if (filesSentCounter == 1) {
                mListViewSentFiles.setText("Either there are no transferred files\nor they are deleted.");
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Converts bytes to mebibytes with floating-point division, so sizes below 1 MB keep their
     * fraction instead of truncating to 0. For example, 524288 gives 0.5.
     */
    private double fileSizeInMb(long filesize) {
        return (filesize/1024.0)/1024.0;
    }

    /**
     * Reloads the stored profile first, so the version and busy flag come from storage rather than
     * from the in-memory copy. The radio choices are read from the checked ids, and the periods
     * and thresholds come from the seek bar strings. The order matters: the alarm is rescheduled
     * from mCurrentSyncPeriod, then the new object replaces mCurrentSettings, the lists are
     * rebuilt, and the profile is persisted.
     */
    private void saveProfile() {
        mCurrentSettings = PreferencesUtils.getProfileSettings(getBaseContext());

        String operationalMode = "";
        if (mOperationalMode.getCheckedRadioButtonId() == R.id.manual_mode) {
            operationalMode = getString(R.string.delete_no_value);
        } else {
            operationalMode = getString(R.string.delete_yes_value);
        }

        if (mSaveMode.getCheckedRadioButtonId() == R.id.local_mode) {
            mSaveModeText =getString(R.string.save_local_only_value);
        } else if (mSaveMode.getCheckedRadioButtonId() == R.id.remote_mode) {
            mSaveModeText =getString(R.string.save_remote_only_value);
        } else {
            mSaveModeText =getString(R.string.save_both_value);
        }

        String mobileTransfer = "";
        if (mMobileTransfer.getCheckedRadioButtonId() == R.id.mobile_transfer_no) {
            mobileTransfer = getString(R.string.mobile_no_value);
        } else {
            mobileTransfer = getString(R.string.mobile_yes_value);
        }

        String version = mCurrentSettings.getVersion();

        // The username and password come from the text fields even though the settings panel hides
        // them, so they keep whatever was last typed or loaded.
        Settings mNewSettings = new Settings(operationalMode,
                version,
                getString(R.string.def_file_size_limit),
                mobileTransfer,
                "",
                "",
                mCurrentDeleteMemLimit,
                mUserName.getText().toString(),
                mPassWord.getText().toString(),
                mCurrentSyncPeriod,
                mCurrentSettings.getmIsBusy(),
                mCurrentSplitPeriod,
                mSaveModeText);

        installServiceForChecking();
        mCurrentSettings = mNewSettings;
        refreshFilesLists();
        PreferencesUtils.setProfileSettings(getBaseContext(), mCurrentSettings);
    }

    /**
     * Cancels any repeating alarm for RegularFolderCheckService and sets a new one with the
     * current sync period. An exception is only logged.
     */
    private void installServiceForChecking () {
        try {
            AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            Intent regularIntent = new Intent(getBaseContext(), RegularFolderCheckService.class);
            // Both PendingIntents use request code 0 and intents for the same component, so
            // getBroadcast yields matching PendingIntents and cancel removes the alarm set by an
            // earlier call.
            PendingIntent pendingRegularIntent = PendingIntent.getBroadcast(getBaseContext(), 0, regularIntent, 0);
            alarmManager.cancel(pendingRegularIntent);

            Intent regularIntent2 =
                    new Intent(getBaseContext(), RegularFolderCheckService.class);
            PendingIntent pendingRegularIntent2 =
                    PendingIntent.getBroadcast(getBaseContext(), 0, regularIntent2, 0);
            // Seconds become milliseconds: "30" gives 30000. The multiplication is done in int
            // before widening to long, so values above 2147483 seconds wrap. If the string does
            // not parse, the old alarm is already cancelled and no new one is set.
            long frequency = Integer.valueOf(mCurrentSyncPeriod) * 1000;
            // The first trigger is the current time, so a check fires right away and then every
            // frequency milliseconds. RTC_WAKEUP wakes the device for each trigger.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    frequency,
                    pendingRegularIntent2);
            Log.e("INFO","NEW PERIOD INSTALLED ON " + mCurrentSyncPeriod);
        } catch (Exception ex) {
            Log.e("ERROR","NEW PERIOD CANNOT BE INSTALLED " + ex.getMessage());
        }
    }

    /**
     * Async Task class for the login
     */
    private class ProfileSaverTask extends AsyncTask<Void, Void, UserLoginResult> {
        /**
         * Indeterminate progress dialog shown for the length of the token request.
         */
        private MaterialDialog mProgressDialog;
        /**
         * The credentials are copied when the task object is created on the UI thread, before
         * execute. Later edits to the fields do not affect this request.
         */
        private String thread_username = mUserName.getText().toString();
        private String thread_password = mPassWord.getText().toString();

        @Override
        protected void onPreExecute() {
            mProgressDialog = new MaterialDialog.Builder(MainActivity.this)
                    .title(R.string.saving_profile)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .show();
        }

        @Override
        protected UserLoginResult doInBackground(Void... strings) {
            // Runs off the UI thread. The result is handed to onPostExecute on the UI thread.
            return ApiUtils.getToken(thread_username, thread_password);
        }

        @Override
        protected void onPostExecute(UserLoginResult loginResult) {
            mProgressDialog.dismiss();
            // The profile is persisted whether or not the login succeeds. It saves
            // mCurrentSettings as it stands when the task finishes.
            PreferencesUtils.setProfileSettings(getBaseContext(), mCurrentSettings);

            // Success needs a non-null result whose status message equals "OK" exactly. A
            // different case or any other text counts as not connected.
            if (loginResult != null && loginResult.getmStatusMessage().contentEquals("OK") ){
                currentConnected.setText(getString(R.string.server_connected));
                currentConnected.setTextColor(Color.GREEN);
                Snackbar.make(findViewById(R.id.loginButton), getString(R.string.preferences_connected), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                currentConnected.setText(getString(R.string.server_not_connected));
                currentConnected.setTextColor(Color.RED);
                Snackbar.make(findViewById(R.id.loginButton), getString(R.string.preferences_notconnected), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            // The button text changes after every attempt, successful or not.
            mLoginButton.setText(R.string.update_preferences_relogin);
        }
    }

    /**
     * Async Task class for checking the stored login
     */
    private class CheckUserTokenTask extends AsyncTask<Void, Void, UserLoginResult> {
        private MaterialDialog mProgressDialog;
        /**
         * The credentials are copied at construction, which is why populateAvailableSettings fills
         * the fields before creating this task.
         */
        private String thread_username = mUserName.getText().toString();
        private String thread_password = mPassWord.getText().toString();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected UserLoginResult doInBackground(Void... strings) {
            UserLoginResult loginResult = null;
            // Any exception from the token request becomes a null result, which onPostExecute
            // shows as not connected.
            try {
                loginResult = ApiUtils.getToken(thread_username, thread_password);
            } catch (Exception ex) {}

            return loginResult;
        }

        @Override
        protected void onPostExecute(UserLoginResult loginResult) {
            // Updates only the label, with no snackbar, so the startup check gives no pop-up
            // feedback.
            if (loginResult != null && loginResult.getmStatusMessage().contentEquals("OK") ){
                currentConnected.setText(getString(R.string.server_connected));
                currentConnected.setTextColor(Color.GREEN);
            } else {
                currentConnected.setText(getString(R.string.server_not_connected));
                currentConnected.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Hides the soft keyboard for a view when it loses focus, and logs every focus change.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {

        public void onFocusChange(View v, boolean hasFocus){
            Log.e("HAS FOCUS", "+" + hasFocus);
            if(!hasFocus){
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

    }
}

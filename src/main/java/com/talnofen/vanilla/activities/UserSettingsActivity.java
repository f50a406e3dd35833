/*
 * Shows the notification switches filled from saved values, then sends each user toggle through
 * UserSettingsActivityPresenter and waits for its callback. The reply callbacks carry the setting
 * name back, and looking that name up in SETTING_NAMES picks the switch and preference key at the
 * same index. So SETTING_NAMES, PREFERENCE_KEYS and settingSwitches must stay in one order. The
 * revertingSwitch flag is shared between the listeners and revertSwitch, so that restoring a
 * switch is not itself sent. Account disabling goes through a reason dialog and, on success,
 * leaves for the login screen.
 */
package com.talnofen.vanilla.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.presenters.UserSettingsActivityPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * User settings: one switch per push notification kind and the account disabling. A switch
 * change is sent as the server setting of the same index in SETTING_NAMES with value "1" or "0",
 * stays disabled until the reply, is saved locally under PREFERENCE_KEYS on success (the keys
 * MainActivity saves at login and the push service reads), and is turned back otherwise.
 */
public class UserSettingsActivity extends AppCompatActivity implements
        UserSettingsActivityPresenter.UserSettingsActivityPresenterListener {

    /**
     * Index i of this array, of PREFERENCE_KEYS and of settingSwitches names the same setting. For
     * example, index 1 is the visit switch, sent as notifications_new_visit and saved under
     * settingNotificationsNewVisit.
     */
    private static final String[] SETTING_NAMES = {"notifications_new_message",
            "notifications_new_visit", "notifications_new_match"};
    private static final String[] PREFERENCE_KEYS = {"settingNotificationsNewMessage",
            "settingNotificationsNewVisit", "settingNotificationsNewRequest"};

    @BindView(R.id.back_image_button)
    ImageButton backImageButton;
    @BindView(R.id.notificationsNewMessageSwitch)
    SwitchCompat notificationsNewMessageSwitch;
    @BindView(R.id.notificationsNewVisitSwitch)
    SwitchCompat notificationsNewVisitSwitch;
    @BindView(R.id.notificationsNewRequestSwitch)
    SwitchCompat notificationsNewRequestSwitch;
    @BindView(R.id.disableAccountButton)
    Button disableAccountButton;

    private UserSettingsActivityPresenter userSettingsActivityPresenter;
    /**
     * Same order as SETTING_NAMES.
     */
    private SwitchCompat[] settingSwitches;
    /**
     * True while a switch is set back by code, so that change is not sent.
     */
    private boolean revertingSwitch;

    /**
     * Returns the activity itself, so the anonymous listeners below can pass it where a Context or
     * Activity is needed.
     */
    private Context getContext() {
        return UserSettingsActivity.this;
    }

    private Activity getActivity() {
        return UserSettingsActivity.this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView, so the inflated layout already
        // gets it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_user_settings);
        // Must follow setContentView: the bound fields are looked up in the inflated layout and
        // stay null until then.
        ButterKnife.bind(this);
        userSettingsActivityPresenter = new UserSettingsActivityPresenter(getContext(), this);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettingsActivity.this.onBackPressed();
            }
        });

        // Built after binding and in SETTING_NAMES order, since the reply callbacks index into it.
        settingSwitches = new SwitchCompat[]{notificationsNewMessageSwitch,
                notificationsNewVisitSwitch, notificationsNewRequestSwitch};
        // The saved values are shown before the listeners are set, so filling them in sends
        // nothing.
        notificationsNewMessageSwitch.setChecked(Utils.getSettingNotificationsNewMessage(getContext()) != 0);
        notificationsNewVisitSwitch.setChecked(Utils.getSettingNotificationsNewVisit(getContext()) != 0);
        notificationsNewRequestSwitch.setChecked(Utils.getSettingNotificationsNewRequest(getContext()) != 0);

        for (int i = 0; i < settingSwitches.length; i++) {
            // A final copy per iteration, so each listener sends its own setting name.
            final String settingName = SETTING_NAMES[i];
            settingSwitches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked in revertSwitch also fires this listener; the flag keeps that
                    // change from going to the server.
                    if (!revertingSwitch) {
                        // Stays disabled until updateUserSettingsReady or updateUserSettingsFailed
                        // enables it, so a second toggle cannot be sent while one is pending.
                        buttonView.setEnabled(false);
                        userSettingsActivityPresenter.updateUserSettings(Utils.getToken(getContext()),
                                Utils.getUserId(getContext()), settingName, isChecked ? "1" : "0");
                    }
                }
            });
        }

        disableAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisableAccountDialog();
            }
        });
    }

    /**
     * Asks for a reason, then sends the disable request with it.
     */
    private void showDisableAccountDialog() {
        final EditText disableReasonEditText = new EditText(getContext());
        disableReasonEditText.setHint(R.string.user_settings_disable_reason_hint);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.user_settings_disable_account)
                .setMessage(R.string.user_settings_disable_account_message)
                .setView(disableReasonEditText)
                .setPositiveButton(R.string.user_settings_disable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableAccountButton.setEnabled(false);
                        // The reason is trimmed, so an empty field is sent as an empty string. The
                        // button stays disabled until a reply or failure callback enables it.
                        userSettingsActivityPresenter.disableUserAccount(Utils.getToken(getContext()),
                                Utils.getUserId(getContext()), disableReasonEditText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The switch already shows the value the user picked, so flipping it restores the previous
     * one. The flag is set only around setChecked, so later user toggles are sent again. The
     * switch is enabled last.
     */
    private void revertSwitch(int index) {
        revertingSwitch = true;
        settingSwitches[index].setChecked(!settingSwitches[index].isChecked());
        revertingSwitch = false;
        settingSwitches[index].setEnabled(true);
    }

    @Override
    public void updateUserSettingsReady(BaseResponse baseResponse, String paramName, String paramValue) {
        // Finds which switch the reply belongs to. A name not in SETTING_NAMES gives -1, and the
        // reply is ignored.
        int index = Arrays.asList(SETTING_NAMES).indexOf(paramName);
        if (index < 0) {
            return;
        }
        if (baseResponse.isStatus()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            // The "1" or "0" value is stored as the int 1 or 0 under the key at the same index.
            editor.putInt(PREFERENCE_KEYS[index], Integer.parseInt(paramValue));
            editor.apply();
            settingSwitches[index].setEnabled(true);
        } else {
            // Turned back before the failure is handled, so the switch again shows the value it
            // had before the toggle.
            revertSwitch(index);
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void updateUserSettingsFailed(String paramName) {
        // Same lookup as in updateUserSettingsReady; with no response to handle, only the switch
        // is set back.
        int index = Arrays.asList(SETTING_NAMES).indexOf(paramName);
        if (index >= 0) {
            revertSwitch(index);
        }
    }

    /**
     * On success the session ends as on log out: local data is cleared and the login screen opens
     * as a new task.
     */
    @Override
    public void disableUserAccountReady(BaseResponse baseResponse) {
        if (baseResponse.isStatus()) {
            Utils.clearSharedPreferences(getContext());
            Intent intent = new Intent(getContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back on the login screen
            // cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Enabled again so the user can retry once the failure is handled.
            disableAccountButton.setEnabled(true);
            baseResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void disableUserAccountFailed() {
        // No reply arrived, so only the button is enabled again for a retry.
        disableAccountButton.setEnabled(true);
    }
}

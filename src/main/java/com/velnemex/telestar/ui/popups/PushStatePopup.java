/*
 * Popup that shows and toggles the push-notification setting held by SettingsHelper. onCreate
 * shows the on or off image from the stored state. Each tap flips the stored state, swaps the
 * image to match and reports the new value to CapptainAgent as app info. The image and the setting
 * stay in step because switchPushState always changes both together.
 */
package com.velnemex.telestar.ui.popups;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.SettingsHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

/**
 * Popup to activate/deactivate push notifications
 */
public class PushStatePopup extends PopupActivity {

    /**
     * Acts both as the toggle button and as its indicator; it is assigned in onCreate before any
     * tap can reach switchPushState.
     */
    private ImageView displayState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_push_state);

        ImageView buttonClose = (ImageView) findViewById(R.id.btnClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FontManager.getInstance().setFont(this, R.id.titlePushState, 3);
        FontManager.getInstance().setFont(this, R.id.messagePushState, 0);
        FontManager.getInstance().setFont(this, R.id.selectPushState, 0);

        displayState = (ImageView) findViewById(R.id.buttonPush);
        displayState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPushState();
            }
        });
        // The initial image mirrors the stored setting: true shows btn_on, false shows btn_off.
        if (SettingsHelper.getInstance().getPushNotificationState()) {
            displayState.setImageResource(R.drawable.btn_on);
        } else {
            displayState.setImageResource(R.drawable.btn_off);
        }
    }

    /**
     * Reads the stored state and writes its opposite. For example, stored true becomes false, the
     * image becomes btn_off and the bundle carries push_state=false.
     */
    private void switchPushState() {
        Bundle bundle = new Bundle();
        if (SettingsHelper.getInstance().getPushNotificationState()) {
            displayState.setImageResource(R.drawable.btn_off);
            bundle.putBoolean("push_state", false);
            SettingsHelper.getInstance().setPushNotificationState(false);
        } else {
            displayState.setImageResource(R.drawable.btn_on);
            bundle.putBoolean("push_state", true);
            SettingsHelper.getInstance().setPushNotificationState(true);
        }
        // Sent after every toggle, so the reported value always matches the setting just stored.
        CapptainAgent.getInstance(this).sendAppInfo(bundle);

    }
}

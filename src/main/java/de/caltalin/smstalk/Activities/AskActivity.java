/*
 * Shows a full-screen yes/no prompt that turns the screen on and appears over the lock screen,
 * then reports the choice as a local broadcast and closes. Both buttons and the back key go
 * through one click listener, which sends the matching answer action, disables the buttons and
 * finishes. Another component can close the prompt without an answer by broadcasting the kill
 * action. The receiver for that action is registered in onCreate and unregistered in onDestroy.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

/**
 * Activity that asks a user explicitly
 * if he wants to read a message out loud
 */
public class AskActivity extends Activity {

    private Button yesButton;
    private Button noButton;

    /**
     * Lets another component dismiss the prompt without an answer; it lives exactly as long as the
     * activity because onCreate registers it and onDestroy unregisters it.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent it){
            SmsTalkSettings.logInfo("SMS Talk AskActivity", "Received Intent, stopping service");
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmsTalkSettings.logInfo("SMS Talk AskActivity", "Creating...");

        //Perform UI related steps
        this.setContentView(R.layout.askread);
        yesButton = (Button) this.findViewById(R.id.bask_yes);
        noButton = (Button) this.findViewById(R.id.bask_no);
        yesButton.setOnClickListener(answerListener);
        noButton.setOnClickListener(answerListener);

        //Register Broadcast
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.caltalin.smstalkdemo.KILL_ASKACT");
        SmsTalkSettings.logInfo("SMS Talk AskActivity", "Registering Receiver");
        IntentUtils.registerReceiver(this, intentFilter, killReceiver);

        //Set window properties
        Window window = getWindow();
        // Together these flags wake the device and show the prompt above the keyguard, so it can
        // be answered without unlocking.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }

    /**
     * Back is routed through the answer listener with the no button, so leaving the prompt still
     * broadcasts a no answer.
     */
    @Override
    public void onBackPressed(){
        //Treat as no
        answerListener.onClick(findViewById(R.id.bask_no));
    }

    @Override
    public void onDestroy(){
        SmsTalkSettings.logInfo("SMS Talk AskActivity", "Unregistering receiver");
        IntentUtils.unregisterReceiver(this, killReceiver);
        super.onDestroy();
    }


    private View.OnClickListener answerListener =new View.OnClickListener() {
        public void onClick(View v) {
            String action;
            // Any view other than the yes button counts as no, which is what makes the back-key
            // path work.
            if(v.getId() == R.id.bask_yes){
                action = "de.caltalin.smstalkdemo.ASKUSER_YES";
            } else {
                action = "de.caltalin.smstalkdemo.ASKUSER_NO";
            }
            IntentUtils.sendLocalBroadcast(AskActivity.this, action);
            // Buttons are greyed and disabled before finishing so a second tap during closing
            // cannot broadcast another answer.
            yesButton.setBackgroundColor(0x55555555);
            noButton.setBackgroundColor(0x55555555);
            yesButton.setEnabled(false);
            noButton.setEnabled(false);
            finish();
        }
    };

}

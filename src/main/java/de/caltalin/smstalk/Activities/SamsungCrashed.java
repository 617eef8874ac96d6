/*
 * Shows its layout with a single button that opens the store page for the com.google.android.tts
 * package. It then finishes this activity, so back navigation does not return here.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.caltalin.smstalk.libs.util.IntentUtils;
import de.caltalin.smstalkdemo.R;

public class SamsungCrashed extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_crashed);
        Button button = (Button) findViewById(R.id.sc_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openPlayStore(SamsungCrashed.this, "com.google.android.tts");
                finish();
            }
        });
    }
}

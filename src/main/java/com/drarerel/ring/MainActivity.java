/*
 * Builds the launcher screen entirely in code. It is a vertical, centered column holding the app
 * title and one button. The button starts RingService's self-test, passing the this_phone string.
 */
package com.drarerel.ring;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// The launcher screen: the app's title and the self-test button. Everything is Java, no layout XML.
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Converts 28 dp to pixels and rounds to the nearest pixel, so at density 2.0 the padding
        // is 56 px on every side.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        Button test = new Button(this);
        test.setText(R.string.test_button);
        // Rings this phone for 15 s; nothing is reported to the server.
        test.setOnClickListener(v -> RingService.selfTest(this, getString(R.string.this_phone)));
        box.addView(test);

        // The column itself becomes the whole content view, so the title and the button are its
        // only children.
        setContentView(box);
    }
}

/*
 * Shows a full-screen orange alert that opens over the lock screen, turns the screen on and keeps
 * it on. Its text comes from the static fields lastFrom and lastText, which are read only in
 * onCreate, so they must be set before the activity starts. The layout is built in code: a bell, a
 * title formatted from ring_title with the caller, the body text or a default, and a rounded white
 * button. Pressing the button reports through RingService.found and then closes the screen. A weak
 * reference to the latest instance lets closeIfOpen dismiss it from any thread without keeping a
 * destroyed activity alive.
 */
package com.drarerel.ring;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

// The ring UI: a full-screen orange screen that shows its text and one big button.
// Shown over the lock screen. Everything is Java, no layout XML.
public class FoundActivity extends Activity {

    // Who rang and the message shown on the screen.
    static volatile String lastFrom = "";
    /**
     * Volatile so a value written on another thread is visible when onCreate reads it.
     */
    static volatile String lastText = "";

    /**
     * Weak, so the reference does not keep a finished activity in memory; it holds only the most
     * recently created instance.
     */
    private static WeakReference<FoundActivity> open = new WeakReference<>(null);

    // Closes the screen if it is currently showing.
    static void closeIfOpen() {
        FoundActivity a = open.get();
        // finish has to run on the UI thread; runOnUiThread posts it when the caller is on another
        // thread.
        if (a != null) a.runOnUiThread(a::finish);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        open = new WeakReference<>(this);

        // API 27 added the per-activity setters; older versions need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#E0592A"));
        // 28 dp becomes 56 px on a density 2.0 screen.
        int pad = dp(28);
        box.setPadding(pad, pad, pad, pad);

        TextView bell = new TextView(this);
        bell.setText("\uD83D\uDD14");
        bell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        bell.setGravity(Gravity.CENTER);
        box.addView(bell);

        TextView title = new TextView(this);
        // A null sender is formatted as an empty string.
        title.setText(getString(R.string.ring_title, lastFrom == null ? "" : lastFrom));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(8));
        box.addView(title);

        TextView body = new TextView(this);
        // A null or empty message falls back to the default text.
        body.setText(lastText == null || lastText.isEmpty()
            ? getString(R.string.ring_default_text) : lastText);
        body.setTextColor(Color.WHITE);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        body.setGravity(Gravity.CENTER);
        box.addView(body);

        Button found = new Button(this);
        found.setText(R.string.found_button);
        found.setAllCaps(false);
        found.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        found.setTextColor(Color.parseColor("#E0592A"));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(40));
        found.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(110));
        lp.topMargin = dp(48);
        found.setLayoutParams(lp);
        found.setOnClickListener(v -> {
            RingService.found(this);
            finish();
        });
        box.addView(found);

        setContentView(box);
    }

    @Override
    protected void onDestroy() {
        // Clears only if the reference still points here, so a newer screen created before this
        // one is destroyed stays reachable by closeIfOpen.
        if (open.get() == this) open.clear();
        super.onDestroy();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel, e.g. 110 dp at density 2.625 is 288.75, giving 289.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

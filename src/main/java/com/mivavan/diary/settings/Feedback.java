/*
 * Feedback sheet that slides up from the bottom and first asks for the user's mood. Each of the
 * three mood buttons hides the mood panel and shows its own panel of follow-up actions: rate,
 * share, user guide, community or ask a question. Most follow-ups and the empty area close the
 * sheet through finish(), which plays the slide-down exit. start() is the entry point that plays
 * the matching slide-up.
 */
package com.mivavan.diary.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivavan.about.Intents;
import com.mivavan.diary.R;
import com.mivavan.diary.util.FontFactory;

public class Feedback extends Activity implements View.OnClickListener {
    /**
     * Opens with a slide-up and no exit animation for the caller, which pairs with the slide-down
     * in finish().
     */
    public static void start(Activity from) {
        Intent intent = new Intent(from, Feedback.class);
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.anim_show_slide_up, 0);
    }

    TextView mBoringText;

    @Override
    public void finish() {
        super.finish();
        // Setting the transition after super.finish() gives every close path, including back and
        // the action buttons, the same exit animation.
        overridePendingTransition(0, R.anim.anim_hide_slide_down);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish() so it also gets the slide-down.
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_hollow_space) {
            finish();

        } else if (id == R.id.btn_fb_happy) {
            // reveal ui rate and share
            findViewById(R.id.layout_fb_feeling).setVisibility(View.GONE);
            findViewById(R.id.layout_fb_happy).setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_fb_confuse) {
            // reveal ui confusing
            findViewById(R.id.layout_fb_feeling).setVisibility(View.GONE);
            findViewById(R.id.layout_fb_confuse).setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_fb_unhappy) {
            // reveal ui not happy with app
            findViewById(R.id.layout_fb_feeling).setVisibility(View.GONE);
            findViewById(R.id.layout_fb_unhappy).setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_fb_rate) {
            try {
                // The market URI opens the store page for this app's own package. If no activity
                // can handle it, the exception is swallowed before finish(), so the sheet stays
                // open.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="
                        + getPackageName()));
                startActivity(intent);
                finish();
            } catch (Throwable t) {
            }

        } else if (id == R.id.btn_fb_tell_friend) {
            // The share text is the share message, then a space, then the store link built from
            // the package name.
            String shareBody = getString(R.string.share_app_msg)+" "+ getString(R.string.common_market_app_pattern,getPackageName());
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // The sheet closes before the share chooser is launched.
            finish();
            startActivity(sharingIntent);

        } else if (id == R.id.btn_fb_user_guide_confuse || id==R.id.btn_fb_user_guide_unhappy) {
            Intents.openMivaVanSupport(this);
            finish();
        } else if (id == R.id.btn_fb_community_confuse || id == R.id.btn_fb_suggestion) {
            // The URL comes from a string resource and is opened with the application context
            // rather than the activity.
            Intents.openUrl(getApplicationContext(), R.string.googleplus_url);
            finish();
        } else if (id == R.id.btn_fb_ask_question_confuse || id==R.id.btn_fb_ask_question_unhappy) {
            Intents.openMivaVanSupport(this);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate() and setContentView() so that it applies when
        // the window and views are built.
        FontFactory.attach(this);
        setTheme(R.style.lib_theme_feedback);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.layout_hollow_space).setOnClickListener(this);
        findViewById(R.id.btn_fb_happy).setOnClickListener(this);
        findViewById(R.id.btn_fb_confuse).setOnClickListener(this);
        findViewById(R.id.btn_fb_unhappy).setOnClickListener(this);

        findViewById(R.id.btn_fb_rate).setOnClickListener(this);
        findViewById(R.id.btn_fb_tell_friend).setOnClickListener(this);
        findViewById(R.id.btn_fb_user_guide_confuse).setOnClickListener(this);
        findViewById(R.id.btn_fb_user_guide_unhappy).setOnClickListener(this);
        findViewById(R.id.btn_fb_community_confuse).setOnClickListener(this);
        findViewById(R.id.btn_fb_ask_question_confuse).setOnClickListener(this);
        findViewById(R.id.btn_fb_ask_question_unhappy).setOnClickListener(this);
        findViewById(R.id.btn_fb_suggestion).setOnClickListener(this);
        mBoringText = (TextView) findViewById(R.id.text_fb_boring_text);

    }

}

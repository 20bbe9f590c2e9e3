/*
 * Shows a one-time swipe hint in the editor theme, with the touch icon tinted in the theme's main
 * colour. The hint is marked as not to be shown again both when OK is pressed and whenever the
 * activity is destroyed, so leaving by back also counts.
 */
package com.mivavan.diary.activity;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.mivavan.diary.R;
import com.mivavan.diary.theme.ThemeManager;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.util.ThemeUtil;

public class HintSwipeActivity extends Activity {
	Config mConf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, and the no-title feature before
		// setContentView, or neither takes effect.
		prepareTheme();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super .onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint_swipe);
		mConf = Config.get(this);
		findViewById(R.id.ok_hint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mConf.setShowHint(false);
				finish();
			}
		});
		ImageView touch = (ImageView) findViewById(R.id.touch);
		int color = ThemeUtil.getColor(this, R.attr.diaryColorMain);
		// MULTIPLY blends the colour with the icon's pixels, so transparent areas of the icon stay
		// transparent.
		touch.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}
	
	
	@Override
	protected void onDestroy() {
		mConf.setShowHint(false);
		super.onDestroy();
	}
	
	protected void prepareTheme() {
		ThemeManager.init(this);
		setTheme(ThemeManager.get().getEditorThemeStyle());
	}
}

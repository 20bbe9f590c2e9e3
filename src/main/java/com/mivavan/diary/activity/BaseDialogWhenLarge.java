/*
 * Makes an activity appear as a dimmed floating window when the resources mark the screen as
 * large. The window is sized from the display once the base theme has been prepared.
 */
package com.mivavan.diary.activity;

import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.mivavan.diary.R;

public class BaseDialogWhenLarge extends BaseActivity {

	@Override
	protected void makeTintSystemBar(BaseActivity activity) {
		inject(this, true);
	}

	@Override
	protected void prepareTheme() {
		super.prepareTheme();
		// This runs after the parent's theme setup, so the window attributes set here apply on top
		// of it.
		showAsPopup();
	}

	void showAsPopup() {
		if (getResources().getBoolean(R.bool.large_screen)) {
			WindowManager manager = getWindowManager();
			Display display = manager.getDefaultDisplay();
			int width;
			int height;
			Point outSize = new Point();
			display.getSize(outSize);
			width = outSize.x;
			height = outSize.y;
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// The width is 90% of the display width, capped at 960 pixels; a 1200-pixel-wide
			// display gives min(1080, 960) = 960.
			params.width = Math.min((9 * width) / 10, 960);
			// The height follows the same rule with a cap of 1024; an 800-pixel-high display gives
			// 720.
			params.height = Math.min((9 * height) / 10, 1024);
			params.alpha = 1.0f;
			params.dimAmount = 0.75f;
			window.setAttributes(params);
		}
	}

}

/*
 * Base activity that ties optional ads to the activity lifecycle and records a screen view on each
 * start. Every ad hook here returns false or null, so nothing ad-related runs unless a subclass
 * overrides isShowBannerAd, isShowInterstitialAd, getInterstitialAdId or hasInAppPurchaseAd. When
 * the banner is enabled, it is set up in setContentView and then paused, resumed and destroyed
 * along with the activity.
 */
package com.mivavan.about.ui;

import android.os.Bundle;
import android.support.v7.bck;
import android.support.v7.bcm;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.mivavan.about.R;
import com.mivavan.analytics.Analytics;
import com.mivavan.util.LocaleUtil;

import org.dalritro.ad.AdUtil;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Does nothing unless interstitials are enabled and getInterstitialAdId returns a non-empty
	 * id, so the null default blocks the call.
	 */
	private void initInterstitialAd(String adUnit) {
		if (isShowInterstitialAd()) {
			if (!TextUtils.isEmpty(getInterstitialAdId())) {
				bck
						.a(this,
								adUnit, 100);
			}
		}
	}

	protected String getInterstitialAdId() {
		return null;
	}

	private bcm getInAppPurchaseCallback() {
		return null;
	}

	protected boolean hasInAppPurchaseAd() {
		return false;
	}

	protected boolean isShowBannerAd() {
		return false;
	}

	protected boolean isShowInterstitialAd() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is applied before super.onCreate so the activity is created with it already
		// in place.
		LocaleUtil.setLocale(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isShowBannerAd())
			AdUtil.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isShowBannerAd())
			AdUtil.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isShowBannerAd())
			AdUtil.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sendScreen(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (isShowBannerAd())
			AdUtil.setup(this,
					R.id.ad_container);
		if (isShowInterstitialAd()) {
			initInterstitialAd(getInterstitialAdId());
			if (hasInAppPurchaseAd()) {
				bck
						.a(this, getInAppPurchaseCallback());
			}
		}
	}
}

/*
 * Answers whether premium is unlocked from a config flag or two purchase keys, and keeps an
 * uploaded premium value in step with the purchase state. recheckUpgrade hands one callback to the
 * gm calls for both keys; the callback compares the current premium string with the value stored
 * in preferences and triggers an update through TaskService when they differ.
 */
package com.mivavan.diary.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.gm;

import com.mivavan.diary.activity.PremiumActivity;
import com.mivavan.diary.core.Config;
import com.mivavan.diary.service.TaskService;
import com.mivavan.util.PrefUtils;

public class IapUtil {
	public static String IAP_YEARLY = "iap_yearly";
	public static String IAP_PREMIUM = "iap_premium";
	
	/**
	 * Returns IAP_PREMIUM when either key passes the gm.a check, else an empty string, which
	 * matches the empty default used for the stored value.
	 */
	public static String getPremiumString(final Context context) {
		if (gm.a(context, IAP_PREMIUM))
			return IAP_PREMIUM;
		else if (gm.a(context, IAP_YEARLY))
			return IAP_PREMIUM;
		else
			return "";
	}

	public static boolean isPremium(Context context) {
		try {
			if (Config.get(context).isPrePremium()) {
				return true;
			}

			if (gm.a(context, IAP_YEARLY))
				return true;
			else if (gm.a(context, IAP_PREMIUM)) {
				return true;
			}

		} catch (Throwable e) {
			// Any error is reported and treated as not premium.
			FabricHelper.report(context, "isPremium can not check", e);
		}
		return false;
	}
	
	public static void recheckUpgrade(final Context context) {
		try {
			Runnable onPurchaseChousen = new Runnable() {
				@Override
				public void run() {
					String uploaded = PrefUtils.getString(context, "upload_premium_value", "");
					String has = getPremiumString(context);
					// With no purchase and nothing uploaded both sides are empty, so no update is
					// sent; a run that finds the value unchanged does nothing.
					if (has != null && !has.equals(uploaded)) {
						TaskService.updatePremiumKey(context);
					}
				}
			};
			
			gm.b(context, onPurchaseChousen, IAP_YEARLY);
			gm.a(context, onPurchaseChousen, IAP_PREMIUM);
		} catch (Throwable e) {
			FabricHelper.report(context, "recheckUpgrade fail", e);
		}
	}
	
	public static void requestPremiumUpgrade(Context context) {
		if (context != null)
			context.startActivity(new Intent(context, PremiumActivity.class));

	}
}

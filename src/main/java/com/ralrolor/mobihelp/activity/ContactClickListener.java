package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * "My conversations" opens the ticket list, "contact us" the feedback form; both go to the
 * external support page when the account hands support to one.
 */
class ContactClickListener implements View.OnClickListener {

	private final SolutionArticleListActivity activity;

	ContactClickListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.getSettings().isExternalSupportEnabled()) {
			MobihelpUtils.openExternalSupport(activity);
		} else if (v.getId() == R.id.mobihelp_support_my_conversations_group) {
			activity.startActivity(new Intent(activity, TicketListActivity.class));
		} else {
			activity.startActivity(new Intent(activity, FeedbackActivity.class));
		}
	}
}

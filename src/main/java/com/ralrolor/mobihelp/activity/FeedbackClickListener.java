package com.ralrolor.mobihelp.activity;

import android.view.View;

/**
 * Opens the feedback form from the empty ticket list.
 */
class FeedbackClickListener implements View.OnClickListener {

	private final TicketListActivity activity;

	FeedbackClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openFeedback();
	}
}

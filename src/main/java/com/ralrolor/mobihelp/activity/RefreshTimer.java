package com.ralrolor.mobihelp.activity;

import android.os.CountDownTimer;

/**
 * Asks for the conversation's ticket again at every tick until the total time is over.
 */
class RefreshTimer extends CountDownTimer {

	private final ConversationActivity activity;

	private final long millisInFuture;

	private final long firstDelay;

	RefreshTimer(ConversationActivity activity, long millisInFuture, long countDownInterval, long firstDelay) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
		this.millisInFuture = millisInFuture;
		this.firstDelay = firstDelay;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (millisInFuture - millisUntilFinished < firstDelay) {
			return;
		}
		activity.submitTicketRequest();
	}

	@Override
	public void onFinish() {
	}
}

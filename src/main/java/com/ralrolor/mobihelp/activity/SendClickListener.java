/*
 * Takes the trimmed reply, builds a TicketRequest for the activity's ticket, hands it to the
 * Dispatcher and clears the input; nothing is sent unless both checks pass.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.service.dispatcher.Dispatcher;
import com.ralrolor.mobihelp.service.model.TicketRequest;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Sends the typed reply to the ticket of the conversation; blank text is not sent.
 */
class SendClickListener implements View.OnClickListener {

	private final ConversationActivity activity;

	SendClickListener(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.isReplyNotBlank() && MobihelpUtils.checkConnection(activity, true)) {
			TicketRequest request = new TicketRequest();
			request.setTicketId(activity.ticketId);
			request.setReply(activity.replyText.getText().toString().trim());
			Dispatcher.dispatch(activity, request);
			// Cleared only after dispatch, so a second tap cannot send the same text.
			activity.replyText.setText("");
		}
	}
}

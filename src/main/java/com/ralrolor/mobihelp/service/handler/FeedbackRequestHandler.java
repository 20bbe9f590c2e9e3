/*
 * Turns a feedback request into a new server ticket: it posts the fields that are set and stores
 * the ticket that comes back. It then broadcasts the ticket's id, description and creation time,
 * followed by a list-updated notice.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.model.FeedbackRequest;
import com.ralrolor.mobihelp.service.model.ServiceResult;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a ticket with the feedback, stores it and answers with its id, description and time.
 */
class FeedbackRequestHandler extends RequestHandler {

	FeedbackRequestHandler(Context context, ServiceRequest request, AppSettings settings) {
		super(context, request, settings);
	}

	@Override
	public void process(Intent intent) throws RequestException {
		FeedbackRequest feedback = (FeedbackRequest) request;
		try {
			JSONObject body = new JSONObject();
			for (String key : new String[] { "name", "email", "subject", "description" }) {
				// putOpt skips null values, so fields left unset, such as an omitted name or
				// email, are not sent at all.
				body.putOpt(key, feedback.get(key));
			}
			JSONObject ticket = call("POST", "tickets", body).getJSONObject("ticket");
			store().saveTicket(ticket);
			JSONObject data = new JSONObject();
			// getString throws when the answer lacks id, description or created_at, and that
			// surfaces as a RequestException named ticket.
			data.put("ticket_id", ticket.getString("id"));
			data.put("ticket_desc", ticket.getString("description"));
			data.put("tickt_time", ticket.getString("created_at"));
			// The ticket is stored before these broadcasts, so a list reloaded on the second one
			// already contains it.
			broadcast("com.ralrolor.mobihelp.actions.TicketResponseAction", new ServiceResult(0, data));
			broadcast("com.ralrolor.mobihelp.actions.TicketListUpdatedAction", null);
		} catch (JSONException e) {
			throw new RequestException("ticket", e);
		}
	}
}

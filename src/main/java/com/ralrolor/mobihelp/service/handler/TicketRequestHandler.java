/*
 * Brings tickets from the server into the store. With no ticket id, which means a RetryRequest or
 * a TicketRequest without one, it saves every ticket in the list. Otherwise it posts the reply, if
 * one is set, and then fetches that one ticket again.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.model.TicketRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a reply when there is one, then fetches the ticket with its conversation (or all the
 * user's tickets when no ticket id is given) into the store.
 */
class TicketRequestHandler extends RequestHandler {

	TicketRequestHandler(Context context, ServiceRequest request, AppSettings settings) {
		super(context, request, settings);
	}

	@Override
	public void process(Intent intent) throws RequestException {
		String ticketId = request instanceof TicketRequest ? ((TicketRequest) request).getTicketId() : null;
		boolean changed = false;
		if (ticketId == null) {
			JSONArray tickets = call("GET", "tickets", null).optJSONArray("tickets");
			for (int i = 0; tickets != null && i < tickets.length(); i++) {
				// |= does not short-circuit, so every ticket is saved even after one has reported
				// a change.
				changed |= store().saveTicket(tickets.optJSONObject(i));
			}
		} else {
			String reply = ((TicketRequest) request).getReply();
			if (reply != null) {
				try {
					// The reply is posted before the fetch so the fetched conversation can include
					// it. A failed post throws and skips the fetch.
					call("POST", "tickets/" + ticketId + "/notes", new JSONObject().put("body", reply));
				} catch (JSONException e) {
					throw new RequestException("reply", e);
				}
			}
			changed = store().saveTicket(call("GET", "tickets/" + ticketId, null).optJSONObject("ticket"));
		}
		// A list fetch always broadcasts, and a single-ticket fetch broadcasts only when something
		// new was stored.
		if (changed || ticketId == null) {
			broadcast("com.ralrolor.mobihelp.actions.TicketListUpdatedAction", null);
		}
	}
}

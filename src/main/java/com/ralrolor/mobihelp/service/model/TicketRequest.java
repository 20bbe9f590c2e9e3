package com.ralrolor.mobihelp.service.model;

import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Fetch one ticket and its conversation (after sending a reply, when one is set), or with no
 * ticket id the list of the user's tickets.
 */
public class TicketRequest extends ServiceRequest {

	public void setTicketId(String ticketId) {
		data.putString("ticketId", ticketId);
	}

	public String getTicketId() {
		return data.getString("ticketId");
	}

	public void setReply(String reply) {
		data.putString("reply", reply);
	}

	public String getReply() {
		return data.getString("reply");
	}
}

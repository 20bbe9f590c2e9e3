package com.ralrolor.mobihelp.service.model;

import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Open a ticket with the user's feedback; name and email are optional.
 */
public class FeedbackRequest extends ServiceRequest {

	public void setName(String name) {
		data.putString("name", name);
	}

	public void setEmail(String email) {
		data.putString("email", email);
	}

	public void setSubject(String subject) {
		data.putString("subject", subject);
	}

	public void setDescription(String description) {
		data.putString("description", description);
	}

	public String get(String key) {
		return data.getString(key);
	}
}

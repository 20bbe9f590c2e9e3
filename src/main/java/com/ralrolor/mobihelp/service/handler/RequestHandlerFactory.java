/*
 * Maps each request kind to a handler by its runtime class, passing the shared context and
 * settings through.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.model.FeedbackRequest;
import com.ralrolor.mobihelp.service.model.InitRequest;
import com.ralrolor.mobihelp.service.model.TicketRequest;
import com.ralrolor.mobihelp.service.request.RetryRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.util.AppSettings;

/**
 * Picks the handler for a request kind; null for a kind it does not know.
 */
public class RequestHandlerFactory {

	public static RequestHandler create(Context context, Intent intent, ServiceRequest request, AppSettings settings) {
		if (request instanceof InitRequest) {
			return new InitRequestHandler(context, request, settings);
		} else if (request instanceof SyncRequest) {
			return new SyncRequestHandler(context, request, settings);
		} else if (request instanceof FeedbackRequest) {
			return new FeedbackRequestHandler(context, request, settings);
		} else if (request instanceof TicketRequest || request instanceof RetryRequest) {
			// RetryRequest carries no ticket id, so TicketRequestHandler treats it as a fetch of
			// the whole ticket list.
			return new TicketRequestHandler(context, request, settings);
		}
		// Any other class, a bare ServiceRequest included, gets null, which the caller must check
		// before calling process.
		return null;
	}
}

package com.ralrolor.mobihelp.service.dispatcher;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Hands a request to MobihelpService, which runs requests one after the other off the main thread.
 */
public class Dispatcher {

	public static Intent intent(Context context, ServiceRequest request) {
		return new Intent(context, MobihelpService.class).putExtra("MobihelpServiceRequest", request);
	}

	public static void dispatch(Context context, ServiceRequest request) {
		context.startService(intent(context, request));
	}
}

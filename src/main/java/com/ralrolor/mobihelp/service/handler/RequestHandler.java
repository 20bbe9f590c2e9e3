/*
 * Base for the service's request handlers. It holds the context, the request and the settings, and
 * registers the app with the server when no access token is saved. It also offers helpers for the
 * HTTP JSON call, the local store and local broadcasts. Subclasses use call for server work, store
 * for persistence and broadcast to tell in-process listeners the outcome.
 */
package com.ralrolor.mobihelp.service.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.db.MobihelpDatabase;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.model.ServiceResult;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Carries out one request against the helpdesk server (JSON over HTTP under <server>/mobihelp/,
 * access token in the header X-Access-Token). process() makes sure the app has access,
 * process(Intent) does the request's own work and broadcasts its outcome.
 */
public abstract class RequestHandler {

	protected final Context context;
	protected final ServiceRequest request;
	protected final AppSettings settings;

	RequestHandler(Context context, ServiceRequest request, AppSettings settings) {
		this.context = context;
		this.request = request;
		this.settings = settings;
	}

	public void process() throws RequestException {
		// An empty saved token means the app is not registered, and a non-empty one skips the
		// round trip. If the answer lacks access_token, optString stores an empty one and the next
		// request registers again.
		if (settings.getAccessToken().isEmpty()) {
			JSONObject body = new JSONObject();
			try {
				body.put("app_key", settings.getAppKey()).put("app_secret", settings.getAppSecret());
			} catch (JSONException e) {
				throw new RequestException("register", e);
			}
			// This call itself sends the empty token in X-Access-Token.
			JSONObject access = call("POST", "register", body);
			settings.setAccess(access.optString("account_id"), access.optString("access_token"));
		}
	}

	public abstract void process(Intent intent) throws RequestException;

	protected MobihelpDatabase store() {
		return MobihelpDatabase.get(context);
	}

	protected void broadcast(String action, ServiceResult result) {
		Intent intent = new Intent(action);
		// A null result sends only the action, with no extra.
		if (result != null) {
			intent.putExtra("MobihelpServiceResult", result);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Sends body (or nothing when null) to <server>/mobihelp/<path> and returns the JSON answer. */
	protected JSONObject call(String method, String path, JSONObject body) throws RequestException {
		String server = MobihelpConfig.INSTANCE.getDomain();
		// A configured domain wins, and the saved server URL is used when it is null or empty.
		if (server == null || server.isEmpty()) {
			server = settings.getServerUrl();
		}
		if (!server.startsWith("http://") && !server.startsWith("https://")) {
			// A bare host gets https, and a value that already has a scheme is kept.
			server = "https://" + server;
		}
		HttpURLConnection connection = null;
		try {
			// Trailing slashes are stripped, so exactly one slash joins the server to mobihelp. A
			// server ending in two slashes, with path tickets, still ends in /mobihelp/tickets.
			connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/mobihelp/" + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			connection.setRequestProperty("X-Access-Token", settings.getAccessToken());
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// Status 400 and above reads the error stream, which may be null, and then the body
			// stays empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			connection.disconnect();
			if (code >= 400) {
				// An error reply becomes an IOException carrying the status and body, and it is
				// wrapped below like network and JSON failures.
				throw new IOException("HTTP " + code + " " + bytes.toString("UTF-8"));
			}
			// An empty or non-JSON success body throws JSONException, which is also reported as a
			// RequestException named by method and path.
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			throw new RequestException(method + " " + path, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

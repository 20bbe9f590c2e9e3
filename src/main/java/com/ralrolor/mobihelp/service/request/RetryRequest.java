package com.ralrolor.mobihelp.service.request;

/**
 * Sent when the network comes back: fetch the user's tickets again.
 */
public class RetryRequest extends ServiceRequest {
}

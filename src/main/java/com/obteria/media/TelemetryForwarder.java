package com.obteria.media;

/**
 * Telemetry callback registered with the native agent. It lets the app's callback claim each
 * request first.
 */
class TelemetryForwarder extends CallbackInvoker {
	final ActiveCloakAgent agent;
	final LicenseRequestCallback sink;

	TelemetryForwarder(ActiveCloakAgent agent, LicenseRequestCallback sink) {
		this.agent = agent;
		this.sink = sink;
	}

	/**
	 * The request is always tagged as telemetry with a fixed plain-text header; the incoming type
	 * is ignored.
	 */
	@Override
	void invoke(long handle, Object context, String type, String url,
			byte[] content) throws DownloadException {
		/*
		 * Only forward this call into the native library if the callback did not handle the request itself.
		 */
		if (!this.sink.onLicenseRequest(RequestType.TelemetryRequest, "Content-Type: text/plain\r\n", url, content)) {
			try {
				// Handle goes back unchanged so the native side can match the reply to its
				// request.
				ActiveCloakAgent.nativeBridge.sendNative(handle, "Content-Type: text/plain\r\n", url, content);
			}
			catch (PlayerException e) {
				throw e;
			}
		}
	}
}

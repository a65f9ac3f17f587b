package com.obteria.media;

/**
 * License request hook for downloads. The app's callback may answer the request first.
 */
class LicenseForwarder extends CallbackInvoker {
	final DownloadManager2 manager;
	final LicenseRequestCallback sink;

	LicenseForwarder(DownloadManager2 manager, LicenseRequestCallback sink) {
		this.manager = manager;
		this.sink = sink;
	}

	@Override
	void invoke(long handle, Object context, String type, String url,
			byte[] content) throws DownloadException {
		/*
		 * Only forward this call into the native library if the callback did not handle the request itself.
		 */
		if (!this.sink.onLicenseRequest(RequestType.LicenseAcquisition, type,
				url, content)) {
			try {
				manager.downloadEngine.invoke(handle, type, url, content);
			} catch (PlayerException e) {
				throw e;
			}
		}
	}
}

package com.obteria.media;

/**
 * Same behaviour as LicenseForwarder: the app callback gets the first chance to answer.
 */
class LicenseForwarder2 extends CallbackInvoker {
	final DownloadManager2 manager;
	final LicenseRequestCallback sink;

	LicenseForwarder2(DownloadManager2 manager, LicenseRequestCallback sink) {
		this.manager = manager;
		this.sink = sink;
	}

	@Override
	void invoke(long handle, Object context, String type, String url,
			byte[] content) throws PlayerException {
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

package com.obteria.media;

/**
 * License hook for the player. It also stores the first native handle it sees in the player
 * config.
 */
class TimedTelemetryForwarder extends CallbackInvoker {
    final ActiveCloakMediaPlayer config;
    final LicenseRequestCallback sink;

    TimedTelemetryForwarder(ActiveCloakMediaPlayer config, LicenseRequestCallback sink) {
        this.config = config;
        this.sink = sink;
    }

    @Override
    public void invoke(long context, Object handle, String type, String url,
            byte[] content) throws DownloadException {
        // Capture the handle on the first call.
        if (config.handle == 0)
            config.handle = context;
        /*
         * Only forward this call into the native library if the callback did not handle the request itself.
         */
        if (!this.sink.onLicenseRequest(RequestType.LicenseAcquisition, type, url, content)) {
            try {
                config.settings.invoke(context, type, url, content);
            } catch (PlayerException e) {
                // propagate any exception the processor might have
                throw e;
            }
        }
    }
}

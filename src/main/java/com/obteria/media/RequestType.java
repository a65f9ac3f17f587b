package com.obteria.media;

public enum RequestType {
    /**
     * A license acquisition request.
     */
    LicenseAcquisition,
    /**
     * An acknowledgement for license delivery.
     */
    LicenseAck,
    /**
     * A secure clock update request.
     */
    SecureClockUpdate,
    /**
     * A telemetry request.
     */
    TelemetryRequest
}

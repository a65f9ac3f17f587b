package com.obteria.media;

/**
 * Implemented by the application to answer license and telemetry requests made while a stream is
 * open.
 */
public interface LicenseRequestCallback {
    /**
     * The callback for handling and responding to all licensing requests.
     *
     * @param requestType       The type of request. One of: LicenseAcquisition, LicenseAck, SecureClockUpdate, TelemetryRequest
     * @param licenseProviderUrl   The Provider url
     * @param contentId            The Content ID
     * @param providerRequest   The Provider Request Blob
     * @return The result of handling the request.
     * @throws DownloadException Thrown when the request cannot be handled.
     */
    boolean onLicenseRequest(RequestType requestType, String licenseProviderUrl, String contentId, byte[] providerRequest) throws DownloadException;
}

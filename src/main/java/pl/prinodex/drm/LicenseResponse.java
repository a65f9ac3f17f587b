package pl.prinodex.drm;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.license.BaseLicense;

/**
 * Licence reply of the DRM licence server, as read by LegacyLicenseParser: the decoded licence
 * bytes, the buy URL and the entries of the "qualities" list (kept through addError).
 */
public class LicenseResponse extends BaseLicense {

    private String errorDescription;
    /**
     * getLicenseData returns this same array, so callers share it with this object.
     */
    private byte[] licenseData;
    private String buyUrl;
    /**
     * This starts empty and only grows, in the order addError is called, with duplicates kept.
     */
    private List<String> errors = new ArrayList<String>();

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public byte[] getLicenseData() {
        return licenseData;
    }

    public void setLicenseData(byte[] licenseData) {
        this.licenseData = licenseData;
    }

    public void setBuyUrl(String buyUrl) {
        this.buyUrl = buyUrl;
    }

    public void addError(String error) {
        errors.add(error);
    }
}

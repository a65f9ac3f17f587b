/*
 * Holds the parsed license server reply on top of BaseLicense. JsonResponseParser fills it, and
 * the request providers read it. Error text, id, sell model, server license id and timestamps are
 * set through inherited BaseLicense setters.
 */
package pl.prinodex.license2;

import pl.prinodex.adapter.advert.PlayerConfig;
import pl.prinodex.license.BaseLicense;

public class LicenseResponse extends BaseLicense {
	private int errorCode;
	/**
	 * Stores the error description; setErrorDescription and getErrorDescription both use it.
	 */
	private String status2;
	private String text;
	private String customParams;
	private String licenseData;
	private PlayerConfig licenseModel;

	@Override
	public void setErrorDescription(String errorDescription) {
		this.status2 = errorDescription;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setCustomParams(String customParams) {
		this.customParams = customParams;
	}

	/**
	 * Despite the parameter name, this fills text, not the error description.
	 */
	public void setText(String errorDescription) {
		this.text = errorDescription;
	}

	public void setLicenseData(String licenseData2Generic) {
		this.licenseData = licenseData2Generic;
	}

	public void setLicenseModel(PlayerConfig licenseModel) {
		this.licenseModel = licenseModel;
	}

	@Override
	public String getErrorDescription() {
		return status2;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getCustomParams() {
		return customParams;
	}

	public String getText() {
		return text;
	}

	public String getLicenseData() {
		return licenseData;
	}

	public PlayerConfig getLicenseModel() {
		return licenseModel;
	}
}

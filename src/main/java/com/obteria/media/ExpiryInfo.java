package com.obteria.media;

import java.util.Date;

/**
 * Class for providing DRM license expiry information.
 *
 */
public class ExpiryInfo {

	/** The value of the validity flag */
	private boolean valid = false;

	/** The value of the expiry date */
	private Date expiry;

	public ExpiryInfo() {
	}

	/**
	 * Create an ExpiryInfo value object
	 * 
	 * @param validFlag
	 * 		value of the validity flag
	 * @param expiryDate
	 * 		the expiry date in seconds since January 1, 1970 UTC
	 * 
	 */
	ExpiryInfo(boolean validFlag, int expiryDate) {
		valid = validFlag;
		// Converts seconds to milliseconds in long arithmetic, because int arithmetic would
		// overflow. For example, 1700000000 becomes 1700000000000 ms.
		expiry = new Date((long) expiryDate * 1000L);
	}

	/**
	 * Exposes the value of the validity flag.
	 * 
	 * @return valid
	 * 		the value of the validity flag
	 */
	public boolean getValid() {
		return valid;
	}

	/**
	 * Exposes the value of the expiry date.
	 * 
	 * @return expiry
	 * 		the value of the expiry date.
	 */
	public Date getExpiry() {
		return expiry;
	}
}

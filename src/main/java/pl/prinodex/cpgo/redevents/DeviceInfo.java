package pl.prinodex.cpgo.redevents;

import android.os.Build;

import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class DeviceInfo {
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		String str = Build.MANUFACTURER;
		// Whitespace is removed from manufacturer, hardware and model, for example "Pixel 7"
		// becomes "Pixel7".
		str = str.replaceAll("\\s", "");
		
		return str;
	}

	public static String getHardware() {
		// HARDWARE needs API level 8; older devices get a fixed placeholder.
		String str = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO ? android.os.Build.HARDWARE : "hardware_unknown_android_api_7";
		str = str.replaceAll("\\s", "");
		
		return str;
	}

	public static String getModel() {
		return Build.MODEL.replaceAll("\\s", "");
	}
	
    public static String getDeviceType() {
        return ScreenUtils.isTablet() ? "tablet" : "phone";
    }
    
    /**
     * Makes it 0, 1 or 2 in accordance with normalized codes for content type.
     *
     * @param code
     * @return the content type code normalized to a value accepted by redevents
     */
	public static int normalizeCode(int code) {
		int finalCode = 1;

		switch (code) {
			case 0 : 
				finalCode = 0;
				break;
			case 1 : 
				finalCode = 1;
				break;
			case 7 : 
				finalCode = 2;
				break;

	    }
		    
		return finalCode;
	}

}

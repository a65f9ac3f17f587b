/*
 * Groups fixed integer resource identifiers into nested holder classes whose private constructors
 * prevent instantiation.
 */
package pl.prinodex.gmapi;

public final class Resources2 {
	private Resources2(){};
	
	public static final class Strings {
		private Strings(){};
		
        public static final int app_name = 2131623988;
	}
	
	public static final class Booleans {
		private Booleans(){};
		
        public static final int isTablet = 2131034118;
	}
}

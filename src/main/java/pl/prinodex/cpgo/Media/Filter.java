/*
 * A serializable filter option with a name, a value, a code and a selection flag.
 */
package pl.prinodex.cpgo.Media;

import java.io.Serializable;

public class Filter implements Serializable{

	public static final long SERIAL_VERSION = 0L;

	public String name;
	public String value;
	public String code;
	/**
	 * Marked transient, so Java serialization leaves navigation out and a deserialized Filter has
	 * it null.
	 */
	public transient Navigation navigation;
	public boolean selected;
	
	public Filter(){
	}
	
	public Filter(String name, String value, String code){
		this.name = name;
		this.value = value;
		this.code = code;
	}

	@Override
	public boolean equals(Object o) {
		
		if(o == this) {
			return true;
		}
		
		if(o instanceof Filter)
		{
		    Filter that = (Filter)o;
		    
		    // Compares name, value and code; a null field on this object throws
		    // NullPointerException.
		    return
		    	this.name.equals(that.name) &&
		    	this.value.equals(that.value) &&
		    	this.code.equals(that.code);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		
		if(code != null){
			try{
				// A numeric code is its own hash; for example "15" hashes to 15. Other codes fall
				// back to the identity hash.
				return Integer.parseInt(code);
			}catch(NumberFormatException e){
			}
		}
		
		return super.hashCode();
	}
}

/*
 * Receives player metadata as a map from tag names to raw bytes, posts each cover-art tag to the
 * UI thread for display, and forwards the unchanged metadata object to the engine's listener.
 */
package com.obteria.media;

import android.app.Activity;

import java.util.HashMap;
import java.util.Set;

class MetadataListener implements ObteriaAndroidPlayerAPI.OnMetadataListener {
	
	final ObteriaPlayerEngine engine;
	
	MetadataListener(ObteriaPlayerEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onMetadata(ObteriaAndroidPlayerAPI player, Object metadataObject) {
		// The overlay view's context must be an Activity, or this cast throws.
		Activity self = (Activity) engine.imageOverlayView.getContext();	
		
		//Extract the metadata content onto a string
		HashMap<String,byte[]> metadata = (HashMap<String,byte[]>) metadataObject;
		Set<String> keys;
		String metadataStr = new String("");
		if( metadata != null ) {
			keys = metadata.keySet();
		    
			for( String key: keys ){
		    	
				//Insert image for cover art metadata
				if( key.contentEquals("APIC") || key.contentEquals("PIC") ) {
					// Both APIC and PIC keys count as cover art; each matching key posts its own
					// image setter.
					self.runOnUiThread(new ImageSetter(this, metadata, key));
					metadataStr += "\tTAG = " + key + ", \tVAL = [image]\n";
				}
				else metadataStr += "\tTAG = " + key + ", \tVAL = " + new String(metadata.get(key)) + "\n";
		    }
		}
		
		engine.eventListener.onMetadata(metadataObject);
	}

}

/*
 * Decodes the image bytes stored under one metadata key into a bitmap and shows it in the engine's
 * overlay view; MetadataListener posts it with runOnUiThread because Android views may only be
 * changed from the UI thread.
 */
package com.obteria.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

class ImageSetter implements Runnable {

	final MetadataListener owner;
	final HashMap<String,byte[]> metadata;
	final String key;
	
	ImageSetter(MetadataListener owner, HashMap<String,byte[]> metadata, String key) {
		this.owner = owner;
		this.metadata = metadata;
		this.key = key;
	}
	
	@Override
	public void run() {
		byte[] imageRaw = metadata.get(key);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageRaw, 0, imageRaw.length);
		owner.engine.imageOverlayView.setImageBitmap(bitmap);
	}
	
}

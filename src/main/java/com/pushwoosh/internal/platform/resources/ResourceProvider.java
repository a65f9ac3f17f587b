/*
 * Declares the resource queries other code uses. getConfiguration2 and getDisplayMetrics2 may
 * return null, and getValue2 fills a TypedValue that the caller supplies instead of returning a
 * new one.
 */
package com.pushwoosh.internal.platform.resources;

import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public interface ResourceProvider {

	float getDimension2(int id);

	int getIdentifier2(String name, String defType);

	@Nullable
	Configuration getConfiguration2();

	void getValue2(int id, TypedValue outValue, boolean resolveRefs);

	@Nullable
	DisplayMetrics getDisplayMetrics2();
}

/*
 * Reads resources, configuration and display metrics through a weakly held Context. Once the
 * Context is gone, its methods return -1 or null, or leave outValue untouched.
 */
package com.pushwoosh.internal.platform.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.lang.ref.WeakReference;

public class ContextResourceProvider implements ResourceProvider {

	private final WeakReference<Context> contextRef;

	public ContextResourceProvider(@Nullable Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	@Nullable
	private Context getContext() {
		return contextRef.get();
	}

	@Override
	public float getDimension2(int id) {
		if (getContext() == null) {
			// Returned as -1.0f when no Context is available.
			return -1;
		}

		return getContext().getResources().getDimension(id);
	}

	@Override
	public int getIdentifier2(String name, String defType) {
		if (getContext() == null) {
			// getIdentifier itself returns 0 for an unknown name, so -1 here means only that no
			// Context was available.
			return -1;
		}

		// Looks the name up in the app's own package; for example, name "icon" with defType
		// "drawable" yields the id of that drawable if it exists, else 0.
		return getContext().getResources().getIdentifier(name, defType, getContext().getPackageName());
	}

	@Override
	public Configuration getConfiguration2() {
		if (getContext() == null) {
			return null;
		}

		return getContext().getResources().getConfiguration();
	}

	@Override
	public void getValue2(int id, TypedValue outValue, boolean resolveRefs) {
		if (getContext() == null) {
			// outValue is left exactly as the caller passed it.
			return;
		}

		getContext().getResources().getValue(id, outValue, resolveRefs);
	}

	@Override
	public DisplayMetrics getDisplayMetrics2() {
		if (getContext() == null) {
			return null;
		}

		return getContext().getResources().getDisplayMetrics();
	}
}

package com.obteria.media;

import android.app.Activity;
import android.widget.Toast;

/**
 * Posted by showWarning so the toast is created on the Activity's UI thread.
 */
class WarningToastRunnable implements Runnable {
	final ActiveCloakAgent agent;
	final Activity activity;

	WarningToastRunnable(ActiveCloakAgent agent, Activity ctx) {
		this.agent = agent;
		this.activity = ctx;
	}

	@Override
	public void run() {
		// Any failure is swallowed, so the warning cannot stop processing.
		try {
			Toast tst = Toast.makeText(activity, ActiveCloakAgent.warningText,
					Toast.LENGTH_LONG);
			tst.show();
		} catch (Exception ignore) {
			/*
			 * An exception may have occurred - this should not stop processing
			 * here.
			 */
		}
	}
}

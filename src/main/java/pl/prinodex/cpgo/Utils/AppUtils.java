/*
 * Static helpers shared across the app: crash reporting with extra context, device probes that
 * shell out or query the package manager, a throttled memory check, and showing or hiding
 * notification, loading and yes/no dialogs on fragment activities. Most probes cache their first
 * answer in static fields, so later calls skip the shell command or package lookup. Error and
 * feedback dialogs all go through showFeedbackDialog, which runs on the UI thread, closes any open
 * notification dialog and gives way to a visible loading dialog. Connectivity changes show or hide
 * a loading dialog, resume the request queue on reconnect and report throttled tracking events.
 */
package pl.prinodex.cpgo.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.KidMode.KidModeActivity;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.OfflineActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.LoadingDialog;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.device.DeviceInfo;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

@SuppressWarnings("unused")
public class AppUtils {

	private static final String logTag = "Utils";
	private static final boolean debugMode = false;

	public static void logError(String msg, Throwable error) {
		logErrorWithTag(msg, error, null);
	}

	/**
	 * Sends the message under the tag as a Crashlytics key, then a context line, then the
	 * exception. With Adblock Plus absent the logged line reads "null, null, null, adblock:
	 * false".
	 */
	public static void logErrorWithTag(String msg, Throwable error, String tag) {

		if(tag == null) {
			tag = "CPGO";
		}

		String customData = String.format("%s, %s, %s, %s",
				null,
				null,
				null,
				"adblock: " + isAdblockPlusInstalled());

		com.crashlytics.android.Crashlytics.setString(tag, msg);
		com.crashlytics.android.Crashlytics.log(customData);
		com.crashlytics.android.Crashlytics.logException(error);
	}

	/**
	 * Null means not looked up yet; an empty string means a lookup found nothing, so later calls
	 * return null without rereading build.prop.
	 */
	private static String cpuAbiCache;

	public static String getCpuAbi() {

		if(cpuAbiCache != null) {

			if(cpuAbiCache.equals("")) {
				return null;
			}

			return cpuAbiCache;
		}

		try {
			Process process = new ProcessBuilder()
			.command("cat", "/system/build.prop")
			.start();

			BufferedReader is = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			while ((line = is.readLine()) != null) {
				// Only the first matching line counts, and the value is the text after the first
				// "=", so "ro.product.cpu.abi=arm64-v8a" gives "arm64-v8a".
				if (line.startsWith("ro.product.cpu.abi=")) {
					cpuAbiCache = line.split("=")[1];
					return cpuAbiCache;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached on read failure or when no line matches, so the miss is remembered.
		cpuAbiCache = "";

		return null;
	}

	private static Boolean adblockInstalledCache;

	public static boolean isAdblockPlusInstalled() {

		if(adblockInstalledCache != null) {
			return adblockInstalledCache;
		}

		try {
			// A null context returns false without caching, so a later call retries once the
			// context exists.
			Context context = CpGoProcess.getInstance().getApplicationContext();
			if(context == null) {
				return false;
			}

			// Only used to see whether the package exists: an absent package throws, and the catch
			// caches false.
			context.getPackageManager().getPackageInfo("org.adblockplus.android", PackageManager.GET_ACTIVITIES);
			adblockInstalledCache = true;

		} catch (Exception e) {
			adblockInstalledCache = false;
		}

		return adblockInstalledCache;
	}

	/**
	 * These two fields throttle collectGarbageIfLow across calls: a count of skipped calls and the
	 * System.nanoTime of the last real check.
	 */
	static long lastGcNanos;
	static long gcCallCount;
	public static void collectGarbageIfLow() {

		long currentNanos = System.nanoTime();
		long elapsedMs = (currentNanos - lastGcNanos)/1000000;

		// the memory check only runs after enough skipped calls or enough elapsed time
		if(gcCallCount >= AppConfig.GC_SKIP_LIMIT || elapsedMs >= AppConfig.GC_MIN_INTERVAL_MS) {
			gcCallCount = 0l;
			lastGcNanos = currentNanos;
		} else {
			gcCallCount++;
			return;
		}


		float maxMem = DeviceInfo.getMaxMemory();
		// The reserve is a share of the maximum memory but never below 10. If GC_RESERVE_RATIO
		// were 0.1 and maxMem 256, threshold is 25.6 and level is 230.4.
		float threshold = Math.max(AppConfig.GC_RESERVE_RATIO * maxMem, 10f);
		float level = maxMem - threshold;

		float debugTotal = DeviceInfo.getTotalMemory();
		float debugFree = DeviceInfo.getFreeMemory();
		float debugUsed = debugTotal - debugFree;

		// Native heap is only fetched when managed use is already within one reserve of level, so
		// the extra query is skipped while memory is plentiful.
		if(debugUsed + threshold > level) {
			float debugNative = DeviceInfo.getNativeHeap();
			debugUsed += debugNative;
		}

		if(debugUsed > level) {
			System.gc();
		}

	}

	/**
	 * Last tracked offline state and when the tracking throttle last ran; showNoInternetState
	 * reads and updates both.
	 */
	static String lastOfflineState;
	private static long lastOfflineDialogTime;

	public static String getMaxCpuFreq() {
		if (maxCpuFreqCache != null) {
			return maxCpuFreqCache;
		} else {
			// Starts as "0", so a failed command, a null Process from executeCommand (which ends
			// in the catch) or empty output leaves the cached value as "0".
			String result = "0";
			InputStream in = null;
			try {
				Process p = AppUtils.executeCommand("/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

				in = p.getInputStream();

				byte[] res = new byte[1024];

				while (in.read(res) != -1) {
					// Each read appends the whole 1024-byte buffer, and trim at the end strips the
					// trailing whitespace and zero bytes this adds.
					result = result + new String(res);
				}

				in.close();

			} catch (Throwable ignore) {
			}
			// The result is cached even on failure, so the file is read at most once per process.
			maxCpuFreqCache = result.trim();
			return maxCpuFreqCache;
		}
	}

	private static String maxCpuFreqCache;

	public static Process executeCommand(String command) {

		// Runtime.exec is called by name through SafeExecutor, so an error or timeout comes back
		// in the result and is not thrown.
		SafeExecutor executor = new SafeExecutor();

		// without an app context: no retries and a short timeout
		if(CpGoProcess.getAppContext() == null) {
			executor.setRetryCount(0);
			executor.setTimeoutMillis(1000);
		}

		SafeExecutor.ExecutionResult res = executor.executeInstance(Runtime.getRuntime(), "exec", command);

		// Errors and timeouts are logged to Crashlytics and turned into a null return, so callers
		// must handle a null Process.
		if(res.error != null) {
			AppUtils.logError("safeExecuteRuntimeCommand exception", res.error);
			return null;
		}

		if(res.timedOut) {
			AppUtils.logError("safeExecuteRuntimeCommand timeout", new RuntimeException(command));
			return null;
		}

		return (Process) res.value;

	}

	public static String getNetworkType() {
		String networkType = "";
		// 0: not reachable, 1: wifi, 2: mobile
		int type = NetworkUtils.getConnectionType();
		if (type == 0) {
			networkType = "NotReachable";
		} else {
			if (type == 1) {
				networkType = "Wifi";
			} else if (type == 2) {
				// Mobile generation codes other than 21, 22 and 23 leave the result as an empty
				// string, as does any connection type other than 0, 1 or 2.
				int mobileGen = NetworkUtils.getMobileGeneration();

				if (mobileGen == 21) {
					networkType = "Mobile 2G";
				} else if (mobileGen == 22) {
					networkType = "Mobile 3G";
				} else if (mobileGen == 23) {
					networkType = "Mobile LTE";
				}
			}
		}
		return networkType;
	}

	/**
	 * Copy a string to clipboard
	 */
	public static void copyToClipboard(String content) {
		ClipboardManager clipboard = (ClipboardManager) CpGoProcess
				.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(null, content);
		clipboard.setPrimaryClip(clip);
	}

	public static void showErrorDialog(final FragmentActivity activity, final int type, final CharSequence text, final String dialogTag) {
		AppUtils.showFeedbackDialog(activity, type, text, dialogTag, null);
	}

	public static void showFeedbackDialog(final FragmentActivity activity, final int type, final CharSequence text, final String dialogTag, final Object obj) {

		// Checked again inside the Runnable, because the activity can start finishing before the
		// posted code runs.
		if (activity == null || activity.isFinishing() || activity.getSupportFragmentManager() == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only one notification dialog is kept: an open one is closed before a new one is
				// considered.
				dismissFeedbackDialog();

				// While a loading dialog is up no feedback dialog is added, and the one closed
				// above is not replaced.
				if(LoadingDialog.isShowing) {
					return;
				}

				// Types other than 11, 12 and 13 are always shown as given; those three show their
				// own text only when FeedbackUtils judges obj reportable, otherwise a generic
				// network error is shown as type 3.
				if ((type != 11 && type != 12 && type != 13) || FeedbackUtils.isReportable(obj)) {
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					NotificationDialog dialog = new NotificationDialog();
					dialog.setContent(text, type, obj);
					if (!activity.isFinishing() && fragmentManager != null) {
						try {
							// Commit failures are swallowed here, unlike in the network-error
							// branch below.
							fragmentManager.beginTransaction().add(dialog, dialogTag).commit();
						} catch (Exception ignore) {}
					}
				} else {
					String networkError= activity.getString(R.string.feedback_network_exception_message);
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					NotificationDialog dialog = new NotificationDialog();
					dialog.setContent(networkError, 3, obj);
					if (!activity.isFinishing() && fragmentManager != null) {
						fragmentManager.beginTransaction().add(dialog, dialogTag).commit();
					}
				}
			}
		});
	}

	public static void showErrorEmailDialog(final FragmentActivity activity, final String text, final Object obj) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Type 11 takes the reportable check in showFeedbackDialog, so a non-reportable obj gets
		// the network error text.
		showFeedbackDialog(activity, 11, text, "ErrorEmailDialog", obj);
	}

	/**
	 * Shared by showAutoplayDialog and isAutoplayDialogShown, which finds the dialog by this tag.
	 */
	private static final String autoplayDialogTag = "autoplaydialog";

	public static void showGenericErrorDialog(final FragmentActivity activity, final Object obj){
		if (activity == null || activity.isFinishing()) {
			return;
		}

		String text = activity.getString(R.string.feedback_error_dialog_text);
		showErrorEmailDialog(activity, text, obj);
	}

	public static void showErrorEmailDialogWithAction(final FragmentActivity activity, final String text, final AuthManager.AuthCallback authCallback, final View.OnClickListener onClickListener) {

		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Type 13 passes the auth callback and click listener together as one Object array.
		showFeedbackDialog(activity, 13, text, "ErrorEmailDialog",new Object[]{authCallback, onClickListener});
	}

	public static void showLoginErrorDialog(final FragmentActivity activity, final AuthManager.AuthCallback authCallback, final View.OnClickListener onClickListener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		String text = activity.getString(R.string.login_message_login_error);
		showErrorEmailDialogWithAction(activity, text, authCallback, onClickListener);
	}

	public static void dismissFeedbackDialog() {
		if(NotificationDialog.isShowing) {
			try {
				// Wrapped in a Throwable catch because the static instance may point to a dialog
				// whose fragment state no longer allows dismissal.
				NotificationDialog notificationDialog = NotificationDialog.getInstance();
				if(notificationDialog!=null) {
					notificationDialog.dismissAllowingStateLoss();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void showLoadingDialog(Context context, String tag){

		try {
			// Skipped in offline mode or while a loading dialog already shows. The context must be
			// a FragmentActivity; any other type throws ClassCastException, which the catch
			// swallows.
			if(!LoadingDialog.isShowing && !CpGoProcess.getInstance().isOfflineMode() && context != null && !((FragmentActivity)context).isFinishing() && ((FragmentActivity)context).getSupportFragmentManager() != null) {
				// An open notification dialog is closed first so the loading dialog stands alone.
				AppUtils.dismissFeedbackDialog();
				LoadingDialog d = new LoadingDialog();
				if(!d.isAdded()) {
					((FragmentActivity)context).getSupportFragmentManager().beginTransaction().add(d, tag).commit();
				}
			}
		} catch (Exception ignore) {}
	}

	public static void hideLoadingDialog(Context context, String tag) {

		// Only the fragment under the given tag is dismissed, so the tag must match the one passed
		// to showLoadingDialog.
		if(LoadingDialog.isShowing && context != null) {
			FragmentActivity activity = (FragmentActivity) context;
			if(!(activity.isFinishing()) && activity.getSupportFragmentManager() != null) {
				DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
				if(fragment != null) {
					fragment.dismissAllowingStateLoss();
				}
			}
		}
	}



	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void enableImmersiveMode(Dialog dialog) {
		// Returns early below Jelly Bean MR2, so on the devices that continue both flags below are
		// added.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		if(dialog == null) {
			return;
		}

		try {
			int uiOptions = dialog.getWindow().getDecorView().getSystemUiVisibility();
			// This check only picks the log message; both flags are ORed in either way.
			boolean immersiveModeOff = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
			if(immersiveModeOff) {
				AppLog.verbose("dialog", "Turning immersive mode mode off.");
			} else{
				AppLog.verbose("dialog", "Turning immersive mode mode on.");
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}

	public static void showNoInternetState(Context context, boolean connected) {

		if(CpGoProcess.getInstance().isOfflineMode()) {
			return;
		}

		// The two tracking event names differ only in the final Polish word: "Nie" when connected,
		// "Tak" when not.
		String state = connected ? "Interfejs/Offline/Nie" : "Interfejs/Offline/Tak";

		if(!connected) {
			// The loading dialog under this tag doubles as the no-internet indicator, and hiding
			// it uses the same tag.
			showLoadingDialog(context, "NoInternetDialog");
		} else {
			hideLoadingDialog(context, "NoInternetDialog");
			// The reconnect path casts the context to Activity for the toast, then asks the
			// request queue to continue with its next request.
			ToastHelper.showLong(context.getString(R.string.no_internet_connection_back), (Activity) context);
			RequestQueue.getInstance().processNext();
		}

		// Tracking runs at most once per 4000 ms and only when the state differs from the last
		// tracked one. Offline at 0 ms is tracked; online at 2000 ms is skipped and not
		// remembered, so a later online call after 4000 ms is tracked.
		if (System.currentTimeMillis() - lastOfflineDialogTime >= 4000) {
			if (!state.equals(lastOfflineState)) {
				lastOfflineState = state;
				CpGoProcess.getInstance().trackEvent(state, null);
			}
			lastOfflineDialogTime = System.currentTimeMillis();
		}

	}

	public static String getDeviceId() {
		Context context = CpGoProcess.getInstance().getApplicationContext();
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = null;
		if (tm != null && tm.getDeviceId() != null) {
			deviceId = tm.getDeviceId();
		} else {
			// Falls back to ANDROID_ID when there is no TelephonyManager or it reports no device
			// ID.
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public static long randomDelayMillis() {
		final int minMs = 2000;
		final int rangeMs = 3000;
		// nextInt(3001) yields 0 to 3000, so the delay is between 2000 and 5000 ms inclusive.
		return new Random().nextInt(rangeMs + 1) + minMs;
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);

		} catch (InterruptedException e) {
			// The interrupt is printed but not restored, and the method returns early.
			e.printStackTrace();
		}
	}

	public static void showRetryToast(Activity context) {
		if(context == null) {
			return;
		}

		try {
			ToastHelper.showLong(CpGoProcess.getInstance().getString(R.string.get_media_retry_toast), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Exception createTaggedException(String message, String tag) {
		Exception exception = new Exception(message);
		// trace[0] is this method's own frame and trace[1] its caller's.
		StackTraceElement[] trace = exception.getStackTrace();
		String className = trace[1].getClassName();
		String methodName = trace[1].getMethodName();
		int line = trace[1].getLineNumber();
		// The tag takes the file name slot of a copy of the caller's frame. That copy replaces
		// this method's frame, so the caller appears twice and the top frame carries the tag.
		StackTraceElement taggedFrame = new StackTraceElement(className, methodName, tag, line);
		trace[0] = taggedFrame;
		exception.setStackTrace(trace);
		return exception;
	}

	/**
	 * Limits the value to the range from min to max.
	 */
	public static float clamp(float value, float min, float max) {
		// When min exceeds max the result is always max; clamp(5, 0, 3) gives 3.
		return Math.min(Math.max(value, min), max);
	}

	public static FragmentActivity getCurrentActivity() {
		try {
			// Checked in a fixed order, and the first instance that exists and is not finishing
			// wins, so a live login screen takes precedence over all others.
			if (LoginActivity.getInstance() != null && !LoginActivity.getInstance().isFinishing()) {
				return LoginActivity.getInstance();
			} else if (PaymentActivity.restoreSession() != null && !PaymentActivity.restoreSession().isFinishing()) {
				return PaymentActivity.restoreSession();
			} else if (MediaCardActivity.getInstance() != null && !MediaCardActivity.getInstance().isFinishing()) {
				return MediaCardActivity.getInstance();
			} else if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing()) {
				return MainActivity.getInstance();
			} else if (OfflineActivity.getInstance() != null && !OfflineActivity.getInstance().isFinishing()) {
				return OfflineActivity.getInstance();
			} else if (KidModeActivity.getInstance() != null && !KidModeActivity.getInstance().isFinishing()) {
				return KidModeActivity.getInstance();
			}
		} catch (Throwable error) {
			// Any failure while reading the static instances yields null and is only logged at
			// info level.
			AppLog.info("Utils", "getActivity() failed", error);
		}
		return null;
	}

	public static int parseIntSafe(String s) {
		// -1 is returned on any parse failure, including null, so it cannot be told apart from a
		// parsed "-1".
		int nReturn = -1;
		try {
			nReturn = Integer.valueOf(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nReturn;
	}

	public static void showAutoplayDialog(android.support.v7.app.AppCompatActivity activity, YesNoDialog.ConfirmListener listener){
		// The preference is written before the dialog is shown, so it is set even if the show call
		// fails.
		SharedPreferencesUtils.putBoolean("autostart_dialog_shown",true);
		YesNoDialog dialog = new YesNoDialog();
		dialog.setTexts(CpGoProcess.getStringResource(R.string.settings_application_gsm),
				CpGoProcess.getStringResource(R.string.disabled_3g_autoplay_dialog),
				CpGoProcess.getStringResource(R.string.no),
				CpGoProcess.getStringResource(R.string.yes));
		dialog.setConfirmListener(listener);
		dialog.setCancelable(true);
		dialog.show(activity.getSupportFragmentManager(), autoplayDialogTag);
	}

	public static void showNeedLicenseDialog(final Context context) {
		if (context == null) {
			return;
		}

		// Contexts that are not FragmentActivity get no dialog.
		if (context instanceof FragmentActivity) {
			((FragmentActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					YesNoDialog.ConfirmListener dialogClickListener = new YesNoDialog.ConfirmListener() {
						@Override
						public void onClick(View v) {
							// Going online needs a connection: offline mode is cleared, login
							// starts, and both this activity and whichever activity
							// getCurrentActivity then finds are finished.
							if (NetworkUtils.isConnected()) {
								CpGoProcess.getInstance().setOfflineMode(false);
								context.startActivity(new Intent(context, LoginActivity.class));
								((FragmentActivity) context).finish();
								FragmentActivity currentActivity = AppUtils.getCurrentActivity();
								if (currentActivity != null) {
									currentActivity.finish();
								}
							} else {
								ToastHelper.showShort(context.getString(R.string.no_internet), (FragmentActivity) context);
							}
						}
					};

					YesNoDialog dialog = new YesNoDialog();
					dialog.setTexts(context.getString(R.string.downloaded_media_no_license_title),
							context.getString(R.string.downloaded_media_no_license_need_to_go_online),
							context.getString(R.string.cancel),
							context.getString(R.string.dl_media_player_button_online));

					dialog.setConfirmListener(dialogClickListener);
					if (!((FragmentActivity) context).isFinishing()) {
						FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
						// The tag check stops duplicates, and executePendingTransactions applies
						// the add at once so a quick second call finds this dialog.
						if (fragmentManager.findFragmentByTag("showNeedLicenseDialog") == null){
							fragmentManager.beginTransaction().add(dialog, "showNeedLicenseDialog").commit();
							fragmentManager.executePendingTransactions();
						}
					}
				}
			});
		}
	}

	public static boolean isAutoplayDialogShown() {
		boolean isShowing = false;
		FragmentActivity activity = getCurrentActivity();
		if(activity!=null){
			// Looks only in the activity chosen by getCurrentActivity, so a dialog shown on
			// another activity is not found.
			isShowing = activity.getSupportFragmentManager().findFragmentByTag(autoplayDialogTag) != null;
		}
		return isShowing;
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static String getAppVersion(Context context) {
		String version = "";
		try {
			// Any failure, including a null context, gives an empty string.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static void showNoSpaceDialog(FragmentActivity activity) {
		String dialogText = activity.getString(R.string.download_not_enough_space);
		// Type 3 is shown as given, with no reportable check.
		showErrorDialog(activity, 3, dialogText, "NO_SPACE_DIALOG_TAG");
	}

	public static boolean isInRange(float value, float start, float end) {
		// Both ends are inclusive; with start above end nothing is in range.
		return value >= start && value <= end;
	}
}

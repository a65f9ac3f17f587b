/*
 * Builds a device identifier of the form "A|android_id|cpu_serial|device_id|build_serial", reads
 * the SIM subscriber ID, and checks the network configuration for MCC 260 with MNC 1. Loading the
 * class starts a background thread that runs makeMachineId. getMachineId returns the value stored
 * in shared preferences, or else waits for that thread through awaitMachineId and stores the
 * result. The static fields machineId, cpuSerial and simMnc are shared across calls. simMnc is set
 * only by getImsi, so the SIM fallback in isPolishOperator depends on getImsi having run first.
 */
package pl.prinodex.cpgo.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

public class MachineIdUtils {

	private static final String TAG = "Machine_Id_Utils";
	/**
	 * Fallback placed into any ID segment that could not be read.
	 */
	private static final String DEFAULT_ID = "000000000000000";
	private static final int VERSION = 1;

	private TelephonyManager telephonyManager;
	/**
	 * Written by the background thread or by the retry in awaitMachineId, and returned by
	 * awaitMachineId.
	 */
	private static String machineId;
	/**
	 * Cached CPU serial. It becomes an empty string after a failed read, so /proc/cpuinfo is read
	 * at most once.
	 */
	private static String cpuSerial;
	/**
	 * MNC parsed from the SIM operator code inside getImsi; it stays 0 until then.
	 */
	private static int simMnc;
	private static Configuration configuration;

	/**
	 * The thread is started by the static block below, so ID generation begins as soon as the
	 * class loads. Exceptions are only logged, which leaves machineId null.
	 */
	private static Thread machineIdThread = new Thread(new Runnable()
	{

		@Override
		public void run() {
			try {
				{
					machineId = makeMachineId();
					AppLog.verbose(TAG, "machineID: " + machineId);
				}
			} catch (Exception ex) {
				AppLog.info(TAG, "machineID ex: " + ex);
			}
		}
	});
	public static String imsiOverride;

	static {
		machineIdThread.start();
	}

	public MachineIdUtils() {
	}

	public void setImsiOverride(String imsi) {
		imsiOverride = imsi;
	}

	private static String getBuildSerial() {
		String serial;

		// Below API 9, or when the platform reports "unknown", the serial segment becomes
		// DEFAULT_ID.
		serial = (android.os.Build.VERSION.SDK_INT < 9 || "unknown".equalsIgnoreCase(Build.SERIAL)) ? DEFAULT_ID : Build.SERIAL;
		return serial;
	}

	/**
	 * Returns the cached value if there is one; otherwise it reads /proc/cpuinfo and caches the
	 * outcome.
	 */
	private static String getCpuSerial() {
		if (cpuSerial != null)
			return cpuSerial;
		String serial = readCpuSerial();
		if (serial == null) {
			serial = DEFAULT_ID;
		}

		cpuSerial = serial;
		return serial;
	}

	private static String readCpuSerial(){
		if (cpuSerial != null)
			return cpuSerial;

		String ret=null;

		InputStream in=null;
		Process pro=null;
		try {
			// read CpuInfo
			pro = AppUtils.executeCommand("/system/bin/cat /proc/cpuinfo");
			in = pro.getInputStream();
			byte temp[] = new byte[1024];
			ret = "";
			// Collects the whole cpuinfo output before searching it.
			while (in.read(temp) != -1) {
				ret = ret + new String(temp);
			}
			in.close();
			// Matches "Serial", optional whitespace, a colon and whitespace; the value is then
			// taken from the end of the match up to the next newline.
			String sStringToFind = "Serial\\s*:\\s*";
			Pattern p = Pattern.compile(sStringToFind);
			Matcher m = p.matcher(ret);
			if (m.find()) {
				cpuSerial = ret.substring(m.end(), ret.indexOf("\n", m.end()) - 1);
			}
		}catch(Throwable e){
			AppLog.info(TAG, "EX ReadCPUinfo exception", e);
		}

		// Any failure leaves an empty string cached, so later calls skip running the command.
		if(cpuSerial==null){
			cpuSerial="";
		}
		return cpuSerial;
	}

	public String getImsi()
	{
		String result = null;
		// The telephony manager is looked up only on the first call. The same step stores the SIM
		// MNC as the digits after the first three of the operator code, for example "26001" gives
		// 1. Failures are swallowed and leave simMnc at 0.
		if (telephonyManager == null)
		{
			//staramy sie nie dostawac nulla
			AppLog.verbose(TAG, "telman = null");
			try
			{
				telephonyManager = (TelephonyManager) CpGoProcess.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				if(telephonyManager!=null){
					String operator = telephonyManager.getSimOperator();
					simMnc=Integer.parseInt(operator.substring(3));
				}

			}catch (Exception ex){

			}
		}

		if (telephonyManager == null)
		{
			result = "NULL";
		}
		else
		{
			// Concatenating with "" turns a null subscriber ID into the text "null", which the
			// equalsIgnoreCase checks below treat like "NULL".
			result = "" + telephonyManager.getSubscriberId();
		}

		//rescue mechanism
		if (result.length() == 0)
		{
			result = "NULL";
		}

		// A 6-character ID is replaced by the ril.IMSI system property. readLine can return null
		// here, and the check below accepts that.
		if (!result.equalsIgnoreCase("NULL") && result.length() == 6) //try sim2
		{
			Process process = null;
			try {
				try {
					process = AppUtils.executeCommand("getprop ril.IMSI");

					InputStream is = process.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					result = reader.readLine();
				} catch (IOException e) {
				}

				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}

		// The result, which may be "NULL" or null, is returned to the caller unchanged.
		if (result == null || result.length() == 0 || result.equalsIgnoreCase("NULL"))
		{
			handleMissingImsi();
		}

		AppLog.verbose(TAG, "getIMSI():" + result);
		return result;
	}

	/**
	 * Reloads the configuration on each call. It returns true only when the MCC is 260 and either
	 * the configuration MNC or the SIM MNC recorded by getImsi is 1. If the lookup fails, the
	 * previous configuration is used, or MCC 0 when there is none.
	 */
	public static boolean isPolishOperator()
	{
		try
		{
			configuration = CpGoProcess.getAppContext().getResources().getConfiguration();
		}
		catch (Exception e)
		{
		}
		if (getMcc() == 260)
		{
			AppLog.verbose(TAG, "MCC " + getMcc() + " MNC " + getMnc());
			if (getMnc() == 1)
				return true;
			else if(simMnc==1){
				AppLog.verbose(TAG, "vrcMNCFromSim "+simMnc);
				return true;
			}else
				return false;
		}
		else
			return false;
	}

	private static int getMcc()
	{
		return (configuration == null) ? 0 : configuration.mcc;
	}

	private static int getMnc()
	{
		return (configuration == null) ? 0 : configuration.mnc;
	}

	private static void handleMissingImsi() {

	}

	/**
	 * Hex-encodes the MD5 digest of the message bytes in the default charset, padding each byte to
	 * two lowercase digits; for example, byte 0x0A becomes "0a". It returns null on any error,
	 * including a null message.
	 */
	public static String md5Hex( String message ) {
		try {
			MessageDigest md =
					MessageDigest.getInstance( "MD5" );
			md.update( message.getBytes());
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for ( int i=0;i<digest.length;i++ ) {
				String h = Integer.toHexString( 0xFF & digest[i] );
				while ( h.length()<2 ) {
					h="0"+h;
				}
				hexString.append( h );
			}
			AppLog.verbose("GM","CALCULATE MD5 OK");
			return hexString.toString();
		} catch(Throwable e) {
			AppUtils.logError("CALCULATE MD5 error ", e);
		}
		return null;
	}

	public boolean isSimReady()
	{
		// Stays false until getImsi has fetched the telephony manager on this instance.
		if(telephonyManager==null){
			return false;
		}
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static String getMachineId()
	{
		// A stored ID takes precedence, which keeps the value stable across runs once it has been
		// saved.
		String machineId = SharedPreferencesUtils.getString("machineId", null);

		if(machineId==null){
			// awaitMachineId can return null, for example when it is called from the generating
			// thread or when generation threw.
			machineId = awaitMachineId();
			SharedPreferencesUtils.putString("machineId", machineId);
			AppLog.verbose(TAG, "New machineId");
		}

		AppLog.verbose(TAG, "MachineId: "+machineId);
		return machineId;
	}

	/**
	 * Waits up to 8 seconds for the background thread to build the machine ID.
	 * On timeout the thread is interrupted and the ID is built on the calling thread.
	 */
	public static String awaitMachineId()
	{
		try {
			// Joining its own thread would just wait out the whole timeout, so this returns null
			// immediately instead.
			if (machineIdThread != null && Thread.currentThread().getId() == machineIdThread.getId()) {
				// called from the generating thread itself
				return null;
			}

			if (machineIdThread != null) {
				// Waits at most 8000 ms. Once the thread has finished, machineId already holds its
				// result, or null if it failed.
				machineIdThread.join(1000 * 8);
			}

			if (machineIdThread != null && machineIdThread.isAlive()) {
				machineIdThread.interrupt();
				// Clearing the reference makes later calls skip the join and return the stored
				// machineId directly.
				machineIdThread = null;

				AppUtils.logError("gen_machine_id_timeout", new RuntimeException("Generating MachineID timeout"));

				// retry on the calling thread
				cpuSerial = DEFAULT_ID;

				// The retry runs with cpuSerial forced to DEFAULT_ID, so getCpuSerial returns it
				// without reading /proc/cpuinfo. If the retry still throws, every segment becomes
				// DEFAULT_ID.
				try {
					machineId = makeMachineId();
				} catch (Throwable e) {
					AppUtils.logError("gen_machine_id_timeout", new RuntimeException("Generating MachineID timeout - second try"));
					// A|android_id|cpuid_from_proc|imei|serial
					machineId = "A|" + DEFAULT_ID + "|" + DEFAULT_ID + "|" + DEFAULT_ID + "|" + DEFAULT_ID;
				}
			}
		} catch (InterruptedException e) {
			// An interrupted wait is printed, and whatever machineId currently holds is returned.
			e.printStackTrace();
		}
		AppLog.verbose(TAG, "Generated MachineID: " + machineId);

		return machineId;
	}

	/**
	 * Segments are appended in the order A, Android ID, CPU serial, device ID and build serial,
	 * separated by "|". A null context is only logged, so the lookups that use it throw and fall
	 * back to DEFAULT_ID.
	 */
	private static String makeMachineId()
	{
		String result = null;
		Context context = CpGoProcess.getAppContext();
		if (context == null)
		{
			AppUtils.logError("makeMachineID app context == null", new RuntimeException());
		}

		StringBuilder result2 = new StringBuilder();
		// A|android_id|cpuid_from_proc|imei|serial

		result2.append("A|");
		try
		{
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			result2.append(android_id);
		}
		catch (Throwable t)
		{
			result2.append(DEFAULT_ID + "|");
		}

		try
		{
			result2.append("|");
			String cpu = getCpuSerial();
			result2.append(cpu);
			result2.append("|");
		}
		catch (Throwable t)
		{
			result2.append("|" + DEFAULT_ID + "|");
		}
		String deviceID = "";
		try
		{
			TelephonyManager phonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing phone permission or a null context throws and yields DEFAULT_ID. A null
			// device ID is appended as the text "null".
			deviceID += phonyManager.getDeviceId();
		}
		catch (Exception e)
		{
			AppLog.verbose(TAG, e.toString());

			deviceID += DEFAULT_ID;
		}

		result2.append(deviceID);
		result2.append("|");
		result2.append(MachineIdUtils.getBuildSerial());

		result = result2.toString();

		return result;
	}

}

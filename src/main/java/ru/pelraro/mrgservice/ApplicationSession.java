/*
 * Tracks how long the app runs and reports it, together with the app's package metadata, through
 * one shared instance. startSession records a start timestamp and resets the stored daily total
 * when the day of the month changes. updateSessionTime banks elapsed seconds at a day change, and
 * sendApplicationExit adds the remaining seconds to the totals kept in preferences and sends them.
 * Separately, registerApplication keeps an encrypted record of the registration time and the
 * latest login time, which checkEffectiveRegistration reads to decide a one-time report. The
 * package metadata getters query PackageManager lazily and cache only non-null results.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

public class ApplicationSession {

	private static ApplicationSession instance = null;

	/**
	 * Seconds from MrgUtils.currentTimeSeconds at which the current counting period began;
	 * startSession sets it and updateSessionTime moves it forward.
	 */
	private int sessionStartTime = 0;
	private int currentDayKey = 0;
	private boolean updated = false;
	private long updateTime = 0;
	private int allSessionTime = 0;
	private int todaySessionTime = 0;
	private String customSource = null;
	String customUserId = null;

	private ApplicationSession() {
	}

	/**
	 * Lazily creates the one shared instance; only this accessor is synchronized.
	 */
	public static synchronized ApplicationSession getInstance() {
		if (instance == null) {
			instance = new ApplicationSession();
		}

		return instance;
	}

	private String bundleIdentifier;
	private String bundleName;
	private String bundleDisplayName;
	private String appBuild;
	private String appVersion;

	private static final String STATE_KEY_NAME = "MRGServiceApplication";
	private static final String EFFECTIVE_REG_GIVEN = "effectiveRegAlreadyGiven";

	/**
	 * Serializes the map with ArchiveCodec, AES-encrypts it with the decoded state key,
	 * Base64-encodes the result and stores it under STATE_KEY_NAME; loadState undoes these steps
	 * in reverse order.
	 */
	private void saveState(MRGSMap state) {
		String encState = Base64.encodeToString(MrgUtils.encryptAes(ArchiveCodec.createEncoder(state).serialize(), StringDecoder.decode(StringDecoder.STATE_CIPHER_KEY).getBytes()), Base64.DEFAULT);
		MrgUtils.putStringPref(STATE_KEY_NAME, encState);
	}

	private MRGSMap loadState(String encState) {
		byte[] encoded = Base64.decode(encState, Base64.DEFAULT);
		byte[] decoded = MrgUtils.decryptAes(encoded, StringDecoder.decode(StringDecoder.STATE_CIPHER_KEY).getBytes());
		Object state = ArchiveCodec.decode(decoded);
		// Any decoded value that is not a map yields null, which callers treat as having no
		// readable registration record.
		return (state instanceof MRGSMap ? (MRGSMap) state : null);
	}

	/**
	 * Resolves the label through the ApplicationInfo of the package named by getBundleIdentifier;
	 * on failure the field stays null, so the lookup runs again on the next call.
	 */
	private String getBundleDisplayName() {
		if (bundleDisplayName == null) {
			try {
				Context context = MRGService.getContext();
				if (null != context) {
					PackageManager packageManager = context.getPackageManager();
					if (null != packageManager) {
						bundleDisplayName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getBundleIdentifier(), PackageManager.GET_META_DATA)).toString();
					}
				}

			} catch (PackageManager.NameNotFoundException e) {
				Log.e(Logger.tag, e.getMessage(), e);
			} catch (Throwable e) {
				Logger.logErrorMessage("Exception on getApplicationBundleDisplayName - " + e.getMessage(), e);
			}
		}
		return bundleDisplayName;
	}

	/**
	 * Same map as buildApplicationInfo but without version and build, used as the application part
	 * of the exit report.
	 */
	MRGSMap buildSessionApplicationInfo() {
		MRGSMap sessionApp = buildApplicationInfo();
		sessionApp.remove("applicationVersion");
		sessionApp.remove("applicationBuild");
		return sessionApp;
	}

	void updateSessionTime() {
		currentDayKey = MrgUtils.getIntPref("currentDayKey", 0);

		if (currentDayKey != MrgUtils.getDayOfMonth()) {
			currentDayKey = MrgUtils.getDayOfMonth();
			MrgUtils.putIntPref("currentDayKey", currentDayKey);

			// Elapsed time outside 0..86400 seconds counts as 0, so a clock set back or a start
			// older than a day adds nothing; for example, start 1000 and now 4600 add 3600.
			float elapsedTime = MrgUtils.currentTimeSeconds() - sessionStartTime;
			if (elapsedTime > 24 * 60 * 60 || elapsedTime < 0) {
				elapsedTime = 0;
			}

			// The running total is reread from preferences so that seconds banked by earlier calls
			// are kept.
			allSessionTime = MrgUtils.getIntPref("allSessionKey", 0);
			allSessionTime += elapsedTime;
			todaySessionTime += elapsedTime;

			todaySessionTime = 0;
			// the seconds so far are counted; applicationExit adds only the rest
			sessionStartTime = MrgUtils.currentTimeSeconds();

			MrgUtils.putIntPref("todaySessionKey", todaySessionTime);
			MrgUtils.putIntPref("allSessionKey", allSessionTime);
		}

	}

	void setCustomUserId(String userId) {
		customUserId = userId;
	}

	/**
	 * Adds the seconds since sessionStartTime to both stored totals and writes them back, then
	 * sends an applicationExit command whose POST part carries this session, both totals and the
	 * session application info.
	 */
	void sendApplicationExit() {

		// Same one-day guard as updateSessionTime: start 5000 and now 5300 give a 300-second
		// session, while a negative gap gives 0.
		int elapsed_seconds = MrgUtils.currentTimeSeconds() - sessionStartTime;
		if (elapsed_seconds > 24 * 60 * 60 || elapsed_seconds < 0)
			elapsed_seconds = 0;

		allSessionTime = MrgUtils.getIntPref("allSessionKey", 0);
		todaySessionTime = MrgUtils.getIntPref("todaySessionKey", 0);

		allSessionTime += elapsed_seconds;
		todaySessionTime += elapsed_seconds;

		MrgUtils.putIntPref("allSessionKey", allSessionTime);
		MrgUtils.putIntPref("todaySessionKey", todaySessionTime);

		MRGSMap commandMap = new MRGSMap();
		commandMap.put("GET", new MRGSMap("action", "applicationExit"));

		MRGSMap postMSMap = new MRGSMap();
		postMSMap.addObject("session", elapsed_seconds);
		postMSMap.addObject("allSession", allSessionTime);
		postMSMap.addObject("todaySession", todaySessionTime);
		postMSMap.addObject("application", buildSessionApplicationInfo());

		commandMap.put("POST", postMSMap);

		TransferManager.send(commandMap);
	}

	void setCustomSource(String source) {
		customSource = source;
	}

	/**
	 * Both custom getters return an empty string, never null, when the value was never set.
	 */
	String getCustomUserId() {
		return (customUserId == null ? "" : customUserId);
	}

	String getCustomSource() {
		return (customSource == null ? "" : customSource);
	}

	/**
	 * The build is the package versionCode turned into a string; a missing package leaves it null,
	 * so the lookup is repeated on later calls.
	 */
	String getAppBuild() {
		if (null == appBuild) {
			try {
				Context context = MRGService.getContext();
				if (null != context) {
					PackageManager packageManager = context.getPackageManager();
					if (null != packageManager) {
						appBuild = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode + "";
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				appBuild = null;
			} catch (Throwable e) {
				Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
			}
		}
		return appBuild;
	}

	/**
	 * Any failure, such as a null context, is only logged and leaves the identifier null until a
	 * later call succeeds.
	 */
	String getBundleIdentifier() {
		if (bundleIdentifier == null) {
			try {
				bundleIdentifier = MRGService.getContext().getPackageName();
			} catch (Throwable e) {
				Logger.logErrorMessage("getApplicationBundleIdentifier", e);
			}
		}
		return bundleIdentifier;
	}

	public String getBundleName() {
		if (bundleName == null) {
			Context context = MRGService.getContext();
			if (context == null) {
				Logger.verbose("Unique: context is not initialized, initialize it first");
				bundleName = null;
			}

			if (context != null) {
				try {
					Context applicationContext = context.getApplicationContext();
					if (applicationContext != null) {
						PackageManager packageManager = applicationContext.getPackageManager();
						if (packageManager != null) {
							ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
							// Falls back to the literal (unknown) when no ApplicationInfo comes
							// back.
							bundleName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
						}
					}
				}
				catch (PackageManager.NameNotFoundException notfound) {
					bundleName = null;
				} catch (Throwable e) {
					Logger.logErrorMessage("Exception on getApplicationBundleName - " + e.getMessage(), e);
				}
			}
		}
		return bundleName;
	}

	public String getAppVersion() {
		if (appVersion == null) {
			try {
				Context context = MRGService.getContext();
				if (null != context) {
					String packageName = context.getPackageName();
					PackageManager packageManager = context.getPackageManager();
					if (null != packageManager) {
						appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				appVersion = null;
			} catch (Throwable e) {
				Logger.logErrorMessage("Exception on getAppVersion - " + e.getMessage(), e);
			}
		}
		return appVersion;
	}

	/**
	 * Each getter runs first so that its field is filled before it is read; keys are added only
	 * for non-null values, so the map is empty when nothing can be resolved and the updated flag
	 * is off.
	 */
	public MRGSMap buildApplicationInfo() {
		MRGSMap applicationInfo = new MRGSMap();

		if (getBundleIdentifier() != null) {
			applicationInfo.put("applicationBundleIdentifier", bundleIdentifier);
		}
		if (getBundleName() != null) {
			applicationInfo.put("applicationBundleName", bundleName);
		}
		if (getBundleDisplayName() != null) {
			applicationInfo.put("applicationBundleDisplayName", bundleDisplayName);
		}
		if (getAppVersion() != null) {
			applicationInfo.put("applicationVersion", appVersion);
		}
		if (getAppBuild() != null) {
			applicationInfo.put("applicationBuild", appBuild);
		}
		if (updated) {
			applicationInfo.put("updated", updateTime);
		}

		return applicationInfo;
	}

	/**
	 * Returns true at most once: only when a registration record exists, no earlier true result
	 * was stored, and the last login falls between one and eight days after registration.
	 */
	boolean checkEffectiveRegistration() {
		MRGSMap state = loadState(MrgUtils.getStringPref(STATE_KEY_NAME, null));

		if (state == null) {
			return false;
		} else if (MrgUtils.getBoolPref(EFFECTIVE_REG_GIVEN, false)) {
			// if already reported
			return false;
		}
		// Window bounds in seconds after registration are 86400 and 86400 + 604800 = 691200; with
		// registration at 0, logins at 86400 or 691200 qualify, while 86399 or 691201 do not.
		int effRegStart = 24 * 60 * 60;
		int effRegEnd = effRegStart + 7 * 24 * 60 * 60;
		int loginTime = (Integer) state.get("applicationLoginTime");
		int regTime = (Integer) state.get("applicationRegisterTime");

		boolean result = regTime + effRegStart <= loginTime && loginTime <= regTime + effRegEnd;

		// save last check state to avoid repeat
		if (result) {
			MrgUtils.putBoolPref(EFFECTIVE_REG_GIVEN, true);
		}
		return result;
	}

	/**
	 * Returns true only when no record is stored yet, and then creates one with the bundle id and
	 * equal registration and login times; otherwise it only refreshes the login time and returns
	 * false, even when the stored record cannot be read.
	 */
	boolean registerApplication() {
		int currentTime = MrgUtils.currentTimeSeconds();
		String encState = MrgUtils.getStringPref(STATE_KEY_NAME, null);
		if (encState != null) {
			MRGSMap state = loadState(encState);
			if (state != null) {
				// refresh login time
				state.addObject("applicationLoginTime", currentTime);
				saveState(state);
			}
			return false;
		} else {
			MRGSMap state = new MRGSMap();
			state.addObject("applicationBundleIdentifier", getBundleIdentifier());
			state.addObject("applicationRegisterTime", currentTime);
			state.addObject("applicationLoginTime", currentTime);
			saveState(state);
			return true;
		}
	}

	/**
	 * updateSessionTime and sendApplicationExit both measure from the timestamp set here; without
	 * this call the start stays 0 and the one-day guard turns the gap into 0.
	 */
	void startSession() {
		//read values from preference
		currentDayKey = MrgUtils.getIntPref("currentDayKey", 0);

		// A change in the stored day of month starts a new day: the daily total in preferences
		// goes back to 0, while the all-time total is kept.
		if (currentDayKey != MrgUtils.getDayOfMonth()) {
			currentDayKey = MrgUtils.getDayOfMonth();

			MrgUtils.putIntPref("currentDayKey", currentDayKey);
			MrgUtils.putIntPref("todaySessionKey", 0);
		}

		sessionStartTime = MrgUtils.currentTimeSeconds();

		// Device information is requested with a listener that holds this session.
		ApplicationRunListener listener = new ApplicationRunListener(this);
		DeviceInfo.getInstance().requestDeviceInfo(listener);
	}
}

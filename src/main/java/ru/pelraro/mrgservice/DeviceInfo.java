/*
 * Collects and caches device, display, network, identity and locale details for the SDK, through a
 * lazily created singleton. Most getters fill a field on the first call and return that field
 * afterwards. init runs once from getInstance: it clears the fields through reset and starts a
 * background advertising-id fetch. The device id flow first looks up an id cached per account
 * name. If there is none, it derives one by MD5 from Android id, phone number, serial and account
 * name, or uses the advertising id, which is requested asynchronously when not yet known; the
 * result reaches the caller through StringCallback.
 */
package ru.pelraro.mrgservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DeviceInfo {

    /**
     * Created and initialised only inside the synchronized getInstance, so init runs at most once
     * per process.
     */
    private static DeviceInfo instance;
	/**
	 * Selects between generating a device id and the legacy computeDeviceId path in getOpenUdid;
	 * while it is false, generation is used.
	 */
	private static boolean openUdidGenerated;
	
	private DeviceInfo() {}

	String advertisingId;
	/**
	 * Written by fetchAdvertisingId off the main thread and read elsewhere, hence volatile; true
	 * only once a non-null id is held, or from the start below API 9.
	 */
	volatile boolean advertisingIdSet;
	
	/**
	 * Total PSS of the chosen process in MiB, kept as a decimal string; null means not yet
	 * computed.
	 */
	private String memoryMb = null;
	private String phoneNumber = null;
	
	private DisplayMetrics displayMetrics = null;
    /**
     * For this pixel cache and the density fields below, zero means "not read yet", so a real zero
     * reading is fetched again on each call.
     */
    private int widthPixelsCache = 0;
    private int heightPixelsCache = 0;
    private int widthCache = 0;
    private int heightCache = 0;
    private float scaledDensity = 0;
    private float xdpi = 0f;
    private float ydpi = 0f;
	
	private String deviceModel = null;
	String platformType = null;
	private String deviceName = null;
	private String platform = null;
	private String osVersion = null;
	
	/**
	 * Generated device id handed to callbacks; it is distinct from openUdidValue, which is the id
	 * kept in preferences.
	 */
	String openUdid = null;
	private String openUdidValue = null;
	private String macHash = null;
	private String macAddress = null;
	private String serial = null;
	private String accountName = null;
	private String androidId = null;
	private int networkType = 0;
	private String carrierName = null;

	/**
	 * Filled by the MemInfoReader task; it stays null until that task finishes.
	 */
	volatile String fetchedValue = null;
	/**
	 * Keeps getFetchedValue from starting a second MemInfoReader while the first one has not yet
	 * stored a value.
	 */
	volatile boolean fetchStarted = false;
    private String odin1;
    /**
     * null means no fetch has been requested; isAdTrackingLimited then stores false and starts the
     * fetch task.
     */
    volatile Boolean adTrackingLimited = null;
	
	/**
	 * Reads preferences at most once per instance; later calls return the value already held.
	 */
	final String getStoredOpenUdid() {
		if (openUdidValue == null) {
			openUdidValue = loadOrCreateOpenUdid();
		}
		return openUdidValue;
	}

	/**
	 * Clears the cached values so that later getters read them again. androidId, the pixel caches,
	 * displayMetrics, platform and odin1 are left untouched.
	 */
	private void reset() {
		phoneNumber = null;
		accountName = null;
		serial = null;
		macAddress = null;
		macHash = null;
		carrierName = null;
		deviceName = null;
		deviceModel = null;
		openUdid = null;
		platformType = null;
		networkType = 0;
		
        // reset display metrics cache
        xdpi = 0f;
        ydpi = 0f;
        
        heightCache = 0;
        widthCache = 0;
        scaledDensity = 0;
        
        osVersion = null;
		// to get new value
		fetchedValue = null;
		fetchStarted = false;
		
		memoryMb = null;

		// When this is true, init starts no fetch and fetchAdvertisingId returns at once.
		advertisingIdSet = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD; // below API 9 the advertising id is not fetched
		advertisingId = null;
	}

	/**
	 * Returns the id stored under "OpenUdid" if present. Otherwise it uses the Android id, unless
	 * that id is null, equals one specific rejected value or is shorter than 15 characters, in
	 * which case a random id is made instead. The id is then saved, so later loads return the same
	 * value.
	 */
	private String loadOrCreateOpenUdid() {
		// load value
		String open_udid = MrgUtils.getStringPref("OpenUdid", null);
		if (open_udid == null) {
			open_udid = getAndroidId();
			if ((open_udid == null) || ("9774d56d682e549c".equals(open_udid)) || (open_udid.length() < 15)) {
				SecureRandom sr = new SecureRandom();
				// A non-negative random number below 2^64 written in lowercase hex without leading
				// zeros, so it can be shorter than 16 characters.
				open_udid = new BigInteger(64, sr).toString(16);
			}
			// save value
			MrgUtils.putStringPref("OpenUdid", open_udid);
		}
		return open_udid;
	}

	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
			instance.init();
		}
		return instance;
	}
	
	private void init() {
		reset();
		if (!advertisingIdSet) {
			// Only the first getInstance call reaches this point, so one fetch task is started per
			// process at most.
			ThreadPoolManager.execute(new AdvertisingIdFetchTask(this));
		}
	}

	/**
	 * Blocks while Play Services answers. The flag ends up true only when an id came back, so any
	 * failure leaves it false and a later call tries again.
	 */
	final void fetchAdvertisingId() {
		if (advertisingIdSet){
			return;
		}
		String warn = "Google Play Services not found! Could not retrieve Advertising ID";
		advertisingId = null;
		advertisingIdSet = false;
		// The Play Services lookup blocks, so a call made on the main thread returns here with the
		// id cleared and the flag false.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Logger.verbose("It is not allowed to retrieve Advertising ID in UI-tread");
			return;
		}
		try {
			Context context = getContext();
			if (context != null) {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
				advertisingId = info.getId();
			}
		} catch (NoClassDefFoundError e) {
			Logger.verbose(warn);
		} catch (Exception e) {
			Logger.verbose("Fail to retrieve Advertising ID: " + e.getMessage());
		}

		advertisingIdSet = advertisingId != null;
	}
	
	/**
	 * Scans every network the system reports. The Wi-Fi flag is overwritten by each connected
	 * network, so the last one in iteration order decides: a connected Wi-Fi followed by a
	 * connected network of another type yields 1.
	 */
	private int getConnectionType(Context context) {
	    int result; // 0: not connected; 2: last connected network is mobile, wifi or ethernet; 1: any other connected network
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isActive = false;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	Network[] networks = cm.getAllNetworks();
		    boolean isWifi = false;
		    for (Network n: networks) {
		    	NetworkInfo ni = cm.getNetworkInfo(n);
		    	if (ni != null && ni.isConnected()) {
		    		isWifi = isSupportedNetworkType(ni.getType());
		    		isActive = true;
		    	}
		    }
		    if (isActive) {
		    	result = isWifi ? 2 : 1;
		    } else {
		    	result = 0;
		    }
	    } else {
		    boolean isWifi = false;
	        // Before Lollipop, getAllNetworkInfo is used; a null array is treated as not
	        // connected.
	        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
	        if (networkInfos != null) {
            	for (NetworkInfo networkInfo: networkInfos) {
                	if (networkInfo.isConnected()) {
                		isWifi = isSupportedNetworkType(networkInfo.getType());
                		isActive = true;
                	}
                }
            	result = isActive ? isWifi ? 2 : 1 : 0;
            } else {
	            result = 0;
	        }
	    }
	    return result;
	}
	
	
	/**
	 * Hashes the ISO-8859-1 bytes of the string and returns lowercase hex. Any exception is logged
	 * and gives null.
	 */
	private static String sha1(String str) {
		try {
		    MessageDigest digest = MessageDigest.getInstance("SHA-1");
		    digest.update(str.getBytes("iso-8859-1"), 0, str.length());
		    return toHex(digest.digest());
		} catch (Exception e) {
			Logger.verbose("Error generating generating SHA-1: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first. For example, 0x3A gives '3'
	 * then 'a', and -6 (0xFA) gives "fa" because masking with 0x0f drops the sign-extended bits.
	 */
	private static String toHex(byte[] buf) {
	    StringBuilder result = new StringBuilder();
	    for (int i = 0; i < buf.length; i++) {
	        int high = (buf[i] >>> 4) & 0x0f;
	        int low = buf[i] & 0x0f;
	        for (int j = 0; j < 2; j++) {
	            result.append((char) (high <= 9 ? '0' + high : 'a' + high - 10));
	            // The second pass of the inner loop reuses high to emit the low nibble.
	            high = low;
	        }
	    }
	    return result.toString();
	}
	
	/**
	 * Mobile, Wi-Fi and Ethernet are the connection types that getConnectionType reports as 2.
	 */
	private static boolean isSupportedNetworkType(int type) {
		return (type == ConnectivityManager.TYPE_MOBILE)
	    		|| (type == ConnectivityManager.TYPE_WIFI)
	    		|| (type == ConnectivityManager.TYPE_ETHERNET);
	}
	
	/**
	 * A cached id for the current account name is returned at once. Otherwise a new id is built,
	 * stored under that account name and set as openUdid, and the callback gets it. In one case
	 * the callback is instead handed on to the asynchronous advertising-id request.
	 */
	private void generateMrgsDeviceId(StringCallback callbackOpenUDID) {
		String accountName = getAccountName();
		String result = OpenUdidCache.getCachedOpenUdid(accountName);
		Log.d("MRGSDevice", "generateMrgsDeviceId() called with: callbackOpenUDID = [" + callbackOpenUDID + "] result = "
				+ (result != null ? result : "null"));
		if (result == null) {
			String androidId = getAndroidId();
			String phoneNumber = getPhoneNumber();
			String serial = getSerial();
			// getPhoneNumber always returns an empty string, so this branch is taken exactly when
			// no account name is available.
			if (phoneNumber.equals("") && accountName.equals("")) {
				if (!isAdvertisingIdSet()){
					// The caller's callback travels inside a DeviceIdCallback and is not invoked
					// here; that wrapper receives the advertising-id result.
					requestAdvertisingId(new DeviceIdCallback(this,accountName, callbackOpenUDID));
					return;
				} else {
					result = getAdvertisingId();
				}
			} else {
				result = MrgUtils.md5Hex(androidId + phoneNumber + serial + accountName);
			}
			// Keyed by account name, so the next call for the same account is answered from the
			// cache.
			OpenUdidCache.saveOpenUdid(accountName, result);
			openUdid = result;
		}
		Logger.verbose("generateMrgsDeviceId: " + result);
		callbackOpenUDID.onResult(result);
	}

	/**
	 * Appends "su" to each directory, adding a slash when the path lacks one, so "/system/bin" is
	 * checked as "/system/bin/su". Returns true on the first file that exists and false for an
	 * empty array.
	 */
	private static boolean hasSuBinary(String[] paths) {
		for (String path : paths) {
			String su = (path.endsWith("/")) ? path + "su" : path + "/su";
			if (new File(su).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the id is already known, the callback runs synchronously. Otherwise a DeviceIdTask is
	 * started and told whether the caller is on the main thread.
	 */
	private void requestAdvertisingId(StringCallback callback) {
		Log.d("MRGSDevice", "getAdvertisingIdCallback() called with: callback = [" + callback + "] isAdvertisingIdSet()" +isAdvertisingIdSet());
		if (!isAdvertisingIdSet()) {
			boolean fetchOnMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
			new DeviceIdTask(this, callback, fetchOnMainThread).execute();
		} else {
			callback.onResult(getAdvertisingId());
		}
	}

    public String getPlatform() {
	    if (platform == null) {
	    	platform = "Android";
	    }
		return platform;
	}

    public String getOsVersion() {
	    if (osVersion == null) {
	    	osVersion = android.os.Build.VERSION.RELEASE;
	    }
		return osVersion;
	}
	
    boolean isSdkEnabled() {
		return MRGService.getInstance().testDevice;
	}

    /**
     * Formats the default zone's current UTC offset as sign, hours and minutes. For example, +5:30
     * is 330 minutes, giving "+0530", and -3:30 is -210 minutes, giving "-0330" because both parts
     * are taken as absolute values.
     */
    public String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000 / 60;
        int hours = Math.abs(offsetFromUtc / 60);
        int mins = Math.abs(offsetFromUtc % 60);
        String sign = offsetFromUtc >= 0 ? "+" : "-"; 

        return String.format(Locale.ENGLISH, "%s%02d%02d", sign, hours, mins);
    }
	
	public boolean isAdvertisingIdSet() {
		return advertisingIdSet;
	}
	
	/**
	 * The first call returns false and starts the fetch; later calls return whatever value the
	 * fetch task has stored by then.
	 */
	public boolean isAdTrackingLimited() {
		if (adTrackingLimited == null) {
			adTrackingLimited = false;
			ThreadPoolManager.execute(new AdTrackingLimitFetchTask(this));
		}
		return adTrackingLimited;
	}

	/**
	 * Drops the cached figure so that getMemoryMb measures again.
	 */
	String refreshMemoryMb() {
		memoryMb = null;
		return getMemoryMb();
	}
	
	/**
	 * Synchronous variant of the id flow: the cached per-account id, or else the MD5 of Android
	 * id, phone number, serial and account name, saved for the next call. The advertising id is
	 * never used here.
	 */
	String computeDeviceId() {
		String accountName = getAccountName();
        String result = OpenUdidCache.getCachedOpenUdid(accountName);
        if (result == null) {
        	result = MrgUtils.md5Hex(getAndroidId() + getPhoneNumber() + getSerial() + accountName);
        	OpenUdidCache.saveOpenUdid(accountName, result);
        }
        return result;
	}


	void updateLocation(Location loc) {
		ThreadPoolManager.execute(new LocationResolver(this, loc));
	}

	public void requestDeviceInfo(ObjectCallback callback){
		// The device id is obtained first; DeviceInfoCollector receives it as the StringCallback
		// together with the caller's callback.
		getOpenUdid(new DeviceInfoCollector(this, callback));
	}

	/**
	 * An id already held is returned straight away. Otherwise openUdidGenerated selects either the
	 * generation flow, which may answer asynchronously, or the legacy synchronous computation.
	 */
	public void getOpenUdid(StringCallback callback) {
		Log.d("MRGSDevice", "getOpenUDID() called with: callback = [" + callback + "] _openUDID = " + (openUdid == null? "null" : openUdid));
		if (openUdid != null){
			callback.onResult(openUdid);
			return;
		}
		if (!openUdidGenerated) {
			generateMrgsDeviceId(callback);
		} else {
			callback.onResult(getOpenUdidLegacy());
		}
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	/**
	 * A null Android id is stored as an empty string, so the settings lookup happens only once.
	 */
	public String getAndroidId() {
		if (androidId == null) {
		    androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		    if (androidId == null) {
		    	androidId = "";
		    }
		}
		return androidId;
	}

	public int getHeightPixels() {
		if (heightPixelsCache == 0 && getDisplayMetrics() != null) {
			heightPixelsCache = getDisplayMetrics().heightPixels;
		}
		return heightPixelsCache;
	}

	public int getWidthPixels() {
		if (widthPixelsCache == 0 && getDisplayMetrics() != null) {
			widthPixelsCache = getDisplayMetrics().widthPixels;
		}
		return widthPixelsCache;
	}

	/**
	 * Cached after the first read; below API 9 it is a fixed placeholder text.
	 */
	public String getSerial() {
	    if (serial == null) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	serial = Build.SERIAL;
	        } else {
	        	serial = "sdk < 9";
	        }
	    }
		return serial;
	}

	/**
	 * Errors are logged, and a null or failed lookup is cached as an empty string, so the lookup
	 * is not retried.
	 */
	public String getCarrierName() {
		if (carrierName == null) {
			try {
			    TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			    carrierName = manager.getSimOperatorName();
			} catch (Throwable e) {
				Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
			}
			if (carrierName == null) {
				carrierName = "";
			}
		}
		return carrierName;
	}

	/**
	 * Tries the network country first, then the SIM country, then the default locale's country.
	 * The result is upper-cased, for example "ru" becomes "RU", and an empty string is returned
	 * when all three give nothing.
	 */
	public String getCountryCode() {
		String countryCode = "";
		try {
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				countryCode = manager.getNetworkCountryIso();
				if ((countryCode == null) || (countryCode.length() < 1)) {
					countryCode = manager.getSimCountryIso();
				}
			}
		} catch (Throwable e) {
			Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
		}

		if (((countryCode == null) || (countryCode.length() < 1)) && (Locale.getDefault() != null)) {
			countryCode = Locale.getDefault().getCountry();
		}

		return (countryCode != null) ? countryCode.toUpperCase() : "";
	}

	/**
	 * Uses the first Google account's name, or an empty string when the GET_ACCOUNTS permission is
	 * missing or no such account exists. When the lookup throws, the field stays null and the
	 * lookup is repeated on the next call.
	 */
	public String getAccountName() {
		if (accountName == null) {
		    try {
                if (!MrgUtils.hasPermission(getContext(), android.Manifest.permission.GET_ACCOUNTS)) {
                	accountName = "";
                } else {
                    AccountManager am = AccountManager.get(getContext());
                    if (am != null) {
                        Account[] accounts = am.getAccountsByType("com.google");
                        if (accounts.length > 0) {
                        	accountName = accounts[0].name;
                        } else {
                        	accountName = "";
                        }	
                    } 
                }
		    } catch (Throwable t) {
		    	Log.e(Logger.tag, t.getMessage(), t);
		    }
		}
		return (accountName != null) ? accountName : "";
	}

	/**
	 * Returns null until the background MemInfoReader task stores its value.
	 */
	public String getFetchedValue() {
	    if ((fetchedValue == null) && (fetchStarted == false)) {
	    	fetchStarted = true;
	    	ThreadPoolManager.execute(new MemInfoReader(this));
	    }
		
	    return fetchedValue;
	}

	/**
	 * Takes the first entry of the running-process list, reads its memory info and converts total
	 * PSS from KiB to MiB with integer division, for example 153600 → "150". A null process list
	 * is stored as "0".
	 */
	public String getMemoryMb() {
	    if (memoryMb == null) {
	        ActivityManager actManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> pids = actManager.getRunningAppProcesses();
 
	        if(pids != null) {
		        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		        ActivityManager.RunningAppProcessInfo runningAppProcess = pids.get(0);
		        pidMap.put(runningAppProcess.pid, runningAppProcess.processName);
		        Iterator<Integer> iterator = pidMap.keySet().iterator();
		        
		        int sum = 0;
		        while (iterator.hasNext()) {
		        	Debug.MemoryInfo[] memoryInfo = actManager.getProcessMemoryInfo(new int[]{iterator.next()});
		        	if (memoryInfo != null) {
		        		for(Debug.MemoryInfo pidMemoryInfo: memoryInfo) {
		        			sum = pidMemoryInfo.getTotalPss() / 1024;
		        		}
		        	} 
		        }
		        memoryMb = "" + sum;
	         } else {
	         	memoryMb = "0"; // non null
	         }
	     }
	     return memoryMb;
	}

	/**
	 * Always stores and returns an empty string.
	 */
	public String getPhoneNumber() {
		phoneNumber = "";
		return phoneNumber;
	}

	public String getLanguage() {
	    Locale defLocale = Locale.getDefault(); 
	    return defLocale.getLanguage();
	}

	/**
	 * Returns an empty string without caching it when the ACCESS_WIFI_STATE permission is missing
	 * or any exception occurs, so the next call tries again. A successful read is stored
	 * upper-cased.
	 */
	public String getMacAddress() {
		try {
		    if (macAddress == null) {
			    WifiManager manager = null;
			    if (MrgUtils.hasPermission(getContext(), android.Manifest.permission.ACCESS_WIFI_STATE)) {
			        manager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			    }
		        
			    if (manager == null) {
			    	return "";
			    }
			    String address = manager.getConnectionInfo().getMacAddress();
			    macAddress = address.toUpperCase();
		    }
		} catch (Exception e) {
			return "";
		}
	    return macAddress;
	}

	/**
	 * MD5 of whatever getMacAddress returns; an empty address is hashed and cached as well.
	 */
	public String getMacHash() {
	    if (macHash == null) {
	    	String address = getMacAddress();
	        if (address != null) {
	        	macHash = MrgUtils.md5Hex(address);
	        } 
	    }
		return macHash;
	}

	public String getDeviceName() {
	    if (deviceName == null) {
	    	deviceName = Build.MANUFACTURER + " " + Build.MODEL;
	    }
		return deviceName;
	}

	public String getDeviceModel() {
		if (deviceModel == null) {
			deviceModel = getDeviceName();
		}
		return deviceModel;
	}

	/**
	 * SHA-1 hex of the Android id, read through Settings.System. The value is cached once
	 * computed; a null context gives null without caching, and a failure is logged and gives null.
	 */
	public String getOdin1() {
	    if (odin1 != null) {
			return odin1;
		}
		Context context = getContext();
		if (context != null) {
			try {
		        try {
		         	odin1 = sha1(Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		        } catch (Exception error) {
		         	odin1 = sha1(Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		        }
			} catch (Exception error) {
				Logger.verbose("Error generating ODIN1: " + error.getMessage());
				return null;
			}
	    }
	    return odin1;
	}

    public interface StringCallback {
         void onResult(String result);
    }

    public interface ObjectCallback {
        void onResult(Object res);
    }

    @Deprecated
	public String getOpenUdidLegacy() {
        try {
            Context mrgsContext = getContext();
            int targetVersion =  mrgsContext.getApplicationInfo().targetSdkVersion;
            if (targetVersion > Build.VERSION_CODES.LOLLIPOP_MR1){
                Log.e("MRGSDevice", "Invalid call of getOpenUDIDOld on targetSdkVersion = " + targetVersion);
            }
        } catch (NullPointerException e){

            Log.e("MRGSDevice", e.getMessage());
        }
        if (openUdid == null) {
            openUdid = computeDeviceId();
        }
        return openUdid;
    }

    public String getPlatformName() {
		if (platformType == null) {
			platformType = "Android";
		}
		return platformType;
	}

	/**
	 * Not cached: the network state is read again on every call.
	 */
	public int getNetworkType() {
		networkType = getConnectionType(getContext());
		return networkType;
	}

    /**
     * Caches the display's horizontal dpi; a missing DisplayMetrics leaves 0, so the lookup is
     * tried again next time.
     */
    public float getXdpi() {
        if (xdpi == 0) {
        	if (getDisplayMetrics() != null) {
        		xdpi = getDisplayMetrics().xdpi;
        	} else {
        		xdpi = 0f;
        	}
        }
        return xdpi;
    }

    public float getYdpi() {
        if (ydpi == 0) {
            if (getDisplayMetrics() != null) {
        		ydpi = getDisplayMetrics().ydpi;
        	} else {
        		ydpi = 0f;
        	}
        }
        return ydpi;
    }

    /**
     * Always goes through the pixel cache, so this field only mirrors getHeightPixels.
     */
    public int getHeight() {
        heightCache = getHeightPixels();
        return heightCache;
    }

    public float getScaledDensity() {
        if (scaledDensity == 0) {
            if (getDisplayMetrics() != null) {
        		scaledDensity = getDisplayMetrics().scaledDensity;
        	} else {
        		scaledDensity = 0;
        	}
        }
        return scaledDensity;
    }

    public int getWidth() {
        widthCache = getWidthPixels();
        return widthCache;
    }

    /**
     * Every system service lookup in this class depends on MRGService supplying a context.
     */
    final Context getContext() {
		return MRGService.getContext();
	}

	/**
	 * Cached from the application context's resources. A null context or a thrown error leaves it
	 * null, so the next call tries again.
	 */
	private DisplayMetrics getDisplayMetrics() {
	    if (displayMetrics == null) {
	        try {
	        	Context context = getContext();
	        	if (context != null) {
	        		Context app_context = context.getApplicationContext();
	        		if (app_context != null) {
	        			displayMetrics = app_context.getResources().getDisplayMetrics();
	        		}
	        	}
	        } catch (Throwable e) {
	        	Log.e("MRGSDevice", "getDisplayMetrics exception " + e.getMessage(), e);
	        }
	    }
	    return displayMetrics;
	}
}

/*
 * Keeps a LocationManager when locations are enabled and, on request, copies the last known fix of
 * each enabled provider into DeviceInfo and into preferences as latitude and longitude strings.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationTracker {

	int locationMinTime = 1000*60*10;
	int locationMinDistance = 100;

	private LocationManager locationManager = null;

	private static LocationTracker instance = null;
	private final String latitudeKey = "location latitude";
	private final String longitudeKey = "location longitude";


	/**
	 * The enabled flag is read only when the singleton is first built, so enabling locations
	 * afterwards leaves the manager null.
	 */
	public static synchronized LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
			instance.initLocationManager();
		}
		return instance;
  }

  public LocationTracker () {}

  private void initLocationManager() {
    if (MRGService.getInstance().locationsEnabled) {
        locationManager = (LocationManager) MRGService.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
  }

  void startTracking() {
  }

  void saveLocation(Location location) {
	  DeviceInfo.getInstance().updateLocation(location);

	  // save to prefs;
	  MrgUtils.putStringPref(latitudeKey, "" + location.getLatitude());
	  MrgUtils.putStringPref(longitudeKey, "" + location.getLongitude());
  }

  void requestLastKnownLocations() {

    try {
      // check - is enabled
      if ((locationManager == null) ||
          !MRGService.getInstance().locationsEnabled) {
        return;
      }
      
      // check - has permission
      if (MrgUtils.hasPermission(MRGService.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
          MrgUtils.hasPermission(MRGService.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {

        // Either coarse or fine permission is enough; only enabled providers are read, and every
        // non-null fix is saved in turn, so the last provider with a fix decides the stored
        // coordinates.
        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
          for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
            	saveLocation(location);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception from the location calls is logged and ends the scan, without being thrown to
      // the caller.
      Logger.logErrorMessage("Location Manager error - " + e.getMessage(), e);
    }
  }
}

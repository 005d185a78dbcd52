/*
 * Reverse-geocodes one Location in English and sends the result to the server as a deviceLocation
 * request. run performs a blocking Geocoder lookup for at most one address. It builds a POST map
 * of latitude and longitude, plus place fields when an address was found, and passes it with the
 * GET action map to TransferManager.send. A failed lookup ends the run without sending anything.
 */
package ru.pelraro.mrgservice;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class LocationResolver implements Runnable {
    final DeviceInfo manager;
    final Location location;

    LocationResolver(final DeviceInfo manager, final Location location) {
        this.manager = manager;
        this.location = location;
    }

    /**
     * Turns null into an empty string so that every POST value is a non-null String; a Double goes
     * through Double.toString, so 55.75 becomes "55.75".
     */
    String toStringValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            return Double.toString((Double) value);
        }

        return value.toString();
    }

    @Override
    public void run() {
        // Locale.ENGLISH fixes the language of the returned place names regardless of the device
        // locale.
        Geocoder geocoder = new Geocoder(manager.getContext(), Locale.ENGLISH);
        List<Address> addresses;
        try {
            // Call the synchronous getFromLocation() method by passing in the lat/long values.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        }
        catch (IOException ioException) {
            // Catch network or other I/O problems.
            Log.e(Logger.tag, ioException.getMessage(), ioException);
            Logger.error("Ошибка при получении Geocoder");
            return;
        } catch (NullPointerException nlException) {
            // A NullPointerException also ends the run, but without any log entry.
            return;
        }

        final MRGSMap parameters = new MRGSMap();

        // Latitude and longitude
        parameters.addObject("latitude", toStringValue(location.getLatitude()));
        // The coordinates are sent even when geocoding returns no address.
        parameters.addObject("longitude", toStringValue(location.getLongitude()));

        if (addresses != null && addresses.size() > 0) {
            final Address address = addresses.get(0);

            parameters.addObject("City", toStringValue(address.getLocality()));
            parameters.addObject("Country", toStringValue(address.getCountryName()));
            parameters.addObject("CountryCode", toStringValue(address.getCountryCode()));
            // Whenever an address is found, Name and State are sent as empty strings.
            parameters.addObject("Name", "");
            parameters.addObject("State", "");
            parameters.addObject("ZIP", toStringValue(address.getPostalCode()));
            parameters.addObject("Street", toStringValue(address.getAddressLine(0)));
            parameters.addObject("SubAdministrativeArea", toStringValue(address.getSubAdminArea()));
            parameters.addObject("SubThoroughfare", toStringValue(address.getSubThoroughfare()));
            parameters.addObject("Thoroughfare", toStringValue(address.getThoroughfare()));
        }

        // The request has two sections: GET carries the action name and POST carries the collected
        // fields.
        MRGSMap requestData = new MRGSMap();
        requestData.put("GET", new MRGSMap("action", "deviceLocation"));
        requestData.put("POST", parameters);
        TransferManager.send(requestData);
    }
}

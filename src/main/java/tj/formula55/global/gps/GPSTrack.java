/*
 * Picks one location provider when constructed, preferring GPS over the network, registers the
 * given listener for its updates and seeds the stored fix with that provider's last known
 * location. Later updates reach only the listener; they change the stored fix only when passed to
 * setLocation. The latitude, longitude and address getters all read that one stored fix, and
 * stopUsingGPS unregisters the same listener.
 */
package tj.formula55.global.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Tracks the device's location from the GPS or, when that is off, the network provider and hands
 * its updates to the listener. Made only once the location permission is granted.
 */
public class GPSTrack {
    /**
     * Updates come at most once a minute: 60 × 1000 ms.
     */
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    /**
     * They also come only after a move of at least 10 metres.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context context;
    private final LocationListener listener;
    private final LocationManager locationManager;
    private boolean canGetLocation;
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTrack(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;
        if (canGetLocation) {
            // GPS wins when both providers are on. With neither, no updates are requested and
            // location stays null.
            String provider = isGPSEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
            // This can be null when the provider has no fix yet; the getters then return 0.
            location = locationManager.getLastKnownLocation(provider);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The first address that the Geocoder finds at the location, or null.
     */
    public Address getAddress() {
        if (location == null)
            return null;
        try {
            // Asks for at most one result, with English address names; a geocoder failure and an
            // empty list both give null.
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(listener);
    }
}

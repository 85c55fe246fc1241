// Part of the phone stand-in: what the geocoder answers for each place. Robolectric's own Geocoder
// shadow keeps one answer per Geocoder, and BridgeModule makes a new one for each call.
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static final Map<String, List<Address>> places = new ConcurrentHashMap<>();

    /** The address the geocoder gives for the place; a place with none gives an empty list. */
    public static void addPlace(double latitude, double longitude, Address address) {
        places.computeIfAbsent(latitude + "," + longitude, place -> new ArrayList<>()).add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> answer = places.getOrDefault(latitude + "," + longitude, Collections.emptyList());
        return answer.subList(0, Math.min(maxResults, answer.size()));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}

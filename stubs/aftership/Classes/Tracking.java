// Stands in for the parcel-tracking service's Java client (package Classes): a tracking, that is a
// courier (its slug) and a tracking number, and, once read from the service, its tag and checkpoints.
package Classes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tracking {

    private String slug;
    private final String trackingNumber;
    private String tag;
    private final List<Checkpoint> checkpoints = new ArrayList<>();

    public Tracking(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    Tracking(JSONObject json) throws ParseException {
        slug = json.optString("slug", null);
        trackingNumber = json.optString("tracking_number", null);
        tag = json.optString("tag", null);
        JSONArray list = json.optJSONArray("checkpoints");
        for (int i = 0; list != null && i < list.length(); i++) {
            checkpoints.add(new Checkpoint(list.getJSONObject(i)));
        }
    }

    /**
     * The courier's code at the service, "estafeta" for Estafeta.
     */
    public void setSlug(String slug) {
        this.slug = slug;
    }

    String getSlug() {
        return slug;
    }

    String getTrackingNumber() {
        return trackingNumber;
    }

    @Override
    public String toString() {
        return "Tracking{slug=" + slug + ", trackingNumber=" + trackingNumber + ", tag=" + tag
                + ", checkpoints=" + checkpoints + "}";
    }
}

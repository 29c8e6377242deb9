// Stands in for the parcel-tracking service's Java client (package Classes): one checkpoint of a
// tracking, as the service gives it.
package Classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Checkpoint {

    private final String tag;
    private final String message;
    private final String countryName;
    private final Date checkpointTime;

    /**
     * The service writes times in ISO 8601 with their offset ("2024-05-02T10:15:00-06:00").
     */
    Checkpoint(JSONObject json) throws ParseException {
        tag = json.optString("tag", null);
        message = json.optString("message", null);
        countryName = json.optString("country_name", null);
        String time = json.optString("checkpoint_time", null);
        checkpointTime = time == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(time);
    }

    /**
     * The shipment's state at this checkpoint: Pending, InfoReceived, InTransit, OutForDelivery,
     * AttemptFail, Delivered, Exception or Expired.
     */
    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public String getCountryName() {
        return countryName;
    }

    @Override
    public String toString() {
        return "Checkpoint{tag=" + tag + ", message=" + message + ", countryName=" + countryName
                + ", checkpointTime=" + checkpointTime + "}";
    }
}

// Stands in for the parcel-tracking service's Java client (package Classes): the connection that
// makes the REST calls the program uses (register a tracking, read a tracking, read its last
// checkpoint, list the couriers) on https://api.aftership.com/v4/ with the account's API key.
package Classes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each call is one blocking HTTPS request. The service answers
 * {"meta": {"code", "message", "type"}, "data": {...}}; an answer that is not a success becomes an
 * AftershipAPIException with the meta message.
 */
public class ConnectionAPI {

    private static final String URL_API = "https://api.aftership.com/v4/";

    private final String keyAPI;

    public ConnectionAPI(String keyAPI) {
        this.keyAPI = keyAPI;
    }

    /**
     * Registers the tracking (its slug and number) and returns it as the service keeps it. A number
     * already registered under that slug is refused.
     */
    public Tracking postTracking(Tracking tracking)
            throws AftershipAPIException, IOException, ParseException, JSONException {
        JSONObject body = new JSONObject().put("tracking", new JSONObject()
                .put("slug", tracking.getSlug())
                .put("tracking_number", tracking.getTrackingNumber()));
        return new Tracking(request("POST", "trackings", body).getJSONObject("tracking"));
    }

    /**
     * Reads the registered tracking with the given slug and number, with its tag and checkpoints.
     */
    public Tracking getTrackingByNumber(Tracking tracking)
            throws AftershipAPIException, IOException, ParseException, JSONException {
        return new Tracking(request("GET", "trackings/" + path(tracking), null).getJSONObject("tracking"));
    }

    /**
     * The tracking's last checkpoint; while it has none, a checkpoint that carries only its tag.
     */
    public Checkpoint getLastCheckpoint(Tracking tracking)
            throws AftershipAPIException, IOException, ParseException, JSONException {
        return new Checkpoint(request("GET", "last_checkpoint/" + path(tracking), null).getJSONObject("checkpoint"));
    }

    /**
     * The couriers enabled for the account.
     */
    public List<Courier> getCouriers() throws AftershipAPIException, IOException, JSONException {
        JSONArray list = request("GET", "couriers", null).getJSONArray("couriers");
        List<Courier> couriers = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            couriers.add(new Courier(list.getJSONObject(i)));
        }
        return couriers;
    }

    private static String path(Tracking tracking) {
        return encode(tracking.getSlug()) + "/" + encode(tracking.getTrackingNumber());
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Sends the request and returns the "data" of a successful answer.
     */
    private JSONObject request(String method, String path, JSONObject body)
            throws AftershipAPIException, IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(URL_API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("aftership-api-key", keyAPI);
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        JSONObject answer;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer = new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        if (status < 200 || status >= 300) {
            throw new AftershipAPIException(answer.getJSONObject("meta").getString("message"));
        }
        return answer.getJSONObject("data");
    }
}

// Stands in for the parcel-tracking service's Java client (package Classes): a courier of the
// account's courier list.
package Classes;

import org.json.JSONObject;

public class Courier {

    private final String slug;
    private final String name;

    Courier(JSONObject json) {
        slug = json.optString("slug", null);
        name = json.optString("name", null);
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }
}

package com.sollavo.core.requests;

import android.location.Location;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a listening event to the server: its name, the show it is about, the last location and
 * the event's own values.
 */
public class RecordEventRequest extends ModelRequest {
    private final ShowModel show;
    /**
     * Subclasses fill this in their constructors; getBody copies it at each send.
     */
    protected final JSONObject values = new JSONObject();

    protected RecordEventRequest(String event, ShowModel show) {
        super("events/" + event);
        this.show = show;
    }

    /**
     * The system music volume moved by diff steps while the show played.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int diff) {
        RecordEventRequest request = new RecordEventRequest("volume", show);
        try {
            request.values.put("diff", diff);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        // Copied through toString so that adding the show and the location never changes values,
        // and each send starts from the same values.
        JSONObject body = new JSONObject(values.toString());
        // A null show is sent as JSON null, so the "show" key is always present.
        body.put("show", show != null ? show.getJSONObject() : JSONObject.NULL);
        // Read at send time; without a location both coordinates are left out.
        Location location = Utils.getCurrentLocation();
        if (location != null) {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
        }
        return body;
    }
}

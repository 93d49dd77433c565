package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;

import org.json.JSONException;

/**
 * The end event of the played show: it stopped, paused or failed, with the player's message.
 */
public class OnEndRequest extends RecordEventRequest {

    public OnEndRequest(String extra, boolean isError) {
        // The played show is taken at construction, not when the request is sent.
        super("end", PlaybackDataStore.getInstance().getPlayedShow());
        try {
            values.put("error", isError);
            // putOpt leaves "extra" out entirely when it is null.
            values.putOpt("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

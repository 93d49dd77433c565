package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The play event of the played show; the server answers with the preroll to play first.
 */
public class OnPlayRequest extends RecordEventRequest {

    public OnPlayRequest() {
        super("play", PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Override
    protected Model parseModel(JSONObject json) throws JSONException {
        // Every answer that parses as JSON becomes a PrerollModel.
        return new PrerollModel(json);
    }
}

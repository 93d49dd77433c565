/*
 * Reads a preroll's audio URL from JSON, null when absent, and its stream type, parsed from an
 * integer code that defaults to the UNKNOWN type's value. The URL doubles as the identifier.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a play event: the audio to play before the content, if any.
 */
public class PrerollModel extends Model {
    private String audioUrl;
    private StreamingConsts.StreamType audioType;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        audioUrl = nullifyIfNull(jsonObject.optString("audioUrl", null));
        audioType = StreamingConsts.StreamType.parse(jsonObject.optInt("audioType", StreamingConsts.StreamType.UNKNOWN.value));
    }

    @Override
    protected String generateIdentifier() {
        // Two prerolls without an audio URL both have a null identifier.
        return audioUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public StreamingConsts.StreamType getAudioType() {
        return audioType;
    }
}

/*
 * Parses a show from JSON into text fields that are null when absent, a stream type and a preroll
 * type read from integer codes, and a live flag. A missing stream type defaults to AAC's code and
 * a missing preroll type defaults to UNKNOWN's. setIsLive can change the live flag after parsing,
 * and a later setJSONObject call reads it from the JSON again.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show: live broadcast or episode, with its stream and optional preroll.
 */
public class ShowModel extends Model {
    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String streamUrl;
    private StreamingConsts.StreamType streamType;
    private String prerollUrl;
    private StreamingConsts.StreamType prerollUrlType;
    private boolean isLive;
    private boolean endless;

    public ShowModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        id = nullifyIfNull(jsonObject.optString("id", null));
        name = nullifyIfNull(jsonObject.optString("name", null));
        description = nullifyIfNull(jsonObject.optString("description", null));
        imageUrl = nullifyIfNull(jsonObject.optString("imageUrl", null));
        streamUrl = nullifyIfNull(jsonObject.optString("streamUrl", null));
        // Without a "streamType" key the stream is taken as AAC, so a show that has only a URL
        // still carries a concrete type.
        streamType = StreamingConsts.StreamType.parse(jsonObject.optInt("streamType", StreamingConsts.StreamType.AAC.value));
        prerollUrl = nullifyIfNull(jsonObject.optString("prerollUrl", null));
        // The JSON key is "prerollType". The type is parsed even when prerollUrl is null, and
        // PlaybackServiceHelper sends it only together with a URL.
        prerollUrlType = StreamingConsts.StreamType.parse(jsonObject.optInt("prerollType", StreamingConsts.StreamType.UNKNOWN.value));
        // The JSON key is "live", and a missing key means not live.
        isLive = jsonObject.optBoolean("live", false);
    }

    @Override
    protected String generateIdentifier() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public StreamingConsts.StreamType getStreamType() {
        return streamType;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return prerollUrlType;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
    }
}

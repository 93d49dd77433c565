/*
 * Keeps only the first entry of the JSON "songs" array as the current song and ignores the rest,
 * plus the live flag.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs the station is playing, newest first, and whether the first one is on air now.
 */
public class PlayingSongsModel extends Model {
    private SongModel currentSong;
    private boolean isLive;

    public PlayingSongsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray songs = jsonObject.optJSONArray("songs");
        // An absent or empty array gives a null current song, and then generateIdentifier returns
        // null too.
        currentSong = songs != null && songs.length() > 0 ? new SongModel(songs.getJSONObject(0)) : null;
        // A missing flag reads as not live.
        isLive = jsonObject.optBoolean("isLive", false);
    }

    @Override
    protected String generateIdentifier() {
        return currentSong != null ? currentSong.generateIdentifier() : null;
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }

    public boolean getIsLive() {
        return isLive;
    }
}

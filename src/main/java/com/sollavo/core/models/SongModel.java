/*
 * Parses a song's id, title, artist and image URL from JSON, each null when absent or JSON null.
 * The id serves as the identifier, which PlayingSongsModel also uses as its own.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song played on the station.
 */
public class SongModel extends Model {
    private String id;
    private String title;
    private String artist;
    private String imageUrl;

    public SongModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        id = nullifyIfNull(jsonObject.optString("id", null));
        title = nullifyIfNull(jsonObject.optString("title", null));
        artist = nullifyIfNull(jsonObject.optString("artist", null));
        imageUrl = nullifyIfNull(jsonObject.optString("imageUrl", null));
    }

    @Override
    protected String generateIdentifier() {
        // With no id the identifier is null, so songs that lack ids cannot be told apart by it.
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}

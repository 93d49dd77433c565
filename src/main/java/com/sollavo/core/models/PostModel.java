/*
 * Parses one post from JSON. Text fields and URLs become null when absent, the image dimensions
 * default to 0, and nested "show" and "song" objects are parsed into their own models when
 * present. The post's id is its identifier, and the image ratio is derived from the two
 * dimensions.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of a posts page: a video, or a podcast episode carrying its show.
 */
public class PostModel extends Model {
    private String id;
    private String type;
    private String title;
    private String subtitle;
    private String summary;
    private String clickUrl;
    private String imageUrl;
    private double imageWidth;
    private double imageHeight;
    private ShowModel show;
    private SongModel song;

    public PostModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // Absent keys give the null default, and nullifyIfNull handles an explicit JSON null, so
        // each text field is a real string or null.
        id = nullifyIfNull(jsonObject.optString("id", null));
        type = nullifyIfNull(jsonObject.optString("type", null));
        title = nullifyIfNull(jsonObject.optString("title", null));
        subtitle = nullifyIfNull(jsonObject.optString("subtitle", null));
        summary = nullifyIfNull(jsonObject.optString("summary", null));
        clickUrl = nullifyIfNull(jsonObject.optString("clickUrl", null));
        imageUrl = nullifyIfNull(jsonObject.optString("imageUrl", null));
        imageWidth = jsonObject.optDouble("imageWidth", 0);
        imageHeight = jsonObject.optDouble("imageHeight", 0);
        JSONObject showJson = jsonObject.optJSONObject("show");
        // A "show" value that is not a JSON object is treated as absent, because optJSONObject
        // returns null for it.
        show = showJson != null ? new ShowModel(showJson) : null;
        JSONObject songJson = jsonObject.optJSONObject("song");
        song = songJson != null ? new SongModel(songJson) : null;
    }

    @Override
    protected String generateIdentifier() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getClickURL() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Width over height, or def when either is missing.
     */
    public double getImageRatio(double def) {
        // Example: 1280 by 720 gives about 1.78. A width or height of 0 returns def, not an
        // infinite or NaN ratio.
        return (imageWidth == 0 || imageHeight == 0) ? def : (imageWidth / imageHeight);
    }

    public ShowModel getShow() {
        return show;
    }

    public SongModel getSong() {
        return song;
    }
}

/*
 * Models one feed tile parsed from JSON. The top-level object gives the id, and its required
 * nested "item" object gives the type string, texts, image and thumbnail URLs with sizes, timing
 * and an optional show. setJSONObject fills every field. The getters combine those fields for
 * display: getTileTitle and getTileSubtitle choose text by the Type, which is resolved from the
 * raw type string on each call. getCalendar lazily parses the time string and caches the result
 * for relative-date titles. Thumbnail getters fall back to the full image's URL and sizes.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {
    public int visualIndex;

    /**
     * Tile kinds are keyed by the item's raw "type" string, and each has a string resource used as
     * the default tile title; UNKNOWN reuses the story title resource.
     */
    public enum Type {

        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        UNKNOWN("unknown", R.string.tile_title_story);

        public final String stringValue;
        int titleResId;
        Type(String stringVal, int titleResId) {
            this.titleResId = titleResId;
            stringValue = stringVal;
        }

        /**
         * Matching is exact and case-sensitive, so only "Instagram" maps to INSTAGRAM, while a
         * lowercase "instagram" or a null argument both give UNKNOWN.
         */
        public static Type typeForString(String stringVal) {
            for (Type type : Type.values()) {
                if (type.stringValue.equals(stringVal)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private static final String TILE_CLICK_URL_KEY = "clickUrl";
    private static final String TILE_IMAGE_URL_KEY = "imageUrl";
    private static final String TILE_IMAGE_WIDTH_KEY = "imageWidth";
    private static final String TILE_IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String TILE_TITLE_KEY = "title";
    private static final String TILE_TYPE_KEY = "type";
    private static final String TILE_ITEM_KEY = "item";
    private static final String TILE_ID_KEY = "id";
    private static final String TILE_NAME_KEY = "name";
    private static final String TILE_ENDLESS_KEY = "endless";
    private static final String TILE_SUBTITLE_KEY = "subtitle";
    private static final String TILE_TIME_KEY = "time";
    private static final String SUMMARY_KEY = "summary";
    private static final String TILE_PAGE_KEY = "page";
    private static final String TILE_SOURCE_KEY = "source";
    private static final String TILE_THUMB_URL = "thumbnailUrl";
    private static final String TILE_THUMB_WIDTH = "thumbnailWidth";
    private static final String TILE_THUMB_HEIGHT = "thumbnailHeight";
    private static final String TILE_MAX_TIME_KEY = "maxTimeToShow";
    /**
     * Used when the item omits maxTimeToShow: 3 hours, which is 10,800,000 ms.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);
    /**
     * Rebuilds a tile through the private Parcel constructor, which hands the parcel only to
     * Model.
     */
    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel source) {
            return new TileModel(source);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };
    private static final String TILE_SHOW_KEY = "show";
    private static final String TILE_PACKAGENAME_KEY = "packageName";

    private String clickUrl;
    private String type;
    private String title;
    private String name;
    private boolean endless;
    private String subtitle;
    private String time;
    private String id;
    private String newsFeedId;
    private String summary;
    private double imageWidth;
    private double imageHeight;
    private double thumbnailWidth;
    private double thumbnailHeight;
    private String thumbnailUrl;
    private String imageUrl;
    private ShowModel showModel;
    private String packageName;
    private long maxShowTime;
    private Calendar calendar;
    private String page;
    private String source;

    /**
     * The identity comes from the top-level "id", not from the item's own "id", which is kept
     * separately in newsFeedId.
     */
    @Override
    protected String generateIdentifier() {
        return id;
    }

    public TileModel(JSONObject jsonObject)
        throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject)
        throws JSONException {
        super.setJSONObject(jsonObject);

        // getJSONObject throws JSONException when "item" is missing or is not an object, so a tile
        // cannot be built without it; every other key below is optional.
        JSONObject item = jsonObject.getJSONObject(TILE_ITEM_KEY);
        id = nullifyIfNull(jsonObject.optString(TILE_ID_KEY, null));
        type = nullifyIfNull(item.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(item.optString(TILE_TITLE_KEY, null));
        // A missing "endless" counts as true.
        endless = item.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(item.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(item.optString(TILE_SUBTITLE_KEY, null));
        // An absent subtitle takes the title's value.
        if (subtitle == null) {
            subtitle = title;
        }
        time = nullifyIfNull(item.optString(TILE_TIME_KEY, null));
        // The one-argument optString returns an empty string rather than null for a missing key,
        // and that empty string is what reaches nullifyIfNull.
        imageUrl = nullifyIfNull(item.optString(TILE_IMAGE_URL_KEY));
        imageWidth = item.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = item.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(item.optString(TILE_CLICK_URL_KEY, null));
        newsFeedId = nullifyIfNull(item.optString(TILE_ID_KEY, null));
        summary = nullifyIfNull(item.optString(SUMMARY_KEY, null));
        thumbnailUrl = nullifyIfNull(item.optString(TILE_THUMB_URL, null));
        thumbnailHeight = item.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = item.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = item.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page and source keep the optString result as is, without going through nullifyIfNull.
        page = item.optString(TILE_PAGE_KEY, null);
        source = item.optString(TILE_SOURCE_KEY, null);

        // The optional "show" object becomes a ShowModel that takes its live flag from the tile
        // type and its endless flag from the item.
        JSONObject showJson = item.optJSONObject(TILE_SHOW_KEY);
        if (showJson != null) {
            showModel = new ShowModel(showJson);
            // A show object with no "type" in the item is not live.
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }
        packageName = nullifyIfNull(item.optString(TILE_PACKAGENAME_KEY, null));
    }

    /**
     * Resolved from the stored string on every call rather than cached.
     */
    public Type getType() {
        return Type.typeForString(type);
    }

    public String getTitle() {
        return title;
    }

    /**
     * A non-empty name always wins. Otherwise the localized default for the type is used. Social
     * types pass that default to DateHelper.relativeDate along with the parsed time, hour
     * granularity, the abbreviated format and maxShowTime. STORY replaces the default with the
     * item title, which may be null, and every other type keeps the localized default.
     */
    public String getTileTitle(Context context) {
        String title;

        if (!TextUtils.isEmpty(name)) {
            title = name;
        } else {
            Type type = getType();
            title = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
            switch (type){
                case FACEBOOK:
                case TWITTER:
                case INSTAGRAM:
                    title = DateHelper.relativeDate(getCalendar()
                        , DateUtils.HOUR_IN_MILLIS
                        , DateUtils.FORMAT_ABBREV_ALL
                        , getMaxShowTime(), title);
                    break;
                case STORY:
                    title = getTitle();
                    break;
            }
        }
        return title;
    }

    /**
     * Social types return the item title, while all other types return the subtitle, which
     * setJSONObject has already backfilled from the title.
     */
    public String getTileSubtitle() {
        String subtitle;

        Type type = getType();
        switch (type){
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                subtitle = getTitle();
                break;
            default:
                subtitle = getSubtitle();
        }
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime() {
        return time;
    }

    /**
     * Parses the time string once and caches the result; a string that fails to parse is cached as
     * the current time. With no time string the method returns null and tries again on the next
     * call.
     */
    public Calendar getCalendar() {
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The cast truncates toward zero, so 719.9 becomes 719.
     */
    public int getImageHeight() {
        return (int) imageHeight;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    /**
     * Width over height, so 1280 by 720 gives about 1.78; a zero in either dimension returns def
     * instead of dividing.
     */
    public double getImageRatio(double def) {
        return (imageWidth == 0 || imageHeight == 0) ? def : (imageWidth / imageHeight);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getId() {
        return id;
    }

    public boolean isEndless() {
        return endless;
    }

    /**
     * Falls back to the full image URL when there is no thumbnail URL.
     */
    public String getThumbnailUrlOrDefault() {
        return thumbnailUrl != null ? thumbnailUrl : imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * A zero thumbnail size falls back to the image size, which may itself be zero.
     */
    public double getThumbnailHeight() {
        return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
    }

    public double getThumbnailWidth() {
        return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
    }

    /**
     * Unlike the thumbnail width and height getters, this uses only the thumbnail sizes: a tile
     * with a 1280x720 image and no thumbnail size returns def, not 1.78.
     */
    public double getThumbnailRatio(double def) {
        return (thumbnailWidth == 0 || thumbnailHeight == 0) ? def : (thumbnailWidth / thumbnailHeight);
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getSource() {
        return source;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    private TileModel(Parcel source) {
        super(source);
    }
}

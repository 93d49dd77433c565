/*
 * Reads the server's client feature switches from JSON: each missing switch is off, a missing
 * interval is 0 and missing pages give an empty list. getPageModel then searches those pages by
 * type.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What the server enables for this client: the player engine, the notification, the preroll
 * interval and the pages of the drawer.
 */
public class ClientFeaturesModel extends Model {
    private boolean shouldUseExoPlayer;
    private boolean notificationFull;
    private long adTimeInterval;
    private ArrayList<PageModel> pages;

    public ClientFeaturesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        shouldUseExoPlayer = jsonObject.optBoolean("useExoPlayer", false);
        notificationFull = jsonObject.optBoolean("fullNotification", false);
        // A missing or non-numeric interval reads as 0.
        adTimeInterval = jsonObject.optLong("adTimeInterval", 0);
        // A fresh list on each parse, so pages from an earlier JSON object do not carry over; a
        // missing "pages" array leaves it empty, not null.
        pages = new ArrayList<PageModel>();
        JSONArray array = jsonObject.optJSONArray("pages");
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws JSONException when an entry is not an object, which fails the
            // whole parse.
            pages.add(new PageModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    public boolean getShouldUseExoPlayer() {
        return shouldUseExoPlayer;
    }

    public boolean isNotificationFull() {
        return notificationFull;
    }

    public long getAdTimeInterval() {
        return adTimeInterval;
    }

    public ArrayList<PageModel> getPages() {
        return pages;
    }

    /**
     * The first page of that type, or null.
     */
    public PageModel getPageModel(PageModel.Type type) {
        // Pages whose type key is unknown have a null type, so they never match.
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }
}

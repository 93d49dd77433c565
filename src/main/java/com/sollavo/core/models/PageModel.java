package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app as the client features list it: its type, its title and the source of its
 * content.
 */
public class PageModel extends Model {

    public enum Type {
        HOME("home"),
        VIDEOS("videos");

        public final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Null for a null or unknown key.
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Type type;
    private String title;
    private String source;

    public PageModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // A missing or unknown type leaves type null.
        type = Type.fromKey(jsonObject.optString("type", null));
        // A missing key gives null, and a JSON null becomes null too.
        title = nullifyIfNull(jsonObject.optString("title", null));
        source = nullifyIfNull(jsonObject.optString("source", null));
    }

    @Override
    protected String generateIdentifier() {
        // Identified by its source, so null when the source is missing.
        return source;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }
}

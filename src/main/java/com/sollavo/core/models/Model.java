package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server model parsed from its JSON object. Subclasses read their fields in setJSONObject; the
 * JSON travels in parcels, and two models are equal when their JSON is.
 */
public abstract class Model implements Parcelable {
    private JSONObject _jsonObject;

    public Model(JSONObject jsonObject) throws JSONException {
        // This runs from the constructor, before subclass field initializers. A subclass field
        // given an initializer would overwrite what its setJSONObject read.
        setJSONObject(jsonObject);
    }

    protected Model(Parcel source) {
        try {
            setJSONObject(new JSONObject(source.readString()));
        } catch (JSONException e) {
            // Unparsable text leaves the model without JSON and its fields at their defaults.
            e.printStackTrace();
        }
    }

    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        _jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return _jsonObject;
    }

    protected abstract String generateIdentifier();

    /**
     * A JSON null reads as the string "null"; that becomes null. Other strings, the empty one
     * too, stay as they are.
     */
    public static String nullifyIfNull(String value) {
        return "null".equals(value) ? null : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A model without JSON is written as "null", which fails to parse when read back.
        dest.writeString(String.valueOf(_jsonObject));
    }

    @Override
    public boolean equals(Object o) {
        // Same class and same JSON text. hashCode uses the same text, so the two agree.
        return o != null && o.getClass() == getClass()
            && String.valueOf(_jsonObject).equals(String.valueOf(((Model) o)._jsonObject));
    }

    @Override
    public int hashCode() {
        return String.valueOf(_jsonObject).hashCode();
    }
}

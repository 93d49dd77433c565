/*
 * Parses the JSON "tiles" array into a list of tile models, never null and empty when the array is
 * missing, and stamps each tile with its position.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home page's tiles in server order; each tile's visualIndex is its place in that order.
 */
public class TilesModel extends Model {
    private ArrayList<TileModel> tiles;

    public TilesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        tiles = new ArrayList<TileModel>();
        JSONArray array = jsonObject.optJSONArray("tiles");
        for (int i = 0; array != null && i < array.length(); i++) {
            TileModel tile = new TileModel(array.getJSONObject(i));
            // Assigned after construction, so it overrides anything the tile's own parsing set;
            // the first tile gets 0 and the third gets 2.
            tile.visualIndex = i;
            tiles.add(tile);
        }
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    public ArrayList<TileModel> getTiles() {
        return tiles;
    }
}

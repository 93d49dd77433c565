package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The posts of one page's source, in server order.
 */
public class PostsModel extends Model {

    /**
     * The kinds of posts, with the name their listeners register under (plus the source) and the
     * server path they are read from.
     */
    public enum Type {
        /**
         * pathOf takes the first type whose name starts the notification name, so neither name
         * should be a prefix of the other.
         */
        VIDEOS("VIDEO_POSTS_NOTIFICATION", "videos"),
        PODCASTS("PODCAST_POSTS_NOTIFICATION", "podcasts");

        public final String notificationName;
        public final String path;

        Type(String notificationName, String path) {
            this.notificationName = notificationName;
            this.path = path;
        }
    }

    private ArrayList<PostModel> posts;

    public PostsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray array = jsonObject.optJSONArray("posts");
        // Reset so that parsing again without "posts" gives null, not the old list. A present but
        // empty array gives an empty list.
        posts = null;
        if (array != null) {
            posts = new ArrayList<PostModel>();
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not an object throws and fails the whole model.
                posts.add(new PostModel(array.getJSONObject(i)));
            }
        }
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }
}

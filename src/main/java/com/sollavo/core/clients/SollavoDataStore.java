package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TilesModel;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The app's server models, cached by notification name and fetched for the listeners of that
 * name. The current show and the playing songs are fetched again every 30 s while someone
 * listens.
 */
public class SollavoDataStore extends DataStore {
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String TILES_NOTIFICATION = "TILES_NOTIFICATION";
    /**
     * Time between two fetches of the live models.
     */
    private static final long LIVE_REFRESH_MS = 30000;

    /**
     * Fixed server paths. A name missing here is taken as a posts name and resolved by pathOf.
     */
    private static final HashMap<String, String> PATHS = new HashMap<String, String>();
    static {
        PATHS.put(CLIENT_FEATURES_NOTIFICATION, "features");
        PATHS.put(CURRENT_SHOW_NOTIFICATION, "show");
        PATHS.put(PLAYING_SONGS_NOTIFICATION, "songs");
        PATHS.put(TILES_NOTIFICATION, "tiles");
    }

    private static final SollavoDataStore sInstance = new SollavoDataStore();

    /**
     * The last model fetched under each name. A failed fetch keeps the previous one.
     */
    private final HashMap<String, Object> models = new HashMap<String, Object>();
    private final StationInfo stationInfo = new StationInfo();
    /**
     * On the main looper, so the refresh and its rescheduling run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable liveRefresh = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling once neither live name has listeners; a later
            // registration starts it again.
            boolean listened = false;
            for (String name : new String[]{CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION}) {
                if (hasListeners(name)) {
                    resend(name);
                    listened = true;
                }
            }
            if (listened) {
                handler.postDelayed(this, LIVE_REFRESH_MS);
            }
        }
    };

    public static SollavoDataStore getInstance() {
        return sInstance;
    }

    /**
     * A new listener of the current show or the playing songs has them fetched at once, and
     * every 30 s from then on.
     */
    @Override
    public void registerListener(ModelsListener listener, String notificationName) {
        super.registerListener(listener, notificationName);
        if (CURRENT_SHOW_NOTIFICATION.equals(notificationName) || PLAYING_SONGS_NOTIFICATION.equals(notificationName)) {
            // Dropping the pending run first keeps a single refresh loop. Without it, each
            // registration would start another 30 s loop.
            handler.removeCallbacks(liveRefresh);
            handler.post(liveRefresh);
        }
    }

    public StationInfo getCurrentStationInfo() {
        return stationInfo;
    }

    /**
     * Null until SplashActivity has loaded them.
     */
    public ClientFeaturesModel getClientFeatures() {
        return (ClientFeaturesModel) models.get(CLIENT_FEATURES_NOTIFICATION);
    }

    public ShowModel getCurrentShow() {
        return (ShowModel) models.get(CURRENT_SHOW_NOTIFICATION);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) models.get(PLAYING_SONGS_NOTIFICATION);
    }

    public TilesModel getTiles(boolean refresh) {
        return (TilesModel) getModel(TILES_NOTIFICATION, refresh);
    }

    /**
     * The cached posts of the source, fetched when missing or when refresh is set, and delivered
     * to the listeners of the type's notification name plus the source.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        return (PostsModel) getModel(type.notificationName + source, refresh);
    }

    private Object getModel(String notificationName, boolean refresh) {
        // Returns the cached model, or null, at once. The fetched one reaches the caller only
        // through listeners.
        Object model = models.get(notificationName);
        if (model == null || refresh) {
            resend(notificationName);
        }
        return model;
    }

    /**
     * Fetches the model of that name again and tells its listeners.
     */
    public void resend(final String notificationName) {
        ModelRequest request = newRequest(notificationName);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // The cache is updated before listeners are told, so a getter called from a
                // listener returns the new model.
                models.put(notificationName, model);
                notifyFetched(notificationName, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // A failure leaves the cached model in place.
                notifyFailed(notificationName, error);
            }
        });
        request.send();
    }

    /**
     * The server path of a notification name: a fixed one, or the posts of a type and source.
     */
    private static String pathOf(String notificationName) {
        String path = PATHS.get(notificationName);
        // The first posts type whose name starts the notification name wins. For example,
        // "VIDEO_POSTS_NOTIFICATION" plus source "abc" gives "posts/videos/abc".
        for (PostsModel.Type type : PostsModel.Type.values()) {
            if (path == null && notificationName.startsWith(type.notificationName)) {
                path = "posts/" + type.path + "/" + notificationName.substring(type.notificationName.length());
            }
        }
        return path;
    }

    private static ModelRequest newRequest(String notificationName) {
        final String path = pathOf(notificationName);
        return new ModelRequest(path) {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                // Any path besides the four fixed ones is parsed as posts.
                switch (path) {
                    case "features":
                        return new ClientFeaturesModel(json);
                    case "show":
                        return new ShowModel(json);
                    case "songs":
                        return new PlayingSongsModel(json);
                    case "tiles":
                        return new TilesModel(json);
                    default:
                        return new PostsModel(json);
                }
            }
        };
    }
}

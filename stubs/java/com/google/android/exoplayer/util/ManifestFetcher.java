/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.util.ManifestFetcher: loads and parses a
 * manifest once on a background thread.
 */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike ExoPlayer, the parser is handed the requested URL even after a redirect.
 */
public class ManifestFetcher<T> {

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUrl;
    private final DataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String manifestUrl, DataSource dataSource, Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /** Loads the manifest once and calls the callback on the looper's thread. */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        Thread thread = new Thread("ManifestFetcher") {
            @Override
            public void run() {
                T manifest = null;
                IOException error = null;
                try {
                    InputStream in = dataSource.open(Uri.parse(manifestUrl));
                    try {
                        manifest = parser.parse(manifestUrl, in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    error = e;
                }
                final T result = manifest;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onSingleManifestError(failure);
                        } else {
                            callback.onSingleManifest(result);
                        }
                    }
                });
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}

/*
 * Plays a network stream by handing MediaPlayer a StreamSource rather than the URL itself.
 * setSource builds a new StreamSource for the current data source. Its constructor starts a
 * download thread that appends the response bytes to a growing buffer. MediaPlayer's readAt calls
 * block until bytes at the asked position arrive or the download ends. The buffer, its start
 * offset, its length and the ended flag are shared by the two threads and only touched under the
 * source's monitor.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.network.IcyClientConnManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * MediaPlayer fed by the wrapper's own HTTP connection, made through IcyClientConnManager so
 * SHOUTcast servers that answer "ICY 200 OK" play too.
 */
public class StreamerPlayerWrapper extends NativePlayerWrapper {
    /** Bytes kept behind the player's read position once the buffer has grown past twice that. */
    private static final int KEPT_BYTES = 2 * 1024 * 1024;

    /**
     * Only written into setSource's log line here, so it must be set before setSource runs to show
     * there.
     */
    private StreamingConsts.StreamType _streamType;

    public StreamerPlayerWrapper(Context context) {
        super(context);
    }

    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;
    }

    @Override
    protected void setSource(MediaPlayer player) throws IOException {
        Logger.logD("StreamerPlayerWrapper: streaming " + getDataSource() + " as " + _streamType);
        // Each call builds a new StreamSource, so each preparation opens its own connection and
        // download thread.
        player.setDataSource(new StreamSource(getDataSource()));
    }

    /**
     * The bytes of the stream as they arrive, read on a background thread; the player's reads
     * wait for them.
     */
    private static class StreamSource extends MediaDataSource implements Runnable {
        private final HttpGet request;
        /**
         * Holds stream bytes from absolute offset start up to start + length; it grows as needed
         * and is never shrunk.
         */
        private byte[] buffer = new byte[64 * 1024];
        private long start;
        private int length;
        /**
         * Set when the download ends, fails or is closed; after that, readers stop waiting for
         * more bytes.
         */
        private boolean ended;

        StreamSource(String url) {
            request = new HttpGet(url);
            // Asks a SHOUTcast server not to interleave metadata blocks with the audio bytes the
            // player reads.
            request.setHeader("Icy-MetaData", "0");
            // Started in the constructor, so the player may call readAt before any byte has
            // arrived; readAt then waits.
            new Thread(this).start();
        }

        @Override
        public void run() {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            BasicHttpParams params = new BasicHttpParams();
            DefaultHttpClient client = new DefaultHttpClient(new IcyClientConnManager(params, registry), params);
            try {
                HttpResponse response = client.execute(request);
                InputStream in = response.getEntity().getContent();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    append(chunk, n);
                }
            } catch (IOException e) {
                Logger.logE("StreamerPlayerWrapper: " + e);
            } finally {
                // Runs on a normal end and on an IOException alike, so readers waiting in readAt
                // wake and get -1 instead of blocking forever.
                synchronized (this) {
                    ended = true;
                    notifyAll();
                }
                client.getConnectionManager().shutdown();
            }
        }

        private synchronized void append(byte[] chunk, int n) {
            if (length + n > buffer.length) {
                // Doubles the capacity unless one chunk needs more: 65536 bytes holding 60000,
                // plus 8192, gives max(131072, 68192) = 131072.
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + n));
            }
            System.arraycopy(chunk, 0, buffer, length, n);
            length += n;
            notifyAll();
        }

        @Override
        public synchronized int readAt(long position, byte[] out, int offset, int size) throws IOException {
            // Waits while the asked position lies past the buffered bytes and the download still
            // runs; append and the end of run wake it.
            while (position >= start + length && !ended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A position already dropped from the front, or past the end once the stream has
            // ended, gives -1, which MediaDataSource reads as the end of the stream.
            if (position < start || position >= start + length) {
                return -1;
            }
            int from = (int) (position - start);
            // May return fewer bytes than asked, just those buffered so far.
            int count = Math.min(size, length - from);
            System.arraycopy(buffer, from, out, offset, count);
            // Once the read point is more than 4 MiB into the buffer, everything but the last 2
            // MiB before it is dropped: from = 4500000 drops 4500000 - 2097152 = 2402848 bytes and
            // start moves up by that.
            if (from > 2 * KEPT_BYTES) {
                int drop = from - KEPT_BYTES;
                System.arraycopy(buffer, drop, buffer, 0, length - drop);
                start += drop;
                length -= drop;
            }
            return count;
        }

        @Override
        public long getSize() {
            // -1 tells MediaPlayer the length is unknown, as for a live stream.
            return -1;
        }

        @Override
        public synchronized void close() {
            ended = true;
            // Aborting the request makes the download's read fail, so run ends and shuts the
            // connection down.
            request.abort();
            notifyAll();
        }
    }
}

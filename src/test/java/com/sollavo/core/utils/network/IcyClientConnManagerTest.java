/*
 * Checks that IcyClientConnManager lets the Apache HTTP client read answers whose status line
 * starts with "ICY" as ordinary responses, along with their headers and body. It also checks that
 * lines of noise before a real HTTP status line are skipped, and that an empty answer or one with
 * no status line fails. serveOnce() sets up a one-shot local socket server, and get() builds a
 * client around the manager that makes a single attempt.
 */
package com.sollavo.core.utils.network;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class IcyClientConnManagerTest {

    /** Answers one request on a local port with the given bytes, then closes. */
    private static int serveOnce(final String answer) throws Exception {
        // Port 0 lets the system pick a free port, which is returned to the caller once the thread
        // has started.
        final ServerSocket server = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    // A single read of up to 4096 bytes is taken as consuming the whole request
                    // before the answer goes out.
                    in.read(buffer);
                    OutputStream out = socket.getOutputStream();
                    // Writes the answer as ISO-8859-1, so each character becomes exactly one byte
                    // on the wire.
                    out.write(answer.getBytes("ISO-8859-1"));
                    out.flush();
                    // Closes the listener after one answer, so that any second connection attempt
                    // fails.
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return server.getLocalPort();
    }

    private static HttpResponse get(int port) throws Exception {
        BasicHttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        // Registers only the plain http scheme on port 80; the test URL gives its own port.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        DefaultHttpClient client = new DefaultHttpClient(new IcyClientConnManager(params, registry), params);
        // Zero retries make a failed read throw right away, which the negative cases depend on,
        // since the server has already closed.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        return client.execute(new HttpGet("http://localhost:" + port + "/stream"));
    }

    @Test
    public void readsAnIcyAnswer() throws Exception {
        HttpResponse response = get(serveOnce("ICY 200 OK\r\nicy-name: Station\r\nContent-Type: audio/aacp\r\n\r\nAUDIO"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("Station", response.getFirstHeader("icy-name").getValue());
        assertEquals("AUDIO", EntityUtils.toString(response.getEntity()));
        // a status line longer than the parser's first buffer
        assertEquals(200, get(serveOnce("ICY 200 " + "OK ".repeat(50) + "\r\n\r\n")).getStatusLine().getStatusCode());
    }

    @Test
    public void skipsGarbageAndRejectsSilenceOrNoStatus() throws Exception {
        // The two noise lines must be skipped so that the 204 status line that follows is read.
        HttpResponse response = get(serveOnce("noise\r\nmore noise\r\nHTTP/1.1 204 No Content\r\n\r\n"));
        assertEquals(204, response.getStatusLine().getStatusCode());
        // An answer with no bytes at all is expected to fail with NoHttpResponseException.
        try {
            get(serveOnce(""));
            fail();
        } catch (NoHttpResponseException expected) {
        }
        // Noise with no status line after it is expected to fail with a ClientProtocolException
        // instead.
        try {
            get(serveOnce("noise\r\n"));
            fail();
        } catch (ClientProtocolException expected) {
        }
    }
}

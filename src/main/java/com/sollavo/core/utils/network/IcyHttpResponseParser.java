package com.sollavo.core.utils.network;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponseFactory;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.LineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;

/**
 * Response parser that turns an "ICY" status line into an HTTP/1.0 one so the standard line parser
 * accepts it.
 */
public class IcyHttpResponseParser extends DefaultResponseParser {
    private final HttpResponseFactory icyResponseFactory;
    /** A maximum amount of garbage lines that can be received before we give up. */
    private int icyMaxGarbageLines = 1000;
    private CharArrayBuffer icyLineBuf;

    /**
     * init with session buffer
     * @param buffer
     *            the session input buffer
     * @param parser
     *            the line parser
     * @param responseFactory
     *            responsefactory to use
     * @param params
     *            HTTP params being used
     */
    public IcyHttpResponseParser(
            final SessionInputBuffer buffer,
            final LineParser parser,
            final HttpResponseFactory responseFactory,
            final HttpParams params) {
        super(buffer, parser, responseFactory, params);
        icyLineBuf = new CharArrayBuffer(128);
        this.icyResponseFactory = responseFactory;
    }

    /**
     * Parses all lines up to the start line and returns the latter.
     *
     * @param sessionBuffer the session input buffer
     * @return HttpMessage the newly parsed start line
     * @throws org.apache.http.ParseException in the event of invalid syntax
     * @throws java.io.IOException for problems with the input buffer
     */
	protected HttpMessage parseHead(final SessionInputBuffer sessionBuffer)
			throws IOException, HttpException {

		// Counts non-status lines read so far; a first read that hits end of stream means no
		// response at all.
		int count = 0;
		for (;;) {
			// clear the buffer
			icyLineBuf.clear();
			// read a line
			int i = sessionBuffer.readLine(icyLineBuf);
			// Every occurrence of "ICY" in the line is replaced, not only the leading token, so
			// "ICY 200 OK" becomes "HTTP/1.0 200 OK".
			String line = icyLineBuf.substring(0, icyLineBuf.length());
	        if (line.contains("ICY ")) {
				// handle shoutcast/icy headers
				line = line.replace("ICY", "HTTP/1.0");
			}
			// renew char buffer object
	        icyLineBuf = new CharArrayBuffer(Math.max(128, line.length()));
	        // The rewritten line can be longer than the one read, so it is copied into a fresh
	        // buffer before parsing.
	        System.arraycopy(line.toCharArray(), 0, icyLineBuf.buffer(), 0,
					line.length());
	        icyLineBuf.setLength(line.length());

			// End of stream on the very first line is reported as no response rather than as a
			// protocol error.
			if (i == -1 && count == 0) {
				throw new NoHttpResponseException(
						"The target server failed to respond");

			}
			final ParserCursor cursor = new ParserCursor(0, icyLineBuf.length());
			if (lineParser.hasProtocolVersion(icyLineBuf, cursor)) {
				// Got one
				final StatusLine statusline = lineParser.parseStatusLine(
						icyLineBuf, cursor);
				// Headers are left unread here; only the status line is consumed before the
				// response object is built.
				return this.icyResponseFactory.newHttpResponse(statusline, null);
			} else if (i == -1 || count >= this.icyMaxGarbageLines) {
				// Giving up
				throw new ProtocolException(
						"The server failed to respond with a valid HTTP response");
			}
			// Lines without a protocol version are skipped until one is found, end of stream
			// arrives, or the garbage limit is reached.
			count++;
		}
	}
}

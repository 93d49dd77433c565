package com.sollavo.core.utils.network;

import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.params.HttpParams;

/**
 * Client connection whose responses are read by IcyHttpResponseParser, so an "ICY 200 OK" answer
 * parses as HTTP/1.0 200.
 */
public class IcyClientConnection extends DefaultClientConnection {

    @Override
    protected HttpMessageParser createResponseParser(SessionInputBuffer buffer, HttpResponseFactory responseFactory, HttpParams params) {
        // Only the response parser is replaced; requests are written as DefaultClientConnection
        // writes them.
        return new IcyHttpResponseParser(buffer, new BasicLineParser(), responseFactory, params);
    }
}

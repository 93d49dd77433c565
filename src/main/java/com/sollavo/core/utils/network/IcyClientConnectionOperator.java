/*
 * Apache HttpClient's default connection operator, except that each connection it creates is an
 * IcyClientConnection; everything else is inherited from the superclass.
 */
package com.sollavo.core.utils.network;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

public class IcyClientConnectionOperator extends DefaultClientConnectionOperator {
	 /**
     * Initializer
     * @param schemes scheme registry
     */
    public IcyClientConnectionOperator(SchemeRegistry schemes) {
        super(schemes);
    }

    @Override
    public OperatedClientConnection createConnection() {
        return new IcyClientConnection();
    }
}

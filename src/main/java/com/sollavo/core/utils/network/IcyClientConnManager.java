/*
 * Swaps in a custom connection operator for Apache HttpClient's single-connection manager;
 * everything else is inherited unchanged.
 */
package com.sollavo.core.utils.network;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

public class IcyClientConnManager extends SingleClientConnManager {
	 /**
     * Initializer
     * @param params
     *            parameters
     * @param schreg
     *            registry of protocol schemes
     */
    public IcyClientConnManager(HttpParams params, SchemeRegistry schreg)  {
        super(params,schreg);
    }

    /**
     * The superclass constructor calls this while building itself, so the operator is in place
     * before any connection is made.
     */
    @Override
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
        return new IcyClientConnectionOperator(schreg);
    }
}

/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
 * of a failed connection.
 */
package com.google.android.gms.common;

/**
 * The GoogleApiClient stand-in never fails to connect, so none is ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}

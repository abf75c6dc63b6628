/*
 * Connectivity callbacks for connecting and disconnecting, plus a boxed Boolean query for the
 * connected state.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnConnectivityListener {
    void onConnected();
    void onDisconnected();
    Boolean isConnected();
}

/*
 * Keeps a connected flag and a Wi-Fi flag for the device, seeded once from ConnectivityManager
 * when built from a Context. After bind registers it for connectivity-change broadcasts, each
 * onReceive re-reads the active network, updates both flags and calls the optional
 * OnConnectivityListener; unbind stops the broadcasts. isConnected and isWifi return the flags as
 * last recorded, so before any broadcast arrives they reflect only the constructor's snapshot.
 */
package com.norlalor.mobilelibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;

public class NetworkConnectivity extends BroadcastReceiver {

    private boolean                 connected = false;
    /**
     * Set only in onReceive, so it is false until the first broadcast, and a disconnect leaves its
     * last value in place.
     */
    private boolean                 wifi;
    private OnConnectivityListener  onConnectivityListener;
    /**
     * Constructor.
     * @param ctx the context
     */
    public NetworkConnectivity(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            // The snapshot counts a network that is still connecting as connected, while onReceive
            // requires isConnected.
            connected = mNetworkInfo.isConnectedOrConnecting();
        }
    }

    /**
     * Fixes the state without asking the system; wifi stays false and no listener is called.
     */
    public NetworkConnectivity(boolean connected){
        this.connected = connected;
    }

    /**
     * Register the receiver to detect network state change
     * @param context
     */
    public void bind(Context context){
        if (context != null){
            IntentFilter myIF = new IntentFilter();
            myIF.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this, myIF);
        }
    }

    public  void unbind(Context ctx){
        if(ctx != null){
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so calling unbind twice or without bind is harmless.
                ctx.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // Receiver not registered, ignore
            }
        }
    }

    /*
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            if (mNetworkInfo.isConnected()) {
                wifi = (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                boolean mobile = (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                // A connected network of any other type leaves connected unchanged and calls no
                // listener.
                if (wifi || mobile) {
                    connected = true;
                    if (this.onConnectivityListener!= null)
                        this.onConnectivityListener.onConnected();
                }
            } else {
                connected = false;
                if (this.onConnectivityListener!= null)
                    this.onConnectivityListener.onDisconnected();
            }
        } else {
            // Having no active network at all is handled the same way as a disconnected one.
            connected = false;
            if (this.onConnectivityListener!= null)
                this.onConnectivityListener.onDisconnected();
        }
    }

    /**
     * @return  if the device is connected to internet or not
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Set OnConnectivityListener
     * @param onConnectivityListener the listener
     */
    public void setOnConnectivityListener(OnConnectivityListener onConnectivityListener){
        this.onConnectivityListener = onConnectivityListener;
    }

    /**
     * @return if network is Wifi or not
     */
    public boolean isWifi() {
        return wifi;
    }
}

package com.calveria.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator
 * when started.
 */
public class NorlalorAuthenticationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that does the authentication
         * and return it to the system.
         */
        NorlalorAccountAuthenticator authenticator = new NorlalorAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}

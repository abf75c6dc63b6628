package com.norlalor.mobilelibrary.util;

import android.os.Bundle;

/**
 * TransitionHelper holds a Bundle in a static field so it can be handed between
 * Fragments without going through an intent.
 *
 * Since Bundles are passed by reference, we don't have to deal with De/Serializing or
 * Parceling data.
 */
public class TransitionHelper {
    static Bundle largeBundle;

    public static Bundle getStoredBundle(){
        // Never returns null: a missing or empty stored bundle yields a new empty one; otherwise
        // the stored instance itself is returned.
        return (largeBundle != null && !largeBundle.isEmpty()) ? largeBundle : new Bundle();
    }

    public static void storeBundle(Bundle bundle){
        largeBundle = bundle;
    }
}

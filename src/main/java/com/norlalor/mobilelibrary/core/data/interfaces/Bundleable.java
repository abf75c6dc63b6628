/*
 * Contract for objects that convert to an Android Bundle and rebuild themselves from one.
 */
package com.norlalor.mobilelibrary.core.data.interfaces;

import android.os.Bundle;

public interface Bundleable {

    Bundle toBundle();

    Bundleable fromBundle(Bundle bundle);

}

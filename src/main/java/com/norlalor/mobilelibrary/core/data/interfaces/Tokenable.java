/*
 * Contract for objects that produce a string token from a given Bundle.
 */
package com.norlalor.mobilelibrary.core.data.interfaces;

import android.os.Bundle;

public interface Tokenable {

    String getToken(Bundle bundle);
}

/*
 * Callback through which a chosen project is passed on as a state bundle.
 */
package com.calveria.listeners;

import android.os.Bundle;

public interface OnProjectSelectedListener {
    void onProjectSelected(Bundle new_state);
}

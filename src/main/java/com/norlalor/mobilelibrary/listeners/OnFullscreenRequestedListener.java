/*
 * Callback that asks for a GenericPagerFragment to be shown fullscreen.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.fragments.GenericPagerFragment;

public interface OnFullscreenRequestedListener {
    void onFullscreenRequested(GenericPagerFragment fragment);
}

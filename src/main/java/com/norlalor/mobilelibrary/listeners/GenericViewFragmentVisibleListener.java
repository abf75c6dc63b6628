/*
 * Callback that receives a GenericViewFragment through hintVisible.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.fragments.GenericViewFragment;

public interface GenericViewFragmentVisibleListener {
    public void hintVisible(GenericViewFragment v);
}

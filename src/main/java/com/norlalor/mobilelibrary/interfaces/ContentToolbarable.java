/*
 * Declares one method that returns a support Toolbar for a given GenericViewFragment.
 */
package com.norlalor.mobilelibrary.interfaces;

import android.support.v7.widget.Toolbar;

import com.norlalor.mobilelibrary.fragments.GenericViewFragment;

public interface ContentToolbarable {
    Toolbar getToolbarFor(GenericViewFragment fragment);
}

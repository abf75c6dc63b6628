/*
 * Callback that receives the selected GenericMark.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.util.markup.GenericMark;

public interface OnMarkSelectedListener {
    void onMarkSelected(GenericMark mark);
}

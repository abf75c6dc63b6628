/*
 * Callback that receives an edited item's state Bundle and whether the item is new.
 */
package com.norlalor.mobilelibrary.listeners;

import android.os.Bundle;

public interface OnItemEditListener {
    void onItemEdited(Bundle state, boolean newItem);
}

/*
 * Details callbacks that add details by label id and text or as a TextView, clear them, and toggle
 * their visibility.
 */
package com.norlalor.mobilelibrary.listeners;

import android.widget.TextView;

public interface OnUpdateDetailsListener {
    void addDetails(int labelId, String details);
    void addDetails(TextView tv);
    void clearDetails();
    void setDetailsVisible(boolean visible);
}

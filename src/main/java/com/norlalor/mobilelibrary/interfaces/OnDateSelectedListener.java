/*
 * Callback taking a selected Date and a flag that marks it as new.
 */
package com.norlalor.mobilelibrary.interfaces;

import java.util.Date;

public interface OnDateSelectedListener {
    void onDateSelected(Date d, boolean newDate);
}

package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The search field of SearchWidget (layout search_widget): typed text filters the list, and the
 * names set by SearchWidget.setSpinnerList drop down as suggestions.
 */
public class SearchSpinner extends AutoCompleteTextView {

    public SearchSpinner(Context context) {
        super(context);
    }

    public SearchSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

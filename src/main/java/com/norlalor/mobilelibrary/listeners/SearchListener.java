/*
 * Drives a search delegate and a search widget from an editable text field and its clear button,
 * holding both only through weak references so either may have been collected by the time a
 * callback runs. Each text change is compared with the text seen last time: if it extends that
 * text, the search simply narrows; any other change first clears and resets the delegate's items.
 * A click on the clear button resets everything and empties the widget's text.
 */
package com.norlalor.mobilelibrary.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.norlalor.mobilelibrary.interfaces.Searcher;
import com.norlalor.mobilelibrary.views.SearchWidget;

import java.lang.ref.WeakReference;

public class SearchListener implements TextWatcher, View.OnClickListener {

    /**
     * Weak references mean the getters return null once the delegate or widget is collected, so
     * every use below checks for null first.
     */
    private final WeakReference<Searcher> targetRef;
    private final WeakReference<SearchWidget> widgetRef;

    protected Searcher getTarget() {
        return targetRef.get();
    }

    protected SearchWidget getWidget() {
        return widgetRef.get();
    }

    /**
     * @param target The delegate to notify of a cleared search
     * @param widget The display logic for the search widget
     */
    public SearchListener(Searcher target, SearchWidget widget) {
        targetRef = new WeakReference<Searcher>(target);
        widgetRef = new WeakReference<SearchWidget>(widget);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Text from the previous afterTextChanged call, used for the prefix test; it starts empty, so
     * the first typed character always counts as an extension.
     */
    private String previous = "";
    private String query = "";

    @Override
    public void afterTextChanged(Editable s) {
        Searcher delegate = getTarget();
        SearchWidget widget = getWidget();

        // Only a text that extends the previous one searches without a reset. Any other edit, e.g.
        // "abc" to "abd" or "tow" to "depot", first clears the search and resets the items.
        if (s.toString().length() > previous.length() && s.toString().startsWith(previous)) {
            query = s.toString();
            if (delegate != null)
                delegate.showSearchResults(query);
            if (widget != null)
                widget.setClearVisibility(View.VISIBLE);
        } else {
            if (delegate != null) {
                delegate.clearSearch();
                restoreTarget(delegate);

                query = s.toString();
                delegate.showSearchResults(query);
            }
        }

        // Updated after either branch, so the next edit is compared with this text.
        previous = s.toString();

        // Example: deleting "a" to reach "" takes the reset branch, searches "", and then hides
        // the clear button.
        if (widget != null && s.toString().length() == 0) {
            widget.setClearVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Searcher delegate = getTarget();
        SearchWidget widget = getWidget();
        // Nothing happens, not even emptying the widget's text, once the delegate has been
        // collected.
        if (delegate != null) {
            delegate.clearSearch();
            delegate.resetItems();
            delegate.showSearchResults("");
            restoreTarget(delegate);
            if (widget != null)
                widget.setSearchText("");
        }
    }

    /**
     * Both afterTextChanged and onClick call this after clearSearch; it is public and overridable,
     * and here only resets the items.
     */
    public void restoreTarget( Searcher delegate ) {
        delegate.resetItems();
    }

}

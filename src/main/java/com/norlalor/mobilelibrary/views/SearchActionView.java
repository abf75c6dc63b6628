/*
 * A collapsible search bar that passes queries to a Searcher and, when one is set, refreshes or
 * restores a GenericListFragment. The search icon shows the text box and clear icon and opens the
 * keyboard. The clear icon closes the bar and resets the searcher. The keyboard's search action or
 * Enter submits the whole text. After enableQuickSearch, each edit is also searched as it is
 * typed. Searcher and fragment are held weakly, so every callback checks that they are still
 * reachable before using them.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.fragments.GenericListFragment;
import com.norlalor.mobilelibrary.interfaces.Searcher;
import com.norlalor.mobilelibrary.util.DisplayHelper;

import java.lang.ref.WeakReference;

public class SearchActionView extends LinearLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
	String query = "";
	/**
	 * Text seen by the last afterTextChanged call, used to tell a deletion from an addition.
	 */
	String previous = "";
	EditText search;
	/**
	 * Starts as an empty reference, so get() returns null and callbacks skip searching until
	 * setSearcher is called.
	 */
	WeakReference<Searcher> searcherRef = new WeakReference<Searcher>(null);
	/**
	 * Stays null until setFragment is called, which is why callers check it for null before
	 * calling get().
	 */
	WeakReference<GenericListFragment> fragmentRef;
	ImageView searchButton, clearButton;

	public SearchActionView(Context context) {
		super(context);
		init(context);
	}

	public SearchActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(service);
		li.inflate(R.layout.search_layout, this, true);
		searchButton = (ImageView) findViewById(R.id.searchButton);
		search = (EditText) findViewById(R.id.searchBox);
		clearButton = (ImageView) findViewById(R.id.clearButton);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setVisibility(View.VISIBLE);
				search.requestFocus();
				clearButton.setVisibility(View.VISIBLE);
				DisplayHelper.showSoftKeyboard(search);

			}
		});
		clearButton.setOnClickListener(this);
		search.setOnEditorActionListener(this);
	}

	public void setSearcher(Searcher searcher) {
		this.searcherRef = new WeakReference<Searcher>(searcher);
	}

	public void setSearchText(String searchText) {
		EditText et = (EditText) findViewById(R.id.searchBox);
		et.setText(searchText);
	}

	public void setFragment(GenericListFragment fragment) {
		this.fragmentRef = new WeakReference<GenericListFragment>(fragment);
	}

	/**
	 * Clear and close searchview
	 */
	public void clear() {
		search.setText("");
		search.setVisibility(View.GONE);
		clearButton.setVisibility(View.GONE);
	}

	/**
	 * enable Quick search in EditText
	 */
	public void enableQuickSearch() {
		search.addTextChangedListener(this);
		clearButton.setVisibility(View.VISIBLE);
		search.setVisibility(View.VISIBLE);
		// Focus and keyboard are requested in a posted task, which runs later on the UI thread
		// rather than during this call.
		search.post(new Runnable() {
			@Override
			public void run() {
				search.requestFocus();
				DisplayHelper.showSoftKeyboard(search);
			}
		});
	}

	@Override
	/**
	 * onClick Listened event for close imageview
	 */
	public void onClick(View v) {
		Searcher searcher = searcherRef.get();
		if (searcher != null) {
			if (fragmentRef != null) {
				GenericListFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.onRefresh();
				}
			}
			// clear() empties the box first; with quick search enabled, that edit also reaches
			// afterTextChanged.
			clear();
			searcher.clearSearch();
			searcher.resetItems();
			DisplayHelper.hideSoftKeyboard(this);
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		Searcher searcher = searcherRef.get();
		// With a searcher, either the IME search action or an Enter key event submits. The event is
		// null for IME actions. True is returned only then, so other actions keep their default
		// handling.
		if (searcher != null && (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			if (fragmentRef != null) {
				GenericListFragment fragment = fragmentRef.get();
				if (fragment != null) {
					fragment.restore();
				}
			}
			// The old search is cleared and the full list restored before results are shown for the
			// full text.
			searcher.clearSearch();
			searcher.resetItems();
			searcher.showSearchResults(v.getText().toString());
			DisplayHelper.hideSoftKeyboard(v);
			handled = true;
		}
		return handled;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
	}

	@Override
	/**
	 * Called when user enter text in searchBox
	 */
	public void afterTextChanged(Editable s) {
		Searcher searcher = searcherRef.get();
		String newText = s.toString();
		if (searcher != null) {
			// A shorter text means characters were removed, so the searcher is reset to the full
			// list before filtering again. For example, going from "abc" to "ab" resets and then
			// searches "ab", while going from "abc" to "abcd" searches on without a reset.
			if (newText.length() < previous.length()) {
				searcher.clearSearch();
				searcher.resetItems();
			}
			query = newText;
			searcher.showSearchResults(query);
		}
		// Updated even without a searcher, so the next comparison uses the box's actual last text.
		previous = newText;
	}

	public void restoreState(String searchQuery) {
		search.setVisibility(View.VISIBLE);
		search.requestFocus();
		// If quick search is enabled, this setText also triggers afterTextChanged and runs a
		// search.
		search.setText(searchQuery);
		// Guarded because a null query has no length; the cursor is placed after the last
		// character.
		if (searchQuery != null)
			search.setSelection(searchQuery.length());
		clearButton.setVisibility(View.VISIBLE);
	}

	public EditText getSearchEditView() {
		return search;
	}
}

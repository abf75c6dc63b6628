/*
 * A filter bar made of a SearchSpinner text field and a clear icon on a filter background. The
 * clear icon starts invisible, and the keyboard's search action only hides the keyboard. Searching
 * is left to the SearchListener passed to setSearchListener, which receives both clicks on the
 * clear icon and the field's text changes. Suggestion names are supplied through setSpinnerList.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.SearchListener;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class SearchWidget extends LinearLayout {

	/**
	 * Kept so that setSpinnerList can build its adapter after init.
	 */
	private Context context;
	
	public SearchWidget(Context context) {
		super(context);
		init(context);
	}

	public SearchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.search_widget, this, true);
		SearchSpinner search = (SearchSpinner) findViewById(R.id.search);
		ImageView clearSearch = (ImageView) findViewById(R.id.clearSearch);
		search.setOnEditorActionListener(new HideKeyboardListener(context));
		clearSearch.setVisibility(INVISIBLE);
		search.setThreshold(1);
		setBackgroundResource(R.drawable.filter_bg);	
	}

	/**
	 * Set listener on the filter.
	 * @param listener - SearchListener that will listen to events on the filter UI
	 */
	public void setSearchListener(SearchListener listener) {
		SearchSpinner search = (SearchSpinner) findViewById(R.id.search);
		ImageView clearSearch = (ImageView) findViewById(R.id.clearSearch);
		// The one listener must be both a click listener and a text watcher, since it is
		// registered as each.
		clearSearch.setOnClickListener(listener);
		search.addTextChangedListener(listener);
	}

	public void setSearchText(String searchText){
		SearchSpinner search = (SearchSpinner) findViewById(R.id.search);
		ImageView clearSearch = (ImageView) findViewById(R.id.clearSearch);
		search.setText(searchText);
		// Only hides the clear icon for empty text; non-empty text leaves its visibility
		// unchanged, so callers show it with setClearVisibility.
		if(search.getText() == null || search.getText().toString().length() == 0){
			clearSearch.setVisibility(INVISIBLE);
		}
	}

	public void setClearVisibility(int visibility){
		View clear = findViewById(R.id.clearSearch);
		if(clear != null){
			clear.setVisibility(visibility);
		}
	}
	
	/**
	 * Set the list of names to the spinner
	 * @param names - list of names to be displayed on Spinner
	 */
	public void setSpinnerList(Vector<String> names){
		SearchSpinner search = (SearchSpinner) findViewById(R.id.search);
		// Each call replaces the adapter with one backed by the given vector, showing each name
		// with the list_spinner_item layout.
		ArrayAdapter<String> adaptor = new ArrayAdapter<String>(context, R.layout.list_spinner_item, names);
		search.setAdapter(adaptor);
	}
	
	/**
	 * Set icon to search view
	 * @param resId resource id for drawable
	 */
	public void setIcon(int resId){
		SearchSpinner search = (SearchSpinner) findViewById(R.id.search);
		// The drawable goes in the left compound slot, sized to its intrinsic bounds, and the
		// other slots are cleared.
		search.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
	}
	
	protected class HideKeyboardListener implements TextView.OnEditorActionListener {
		
		/**
		 * Held weakly so the listener does not keep the context reachable; once the context is
		 * gone, actions are left unhandled.
		 */
		private final WeakReference<Context> cRef;
		
		public HideKeyboardListener(Context context) {
			this.cRef = new WeakReference<Context>(context);
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			boolean handled = false;
			Context ctx = cRef.get();
			// Only the search action is consumed; any other action returns false and keeps its
			// default handling.
			if (ctx != null && actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                handled = true;
			}
			return handled;
		}
		
	}
	
}

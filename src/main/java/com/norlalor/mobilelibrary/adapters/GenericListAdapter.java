package com.norlalor.mobilelibrary.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hb.views.PinnedSectionListView$PinnedSectionListAdapter;
import com.norlalor.mobilelibrary.core.data.interfaces.Idable;
import com.norlalor.mobilelibrary.core.data.interfaces.Searchable;
import com.norlalor.mobilelibrary.fragments.LoadingViewFragment;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.interfaces.Searcher;
import com.norlalor.mobilelibrary.interfaces.URIable;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.CalendarHelper;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.interfaces.Headerer;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Generic List Adapter for pulling items from the server
 */
public abstract class GenericListAdapter<
		ItemList extends List<ItemType> & URIable & Fetchable,
		ItemType extends Searchable & Fetchable & Idable>
		extends BaseAdapter
		implements PinnedSectionListView$PinnedSectionListAdapter, ItemFetcher<ItemList>, Searcher {
	/**
	 * View type values must stay below getViewTypeCount(), which is 3.
	 */
	protected static final int BASE_VIEW_TYPE = 0;
	protected static final int HEADER_VIEW_TYPE = 1;
	protected static final int BONUS_VIEW_TYPE = 2;
	private ItemList lastLoadedItems;
	private ItemList pendingItems;
	protected ItemList items;
	private ItemList failedItems;
	private boolean online;
	protected int max_attempts = 5;
	private Bundle state = new Bundle();
	private int scope;
	protected SparseArray<Bundle> rememberedStates = new SparseArray<>();
	protected OnAdapterLoadedListener listener;
	private Context context;
	protected int attempts;
	private boolean lastLoading;
	private Headerer headerer;

	public GenericListAdapter(Context new_context, Bundle new_state, OnAdapterLoadedListener new_listener) {
		context = new_context;
		listener = new_listener;
		putState(new_state);
		// Starts as an empty list rather than null, so getItemCount() is 0 before any fetch.
		items = getItemListInstance();
	}

	/**
	 * Force connects to the adapters and loading status
	 *
	 * @return loading - is the list loading?
	 */

	public boolean isLoading() {
		// Off the UI thread the cached value is returned without recomputing or notifying.
		boolean loading = lastLoading;
		if (!DisplayHelper.onUIThread()) {
			return lastLoading;
		}
		// Loading means a pending list exists that has neither failed nor been loaded; both checks
		// compare identity.
		if (pendingItems != null) {
			loading = pendingItems != failedItems && pendingItems != lastLoadedItems;
		}
		// Notifies only when the loading state flips, so the list can redraw its loading state.
		if (lastLoading != loading) {
			lastLoading = loading;
			notifyDataSetChanged();
		}
		return lastLoading;
	}

	@Override
	public void itemSucceeded(Object tag, ItemList fetchable) {
		Log.v("GenericListAdapter", "Fetched : " + fetchable.getClass().getSimpleName());
		// Each fetch uses a fresh pendingItems as its tag, so results from a replaced or cancelled
		// fetch are dropped here.
		if (tag == pendingItems) {
			if (listener != null) {
				listener.enqueuePostAnimation(new UpdateData(fetchable, listener));
			} else {
				Log.e("GenericListAdapter", "Item fetched but no listener available!");
				DisplayHelper.postToUIThread(new UpdateData(fetchable, null));
			}
		}

	}

	@Override
	public void itemFailed(Object tag, String url) {
		Log.v("GenericListAdapter", "Failed : " + tag.getClass().getSimpleName() + " with " + url);
		if (tag == pendingItems) {
			// Matching failedItems to pendingItems makes isLoading() false, which lets the queued
			// refresh() start a new fetch.
			failedItems = pendingItems;
			items = null;
			if (getOnline()) {
				// Post-increment: with max_attempts 5, retries run while attempts is 0 through 4,
				// so five retries, then onAdapterLoaded.
				if (attempts++ < max_attempts) {
					if (listener != null) {
						Log.v("GenericListAdapter", "Enqueueing Post animation refresh");
						listener.enqueuePostAnimation(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				} else if (listener != null) {
					listener.onAdapterLoaded();
				}
			} else {
				// Offline with a default list loads it instead of entering offline mode.
				if (!hasDefaultList()) {
					if (listener != null) {
						Log.v("GenericListAdapter", "Calling offline mode");
						listener.offlineMode();
						listener.onAdapterLoaded();
					}
				} else {
					loadDefault();
				}
			}
		}
	}

	@Override
	public String getFetchCache() {
		return context.getCacheDir().getAbsolutePath();
	}

	@Override
	public boolean getOnline() {
		boolean status = online;

		// The listener's answer is cached in online, so the last known status is kept if the
		// listener is later removed.
		if (listener != null) {
			online = listener.onlineStatus();
			status = listener.onlineStatus();
		}
		return status;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	/* Store and access the scope */
	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public void setListener(OnAdapterLoadedListener new_listener) {
		if (listener != new_listener) {
			// A pager adapter listener keeps its place; the new listener is passed on to it
			// instead.
			if (listener instanceof GenericPagerAdapter) {
				((GenericPagerAdapter) listener).setListener(new_listener);
			} else {
				listener = new_listener;
			}
		}
	}

	public OnAdapterLoadedListener getListener() {
		return listener;
	}

	/**
	 * Implement any cleanup on runnning fetch tasks. A cancelled fetch never reports back, so it
	 * counts as failed: isLoading() turns false and a later refresh fetches again.
	 */
	public void cancelTasks() {
		if (pendingItems != null) {
			pendingItems.cancelTasks();
			failedItems = pendingItems;
		}
	}

	public int getCountWithoutHeaders() {
		if (headerer != null) {
			return getCount() - headerer.headerCount();
		} else {
			return getCount();
		}
	}

	/**
	 * Example: position 5 with two headers before it maps to item index 3.
	 */
	public int positionWithoutHeaders(int position) {
		if (headerer != null) {
			return position - headerer.headersBefore(position);
		}
		return position;
	}

	public int positionWithHeaders(int position) {
		if (headerer != null) {
			return headerer.includingHeaders(position);
		}
		return position;
	}

	public boolean hasHeaders() {
		if (headerer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Override this function to specify that your adapter positions use a Fragment
	 *
	 * @param position The requested item position.
	 * @return default implementation returns a LoadingViewFragment
	 */
	public Fragment getFragment(int position) {
		return LoadingViewFragment.newInstance();
	}

	public int getItemCount() {
		int count = 0;

		if (items != null) {
			count = items.size();
		}

		return count;
	}

	public void fillData(ItemList result) {
		if (!DisplayHelper.onUIThread()) {
			Log.e("GenericListAdapter", "fillData was called off the UI thread", new IOException());
			return;
		}
		setItems(result);
		headerer = getNewHeaderer();
		if (headerer != null) {
			headerer.setItems(items);
		}

		if (isSearching()) {
			showSearchResults();
		}

		notifyDataSetChanged();
	}

	public String getUri() {
		//Very special case
		if (getState().isEmpty()) {
			return "";
		}
		//getState will probably not cause a null pointer exception
		//However, it will probably be empty
		else if (getItems() != null) {
			return getItems().getURI(getState());
		}
		//Creates a new empty itemList instance to ensure content
		//get about the uri and state
		return getItemListInstance().getURI(getState());
	}

	/**
	 * Specialized putAll that doesn't actually fully override underlying state
	 * Use this instead of getState().putAll(bundle) to handle issues with android: keys
	 *
	 * @param new_state may be null, in which case nothing is changed
	 */
	public void putState(Bundle new_state) {
		if (new_state != null) {
			// Works on a copy so the caller's bundle keeps its android: keys; keys already in
			// state but absent from new_state are kept.
			Bundle temp_state = new Bundle(new_state);

			for (String key : new_state.keySet()) {
				if (key.startsWith("android:")) {
					temp_state.remove(key);
				}
			}

			state.putAll(temp_state);
		}

	}

	public Bundle getState() {
		return state;
	}

	public Context getContext() {
		return context;
	}

	protected long getInvalidationTime() {
		// Half of CalendarHelper.days(1).
		return CalendarHelper.days(1) / 2;
	}

	@Override
	public final int getCount() {
		int count = getItemCount();
		if (headerer != null) {
			count += headerer.headerCount();
		}
		return count;
	}

	@Override
	public ItemType getItem(int position) {
		ItemType item = null;
		if (items != null) {
			if (headerer != null) {
				if (!headerer.isHeader(position)) {
					int new_position = position - headerer.headersBefore(position);
					// Out-of-range positions and header positions return null instead of throwing.
					if (items.size() > new_position && new_position >= 0) {
						item = items.get(new_position);
					}
				}
			} else {
				if (items.size() > position && position >= 0) {
					item = items.get(position);
				}
			}
		}

		return item;
	}

	public ItemList getItems() {
		return items;
	}

	@Override
	public long getItemId(int position) {
		ItemType item = getItem(position);
		if (item != null) {
			try {
				// Non-numeric ids and positions with no item both give id 0.
				return Long.parseLong(item.getId());
			} catch (NumberFormatException e) {
				Log.w("GenericListAdapter", "getItemId called for an item that does not have an id! Danger! Id was " + item.getId());
			}
		}
		return 0;
	}

	/**
	 * Inconsistent when it comes to passing error items but w/e
	 *
	 * @param id which the object has to match
	 * @return the matching item, or null if none matches
	 */
	//TODO: Make this queryable
	public ItemType getItemById(int id) {
		if (items != null && items.size() > 0) {
			for (ItemType item : items) {
				// Compares string forms: id 42 matches "42" but not "042".
				if (item.getId().equals("" + id)) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		return itemEnabled(position);
	}

	/**
	 * Determines if an item is enabled or not
	 *
	 * @param position
	 * @return true if the item is enabled, false if the item is not
	 */
	public boolean itemEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (headerer != null && headerer.isHeader(position)) {
			return headerer.getItemView(position, convertView, parent);
		}
		return getItemView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Must count every type a subclass may return, including BONUS_VIEW_TYPE, though only two
		// are returned here.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (headerer != null && headerer.isHeader(position)) {
			return HEADER_VIEW_TYPE;
		} else {
			return BASE_VIEW_TYPE;
		}
	}

	public boolean isItemViewTypePinned(int viewType) {
		// Only header rows stay pinned.
		return viewType == HEADER_VIEW_TYPE;
	}

	/**
	 * Called when states need to be restored.  The intention is to only call fetch, refetch should be called after tasks
	 * have failed
	 */
	public void restore() {
		if (!DisplayHelper.onUIThread()) {
			Log.e("GenericListAdapter", "restore was called off the UI thread", new IOException());
			return;
		}
		// A fetch already in flight is not started again.
		if (context == null || isLoading()) {
			return;
		}
		if (getUri() == null) {
			Log.v("GenericListAdapter", "Attempted to onRefresh a list with no URI, is this intentional?");
			fillData(getItemListInstance());
			loadDefault();
			if (listener != null) {
				listener.onAdapterLoaded();
			}
			notifyDataSetChanged();
		} else {
			Log.v("GenericListAdapter", "Restore was called for " + getClass().getSimpleName());
			// The new list's identity is the tag itemSucceeded and itemFailed match against.
			pendingItems = getItemListInstance();
			pendingItems.fetch(state, this);
		}
	}

	/**
	 * Called whenever the refresh action is hit
	 * <p/>
	 * Notice the lack of setSwipeRefreshing, make sure to implement a pull-to-refresh animation
	 * if that is a standard interaction
	 * Does nothing if the adapter is already loading
	 */
	public void refresh() {
		if (!DisplayHelper.onUIThread()) {
			Log.e("GenericListAdapter", "refresh was called off the UI thread", new IOException());
			return;
		}
		if (context == null || isLoading()) {
			return;
		}
		if (getUri() == null) {
			Log.v("GenericListAdapter", "Attempted to restore a list with no URI, is this intentional?");
			fillData(items);
			if (listener != null) {
				listener.onAdapterLoaded();
			}
			notifyDataSetChanged();
			return;
		}
		Log.v("GenericListAdapter", "Refresh was called for " + getClass().getSimpleName());
		// Unlike restore(), which calls fetch, this path calls refetch on the list.
		if (getOnline()) {
			pendingItems = getItemListInstance();
			pendingItems.refetch(getState(), this);
		} else if (hasDefaultList()) {
			loadDefault();
		} else if (listener != null) {
			Log.v("GenericListAdapter", "Calling offline mode");
			listener.offlineMode();
			listener.onAdapterLoaded();
		}
	}

	/**
	 * Called to restart any tasks to create an updated URI
	 */
	public void notifyURIChanged() {
		// Cancels the running fetch and replaces its tag, so any late result of the old fetch is
		// ignored.
		if (isLoading() && pendingItems != null) {
			pendingItems.cancelTasks();
			pendingItems = getItemListInstance();
			pendingItems.fetch(state, this);
		}
		// The search term is cleared whether or not a fetch was restarted.
		getState().remove("searching");
	}

	protected void loadDefault() {

	}

	protected boolean hasDefaultList() {
		return false;
	}

	/**
	 * Shows the search results of the last search query
	 */
	public void showSearchResults() {
		showSearchResults(getState().getString("searching"));
	}

	/**
	 * Filters the items to the query string
	 *
	 * @param query the string to query against the search string
	 */
	@Override
	public void showSearchResults(String query) {
		if (!DisplayHelper.onUIThread()) {
			Log.e("GenericListAdapter", "showSearchResults was called off the UI thread", new IOException());
			return;
		}
		if (items == null || query == null) {
			return;
		}
		getState().putString("searching", query);
		Vector<ItemType> filteredResults = new Vector<>();
		for (ItemType item : items) {
			// Only the query is lowercased; a search string holding uppercase letters can miss
			// matches.
			if (item.getSearchString() != null && item.getSearchString().contains(query.toLowerCase())) {
				filteredResults.add(item);
			}
		}
		// Only items is replaced; lastLoadedItems keeps the full list, so resetItems() can undo
		// the filter.
		items = getItemListInstance();
		items.addAll(filteredResults);
		// Reuses the current headerer rather than building a new one, and feeds it the filtered
		// items.
		Headerer<ItemType> headerer = getHeaderer();
		if (headerer != null) {
			headerer.setItems(filteredResults);
		}
		notifyDataSetChanged();
		if (listener != null) {
			listener.onAdapterLoaded();
		}
	}

	/**
	 * Checks for the "searching" argument in state Bundle
	 *
	 * @return true if the state contains searching in non-null search term
	 */
	@Override
	public boolean isSearching() {
		return getState().containsKey("searching") && getState().getString("searching") != null;
	}

	/**
	 * Removes the searching key from the state Bundle
	 */
	@Override
	public void clearSearch() {
		getState().remove("searching");
	}

	/**
	 * Sets the items item list to the last loaded items item list; a fetch still running stays
	 * pending, so its answer is shown when it comes
	 */
	@Override
	public void resetItems() {
		ItemList pending = pendingItems;
		setItems(lastLoadedItems);
		pendingItems = pending;
	}

	@Override
	public CharSequence getSearchQuery() {
		return getState().getString("searching");
	}

	public String getLastUpdate() {
		String lastUpdate = null;
		if (getUri() != null) {
			CacheMachine machine = new CacheMachine(getContext().getCacheDir().getAbsolutePath(), getUri());
			lastUpdate = machine.getLastUpdate();
		}
		return lastUpdate;
	}

	public boolean holdsResponseBundle() {
		return true;
	}

	/**
	 * Queues an update with the given data to run after the listener's current animation
	 */
	protected void enqueueUpdate(ItemList new_data) {
		if (listener != null) {
			listener.enqueuePostAnimation(new UpdateData(new_data, listener));
		}
	}

	/**
	 * Replaces the current items and marks them as both the last loaded and pending items
	 */
	public void setItems(ItemList items) {
		if (!DisplayHelper.onUIThread()) {
			Log.e("GenericListAdapter", "setItems was called off the UI thread", new IOException());
			return;
		}
		headerer = getNewHeaderer();
		if (headerer != null) {
			headerer.setItems(items);
		}
		// All three point to the same list, so isLoading() reports false afterwards.
		lastLoadedItems = items;
		pendingItems = items;
		this.items = items;
		notifyDataSetChanged();
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	protected abstract ItemList getItemListInstance();

	/*
	 * Classes
	 */

	/**
	 * Actually performs the update based on data that was fetched
	 */
	private class UpdateData implements Runnable {
		/**
		 * The fetched list to show; pendingItems stays the tag of the fetch.
		 */
		private final ItemList data;
		private OnAdapterLoadedListener listener;

		public UpdateData(ItemList data, OnAdapterLoadedListener listener) {
			this.data = data;
			this.listener = listener;
		}

		@Override
		public void run() {
			if (!DisplayHelper.onUIThread()) {
				Log.e("GenericListAdapter", "UpdateData was called off the UI thread", new IOException());
				return;
			}
			// Marks the pending fetch as loaded before fillData, which then replaces all three
			// lists with data.
			lastLoadedItems = pendingItems;
			fillData(data);
			Log.v("GenericListAdapter", "Executed fillData for " + data.getClass().getSimpleName());
			if (listener != null) {
				listener.onAdapterLoaded();
			} else {
				Log.w("GenericListAdapter", "Update called without a listener set, is this intentional?");
			}
		}
	}

	public interface OnAdapterLoadedListener {
		boolean onlineStatus();

		void onlineMode();

		void offlineMode();

		void onAdapterLoaded();

		void enqueuePostAnimation(Runnable update);
	}

	public void rememberState(int position, Bundle state) {
		rememberedStates.put(position, state);
	}

	public Headerer<ItemType> getNewHeaderer() {
		return null;
	}

	private void setHeaderer(Headerer new_headerer) {
		headerer = new_headerer;
	}

	protected Headerer<ItemType> getHeaderer() {
		return headerer;
	}

}

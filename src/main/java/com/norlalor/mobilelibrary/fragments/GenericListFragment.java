/*
 * Base for list screens: a subclass supplies a GenericListAdapter, its layout ids and its
 * selection behaviour, and this class binds the adapter to an AbsListView. It keeps the host
 * activity's last-update bar and the EmptyView spinner in step with loading, connectivity and
 * pull-to-refresh, and it remembers the last picked item id. State moves through the Bundle from
 * getState(): onSaveInstanceState copies the adapter's response and search text under "adapter..."
 * keys, and onCreateView moves them back into the adapter's state before calling putState and
 * restore. onAttach requires the activity to implement three listener interfaces and registers an
 * upload callback, which onDetach removes. The selection is kept as an item id, stored both in the
 * state bundle and in LastSelectedPreferences, and is mapped back to a list position after each
 * adapter load.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.adapters.GenericListAdapter;
import com.norlalor.mobilelibrary.listeners.OnItemSelectedListener;
import com.norlalor.mobilelibrary.listeners.OnLastUpdateListener;
import com.norlalor.mobilelibrary.listeners.OnPullToRefreshListener;
import com.norlalor.mobilelibrary.listeners.OnViewFragmentListener;
import com.norlalor.mobilelibrary.listeners.PullToRefreshOnTouchListener;
import com.norlalor.mobilelibrary.listeners.SearchListener;
import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.services.UploadsCallbackManager;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.LastSelectedPreferences;
import com.norlalor.mobilelibrary.util.RefreshOnCompleteListener;
import com.norlalor.mobilelibrary.util.RefreshRunnable;
import com.norlalor.mobilelibrary.views.EmptyView;
import com.norlalor.mobilelibrary.views.LastUpdateView;
import com.norlalor.mobilelibrary.views.SearchActionView;
import com.norlalor.mobilelibrary.views.SearchWidget;

/**
 * A fragment that shows a list of items from data loader
 */
@SuppressWarnings("unused")
public abstract class GenericListFragment extends GenericViewFragment implements GenericListAdapter.OnAdapterLoadedListener, OnPullToRefreshListener {
  /**
   * Upload callback whose relevance test is delegated to the subclass's isAware; it is registered
   * on the main looper in onAttach and unregistered in onDetach.
   */
  private final RefreshOnCompleteListener uploadListener = new RefreshOnCompleteListener(this) {
    @Override
    public boolean isAware(final Tag tag) {
      return GenericListFragment.this.isAware(tag);
    }
  };

  /**
   * The activity that creates an instance of this fragment must implement this interface in order
   * to receive event callbacks.
   */
  private OnItemSelectedListener itemSelectedListener;
  /**
   * Set by casting the activity in onAttach and cleared in onDetach and release, so most uses
   * check it for null first.
   */
  private OnLastUpdateListener lastUpdateListener;
  /**
   * Used by restorePosition to ask whether the detail view is visible before driving selectItem.
   */
  private OnViewFragmentListener viewFragmentListener;
  /**
   * The action view of the search menu item, bound in configMenu; it stays null until the menu has
   * been configured.
   */
  private SearchActionView searchView;
  /**
   * Found in onCreateView only when the state bundle is non-empty, so it can be null, and every
   * use here is guarded.
   */
  private EmptyView emptyView;
  /**
   * Set once the adapter reports a load and never reset in this class; onCreateView uses it to run
   * the post-load work at once for a view created after that load.
   */
  private boolean adapterAlreadyLoaded;

  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    // The base class writes its state first, then the adapter data is added to the same bundle.
    super.onSaveInstanceState(bundle);
    updateState(bundle);
  }

  @Override
  public void updateState() {
    // Applies the same adapter snapshot to the fragment's own state bundle, outside of a save.
    updateState(getState());
  }

  /**
   * Updates the passed in bundle to reflect the state of the fragment
   * @param bundle Bundle that will be updated to reflect the fragment's state
   */
  public void updateState(final Bundle bundle) {
    // save the adapter state
    GenericListAdapter adapter = getAdapter();
    // With no adapter the bundle is left untouched.
    if (adapter != null) {
      Bundle adapterBundle = adapter.getState();
      // The response is copied only when the adapter says it holds one; values that are neither a
      // Bundle nor a String are dropped.
      if (adapter.holdsResponseBundle()) {
        Object response = adapterBundle.get("responseBundle");
        if (response != null) {
          if (response instanceof Bundle) {
            // A new Bundle copies the mappings, so later changes to the adapter's response bundle
            // do not alter the saved one.
            bundle.putBundle("adapterResponseBundle", new Bundle((Bundle)response));
          } else if (response instanceof String) {
            bundle.putString("adapterResponseBundle", (String)response);
          }
        }
      }
      // Without active search text no key is written, so an earlier "adapterSearching" value stays
      // in the bundle.
      String searching = adapterBundle.getString("searching");
      if (searching != null) {
        bundle.putString("adapterSearching", searching);
      }
    }
  }

  /**
   * May return null, for example before the subclass has built the adapter, which is why most
   * methods here check it.
   */
  public abstract GenericListAdapter getAdapter();

  /**
   * Decides whether an upload event with this tag concerns this list.
   */
  protected abstract boolean isAware(final Tag tag);

  /**
   * Cancels any tasks running asynchronously
   */
  public void cancelTasks() {
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      adapter.cancelTasks();
    }
  }

  /**
   * Called when the list needs to be refreshed
   */
  @Override
  public void onRefresh() {
    // find our adapter
    GenericListAdapter adapter = getAdapter();
    // Without an adapter the refresh is retried later through a RefreshRunnable queued with
    // enqueuePostAnimation.
    if (adapter != null) {
      // show the spinner
      if (onlineStatus()) {
        if (lastUpdateListener != null) {
          lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_LOADING, 0, "");
        }
        if (emptyView != null) {
          emptyView.startSpinner();
        }
      } else {
        if (lastUpdateListener != null) {
          lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_STOP, 0, adapter.getLastUpdate());
        }
        if (emptyView != null) {
          emptyView.stopSpinner();
        }
      }
      // make sure connection status is updated
      adapter.setOnline(getConnectionStatus());
      adapter.putState(getState());
      // refresh the adapter
      adapter.refresh();
      adapter.clearSearch();
      FragmentActivity activity = getActivity();
      if (activity != null) {
        activity.supportInvalidateOptionsMenu();
      }
    } else {
      enqueuePostAnimation(new RefreshRunnable(this));
    }
  }

  /**
   * Called in cases where the list needs to be restored. An example
   * would be a rotation from portrait to landscape.
   */
  @Override
  public void restore() {
    // restore the adapter if its gone
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      // Reloads only an adapter with no rows; after a rotation that kept, say, 20 rows, nothing
      // happens.
      if (adapter.getCount() < 1) {
        if (onlineStatus()) {
          if (lastUpdateListener != null) {
            lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_LOADING, 0, "");
          }
          if (emptyView != null) {
            emptyView.startSpinner();
          }
        } else {
          if (lastUpdateListener != null) {
            lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_STOP, 0, adapter.getLastUpdate());
          }
          // Offline, the empty view still shows a spinner with the loading text while the adapter
          // restores.
          if (emptyView != null) {
            emptyView.startSpinner();
            emptyView.setText(R.string.loading);
          }
        }
        adapter.putState(getState());
        adapter.restore();
      }
    }
  }

  @Override
  public Bundle getSafeState() {
    // Works on a copy of the state and removes the selection, response and search entries under
    // both the fragment-level and adapter-level key names.
    Bundle bundle = new Bundle(getState());
    bundle.remove("lastSelectedId");
    bundle.remove("adapterResponseBundle");
    bundle.remove("responseBundle");
    bundle.remove("adapterSearching");
    bundle.remove("searching");
    return bundle;
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception.
    try {
      // All three casts share one try, so a missing interface on the activity fails attach with
      // the activity named in the message.
      itemSelectedListener = (OnItemSelectedListener) activity;
      lastUpdateListener = (OnLastUpdateListener) activity;
      viewFragmentListener = (OnViewFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + ", needs to implement a listener");
    }
    // Registered only after the casts succeed, so a failed attach leaves no callback behind.
    UploadsCallbackManager.addCallback(Looper.getMainLooper(), uploadListener);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Pending adapter tasks are cancelled before the listener references are dropped.
    cancelTasks();
    itemSelectedListener = null;
    lastUpdateListener = null;
    viewFragmentListener = null;
    searchView = null;
    emptyView = null;
    UploadsCallbackManager.removeCallback(uploadListener);
  }

  @Override
  public void onAdapterLoaded() {
    // the layout may not be loaded yet, so post it to the handler
    enqueuePostAnimation(new AdapterLoadedRunnable());
    adapterAlreadyLoaded = true;
  }

  // the layout may not be loaded yet, so post it to the handler
  private class AdapterLoadedRunnable implements Runnable {
    @Override
    public void run() {
      // make sure the fragment is still attached
      View view = getView();
      // Once the view is destroyed the posted work does nothing.
      if (view != null) {
        onAdapterLoaded(view);
      }
    }
  }

  /**
   * Called when the adapter has loaded
   */
  protected void onAdapterLoaded(final View view) {
    // find our adapter
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      // make sure they have current connectivity
      adapter.setOnline(getConnectionStatus());
      // The view is cast to AbsListView, but choice-mode changes below apply only to ListView
      // instances.
      AbsListView listView = (AbsListView) view.findViewById(getListViewId());
      Log.v("GenericListFragment", "AdapterLoaded");
      // Three cases: pick-first with an empty adapter or no position tracking calls selectEmpty
      // and checks position -1 to drop any highlight; pick-first with items switches to single
      // choice so restorePosition can check a row; any other list gets no choice mode.
      if (isPickFirst()) {
        if (adapter.isEmpty() || !tracksPosition()) {
          selectEmpty();
          Log.v("GenericListFragment", "Clearing  choices with empty");
          if (listView instanceof ListView) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.clearChoices();
            listView.setItemChecked(-1, true);
            listView.requestLayout();
          }
        } else {
          Log.v("GenericListFragment", "Selecting item");
          if (listView instanceof ListView) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
          }
        }
      } else {
        Log.v("GenericListFragment", "Clearing Choices for " + getResources().getResourceEntryName(listView.getId()));
        if (listView instanceof ListView) {
          listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
          listView.clearChoices();
          listView.requestLayout();
        }
      }
      // While the adapter is still loading, the loading indicators are left as they are.
      if (!isRefreshing()) {
        // set the last updated view
        if (lastUpdateListener != null) {
          lastUpdateListener.setLastUpdateView(
              getClass().toString(),
              LastUpdateView.LASTUPDATE_STOP,
              0,
              getString(R.string.last_updated) + adapter.getLastUpdate()
          );
        }
        // stop the spinner; offline, the empty view says so
        if (emptyView != null) {
          emptyView.stopSpinner();
          if (!onlineStatus()) {
            emptyView.offlineMode();
          }
        }
      }

      // Runs in every case, so the remembered item is re-selected after each load.
      restorePosition(listView);
    }
  }

  public void restorePosition(final AbsListView listView) {
    // get the position based on last selected id
    Integer position = null;
    long lastSelectedId = getLastSelected();
    if (lastSelectedId == 0 || lastSelectedId == -1) {
      position = 0;
    }
    boolean isVisible = false;
    // Only the rows currently on screen are scanned here.
    for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
      if (listView.getItemIdAtPosition(i) == lastSelectedId) {
        isVisible = true;
        break;
      }
    }
    // The full scan runs only when the list's selected id differs or the row is off screen.
    if (listView.getSelectedItemId() != lastSelectedId || !isVisible) {
      // loop through and find the id of the selected position
      for (int i = 0; i < listView.getCount(); i++) {
        if (listView.getItemIdAtPosition(i) == lastSelectedId) {
          position = i;
          break;
        }
      }
      // notify the containing view to select this particular item
      if (viewFragmentListener.isViewFragmentVisible() && isPickFirst()) {
        if (position != null && listView.getSelectedItemPosition() != position) {
          this.selectItem(position);
        }
      }
      if (position != null) {
        // update the listview and request layout
        listView.post(new UpdateListviewRunnable(listView, position));
      }
    }
  }

  public abstract void selectItem(final int position);

  public void setSelectedByPosition(final int position) {
    int selected = position;
    GenericListAdapter adapter = getAdapter();
    //add the position required for header views
    if (adapter.hasHeaders() && position == 0) {
      selected = 1;
    }

    View view = getView();
    if (view != null) {
      // find the list and set selection
      final ListView listView = (ListView) view.findViewById(getListViewId());
      if (listView != null) {
        // The id is stored before the post so a later restorePosition finds the same row.
        long itemId = listView.getItemIdAtPosition(selected);
        setLastSelected(itemId);
        listView.post(new UpdateListviewRunnable(listView, selected));
      }
    }
  }

  /**
   * Checks and selects one row, scrolling only when the row sits at or near the edge of the
   * visible range.
   */
  private static class UpdateListviewRunnable implements Runnable {
    private final int position;
    private final AbsListView list;

    UpdateListviewRunnable(AbsListView list, int position) {
      this.position = position;
      this.list = list;
    }

    @Override
    public void run() {
      list.setSelection(position);
      list.setItemChecked(position, true);
      // Example: with first visible 10 and 8 children, position 10 gives offset 0 and scrolls, 14
      // gives 4 and does not, and 17 gives 7, at least 7, and scrolls.
      if (position - list.getFirstVisiblePosition() < 1 || position - list.getFirstVisiblePosition() >= (list.getChildCount() - 1)) {
        int maxSmoothScroll = 10;
        // if the scroll is too long lets just jump to the position
        if (Math.max(position - list.getLastVisiblePosition(), list.getFirstVisiblePosition() - position) < maxSmoothScroll) {
          list.smoothScrollToPosition(position);
        } else {
          list.setSelection(position);
          if (list instanceof ListView) {
            // Above KitKat a ListView is also shifted by 50 pixels after the jump.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
              list.scrollListBy(50);
            }
          }
        }
      }
      list.requestLayout();
    }
  }

  /**
   * Does nothing without a view or without the list in it.
   */
  public void restorePosition() {
    View view = getView();
    if (view != null) {
      AbsListView listView = (AbsListView) view.findViewById(getListViewId());
      if (listView != null) {
        restorePosition(listView);
      }
    }
  }

  /**
   * Returns -1 when there is no view or no row carries the id; the first matching row wins.
   */
  public int getPositionForId(final long lastId) {
    View view = getView();
    int position = -1;
    if (view != null) {
      AbsListView listView = (AbsListView) view.findViewById(getListViewId());
      for (int i = 0; i < listView.getCount(); i++) {
        if (listView.getItemIdAtPosition(i) == lastId) {
          position = i;
          break;
        }
      }
    }
    return position;
  }

  public void setSelectedById(long itemId) {
    // The id is stored first because restorePosition reads it back through getLastSelected.
    setLastSelected(itemId);
    restorePosition();
  }

  /**
   * Subclasses returning false make pick-first lists call selectEmpty after every load instead of
   * keeping a checked row.
   */
  public boolean tracksPosition() {
    return true;
  }

  /**
   * Clears the search string
   */
  public void clearSearchText() {
    // Clears both the in-layout search widget and the action bar search view when each exists.
    View view = getView();
    if (view != null) {
      SearchWidget searchWidget = (SearchWidget) view.findViewById(R.id.searchWidget);
      if (searchWidget != null) {
        searchWidget.setSearchText("");
      }
    }
    if (searchView != null) {
      searchView.setSearchText("");
    }
  }

  public void onEmpty() {
    Activity activity = getActivity();
    // Forwarded only when the activity implements the interface; otherwise the call is ignored.
    if (activity instanceof OnItemSelectedListener) {
      ((OnItemSelectedListener)activity).onEmpty();
    }
  }

  public void clearSelection() {
    // Stores -1 in both the bundle and the preferences, and restorePosition treats -1 like no
    // choice, which targets row 0.
    setSelectedById(-1);
  }

  /**
   * Hook run after a load when a pick-first list is empty or does not track position.
   */
  public void selectEmpty() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // grab our state bundle
    Bundle stateBundle = getState();
    // get our adapter
    GenericListAdapter adapter = getAdapter();
    // With no container the result is null; the wiring below runs only when the state bundle is
    // non-empty, otherwise the inflated view gets no adapter, empty view or listeners.
    View view = null;
    if (container != null) {
      // inflate the layout for this fragment
      view = inflater.inflate(getListLayoutId(), container, false);
      if (!stateBundle.isEmpty()) {
        AbsListView listView = (AbsListView) view.findViewById(getListViewId());
        emptyView = (EmptyView) view.findViewById(R.id.empty);
        SearchWidget searchWidget = (SearchWidget) view.findViewById(R.id.searchWidget);

        // update the adapter with the list
        listView.setAdapter(adapter);
        // Saved response and search values are moved into the adapter's state under its own key
        // names and removed from the bundle so putState does not receive them again.
        if (stateBundle.containsKey("adapterResponseBundle")) {
          Object response = stateBundle.get("adapterResponseBundle");
          if (response != null) {
            if (response instanceof Bundle) {
              adapter.getState().putBundle("responseBundle", (Bundle)response);
            } else if (response instanceof String) {
              adapter.getState().putString("responseBundle", (String)response);
            }
            stateBundle.remove("adapterResponseBundle");
          }
        }
        if (stateBundle.containsKey("adapterSearching")) {
          if (stateBundle.get("adapterSearching") != null) {
            String searching = stateBundle.getString("adapterSearching");
            if (searching != null) {
              adapter.getState().putString("searching", searching);
            }
            stateBundle.remove("adapterSearching");
          }
        }
        // The adapter takes the state only after its own entries are set, and restore then reloads
        // it if it is empty.
        adapter.putState(stateBundle);

        // check if we need to restore
        restore();

        // Catches up with a load that finished before this view existed.
        if (adapterAlreadyLoaded) {
          onAdapterLoaded(view);
        }

        // add the on click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is stored before selectItem so later position restores agree with the click.
            setLastSelected(id);
            selectItem(position);
          }
        });

        listView.setFastScrollEnabled(true);

        if (searchWidget != null) {
          searchWidget.setSearchListener(new SearchListener(getAdapter(), searchWidget));
        }

        Activity activity = getActivity();
        if (activity != null) {
          DisplayHelper.attachKeyboardHide(view);
        }
        // One touch listener serves both the list and the empty view, so a pull works even when
        // the list has no rows.
        PullToRefreshOnTouchListener pullToRefreshOnTouchListener = new PullToRefreshOnTouchListener(this.getActivity(), listView,
            getOnConnectivityListener(), this);
        listView.setOnTouchListener(pullToRefreshOnTouchListener);
        listView.setEmptyView(emptyView);
        if (emptyView != null) {
          emptyView.setOnTouchListener(pullToRefreshOnTouchListener);
          if (!getConnectionStatus()) {
            emptyView.offlineMode();
          }
        }

        // allow a longclick action
        if (this.longClick()) {
          listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
              boolean success = false;
              // A long click acts only when the state's "permission" is "admin" or "standard";
              // otherwise false is returned and the event is not consumed.
              String permission = getState().getString("permission");
              if (permission != null && (permission.equals("admin") || permission.equals("standard"))) {
                GenericListFragment.this.onLongClick(view, position);
                success = true;
              }
              return success;
            }
          });
        }
      }
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // update the adapter with the listener
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      // Set on each resume so load callbacks reach this fragment.
      adapter.setListener(this);
      // A load still running when online shows the loading state; any other case shows the last
      // update and stops the spinner.
      if (onlineStatus() && adapter.isLoading()) {
        if (lastUpdateListener != null) {
          lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_LOADING, 0, "");
        }
        if (emptyView != null) {
          emptyView.startSpinner();
        }
      } else {
        // set the last updated view
        String lastUpdate = adapter.getLastUpdate();
        // The last update is shown only when it is known.
        if (lastUpdate != null && lastUpdateListener != null) {
          lastUpdateListener.setLastUpdateView(
              getClass().toString(),
              LastUpdateView.LASTUPDATE_STOP,
              0,
              getString(R.string.last_updated) + lastUpdate
          );
        }
        // nothing is loading: show the empty state, offline saying so
        if (emptyView != null) {
          emptyView.stopSpinner();
          if (!onlineStatus()) {
            emptyView.offlineMode();
          }
        }
      }
    }
  }

  @Override
  protected void release() {
    // Same clean-up as onDetach, without removing the upload callback.
    super.release();
    cancelTasks();
    itemSelectedListener = null;
    lastUpdateListener = null;
    viewFragmentListener = null;
    searchView = null;
    emptyView = null;
  }

  /**
   * Optional method to allow longlcick events to be acted on
   * @return true if needs to handle longclick events
   */
  public boolean longClick() {
    // Subclasses return true to install the long click listener in onCreateView.
    return false;
  }

  /**
   * If the longclick is enabled, this will allow the longclick to be acted on
   * @param view the view on click appears
   * @param position the position on the list of the item lng clicked
   */
  public void onLongClick(final View view, final int position) {

  }

  public void onSearch(final String query) {
    // Without an adapter the query is ignored, but the menu is still invalidated so configMenu
    // rebinds the search view.
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      adapter.showSearchResults(query);
    }
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.supportInvalidateOptionsMenu();
    }
  }

  public abstract boolean isPickFirst();

  /**
   * Final, so the menu setup stays in configMenu, which subclasses can extend.
   */
  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void configMenu(final Menu menu) {
    super.configMenu(menu);
    Activity activity = getActivity();
    if (activity != null) {
      // The generic list menu is inflated only when no search item exists yet, so repeated calls
      // reuse it.
      if (menu.findItem(R.id.menu_item_search) == null) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.genericlistmenu, menu);
      }
      MenuItem searchItem = menu.findItem(R.id.menu_item_search);
      searchView = (SearchActionView) MenuItemCompat.getActionView(searchItem);
      GenericListAdapter adapter = getAdapter();
      if (searchView != null && adapter != null) {
        searchItem.setVisible(true);
        searchView.setVisibility(View.VISIBLE);
        searchView.setSearcher(adapter);
        searchView.setFragment(this);
        // An active search puts its query text back into the search view.
        if (adapter.isSearching()) {
          searchView.restoreState(adapter.getState().getString("searching"));
        }
      }
    }
  }

  @Override
  public Integer getMenuLayoutId() {
    return R.menu.empty_menu;
  }

  public boolean searchSupported() {
    return true;
  }

  @Override
  public void offlineMode() {
    if (emptyView != null) {
      emptyView.offlineMode();
    }
  }

  @Override
  public void onlineMode() {
    if (emptyView != null) {
      emptyView.onlineMode();
    }
    GenericListAdapter adapter = getAdapter();
    if (adapter != null) {
      // On reconnect an empty adapter is reloaded the same way as restore, without updating the
      // indicators.
      if (adapter.getCount() < 1) {
        adapter.putState(getState());
        adapter.restore();
      }
    }
  }

  @Override
  public boolean onlineStatus() {
    return getConnectionStatus();
  }

  @Override
  public void pullStarted() {
    // The ready state is shown only when online.
    if (onlineStatus()) {
      lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_READY, 0, "");
    }
  }

  @Override
  public void pullComplete() {
    // refresh the list
    if (onlineStatus()) {
      // The refresh listener is inherited and may be null, in which case only the indicators
      // change.
      if (mRefreshListener != null) {
        mRefreshListener.onRefresh();
      }
      // show that list is updating
      if (lastUpdateListener != null) {
        lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_LOADING, 0, "");
      }
      if (emptyView != null) {
        emptyView.startSpinner();
      }
    }
  }

  @Override
  public boolean isRefreshing() {
    // True only while an adapter exists and reports it is loading.
    return getAdapter() != null && getAdapter().isLoading();
  }

  @Override
  public void pullEnd() {
    // show that list is loaded
    GenericListAdapter adapter = getAdapter();
    // The last update text is shown only once loading has ended.
    if (!isRefreshing()) {
      if (lastUpdateListener != null && adapter != null) {
        String lastUpdate = adapter.getLastUpdate();
        lastUpdateListener.setLastUpdateView(
            getClass().toString(),
            LastUpdateView.LASTUPDATE_STOP,
            0,
            getString(R.string.last_updated) + lastUpdate
        );
      }
    }
  }

  @Override
  public void onProgress(float progress) {
    if (lastUpdateListener != null) {
      // Passes the progress value straight to the last-update bar.
      lastUpdateListener.setLastUpdateView(getClass().toString(), LastUpdateView.LASTUPDATE_PROGRESS, progress, "");
    }
  }

  public abstract int getListViewId();

  public abstract int getListLayoutId();

  public OnItemSelectedListener getItemSelectedListener() {
    return itemSelectedListener;
  }

  public void resetSearchText() {
    if (searchView != null) {
      if (getAdapter().getSearchQuery() != null && getAdapter().getSearchQuery().length() > 0) {
        searchView.setSearchText(getAdapter().getSearchQuery().toString());
      } else {
        searchView.setSearchText("");
      }

    }

  }

  public OnViewFragmentListener getViewFragmentListener() {
    return viewFragmentListener;
  }

  public long getLastSelected() {
    Bundle bundle = getState();
    long id;
    if (bundle != null) {
      // A missing key reads as 0, which, like -1, falls back to the preference stored for this
      // fragment, defaulting to -1; example: empty state with 42 in preferences returns 42.
      id = bundle.getLong("lastSelectedId");
    } else {
      id = -1;
    }
    if (id == 0 || id == -1) {
      Context context = getActivity();
      if (context != null) {
        id = LastSelectedPreferences.getInstance(context).getValue(this, "lastSelectedId", -1L);
      }
    }
    return id;
  }

  public void setLastSelected(long id) {
    // persist the last selected id in the preferences
    Context context = getActivity();
    if (context != null) {
      // The preference keeps the id once the state bundle is gone, and getLastSelected falls back
      // to it.
      LastSelectedPreferences.getInstance(context).setValue(this, "lastSelectedId", id);
    }
    // keep it in the state from now on
    Bundle bundle = getState();
    if (bundle != null) {
      // Skipped when there is no state bundle.
      bundle.putLong("lastSelectedId", id);
    }
  }

  /**
   * Empty hook for subclasses.
   */
  public void onRadioButtonClicked(int id) {
  }
}

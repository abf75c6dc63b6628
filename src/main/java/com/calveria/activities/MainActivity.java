/*
 * Runs the app's main screen: a drawer, one fragment container that moves from the project list to
 * a drawing list to a full-screen drawing pager, and the detail, markup-tool and last-update
 * panels around it. A shared Bundle named state collects the token, user email and selected
 * project from the saved instance, the token fetch, the Login result and project selection, and
 * new fragments are built from it. On each resume, onPostResume fetches a token when none is
 * stored; the fetch result arrives in complete(), which either starts Login with request 911 or
 * calls onPostToken to build the project list. Account removal and logout() both go through
 * accountsUpdateListener and onLogout, which then either reopens Login or finishes. Connectivity
 * callbacks toggle the offline banner and refresh the list, and last-viewed drawings are kept as
 * JSON in a cache file for each project.
 */
package com.calveria.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.adapters.ListDrawingsAdapter;
import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;
import com.calveria.fragments.LogoutDialog;
import com.calveria.fragments.drawings.DrawingLinkingFragment;
import com.calveria.fragments.drawings.DrawingPagerFragment;
import com.calveria.fragments.drawings.LastViewedFragment;
import com.calveria.fragments.drawings.ListDrawingsFragment;
import com.calveria.fragments.projects.ListProjectsFragment;
import com.calveria.listeners.OnLastViewedRequested;
import com.calveria.listeners.OnProjectSelectedListener;
import com.calveria.services.HttpPostService;
import com.calveria.util.FetchAuthToken;
import com.google.android.gms.analytics.ExceptionReporter;
import com.norlalor.mobilelibrary.fragments.GenericListFragment;
import com.norlalor.mobilelibrary.fragments.GenericPagerFragment;
import com.norlalor.mobilelibrary.fragments.GenericViewFragment;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.listeners.DrawingLinkingListener;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.OnFullscreenRequestedListener;
import com.norlalor.mobilelibrary.listeners.OnItemEditListener;
import com.norlalor.mobilelibrary.listeners.OnItemSelectedListener;
import com.norlalor.mobilelibrary.listeners.OnLastUpdateListener;
import com.norlalor.mobilelibrary.listeners.OnMarkupToolSyncListener;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;
import com.norlalor.mobilelibrary.listeners.OnUpdateDetailsListener;
import com.norlalor.mobilelibrary.listeners.OnUploadListener;
import com.norlalor.mobilelibrary.listeners.OnViewFragmentListener;
import com.norlalor.mobilelibrary.listeners.RefreshListener;
import com.norlalor.mobilelibrary.util.AnalyticsExceptionParser;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.FileHelper;
import com.norlalor.mobilelibrary.util.ImageHelper;
import com.norlalor.mobilelibrary.util.NetworkConnectivity;
import com.norlalor.mobilelibrary.util.TrackerHelper;
import com.norlalor.mobilelibrary.views.DrawView;
import com.norlalor.mobilelibrary.views.LastUpdateView;
import com.norlalor.mobilelibrary.views.MarkupTools;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, OnLastViewedRequested, OnProjectSelectedListener, BackgroundTaskListener<Bundle>, DrawingLinkingListener, OnConnectivityListener, OnFullscreenRequestedListener, OnItemEditListener, OnItemSelectedListener, OnLastUpdateListener, OnMarkupToolSyncListener, OnToolRequestedListener, OnUpdateDetailsListener, OnUploadListener, OnViewFragmentListener, RefreshListener
{
    /**
     * Title for the project list at the root; read from resources in onCreate and put back by
     * onBackPressed when the project list is on top again.
     */
    private String TITLE_DEFAULT;

    /**
     * Bound in onResume and unbound in onPause; reports changes to onConnected and onDisconnected
     * because this activity is set as its listener.
     */
    private NetworkConnectivity networkConnectivity = null;

    /**
     * Session state shared by every step: holds keys such as authToken, userEmail, projectId and
     * projectName, is passed to each list fragment created here, and is copied whole into
     * outState.
     */
    Bundle state = new Bundle();
    DrawerLayout drawerLayout;
    LinearLayout details;
    MarkupTools markupTools;
    LastUpdateView lastUpdateProgressView;

    Toolbar toolbar;

    NavigationView navigationView;

    /**
     * Returns whichever list currently has the "list_fragment" tag, the project list or a drawing
     * list, or null before the first token arrives or after onLogout removes it.
     */
    public GenericListFragment getListFragment()
    {
        return (GenericListFragment)getSupportFragmentManager().findFragmentByTag("list_fragment");
    }
    /**
     * Returns null when no pager holds the "drawings_pager" tag, for example before
     * onFullscreenRequested has run.
     */
    public DrawingPagerFragment getDrawingPager()
    {
        return (DrawingPagerFragment)getSupportFragmentManager().findFragmentByTag("drawings_pager");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Copying the saved bundle into state first lets onPostResume find a saved authToken and
        // skip the fetch after recreation.
        if(savedInstanceState != null)
        {
            state.putAll(savedInstanceState);
        }
        setContentView(R.layout.main_layout);

        FileHelper.initializeFileHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        setSupportActionBar(toolbar);

        // Only when the default uncaught-exception handler is an Analytics ExceptionReporter is it
        // given an AnalyticsExceptionParser; any other handler is left untouched.
        Thread.UncaughtExceptionHandler curr_handler = Thread.getDefaultUncaughtExceptionHandler();
        if(curr_handler instanceof ExceptionReporter)
        {
            ExceptionReporter reporter = (ExceptionReporter)curr_handler;
            reporter.setExceptionParser(new AnalyticsExceptionParser(null));
        }
        TITLE_DEFAULT = getString(R.string.my_projects);
        // A saved title wins over the default, so the drawing list or pager title survives
        // rotation.
        if(savedInstanceState != null && savedInstanceState.containsKey("actionbarTitle"))
        {
            setTitle(savedInstanceState.getString("actionbarTitle"));
        }

        // After recreation the saved "isConnected" flag is used, false when it is absent. With no
        // saved instance, state is still empty at this point, so "connectionStatus" reads as
        // false.
        if(savedInstanceState != null)
        {
            networkConnectivity = new NetworkConnectivity(savedInstanceState.containsKey("isConnected") ? savedInstanceState.getBoolean("isConnected") : false);
        }
        else if(state != null)
        {
            boolean connection = state.getBoolean("connectionStatus", false);
            networkConnectivity = new NetworkConnectivity(connection);
        }
        else
        {
            networkConnectivity = new NetworkConnectivity(false);
        }
        // Set before bind runs in onResume, so the first connectivity callback already reaches
        // this activity.
        networkConnectivity.setOnConnectivityListener(this);
        drawerLayout = (DrawerLayout)findViewById(R.id.slidePane);
        details = (LinearLayout)findViewById(R.id.details);
        markupTools = (MarkupTools)findViewById(R.id.markupTools);
        lastUpdateProgressView = (LastUpdateView)findViewById(R.id.lastUpdateProgressView);
        markupTools.setHasPinLinking(false);
        ImageHelper.initializeImageHelperConstants(this);

        // Listens for account changes so that removing this app's account logs the user out; the
        // null handler delivers callbacks on the main thread and false skips an immediate call
        // with the current accounts.
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addOnAccountsUpdatedListener(accountsUpdateListener, null, false);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Merges a token-fetch or Login result into state, then goes on exactly as when a token was
     * already stored.
     */
    private void onPostToken(Bundle result)
    {
        if(state != null)
        {
            state.putAll(result);
        }
        onPostToken();
    }

    /**
     * Keys the cache by user email, then, only while visible, builds the root project list if none
     * is attached, shows the email in the drawer header and hides the splash. When not visible
     * only the cache key is set; the next onPostResume runs this again.
     */
    private void onPostToken()
    {
        CacheMachine.setUserKey(state.getString("userEmail"));
        if(visible)
        {
            GenericListFragment list = getListFragment();

            if(list == null)
            {
                // The root list is added without animation and without a back-stack entry, so back
                // from it leaves the activity instead of showing an empty container.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction swap = fm.beginTransaction();
                swap.setCustomAnimations(0, 0, 0, 0);
                Log.v("MainActivity", "Building new list fragment");
                swap.replace(R.id.list_fragment_container, ListProjectsFragment.newInstance(state), "list_fragment");
                swap.commit();
                toolbar.setTitle(TITLE_DEFAULT);
                displayOffline();
            }

            // Posted to the navigation view's message queue so the header lookup runs after the
            // current pass; if appInfo is not found nothing is written.
            navigationView.post(new Runnable() {
                @Override
                public void run() {
                    if(state.containsKey("userEmail"))
                    {
                        TextView appInfo = (TextView)navigationView.findViewById(R.id.appInfo);
                        if(appInfo != null)
                        {
                            appInfo.setText(state.getString("userEmail"));
                        }
                    }
                }
            });

            findViewById(R.id.splash).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        visible = true;
    }

    /**
     * True between onStart/onResume and onPause/onStop; gates the UI work in onPostToken and
     * onLogout and decides whether a logout reopens Login or finishes.
     */
    boolean visible = true;

    /**
     * Runs after every resume, so the token check repeats each time the activity returns to the
     * foreground. A null or empty token shows the splash and starts a fetch whose result comes
     * back through complete().
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        String token = state.getString("authToken");

        if(token == null || token.length() < 1)
        {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            FetchAuthToken fetchAuthToken = new FetchAuthToken(this, this);
            fetchAuthToken.run();
        }
        else
        {
            onPostToken();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binds with the application context, the same context onPause uses to unbind.
        networkConnectivity.bind(getApplicationContext());
        visible = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        networkConnectivity.unbind(getApplicationContext());
        visible = false;
    }

    /**
     * Saves all of state plus the toolbar title and current connectivity, the three things
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putAll(state);
        outState.putString("actionbarTitle", toolbar.getTitle().toString());
        outState.putBoolean("isConnected", isConnected());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        visible = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // releaseInstance exists only from Lollipop on, hence the version check; the account
        // listener added in onCreate is removed at the end.
        TITLE_DEFAULT = null;
        if(networkConnectivity != null)
        {
            networkConnectivity.unbind(this);
        }
        networkConnectivity = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseInstance();
        }
        state = null;
        drawerLayout = null;
        details = null;
        markupTools = null;
        lastUpdateProgressView = null;
        visible = false;
        toolbar = null;
        navigationView = null;

        AccountManager accountManager = AccountManager.get(this);
        accountManager.removeOnAccountsUpdatedListener(accountsUpdateListener);
    }

    /**
     * Logs out a session that kept no account, through the same path as removing the last one.
     */
    public void logout()
    {
        // A null array skips the account scan in the listener, so onLogout always runs.
        accountsUpdateListener.onAccountsUpdated(null);
    }

    // Logs out once no account of this app's type is left
    private final OnAccountsUpdateListener accountsUpdateListener = new OnAccountsUpdateListener()
    {
        @Override
        public void onAccountsUpdated(Account[] accounts)
        {
            // One account whose type equals the app_name string keeps the session. A null or empty
            // array, or accounts of other types only, fall through to logout.
            if(accounts != null && accounts.length > 0)
            {
                for(Account account : accounts)
                {
                    if(account.type.equals(getString(R.string.app_name)))
                    {
                        return;
                    }
                }
            }
            // onLogout clears the screen only while visible. A visible activity then shows Login
            // with request 911, handled in onActivityResult; a background one simply finishes.
            onLogout(visible);
            System.gc();
            if(visible)
            {
                Intent login = new Intent(MainActivity.this, Login.class);
                startActivityForResult(login, 911);
            }
            else
            {
                finish();
            }
        }
    };

    /**
     * An open drawer is closed first; otherwise the back stack is popped and the title and panels
     * are set for the list now on top. Example: back from the drawing pager to a drawing list sets
     * the title to projectName, hides details and markup tools and shows the last-update view.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            GenericListFragment newList = getListFragment();
            if (newList instanceof ListProjectsFragment) {
                toolbar.setTitle(TITLE_DEFAULT);
            } else if (newList instanceof ListDrawingsFragment) {
                toolbar.setTitle(state.getString("projectName"));
            }

            details.setVisibility(View.GONE);
            markupTools.setVisibility(View.GONE);
            lastUpdateProgressView.setVisibility(View.VISIBLE);

            if (newList != null) {
                newList.resetSearchText();
            }
        }
    }

    /**
     * Delegates to the attached list fragment; does nothing when none is attached, such as before
     * login completes.
     */
    @Override
    public void onRefresh()
    {
        if(getListFragment() != null)
        {
            getListFragment().onRefresh();
        }
    }

    @Override
    public void onRefreshList()
    {

    }

    /**
     * Merging into state makes projectId and projectName available to the last-viewed cache and to
     * onBackPressed's title. The drawing list goes on the back stack with slide animations so back
     * returns to the project list.
     */
    @Override
    public void onProjectSelected(Bundle new_state)
    {
        state.putAll(new_state);
        GenericListFragment list = ListDrawingsFragment.newInstance(new_state);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction swap = fm.beginTransaction();
        swap.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        swap.replace(R.id.list_fragment_container, list, "list_fragment").addToBackStack(null).commit();
        toolbar.setTitle(new_state.getString("projectName"));
    }

    /**
     * On reconnection the offline banner is hidden, the options menu rebuilt, the list refreshed,
     * the network type sent as a tracker event and HttpPostService started.
     */
    @Override
    public void onConnected()
    {
        TextView noConnection = (TextView)findViewById(R.id.noConnection);
        if(noConnection != null)
        {
            noConnection.setVisibility(View.GONE);
        }
        supportInvalidateOptionsMenu();
        onRefresh();
        if(isWifi())
        {
            TrackerHelper.sendEvent(this, "General", "Network", "WIFI", 0L);
        }
        else
        {
            TrackerHelper.sendEvent(this, "General", "Network", "WWAN", 0L);
        }

        Intent intent = new Intent(MainActivity.this, HttpPostService.class);
        startService(intent);
    }

    /**
     * Shows the offline banner and rebuilds the options menu; the list is left as it is.
     */
    @Override
    public void onDisconnected()
    {
        TextView noConnection = (TextView)findViewById(R.id.noConnection);
        if(noConnection != null)
        {
            noConnection.setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();
        TrackerHelper.sendEvent(this, "General", "Network", "NoNetwork", 0L);
    }

    @Override
    public Boolean isConnected()
    {
        return networkConnectivity.isConnected();
    }

    public Boolean isWifi()
    {
        return networkConnectivity.isWifi();
    }

    /**
     * Matches the banner to the current connectivity; called right after the root project list is
     * first built.
     */
    public void displayOffline()
    {
        TextView noConnection = (TextView)findViewById(R.id.noConnection);
        if(noConnection != null)
        {
            if(networkConnectivity.isConnected())
            {
                noConnection.setVisibility(View.GONE);
            }
            else
            {
                noConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Upload completion may be reported off the main thread, so the refresh, which touches
     * fragments, is posted to the UI thread when needed.
     */
    @Override
    public void onUploadComplete()
    {
        if(DisplayHelper.onUIThread())
        {
            onRefresh();
        }
        else
        {
            DisplayHelper.postToUIThread(new Runnable() {
               @Override
               public void run()
               {
                   onRefresh();
               }
            });
        }
    }

    /**
     * The requesting pager replaces the list under the "drawings_pager" tag and goes on the back
     * stack; details and markup tools are shown and the last-update view hidden, the reverse of
     * what onBackPressed does.
     */
    @Override
    public void onFullscreenRequested(GenericPagerFragment requester)
    {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction swap = fm.beginTransaction();
        swap.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        swap.replace(R.id.list_fragment_container, requester, "drawings_pager").addToBackStack(null).commit();

        details.setVisibility(View.VISIBLE);
        markupTools.setVisibility(View.VISIBLE);
        lastUpdateProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onItemEdited(Bundle state, boolean is_new)
    {
    }

    @Override
    public void onItemSelected(Bundle new_state, GenericViewFragment view)
    {
    }

    /**
     * className is not used; only type, percent and message reach the last-update view.
     */
    @Override
    public void setLastUpdateView(String className, int type, float percent, String message)
    {
        lastUpdateProgressView.setLastUpdate(type, percent, message);
    }

    @Override
    public boolean isPickFirst()
    {
        return false;
    }

    @Override
    public void onEmpty()
    {
    }

    @Override
    public boolean isViewFragmentVisible()
    {
        return false;
    }

    /**
     * The id string is parsed with Long.parseLong, which throws NumberFormatException for a
     * non-numeric id; with no pager attached nothing happens.
     */
    @Override
    public void jumpToDrawing(String id)
    {
        DrawingPagerFragment drawingPager = getDrawingPager();
        if(drawingPager != null)
        {
            drawingPager.setSelected(Long.parseLong(id));
        }
    }

    @Override
    public void setToolDrawRef(DrawView drawView)
    {
        markupTools.setDrawRef(drawView);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onRFIRequested(OnItemSelectedListener listener)
    {
    }

    @Override
    public void onPunchRequested(OnItemSelectedListener listener)
    {
    }

    @Override
    public void onDocumentRequested(OnItemSelectedListener listener)
    {
    }

    @Override
    public void onSubmittalRequested(OnItemSelectedListener listener)
    {
    }

    @Override
    public void onToolRequested(OnItemSelectedListener listener)
    {
    }

    @Override
    public void onDisplayRFIRequested(int itemId)
    {
    }

    @Override
    public void onDisplayPunchRequested(int itemId)
    {
    }

    /**
     * The drawing is looked up by id in the current pager's adapter. Only when found is the
     * linking dialog shown, reusing one already tagged "linking_dialog".
     */
    @Override
    public void onDisplayDrawingRequested(int itemId)
    {
        FragmentManager fm = getSupportFragmentManager();
        Drawing item = null;

        DrawingPagerFragment pager= (DrawingPagerFragment)fm.findFragmentByTag("drawings_pager");
        if(pager != null)
        {
            ListDrawingsAdapter adapter = pager.getListAdapter();
            if(adapter != null)
            {
                item = adapter.getItemById(itemId);
            }
        }

        if(item != null)
        {
            DrawingLinkingFragment drawingLinkingFragment = (DrawingLinkingFragment) fm.findFragmentByTag("linking_dialog");
            if(drawingLinkingFragment == null)
            {
                drawingLinkingFragment = DrawingLinkingFragment.newInstance(item, this);
            }
            drawingLinkingFragment.show(fm, "linking_dialog");
        }
    }

    @Override
    public void onDisplayDocumentRequested(int itemId)
    {
    }

    @Override
    public void onDisplaySubmittalRequested(int itemId)
    {
    }

    /**
     * Each added view has its text set to white before it is appended to the details panel.
     */
    @Override
    public void addDetails(TextView detail)
    {
        detail.setTextColor(Color.WHITE);
        details.addView(detail);
    }

    @Override
    public void addDetails(int updated, String dateUpdated)
    {

    }

    /**
     * The parameter shadows the visible field; only the details panel changes.
     */
    @Override
    public void setDetailsVisible(boolean visible)
    {
        if(visible)
        {
            details.setVisibility(View.VISIBLE);
        }
        else
        {
            details.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearDetails()
    {
        details.removeAllViews();
    }

    @Override
    public void lastViewedDrawing(long drawingId)
    {
        DrawingPagerFragment drawingPager = getDrawingPager();
        if(drawingPager != null)
        {
            drawingPager.setSelected(drawingId);
        }
    }

    /**
     * Keeps up to 10 drawings per project, oldest first. A drawing_id already present is not added
     * again and keeps its place. When 10 are stored, index 0 is dropped before appending, so the
     * size stays 10. Example: ids 1 to 10 stored, id 11 viewed, giving 2 to 11. Write failures are
     * ignored.
     */
    @Override
    public void saveToLastViewed(Drawing drawing)
    {
        CacheMachine cache = getLastViewedCache();
        if(cache == null)
        {
            return;
        }

        DrawingSet lastviewed = getLastViewed();
        boolean foundRepeat = false;
        for(Drawing d : lastviewed)
        {
            if(d.drawing_id == drawing.drawing_id)
            {
                foundRepeat = true;
                break;
            }
        }

        if(!foundRepeat)
        {
            if(lastviewed.size() < 10)
            {
                lastviewed.add(drawing);
            }
            else
            {
                lastviewed.remove(0);
                lastviewed.add(drawing);
            }
        }

        if(lastviewed.size() > 0)
        {
            try
            {
                cache.put(BundleHelper.writeValueAsJSON(lastviewed));
            }
            catch(IOException ioe)
            {

            }
        }
    }

    /**
     * The file name carries projectId from state, so each project has its own list; with no
     * project selected the concatenation yields the text "null". Returns null when there is no
     * cache directory.
     */
    private CacheMachine getLastViewedCache()
    {
        return getCacheDir() != null ? new CacheMachine(getCacheDir().getAbsolutePath(), "lastViewedDrawings" + state.getString("projectId")) : null;
    }

    /**
     * Reads the cached JSON and deserializes it as a DrawingSet of Drawing. A missing cache, empty
     * text or null result all yield a new empty set, so callers never get null.
     */
    public DrawingSet getLastViewed()
    {
        CacheMachine cache = getLastViewedCache();
        DrawingSet lastviewed = null;

        if(cache != null)
        {
            String json = cache.contents();

            if(json != null && json.length() > 0)
            {
                lastviewed = (DrawingSet)BundleHelper.readValue(json, BundleHelper.getTypeFactory().constructCollectionType(DrawingSet.class, Drawing.class));
            }
        }

        if(lastviewed == null)
        {
            lastviewed = new DrawingSet();
        }
        return lastviewed;
    }

    /**
     * Home opens the drawer and lastViewed shows the dialog; both are consumed here, and every
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            }
            case R.id.lastViewed:
            {
                showLastViewed();
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Only a successful Login result for request 911 with extras continues into onPostToken. Any
     * other outcome, including backing out of Login, finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == RESULT_OK && requestCode == 911 && data != null && data.getExtras() != null)
        {
            onPostToken(data.getExtras());
        }
        else
        {
            finish();
        }
    }

    @Override
    public void progress(String task_id)
    {
    }

    @Override
    public void error(int code, Throwable error, String task_id)
    {
    }

    /**
     * Token fetch callback: a null result means no token, so Login is started with request 911;
     * otherwise the result is merged and startup continues.
     */
    @Override
    public void complete(Bundle result)
    {
        if(result == null)
        {
            Intent login = new Intent(this, Login.class);
            startActivityForResult(login, 911);
        }
        else
        {
            onPostToken(result);
        }
    }

    @Override
    public void begin() {

    }

    /**
     * While visible: shows the splash, clears state and pops the whole back stack and the
     * "view_shown" entry, executing them at once. In every case the list fragment's tasks are
     * cancelled, but it is removed only while visible; in the background the caller finishes the
     * activity.
     */
    private void onLogout(boolean visible)
    {
        if(visible)
        {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            state.clear();
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.popBackStackImmediate("view_shown", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.executePendingTransactions();
        }

        GenericListFragment listFragment = getListFragment();
        if(listFragment != null)
        {
            listFragment.cancelTasks();
            if(visible)
            {
                getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
            }
        }
    }

    /**
     * Logout shows a LogoutDialog, reusing one already tagged "logout". Privacy opens a web page
     * and ignores a missing browser. Settings opens this app's system details screen in a new
     * task. The drawer is closed and true returned for every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.logout:
            {
                FragmentManager fm = getSupportFragmentManager();
                LogoutDialog dialog = (LogoutDialog) fm.findFragmentByTag("logout");
                if(dialog == null)
                {
                    dialog = new LogoutDialog();
                }
                dialog.show(fm, "logout");
                break;
            }
            case R.id.privacy:
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/fine-print/privacy-policy.php"));
                    startActivity(intent);
                }
                catch ( ActivityNotFoundException e )
                {

                }
                break;
            }
            case R.id.settings:
            {
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                break;
            }
        }
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * Reuses a dialog already tagged "lastViewed"; otherwise a new one is built from the current
     * state.
     */
    public void showLastViewed()
    {
        FragmentManager fm = getSupportFragmentManager();
        LastViewedFragment lastViewedFragment = (LastViewedFragment) fm.findFragmentByTag("lastViewed");
        if(lastViewedFragment == null)
        {
            lastViewedFragment = LastViewedFragment.newInstance(state);
        }
        lastViewedFragment.show(fm, "lastViewed");
    }
}

/*
 * Base dialog fragment that places a subclass layout under a toolbar, with overridable hooks for
 * the layout, view setup, menu, titles and back handling. A state Bundle is filled from the saved
 * instance in onCreate and written back on save, so values put there survive recreation. The
 * Dialog is built once and cached until dismissal. When a subclass opts in, the back key must be
 * pressed twice within two seconds to dismiss. release nulls the held references on destroy and
 * detach.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.util.ToastHelper;
import com.norlalor.mobilelibrary.util.TrackerHelper;

import java.lang.reflect.Field;

public class GenericDialogFragment extends DialogFragment {

    protected Bundle state;

    protected boolean mRecentlyBackPressed;
    protected Handler mExitHandler;
    protected Runnable mExitRunnable;
    /**
     * Window in milliseconds in which a second back press dismisses.
     */
    protected static final long delay = 2000L;
    Dialog localDialog;
    Toolbar toolbar;

    public GenericDialogFragment() {
        state = new Bundle();
        mRecentlyBackPressed = false;
        // A Handler built with no Looper binds to the constructing thread's Looper, where the
        // reset runnable later runs.
        mExitHandler = new Handler();

        mExitRunnable = new Runnable() {
            @Override
            public void run() {
                mRecentlyBackPressed = false;
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Merged into the outgoing state so onCreate can restore it through putState.
        outState.putAll(state);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        putState(bundle);
        TrackerHelper.trackFragment(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog d;
        // Reusing the cached dialog keeps the window setup below from running twice.
        if (localDialog != null) {
            d = localDialog;
        } else {
            d = super.onCreateDialog(bundle);
            d.requestWindowFeature(STYLE_NO_TITLE);
            d.getWindow().setBackgroundDrawableResource(R.drawable.card_border);
            d.setCanceledOnTouchOutside(true);
            // The back-press handler is installed only when the subclass returns true from
            // setBackButtonHandler.
            if (setBackButtonHandler())
                addBackButtonHandler(d);
            localDialog = d;
        }
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.generic_dialog, group, false);
        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Set the default values if available in the subclasses
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        invalidateOptionsMenu();

        // Subclasses must override getLayoutId with a real layout, because the default 0 is not a
        // layout resource.
        View childLayout = inflater.inflate(getLayoutId(), group, false);

        configureView(childLayout);
        parentLayout.addView(childLayout);

        return view;
    }

    /**
     * Showing again with a tag already in the manager does nothing, so repeated calls do not stack
     * duplicate dialogs.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Let's see if the fragment has already been attached to the FragmentManager
        Fragment fragment = manager.findFragmentByTag(tag);

        // If it hasn't been added then let's add it.
        if (fragment == null) {
            super.show(manager, tag);
        }
    }


    // Overide this for the controls
    protected int getLayoutId() {
        return 0;
    }

    protected void configureView(View view) {
        // Empty method to be overridden in the subclasses to configure the inflated child layout
    }

    // To be used for the action-bar + options menu
    protected int getMenuId() {
        return 0;
    }

    protected void configureMenu(Menu menu) {
        // Default to nothing. Override in subclass
    }

    protected boolean onMenuItemClicked(MenuItem item) {
        // Override in subclass
        return false;
    }

    protected String getToolbarTitle() {
        return null;
    }

    protected String getToolbarSubTitle() {
        return null;
    }

    private void addBackButtonHandler(Dialog dialog) {

        // Turns off the default cancel on back, so the key listener alone decides when the dialog
        // closes.
        setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Reacts once per press: only the first ACTION_DOWN of the back key counts, not
                // repeats or the key-up.
                if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getRepeatCount() == 0) {
                    // When a subclass returns false from onBackPressed, the dialog stays open and
                    // no toast is shown.
                    if (onBackPressed()) {
                        // Example: a press at 0 s toasts and schedules the reset for 2 s. A second
                        // press at 1.5 s cancels the reset and dismisses, while one at 2.5 s only
                        // toasts again.
                        if (mRecentlyBackPressed) {
                            mExitHandler.removeCallbacks(mExitRunnable);
                            mExitHandler = null;
                            dismiss();
                        } else {
                            mRecentlyBackPressed = true;
                            ToastHelper.makeToast(getActivity(), R.string.back_button_cancel_dialog);
                            mExitHandler.postDelayed(mExitRunnable, delay);
                        }
                    }
                }

                // Return false to disable the dialog dismiss on escape button

                return false;
            }
        });
    }

    /**
     * Subclasses return true to opt into the double-press back handling; it is read once, when the
     * dialog is first built.
     */
    public boolean setBackButtonHandler() {
        return false;
    }

    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Clears the Fragment's private child FragmentManager field via reflection
     * before detaching.
     */
    @Override
    public void onDetach() {

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // Reflection failures are only printed, so detaching goes on either way.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        super.onDetach();
        release();
    }

    protected void release() {
        state = null;
        mExitHandler = null;
        mExitRunnable = null;
        localDialog = null;
        toolbar = null;
    }

    /**
     * Merges a copy of new_state minus the framework keys that start with android:. Keys are
     * removed from the copy, so the key set being iterated never changes. Does nothing when either
     * Bundle is null, including after release.
     */
    public void putState(Bundle new_state) {
        if (new_state != null && state != null) {
            Bundle temp_state = new Bundle(new_state);
            for(String key : new_state.keySet())
                if (key.startsWith("android:"))
                    temp_state.remove(key);
            state.putAll(temp_state);
        }
    }

    public Bundle getState() {
        return state;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the cache makes the next onCreateDialog build a fresh dialog.
        if (localDialog != null) {
            localDialog.dismiss();
            localDialog  = null;
        }
    }

    /**
     * Returns "" when the Bundle is null or lacks authToken. A present key still goes through
     * getString, which gives null for a null or non-String value.
     */
    public String getAuthToken(Bundle state) {
        if (state == null || !state.containsKey("authToken"))
            return "";
        else
            return state.getString("authToken");
    }

    public void invalidateOptionsMenu() {
        if (toolbar != null) {
            toolbar.setTitle(getToolbarTitle());
            toolbar.setSubtitle(getToolbarSubTitle());
            // Clearing first keeps repeated calls from stacking duplicate menu items, and a menu
            // is inflated only for ids above zero.
            toolbar.getMenu().clear();
            if (getMenuId() > 0) {
                toolbar.inflateMenu(getMenuId());
                configureMenu(toolbar.getMenu());

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onMenuItemClicked(item);
                    }
                });
            }
        }
    }
}

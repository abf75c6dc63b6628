/*
 * Static helpers for Android views and screens: lining up compound drawables, walking a view tree
 * so touches hide the soft keyboard, showing the keyboard after a layout pass, swapping views,
 * posting work to the main looper, turning error text into string resources, and making address
 * text open a maps app. Showing the keyboard goes through showSoftKeyboard, which posts a
 * KeyboardShower to the main thread. showKeyboardOnDisplay reaches it through a one-shot global
 * layout listener. The class keeps no state of its own; each listener or runnable carries the view
 * it needs.
 */
package com.norlalor.mobilelibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;

public class DisplayHelper {
	public static String deviceType(Activity a){
		// The answer follows the boolean resource resolved for the activity's current
		// configuration.
		boolean tableDevice = a.getResources().getBoolean(R.bool.isTablet);
		return tableDevice ? "Android tablet" : "Android phone";
	}
	
	/**
	 * This method forces Compound drawables on the given TextViews to be
	 * aligned.
	 * 
	 * Essentially, this pads "text_view" so that its drawable lines up
	 * with the drawable of "icon_view".
	 * 
	 * The behavior is undefined if either TextView is lacking a drawable.
	 */
	public static void matchCompoundDrawables(TextView icon_view, TextView text_view){
		// Index 0 of getCompoundDrawables is the left drawable, so only the left drawables are
		// compared.
		Drawable check_drawable = icon_view.getCompoundDrawables()[0];
		Drawable text_drawable = text_view.getCompoundDrawables()[0];
		
		// sideShift is a quarter of the width difference, truncated by two integer divisions, and
		// extra_padding adds back what the rounding lost. Example: widths 40 and 22 give a
		// difference of 18, then 18/2=9 and 9/2=4; 18/4.0=4.5 exceeds 4, so extra is 1. Widths 40
		// and 24 give 16 and a sideShift of 4; 4.0 equals 4, so the near-equal check resets extra
		// to 0.
		int sideShift = ((check_drawable.getBounds().width() - text_drawable.getBounds().width())/2)/2;
		int extra_padding = (((check_drawable.getBounds().width() - text_drawable.getBounds().width()) / 4.0) > sideShift)
							? 1 : -1;
		if(Math.abs(((check_drawable.getBounds().width() - text_drawable.getBounds().width()) / 4.0) - sideShift) < .1){
			extra_padding = 0;
		}
		// The drawable moves right by sideShift and the text moves a further sideShift plus extra.
		// The text therefore starts 2*sideShift+extra later: 9 for a difference of 18, or 8 for
		// 16, about half the difference. Each call adds to the current paddings, so a second call
		// on the same view shifts it again.
		text_view.setPadding(text_view.getPaddingLeft() + sideShift, text_view.getPaddingTop(), text_view.getPaddingRight(),	text_view.getPaddingBottom());
		text_view.setCompoundDrawablePadding(text_view.getCompoundDrawablePadding() + sideShift + extra_padding);
	}

	/**
	 * Walks the whole tree below v and gives each view that is not an EditText a new touch
	 * listener that hides the keyboard. This replaces any touch listener those views already had,
	 * and touching an EditText leaves the keyboard up. Views added later get nothing unless this
	 * is called again.
	 */
	public static void attachKeyboardHide(View v){
		if(v != null){
			CloseKeyboardListener closeList = new CloseKeyboardListener();
			if(!(v instanceof EditText)){
				v.setOnTouchListener(closeList);
			}
			if(v instanceof ViewGroup){
				for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++){
					View innerV = ((ViewGroup)v).getChildAt(i);
					attachKeyboardHide(innerV);
				}
			}
		}
	}

	private static class CloseKeyboardListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			DisplayHelper.hideSoftKeyboard(v);
			// Returning false leaves the touch unconsumed, so the view's own touch handling still
			// runs after the keyboard hides.
			return false;
		}
	}

	/**
	 * view2 takes view1's child index. view1 must already sit in a ViewGroup, and view2 must have
	 * no parent, since addView rejects a child that already has one.
	 */
	public static void swapViews(View view1, View view2){
		ViewGroup parent = (ViewGroup)view1.getParent();
		int index = parent.indexOfChild(view1);
		parent.removeView(view1);
		parent.addView(view2, index);
	}

	public static void postToUIThread(Runnable r){
		Handler handler = new Handler(Looper.getMainLooper());
		// Even with zero delay, the runnable goes to the back of the main queue, so it runs later
		// even when called on the main thread.
		handler.postDelayed(r, 0);
	}

	public static void postFirstToUIThread(Runnable r){
		Handler handler = new Handler(Looper.getMainLooper());
		// Unlike postToUIThread, this places the runnable ahead of every message already queued on
		// the main looper.
		handler.postAtFrontOfQueue(r);
	}

	public static Drawable getErrorIcon(Context ctx){
		Drawable alertBang = ctx.getResources().getDrawable(R.drawable.ic_alerts_and_states_warning);
		if(alertBang != null){
			// Bounds are set to the intrinsic size because setCompoundDrawables and setError draw
			// a drawable at its bounds.
			alertBang.setBounds(new Rect(0, 0,  alertBang.getIntrinsicWidth(), alertBang.getIntrinsicHeight()));
		}
		return alertBang;
	}

	public static String getPrettyError(Context ctx, String errString){
		// Checks run in order and the first match wins. "userEmail" and "login" are matched
		// case-sensitively, while "projects" is matched after lowercasing. Null or any other text
		// falls back to failed_login. Example: "login offline" yields incorrect_login, not
		// are_you_offline.
		if(errString != null && (errString.contains("userEmail") || errString.contains("login"))){
			return ctx.getString(R.string.incorrect_login);
		} else if(errString != null && errString.contains("offline")){
			return ctx.getString(R.string.are_you_offline);
		} else if(errString != null && errString.toLowerCase().contains("projects")){
			return ctx.getString(R.string.no_projects);
		}
		return ctx.getString( R.string.failed_login);
	}

	public static String getVersionName(Context ctx){
		String versionName = "";
		try {
			// If the package lookup fails, the initial empty value is returned after logging.
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(	ctx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Login", "Login Activity, could not find VersionName");
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Null and empty entries are skipped, and the delimiter goes only between kept entries.
	 * Example: {"a", null, "", "b"} with ", " gives "a, b". An array with nothing kept gives an
	 * empty string.
	 */
	public static String displayStrings(String[] strs, String delimiter){
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for(String str : strs){
			if(str != null && str.length() > 0){
				if(first){
					first = false;
				}else {
					builder.append(delimiter);
				}
				builder.append(str);
			}
		}
		return builder.toString();
	}

	public static void configureAsAddress(TextView addressView, String address) {
		// address must not be null. The sentinel text loses its underline and click listener. Any
		// other address longer than five characters is underlined and opens a map on click.
		// Shorter ones keep whatever underline and listener the view already had.
		if(address.equals("No address associated with this project")){	//If no address, we don't want this to be a link
			if((addressView.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) > 0){
				addressView.setPaintFlags(addressView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
			addressView.setOnClickListener(null);
		} else {
			//Make address underlined, and make it link to google maps.
			if(address.length() > 5){
				addressView.setPaintFlags(addressView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				addressView.setOnClickListener(new OnAddressClickedListener(address));
			}
		}
	}

	/**
	 * uri is a package name. The lookup throws NameNotFoundException when no such package exists,
	 * and that is the only case reported as not installed.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static boolean isAppEnabled(Context context, String uri) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		// Only the user-disabled state counts as disabled; default, enabled and other states count
		// as enabled. getApplicationEnabledSetting throws IllegalArgumentException for an unknown
		// package, so callers check isAppInstalled first, as onClick does.
		return pm.getApplicationEnabledSetting(uri) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
	}

	private static class OnAddressClickedListener implements View.OnClickListener{
		private final String addressStr;

		public OnAddressClickedListener(String addressStr){
			this.addressStr = addressStr;
		}

		@Override
		public void onClick(View v) {
			Context ctx = v.getContext();
			final String GMAPS_URI = "com.google.android.apps.maps";
			if(isAppInstalled(ctx, GMAPS_URI)){
				if(isAppEnabled(ctx, GMAPS_URI)){
					// Spaces become '+', and only the first newline does too. Example: "1 Main
					// St\nTown" gives geo:0,0?q=1+Main+St+Town; any later newlines stay as they
					// are.
					ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(
					        "geo:0,0?q=" + addressStr.replace(' ', '+').replaceFirst("\n", "+"))));
				} else {
					Toast.makeText(v.getContext(), ctx.getString(R.string.google_maps_disabled), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(v.getContext(), ctx.getString(R.string.google_maps_not_found), Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void hideSoftKeyboard(View v) {
		if (v != null) {
			Context c = v.getContext();
			if (c != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) c
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// A null view or a null context does nothing.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	public static void showSoftKeyboard(View v) {
		KeyboardShower shower = new KeyboardShower(v);
		// Showing is posted to the main looper rather than done at once, so it runs on the main
		// thread after the work already queued there, whichever thread calls this.
		postToUIThread(shower);
	}

	public static boolean onUIThread(){
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	private static class KeyboardShower implements Runnable {
		private final View v;

		KeyboardShower(View v) {
			this.v = v;
		}

		@Override
		public void run() {
			if (v != null) {
				// Focus is requested first so v is the view the keyboard serves. For an EditText,
				// the cursor is then moved to the end of its text.
				v.requestFocus();
				Context c = v.getContext();
				if (c != null) {
					InputMethodManager imm = (InputMethodManager) c
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_NOT_ALWAYS);
					imm.toggleSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (v instanceof EditText) {
					EditText e = (EditText) v;
					e.setSelection(e.length());
				}
			}
		}
	}

	/**
	 * Only the first target that is visible and empty gets a listener, and the return stops the
	 * search, so at most one listener is added per call. If no target qualifies, nothing happens.
	 * Targets are checked now, not when layout runs.
	 */
	public static void showKeyboardOnDisplay(View root, EditText... targets) {
		final ViewTreeObserver vto = root.getViewTreeObserver();
		for(EditText target : targets){
			if(target.getVisibility() == View.VISIBLE && target.getText().length() == 0){
				vto.addOnGlobalLayoutListener(new ShowKeyboardOnVisibleListener(target));
				return;
			}
		}
	}

	private static class ShowKeyboardOnVisibleListener implements ViewTreeObserver.OnGlobalLayoutListener{
		/**
		 * called makes the listener act on its first layout pass only. The listener is never
		 * removed from the observer, so later passes still call it but do nothing.
		 */
		private boolean called = false;
		private View target;

		public ShowKeyboardOnVisibleListener(View target){
			this.target = target;
		}

		@Override
		public void onGlobalLayout() {
			if(!called){
				called = true;
				DisplayHelper.showSoftKeyboard(target);
			}
		}
	}
}

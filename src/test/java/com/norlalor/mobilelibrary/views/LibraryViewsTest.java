/*
 * Builds four library views against an activity, as screens do, and checks one visible behaviour
 * of each. EmptyView's text must change between spinning and stopped, and SearchActionView must
 * handle a search when no list searches. FloatingHintTextView's top padding must leave room for
 * the hint when it starts with text, and CustomViewPager must stay put with paging off. Each test
 * gets a freshly built activity, because JUnit makes a new test object for every test.
 */
package com.norlalor.mobilelibrary.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.util.CustomViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The library's views as a screen builds and uses them. */
public class LibraryViewsTest extends AppTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void anEmptyViewBuiltInCodeSpinsAndStops() {
        EmptyView view = new EmptyView(activity);
        // Found by id right after construction, so the constructor alone must have added the text
        // view.
        TextView text = view.findViewById(R.id.emptyText);
        view.startSpinner();
        assertEquals(activity.getString(R.string.layout_loading), text.getText().toString());
        view.stopSpinner();
        assertEquals(activity.getString(R.string.layout_no_items), text.getText().toString());
    }

    @Test
    public void aSearchSubmittedBeforeAnyListSearchesDoesNothing() {
        SearchActionView view = new SearchActionView(activity);
        view.getSearchEditView().setText("tower");
        view.getSearchEditView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The text stays as typed: the search action neither cleared it nor threw.
        assertEquals("tower", view.getSearchEditView().getText().toString());
    }

    @Test
    public void aFloatingHintInflatedWithTextShowsItsLabel() {
        FloatingHintTextView view = new FloatingHintTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Tower A").addAttribute(android.R.attr.hint, "Name").build());
        activity.setContentView(view);
        // Lets queued main-thread work run, so layout has happened before the padding is read.
        idle();
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_l);
        // padding_l is rounded by getDimensionPixelSize while body is truncated by the cast, so a
        // fractional dimension can shift the expected sum by one.
        assertEquals(padding + (int) activity.getResources().getDimension(R.dimen.body), view.getPaddingTop());
    }

    @Test
    public void aPagerWithPagingOffStaysOnItsPage() {
        CustomViewPager pager = new CustomViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
        });
        activity.setContentView(pager);
        idle();
        pager.setPagingEnabled(false);
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // A swipe from 90% to 10% of the width, in 10 steps, which would move to page 1 if paging
        // were on.
        drag(pager, w * 0.9f, y, w * 0.1f, y, 10);
        assertEquals(0, pager.getCurrentItem());
    }
}

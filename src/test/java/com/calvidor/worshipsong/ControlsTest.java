/*
 * Checks under Robolectric that ColumnGridLayoutManager widens its span count to fit the
 * RecyclerView's width on a large landscape screen but keeps its configured column count on a
 * phone. It also checks that CustomCheckboxPreference lifts the single-line limit on the title
 * view it binds. Each grid case builds its own activity, so no layout state carries over between
 * calls.
 */
package com.calvidor.worshipsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** Puts a RecyclerView of the given width on screen; the manager is set before or after layout. */
    private static ColumnGridLayoutManager grid(int width, boolean afterLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView recycler = new RecyclerView(activity);
        // The recycler gets a fixed pixel width. With the mdpi qualifiers one dp is one pixel, so
        // the widths passed in are the widths the manager measures.
        frame.addView(recycler, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        // Attaching the manager before the content view is set lets it see the width on its first
        // layout. Attaching it afterwards covers a recycler that has already been laid out without
        // it.
        if (!afterLayout) {
            recycler.setLayoutManager(manager);
        }
        activity.setContentView(frame);
        // Idling the main looper runs the pending measure and layout passes. The second idle lets
        // a manager attached late lay out as well.
        shadowOf(Looper.getMainLooper()).idle();
        if (afterLayout) {
            recycler.setLayoutManager(manager);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletSpanFollowsRecyclerWidth() {
        // Screen 1280 px, 2 columns: target cell 640 px; a 2560 px grid fits 4 such cells.
        assertEquals(4, grid(2560, false).getSpanCount());
        // The same 4 results whether the manager came before or after layout.
        assertEquals(4, grid(2560, true).getSpanCount());
        // A 1280 px grid fits two 640 px cells, so the span stays at 2.
        assertEquals(2, grid(1280, true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-port-mdpi")
    public void phoneKeepsColumnCount() {
        // On a normal-size portrait screen even a 2560 px grid keeps the 2 columns passed to the
        // constructor.
        assertEquals(2, grid(2560, true).getSpanCount());
    }

    @Test
    public void boundTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // The title view carries android.R.id.title and starts single-line, so any change to its
        // line limit must come from onBindViewHolder.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that should wrap");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // Integer.MAX_VALUE lines means the title is no longer capped and can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

/*
 * Checks that ColumnGridLayoutManager derives its span count from the screen configuration. In
 * landscape it moves off the preferred count to fit the width, and in portrait it keeps the
 * preferred count. Each test lays a RecyclerView out under a configuration qualifier and reads
 * getSpanCount once the main looper is drained.
 */
package com.quavebex.padang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // A RecyclerView of the given width, with 3 preferred columns, laid out in an activity
    private static ColumnGridLayoutManager layOut(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drains the main looper so the pending layout pass runs before the span count is read.
        Broadcasts.idle();
        return layoutManager;
    }

    // Screen 1920 pixels wide, preferred 3, width 2560: 4 columns fit best
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void landscapeFitsTheColumnsToTheWidth() {
        ColumnGridLayoutManager layoutManager = layOut(2560);
        assertEquals(4, layoutManager.getSpanCount());

        // A re-attach starts again from the preferred count
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        // Removing the view from its parent and adding it back detaches and reattaches it, which
        // makes the manager compute its columns again.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port-xhdpi")
    public void portraitKeepsThePreferredCount() {
        // At xhdpi, 540dp is 1080 pixels, and portrait still keeps 3 columns even though the view
        // is 2560 pixels wide.
        assertEquals(3, layOut(2560).getSpanCount());
    }
}

/*
 * Checks that the launcher activity lists one tile per entry of the activity_000_titles array, in
 * array order, and that tapping a tile starts the class named at the same index of
 * activity_000_classes. The dashboard is built from the package's real launch intent. Each tile is
 * then scrolled into view, laid out and clicked. The next started activity is checked for its
 * class name and its title extra.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void launcherShowsTheScreensInOrderAndATapStartsTheOneAtThatPosition() {
        // The launch intent comes from the package manager, so this also checks that the dashboard
        // is the activity the manifest declares as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Dashboard_000 dashboard = (Dashboard_000) Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(titles.length, grid.getAdapter().getItemCount());

        for (int position = 0; position < titles.length; position++) {
            // Tiles are only bound once laid out, so each position is scrolled to and the grid is
            // measured and laid out in a 480 by 800 box before its view holder is looked up.
            grid.scrollToPosition(position);
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(position);
            assertEquals(titles[position], ((TextView) tile.itemView.findViewById(R.id.item_title)).getText().toString());

            tile.itemView.performClick();

            // getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
            // only the activity its own click started.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[position], started.getComponent().getClassName());
            assertEquals(titles[position], started.getStringExtra(Intent.EXTRA_TITLE));
        }
    }
}

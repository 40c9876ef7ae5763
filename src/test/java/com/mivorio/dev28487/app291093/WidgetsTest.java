/*
 * Checks three custom views and the app's image-loading setup under Robolectric. The scrim layout
 * must paint its inset colour only inside the insets, the scrolling title must report focus after
 * its window loses focus, and the recycler must clear its adapter when taken out of the window.
 * Glide must also pick up the decode format set by the module named in the manifest.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // Laying out first gives the view its 100 by 100 bounds. The insets, top 10 and bottom 20,
        // then mark rows 0-9 and 80-99 for the scrim, so rows 5 and 90 are red and row 50 is not.
        layout.layout(0, 0, 100, 100);
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void scrollingTitleKeepsReportingFocus() {
        ScrollingTextView title = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // The title was never given focus, so isFocused returning true shows that the view reports
        // focus on its own, even after losing window focus.
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
                return new RecyclerView.ViewHolder(new TextView(group.getContext())) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override
            public int getItemCount() { return 1; }
        });
        parent.addView(recycler);

        // Removing the view from a parent in the activity's window detaches it, and the assertion
        // checks that detaching cleared the adapter.
        parent.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheModuleInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The accessor is read by reflection with access checks lifted. Glide.get above builds the
        // singleton, applying the options of the module named in the manifest.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}

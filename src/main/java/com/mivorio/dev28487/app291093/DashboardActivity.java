/*
 * Builds a grid screen. After the base class has set the layout, onCreate gives the RecyclerView a
 * grid whose column count comes from the screen width and the subclass's span hooks. It also adds
 * optional equal spacing around each tile and sets the subclass's adapter. When the base class's
 * delayed ad load fires, an ad goes into the content ad layout if the subclass allows it.
 * Subclasses supply the adapter, the binding helper and all layout values through the abstract
 * hooks.
 */
package com.mivorio.dev28487.app291093;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/** A grid of screens, laid out from the subclass's span and decoration hooks. */
public abstract class DashboardActivity extends MivorioActivity {
    protected boolean sharedElementsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        grid.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        // Only decoration type 1 adds spacing; any other value leaves the tiles with no offsets.
        if (getDecorationType() == 1) {
            // Decoration size is in dp and density turns it into pixels: 4 dp at density 2.0 gives
            // 8 px on all four sides of every tile, so neighbouring tiles sit 16 px apart.
            final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            grid.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        grid.setAdapter(createAdapter());
    }

    /** Columns of at least the minimum span size across the screen, within the hooks' bounds. */
    int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        // A nonpositive minimum span size or an unknown width falls back to the fixed column
        // count, and this also keeps the division below from dividing by zero.
        if (getLayoutMinSpanSize() <= 0 || configuration.screenWidthDp <= 0) {
            return getLayoutColumns();
        }
        // The float quotient is truncated: a width of 600 dp with a 160 dp minimum gives 3.75, so
        // 3 columns.
        int spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
        int max = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The orientation's maximum caps the count and the minimum spans then raise it, so the
        // minimum wins if the two conflict. For example, 4 spans with a portrait maximum of 3 and
        // a minimum of 2 gives 3.
        return Math.max(getLayoutMinSpans(), Math.min(spans, max));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (getShowAdsOnDashboard()) {
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    protected abstract ThumbnailAdapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutStyle();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getShowAdsOnDashboard();
}

/*
 * Root dashboard screen that shows a grid of thumbnails and opens another activity when one is
 * tapped. Most members are fixed overrides that tell the DashboardActivity base how to lay out and
 * decorate the grid. createAdapter wires in a ThumbnailAdapter, which reports taps back through
 * onItemClick. That method maps the tapped position to a class name and a title taken from two
 * parallel string-array resources and hands them to ActivityLauncher. Item binding helpers come
 * from one DefaultItemBindingUtils held in a static field, so all instances share it.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev28487.app291093.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

/** Root dashboard */
public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ClassNamesProvider {
    /**
     * Shared by every instance and read only by isParentReachable, where the root check
     * short-circuits first, so this class never calls it.
     */
    private static com.mivorio.dev28487.app291093.MivorioActivity.ActivityHelper themeHelper
            = new com.mivorio.dev28487.app291093.MivorioActivity.ActivityHelper();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes the launch finish any activities above an existing dashboard
     * in the task and return to it, instead of stacking a second copy.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static DefaultItemBindingUtils itemBindingUtils;
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and then reused; because the field is static, the same object
        // also serves every later dashboard instance.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }


    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    private boolean initialized = true;
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title comes from the same string resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public ItemBinding getBinding(ViewDataBinding binding) {
        // Throws ClassCastException when given a binding of another type; a null binding comes
        // back as null.
        return ItemBinding.class.cast(binding);
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but through this activity's own resources
        // rather than a passed-in context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }




/**
 * The layout overrides that follow return constants, so every instance hands the base class the
 * same grid and decoration settings.
 */
@Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180F;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0F;
    }

    @Override
    protected boolean isRootDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard always returns true here, so this evaluates to false without calling
        // themeHelper.
        return !isRootDashboard() && themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    };

    @Override
    protected ThumbnailAdapter createAdapter() {
        // The activity fills two arguments because it implements both ItemClickListener and
        // ClassNamesProvider.
        return new ThumbnailAdapter(this, this, "16:9");
    }

    @Override
    public void onItemClick(View view, com.mivorio.dev28487.app291093.ItemViewHolder viewHolder) {
        // Unpacks the holder into its adapter position, stable item id and binding, so the
        // position-based overload can do the work.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        // Both arrays are looked up by the same position, so their entries must stay in matching
        // order; a position at or past the end of the class list makes the click do nothing.
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        if (position < classNames.length) {
            String className;
            String title;
            if (sharedElementsEnabled) {
                className = classNames[position];
                // Looks up the target class's theme and resolves its app_bar_layout attribute to a
                // layout id, which the switch below turns into two flags.
                final int style = ThemeUtils.resolveThemeAttribute(ThemeUtils.getClassTheme(this, className), R.attr.app_bar_layout);
                boolean noImage = false;
                boolean collapsing = false;
                // collapsing_app_bar_no_image sets both flags, collapsing_app_bar_with_image sets
                // only collapsing, standard_app_bar_no_image sets only noImage, and any other
                // layout leaves both false.
                switch (style) {
                    case R.layout.collapsing_app_bar_no_image:
                    noImage = true;
                    collapsing = true;
                    break;
                    case R.layout.collapsing_app_bar_with_image:
                    collapsing = true;
                    break;
                    case R.layout.standard_app_bar_no_image:
                    noImage = true;
                    break;
                }
                ItemBinding itemBinding = ItemBinding.class.cast(binding);
                final ConstraintLayout itemLayout = itemBinding.itemRoot;
                if (itemLayout != null) {
                    // The names carry the item id so each tile gets distinct names; for example,
                    // id 7 gives item_root_7, item_image_7 and item_title_7.
                    ViewCompat.setTransitionName(itemLayout, "item_root_" + id);
                }
                final ImageView imageView = itemBinding.itemImage;
                if (imageView != null) {
                    ViewCompat.setTransitionName(imageView, "item_image_" + id);
                }
                final View statusBackground = findViewById(android.R.id.statusBarBackground);
                final View navigationBackground = findViewById(android.R.id.navigationBarBackground);

                final List<Pair> pairs = new ArrayList<>(8);
                if (imageView != null) {
                    final boolean hasActualImage = !(imageView.getDrawable() instanceof ColorDrawable) && !noImage;
                    pairs.add(Pair.create(imageView, hasActualImage ? "activity_image" : "app_bar_layout"));
                }
                final TextView titleView = itemBinding.itemTitle;
                if (titleView != null) {
                    ViewCompat.setTransitionName(titleView, "item_title_" + id);
                    pairs.add(Pair.create(titleView, collapsing ? "collapsing_toolbar" : "toolbar"));
                }
                pairs.add(Pair.create(statusBackground, "android:status:background"));
                pairs.add(Pair.create(navigationBackground, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                className = classNames[position];
                title = titles[position];
                final Pair[] pArray = new Pair[pairs.size()];
                pairs.toArray(pArray);
            } else {
                className = classNames[position];
                title = titles[position];
            }
            // Both branches reach this point with the same className and title; after the launch,
            // the shared navigation state is reset to not-back-pressed and depth zero.
            ActivityLauncher.launch(this, className, title);
            NavigationState.isBackPressed = false;
            NavigationState.depth = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}

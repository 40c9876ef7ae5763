/*
 * Feeds the dashboard's RecyclerView one tile per class name from the context, with titles taken
 * from a resource array at the same position. Each tile's image keeps the aspect ratio given at
 * construction. Binding of a tile's contents is handed to the DashboardActivity's item binding
 * helper, and a click passes the view and holder to the listener.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev28487.app291093.databinding.ItemBinding;

/** The dashboard's tiles: one per listed screen, titled from activity_000_titles. */
public class ThumbnailAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final Context context;
    private final ItemClickListener listener;
    private final String aspectRatio;
    private final String[] classNames;
    private final String[] titles;

    public ThumbnailAdapter(Context context, ItemClickListener listener, String aspectRatio) {
        this.context = context;
        this.listener = listener;
        this.aspectRatio = aspectRatio;
        // The context must implement ClassNamesProvider, and must also be a DashboardActivity when
        // tiles are bound, or the casts throw ClassCastException. The item count comes from
        // classNames while titles is indexed by the same position, so the titles array needs at
        // least as many entries.
        this.classNames = ((ClassNamesProvider) context).getClassNamesArray(context);
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Positions serve as ids, which holds only as long as the list never changes order.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(context), parent, false);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams();
        // The ConstraintLayout ratio string, such as "16:9", sets the image's height from its
        // width.
        params.dimensionRatio = aspectRatio;
        binding.itemImage.setLayoutParams(params);
        return new ItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        ((DashboardActivity) context).getItemBindingUtils().bind((ItemBinding) holder.binding, titles[position], position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}

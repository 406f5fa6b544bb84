package app.lorvetra.melker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.models.SubCategory;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Horizontal list of sub category boxes. Selection highlight works only after setLayoutManager has
 * been called.
 */
public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {
    /**
     * Static, so all instances share the last registered layout manager and the selected index
     * below.
     */
    private static LinearLayoutManager layoutManager;
    Context context;
    List<SubCategory> subCategories;
    /**
     * When empty, each item's full image link is used; otherwise this prefix plus the item's image
     * name.
     */
    String imageUrl = "";
    SubCategoryOnItemClickListener itemClickListener;
    /**
     * Shared across instances; -1 means nothing is selected.
     */
    private static int currentSelected = 0;

    public SubCategoryAdapter(List<SubCategory> subCategories, Context context, SubCategoryOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.subCategories = subCategories;
        this.context = context;

        notifyDataSetChanged();
    }

    public SubCategoryAdapter(List<SubCategory> subCategories, String imageUrl, Context context, SubCategoryOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.subCategories = subCategories;
        this.context = context;

        this.imageUrl = imageUrl;
        notifyDataSetChanged();
    }


    /**
     * This method will get and use layout manager for selecting and scrolling on the sub category items.
     *
     * @param layout layoutManager
     */
    public static void setLayoutManager(LinearLayoutManager layout) {
        layoutManager = layout;
        // A new list starts with nothing of it selected.
        currentSelected = -1;
    }

    public static int getCurrentSelected() {
        return currentSelected;
    }

    @NonNull
    @Override
    public SubCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_sub_category_item, parent, false);
        return new SubCategoryViewHolder(view);
    }

    /**
     * This method will assign values to Views and pass data to the next Activity if needed.
     *
     * @param holder   holder for one item
     * @param position position of one item
     */
    @Override
    public void onBindViewHolder(@NonNull SubCategoryViewHolder holder, int position) {
        SubCategory current = subCategories.get(position);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();

        // Margins are raw pixels. A single-item list takes only the first branch, so it gets no
        // end margin. A recycled view may carry the last item's end margin, so it is cleared first.
        layoutParams.setMarginEnd(0);
        if (position == 0) {// first item: margin start 20px
            layoutParams.setMarginStart(20);
        } else if (position == getItemCount() - 1) { // last item: margin start 12px and margin end 20px
            layoutParams.setMarginStart(12);
            layoutParams.setMarginEnd(20);
        } else {// any middle items: margin start 12px
            layoutParams.setMarginStart(12);
        }

        // Needed so the changed margins take effect on a bound view.
        holder.itemView.requestLayout();

        // A recycled view keeps the highlight of the item it showed before, so it is set for this one.
        View box = holder.itemView.findViewById(R.id.sub_category_box);
        box.setSelected(layoutManager != null && position == currentSelected);
        box.setElevation(box.isSelected() ? 4 : 0);

        holder.txtSubCategoryTitle.setText(current.getName());
        if (imageUrl.isEmpty()) {
            Picasso.get().load(current.getImgLink())
                    .into(holder.imageView);
        } else {
            Picasso.get().load(imageUrl + current.getImg())
                    .into(holder.imageView);
        }

        // The callback runs first; the highlight follows only when a layout manager is registered.
        holder.itemView.setOnClickListener(v -> {
            itemClickListener.onItemClickListener(position, holder.imageView);
            if (layoutManager != null)
                select(position);
        });
    }


    @Override
    public int getItemCount() {
        return subCategories.size();
    }

    /**
     * A method to get view by it's position {@param pos}. We need this method to set or reset sub category views
     * while they are selected or not.
     *
     * @param pos position of the view that we want to get
     * @return the view
     */
    private static View getViewByPosition(int pos) {
        if (layoutManager == null)
            return null;
        // Only attached children can be reached: first visible 5 with 4 children covers positions
        // 5..8, so pos 7 is child 2.
        final int firstListItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastListItemPosition = firstListItemPosition + layoutManager.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return null;

        } else {
            final int childIndex = pos - firstListItemPosition;
            return layoutManager.getChildAt(childIndex);
        }
    }

    /**
     * This method handle selection of the sub category box views.
     * At first we should deselect any selected sub category box views.
     *
     * @param position position of the selected view.
     */
    public void select(int position) {
        // Clears the old highlight first so at most one visible box stays selected.
        if (currentSelected >= 0) {
            deselect(currentSelected);
        }
        View targetView = getViewByPosition(position);
        if (targetView != null) {
            View layout = targetView.findViewById(R.id.sub_category_box);
            // An elevation of 4 with a background outline gives the selected box its shadow.
            layout.setElevation(4);
            layout.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            layout.setSelected(true);
        }

        // Stored even when the view is off screen and was not highlighted.
        currentSelected = position;
    }

    /**
     * If the target view exists, reset its elevation and selected state.
     *
     * @param position position of the selected view.
     */
    public static void deselect(int position) {
        // An off-screen view is left as is, but the selected index is still reset to -1.
        if (getViewByPosition(position) != null) {
            View targetView = getViewByPosition(position);
            if (targetView != null) {
                View layout = targetView.findViewById(R.id.sub_category_box);
                layout.setElevation(0);
                layout.setSelected(false);
            }
        }
        currentSelected = -1;
    }

    /**
     * ViewHolder class used to recyclerView's extension, here we can specify and connect layout's widget to
     * our classes.
     */
    public static class SubCategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtSubCategoryTitle;
        private final ImageView imageView;

        public SubCategoryViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_sub_category);
            txtSubCategoryTitle = itemView.findViewById(R.id.textView_sub_category_title);
        }
    }

    /**
     * Custom onItemClickListener for recyclerView
     */
    public interface SubCategoryOnItemClickListener {
        /**
         * shareElement is the clicked item's image view, for a shared element transition.
         */
        void onItemClickListener(int position, View shareElement);
    }
}

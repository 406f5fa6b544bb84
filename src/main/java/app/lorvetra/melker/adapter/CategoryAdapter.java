/*
 * Shows one row per main category, each with a title, a horizontal list of its sub-categories and
 * a "see all" link, and opens a screen when any of these is tapped. onBindViewHolder builds a
 * SubCategoryAdapter for the row's own sub-category list and gives it a click callback. The
 * callback starts SubCategoryActivity with the chosen item's data and a shared-element transition.
 * The "see all" link starts MainWeb with a URL for the whole main category. All rows share one
 * view pool, so sub-category item views can be reused across rows.
 */
package app.lorvetra.melker.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.activities.MainWeb;
import app.lorvetra.melker.activities.SubCategoryActivity;
import app.lorvetra.melker.models.MainCategory;
import app.lorvetra.melker.models.SubCategory;
import app.lorvetra.melker.utils.KeyWords;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

     /**
      * Held as an Activity, not a plain Context, because the click handlers call startActivity and
      * build a scene transition from it.
      */
     Activity context;
    List<MainCategory> mainCategories;
    /**
     * A single pool is given to every row's nested RecyclerView, so an item view scrolled off in
     * one row can be reused in another.
     */
    private final RecyclerView.RecycledViewPool viewPool =
            new RecyclerView.RecycledViewPool();

    public CategoryAdapter(Activity context, List<MainCategory> mainCategories) {
        this.context = context;
        this.mainCategories = mainCategories;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_main_category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * This method will assign values to Views and pass data to the next Activity if needed.
     *
     * @param holder   holder for one item
     * @param position position of one item
     */

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        MainCategory current = mainCategories.get(position);
        holder.txtCategoryTitle.setText(current.getName());

        //Pass data to the SubCategoryAdapter
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setInitialPrefetchItemCount(current.getSubCategoryList().size());

        // pos is an index into this row's own sub-category list, and current is captured at bind
        // time, so a tap always resolves against the category this row was bound to.
        SubCategoryAdapter mainSubAdapter = new SubCategoryAdapter(current.getSubCategoryList(), context, (pos, img) -> {
            // The query string carries both the sub-category id and the main-category id; the same
            // values also go into the extras below.
            String url = "https://www.shop.example/app/app-search.php?subID="
                    + current.getSubCategoryList().get(pos).getId() + "&mainID=" + current.getId();
            String mainCat = current.getName();
            String subCat = current.getSubCategoryList().get(pos).getName();
            String subCatId = current.getSubCategoryList().get(pos).getId();
            String imageLink = current.getSubCategoryList().get(pos).getImgLink();
            Log.i("test-sub-category", "onBindViewHolder: url: " + url + "\tmainCat: " + mainCat +
                    "\tsubCat: " + subCat + "\timage: " + imageLink);

            Intent intent = new Intent(context, SubCategoryActivity.class);
            // Extra keys are the KeyWords enum constant names, so the receiving activity must read
            // them with the same names.
            intent.putExtra(KeyWords.URL.name(), url);
            intent.putExtra(KeyWords.MAIN_CAT.name(), mainCat);
            intent.putExtra(KeyWords.SUB_CAT.name(), subCat);
            intent.putExtra(KeyWords.SUB_ID.name(), subCatId);
            intent.putExtra(KeyWords.IMAGE_LINK.name(), imageLink);

            // img is the tapped item's image view; the receiving screen needs a view with the same
            // transition name from R.string.transition_sub_category for the shared-element
            // animation to match.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    context, img, context.getString(R.string.transition_sub_category));
            context.startActivity(intent, options.toBundle());
        });

        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        holder.recyclerView.setAdapter(mainSubAdapter);
        holder.recyclerView.setRecycledViewPool(viewPool);

        holder.txtSeeAll.setOnClickListener(v -> {
            Intent intent = new Intent(context, MainWeb.class);
            // Only the main-category id goes into this URL, so the web screen lists the whole
            // category rather than one sub-category.
            String url = "https://www.shop.example/app/search.php?mainID=" + current.getId();
            intent.putExtra(KeyWords.URL.name(), url);
            context.startActivity(intent);
        });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return mainCategories == null ? 0 : mainCategories.size();
    }

    /**
     * ViewHolder class used to recyclerView's extension, here we can specify and connect layout's widget to
     * our classes.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtCategoryTitle;
        private final TextView txtSeeAll;
        private final RecyclerView recyclerView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recycler_view_sub);
            txtCategoryTitle = itemView.findViewById(R.id.textView_category_title);
            txtSeeAll = itemView.findViewById(R.id.textView_see_all);
        }
    }

}

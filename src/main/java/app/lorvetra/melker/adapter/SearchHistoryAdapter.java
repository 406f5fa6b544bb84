/*
 * Lists past search terms from a HashSet, with a clear icon and a search icon on each row. Rows
 * are addressed by their index in the set's array form. Tapping the text or the search icon hands
 * the row position to the supplied listener. Tapping the clear icon removes the term from the
 * in-memory set and redraws the whole list.
 */
package app.lorvetra.melker.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.melker.R;
import app.lorvetra.melker.utils.App;
import app.lorvetra.melker.utils.KeyWords;

import java.util.HashSet;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryViewHolder> {
    /**
     * Row order is the set's iteration order, which HashSet does not define; callers must map a
     * reported position back through the same toArray view.
     */
    private final HashSet<String> history;
    private final RecyclerViewOnItemClickListener recyclerViewOnItemClickListener;

    public SearchHistoryAdapter(HashSet<String> history, RecyclerViewOnItemClickListener recyclerViewOnItemClickListener) {
        this.history = history;
        this.recyclerViewOnItemClickListener = recyclerViewOnItemClickListener;

        notifyDataSetChanged();
    }

    /**
     * Adds to the set without notifying, so the new term appears only after the adapter is next
     * notified; adding a term already present changes nothing.
     */
    public void setHistory(String history) {
        this.history.add(history);
    }

    @NonNull
    @Override
    public SearchHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_search_history_item, parent, false);
        return new SearchHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHistoryViewHolder holder, int position) {
        // Copies the set to an array on every bind and indexes it, which relies on the iteration
        // order staying the same between getItemCount and binding.
        String current = (String) history.toArray()[position];
        holder.txtHistory.setText(current);
        holder.imageView_clearIcon.setOnClickListener(v -> {
            // The term is looked up again by the position bound earlier, at click time; the
            // removal touches only this set, and notifyDataSetChanged rebinds every row because
            // later positions shift down by one.
            history.remove((String) history.toArray()[position]);
            Log.i("testSearch", "Adapter: onClick: " + history.size());
            Log.i("testSearch", "Adapter: onClick: SP" +
                    App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());

            notifyDataSetChanged();
        });
        // Only the position is passed, so the listener must read the term from the set itself.
        holder.txtHistory.setOnClickListener(v -> recyclerViewOnItemClickListener.onItemClickListener(position));
        holder.imageView_searchIcon.setOnClickListener(v -> recyclerViewOnItemClickListener.onItemClickListener(position));

    }

    @Override
    public int getItemCount() {
        if (history.isEmpty())
            return 0;
        else
            return history.size();
    }

    public static class SearchHistoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView_searchIcon;
        private final ImageView imageView_clearIcon;
        private final TextView txtHistory;

        public SearchHistoryViewHolder(View itemView) {
            super(itemView);
            imageView_clearIcon = itemView.findViewById(R.id.imageView_clear_icon);
            imageView_searchIcon = itemView.findViewById(R.id.imageView_search_icon);
            txtHistory = itemView.findViewById(R.id.textView_history);
        }
    }
}

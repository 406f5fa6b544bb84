/*
 * Callback that reports the position of a tapped list row.
 */
package app.lorvetra.melker.adapter;

public interface RecyclerViewOnItemClickListener {
    void onItemClickListener(int position);
}

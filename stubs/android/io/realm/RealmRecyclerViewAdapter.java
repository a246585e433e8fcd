// Stand-in for Realm's android-adapters (io.realm.RealmRecyclerViewAdapter), in memory, for running
// the app off-device: a RecyclerView adapter over a Realm collection, redrawn after each commit
// when it auto-updates from live results.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener((RealmChangeListener<RealmResults<T>>) results -> notifyDataSetChanged());
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int index) {
        return data == null || index < 0 || index >= data.size() ? null : data.get(index);
    }
}

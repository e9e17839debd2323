// Stand-in for the drag-to-reorder grid library's base adapter: holds its own copy of the items that DynamicGridView reorders.
package org.askerov.dynamicgrid;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter<T> extends BaseAdapter {
    private final List<T> items = new ArrayList<>();
    final int columnCount;

    public BaseDynamicGridAdapter(List<T> items, int columnCount) {
        this.columnCount = columnCount;
        set(items);
    }

    public void set(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    void reorder(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the library, whose ids stay stable as items move, this stub returns the position,
        // so an item's id changes when it is reordered.
        return position;
    }
}

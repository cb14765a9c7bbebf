// Stand-in for the maker's recycler library, which can't be had: only the members the app calls.
package fr.arnaudguyon.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows RecyclerItems. A row's view type is its item's layout id, and the subclass names the
 * holder class built for it through its (View) constructor.
 */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<RecyclerHolder> {

    private ArrayList<RecyclerItem> mItems = new ArrayList<>();

    protected abstract Class<? extends RecyclerHolder> getHolderClassForViewType(int viewType);

    public void addItem(RecyclerItem item) {
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewResId();
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        try {
            return getHolderClassForViewType(viewType).getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No holder for view type " + viewType, e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerHolder holder, int position) {
        mItems.get(position).updateView(holder, position);
    }
}

// Stand-in for the maker's recycler library, which can't be had: only the members the app calls.
package fr.arnaudguyon.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerHolder extends RecyclerView.ViewHolder {

    public View mItemView;

    public RecyclerHolder(View view) {
        super(view);
        mItemView = view;
    }
}

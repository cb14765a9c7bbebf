// Stand-in for the maker's recycler library, which can't be had: only the members the app calls.
package fr.arnaudguyon.recycler;

/**
 * One row of a RecyclerAdapter. Its layout id is also its view type.
 */
public abstract class RecyclerItem {

    public abstract int getViewResId();

    public abstract void updateView(RecyclerHolder holder, int position);
}

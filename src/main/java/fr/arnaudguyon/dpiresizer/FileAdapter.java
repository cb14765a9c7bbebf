/*
 * Tells the recycler adapter which holder class to build for each view type.
 */
package fr.arnaudguyon.dpiresizer;

import fr.arnaudguyon.logfilter.Log;
import fr.arnaudguyon.recycler.RecyclerAdapter;
import fr.arnaudguyon.recycler.RecyclerHolder;

public class FileAdapter extends RecyclerAdapter {

    private static final String TAG = "FileAdapter";

    @Override
    protected Class<? extends RecyclerHolder> getHolderClassForViewType(int viewType) {
        // FileItem reports its layout id as its view type. Any other type is logged and gets null.
        if (viewType == FileItem.FILE_ID) {
            return FileItem.Holder.class;
        }
        // Add new view Types here
        else {
            Log.e(TAG, "Unknown viewType");
            return null;
        }
    }
}

/*
 * Represents one row of the picture list. It binds a file's name and a Fresco thumbnail, loaded
 * from the file's URI, into a recycled holder, and reports taps to the listener given at
 * construction.
 */
package fr.arnaudguyon.dpiresizer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import fr.arnaudguyon.recycler.RecyclerHolder;
import fr.arnaudguyon.recycler.RecyclerItem;

import java.io.File;

public class FileItem extends RecyclerItem {

    /**
     * The layout resource id doubles as the view type that FileAdapter matches on.
     */
    static final int FILE_ID = R.layout.file_item;

    private File mFile;
    private FileItemListener mListener;

    public interface FileItemListener {
        void onClickOnFile(File file);
    };

    public FileItem(File file, @NonNull FileItemListener listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public int getViewResId() {
        return FILE_ID;
    }

    @Override
    public void updateView(RecyclerHolder recyclerHolder, int position) {
        Holder holder = (Holder) recyclerHolder;

        holder.mFileName.setText(mFile.getName());
        holder.mDrawee.setImageURI(Uri.fromFile(mFile));

        // Set on every bind because holders are reused across rows. The new listener replaces the
        // old one, so a tap reports this item's file.
        recyclerHolder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickOnFile(mFile);
            }
        });
    }

    public static class Holder extends RecyclerHolder {

        private SimpleDraweeView mDrawee;
        private TextView mFileName;

        public Holder(View view) {
            super(view);
            mDrawee = view.findViewById(R.id.draweeView);
            mFileName = view.findViewById(R.id.nameView);
        }
    }


}

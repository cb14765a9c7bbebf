/*
 * Shows the outcome of the picture search held by MainActivity: a pluralized count, then either a
 * try-again button when nothing was found or a name-sorted, scrollable list of pictures. The view
 * is filled once, in onViewCreated, from the list the activity already holds. A tap on a row comes
 * back through onClickOnFile and is passed to the activity, which moves on to the settings step.
 * Each call into the activity first checks that it is attached and not finishing.
 */
package fr.arnaudguyon.dpiresizer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registered as the listener of every FileItem it creates, so row taps land in onClickOnFile.
 */
public class DisplayListFragment extends Fragment implements FileItem.FileItemListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.displaylist_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        displayResults(view);
    }


    private void displayResults(View view) {
        View tryAgainButton = view.findViewById(R.id.tryAgainButton);
        // Hidden first, so it shows only in the empty-result case below.
        tryAgainButton.setVisibility(View.GONE);
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            if (!activity.isFinishing()) {
                ArrayList<File> files = activity.getFiles();
                // A null list counts as zero, so the not-found text and the try-again button cover
                // both cases.
                int nb = (files != null) ? files.size() : 0;
                TextView textView = view.findViewById(R.id.foundTextView);
                // nb is passed twice: once to choose the plural form, and once as the value
                // formatted into it.
                String text = activity.getResources().getQuantityString(R.plurals.picture_nbfound, nb, nb);
                if (nb == 0) {
                    text += getString(R.string.picture_notfound);
                    tryAgainButton.setVisibility(View.VISIBLE);
                    tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                if (!activity.isFinishing()) {
                                    // Replaces this screen with a fresh SearchFragment, which
                                    // scans again.
                                    activity.tryAgain();
                                }
                            }
                        }
                    });
                } else {
                    text += getString(R.string.picture_notice);
                }
                textView.setText(text);

                if (files != null) {
                    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

                    FileAdapter adapter = new FileAdapter();
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

                    // Sorts the activity's own list in place, ignoring case, so 'b.png' comes
                    // before 'C.jpg'. Rows are added after sorting, so the list shows this order.
                    Collections.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        }
                    });

                    for (File file : files) {
                        adapter.addItem(new FileItem(file, this));
                    }
                }
            }
        }
    }

    @Override
    public void onClickOnFile(File file) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            if (!activity.isFinishing()) {
                // Hands the tapped file to the activity, which stores it and opens the settings
                // screen.
                activity.onPictureChosen(file);
            }
        }
    }


}

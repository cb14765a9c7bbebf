/*
 * Looks for pictures in the public Downloads folder and hands the result to MainActivity. Scanning
 * starts once the view exists and runs on a new thread. The filter keeps readable, non-hidden .png
 * and .jpg files as well as directories, and searchInFolder adds the files to mFiles. When the
 * scan ends, endOfSearch is posted to the main thread 500 ms later and passes the list on, which
 * moves the app to the result screen.
 */
package fr.arnaudguyon.dpiresizer;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.arnaudguyon.logfilter.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";

    // Class Members
    private boolean RECURSIVE = false;
    private FilenameFilter mFilter;
    /**
     * Filled by the worker thread, then handed to the activity as the same list rather than a
     * copy. Each new SearchFragment starts with an empty list.
     */
    private ArrayList<File> mFiles = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchPictures();
    }


    private void searchPictures() {

        mFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                File currentFile = new File(dir, s);
                if (currentFile.isHidden() == false) {
                    if (currentFile.canRead()) {
                        if (currentFile.isFile()) {
                            String lowercase = s.toLowerCase();
                            // Matching uses the lowercased name, so 'IMG.JPG' and 'icon.png' both
                            // pass.
                            if (lowercase.endsWith("png") || lowercase.endsWith("jpg")) {
                                return true;
                            }
                        } else {
                            // Directories pass so that searchInFolder can decide whether to
                            // descend.
                            return (currentFile.isDirectory());
                        }
                    }
                }
                return false;
            }
        };

        // Created on the main thread, so endOfSearch runs there.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                searchInFolder(downloadFolder);
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endOfSearch();
                        }
                    }, 500);
                }
            }
        }).start();
    }


    private void searchInFolder(File folder) {
        // listFiles returns null if the folder is missing or unreadable, which leaves the list
        // empty.
        File[] list = folder.listFiles(mFilter);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File file = list[i];
                if (file.isDirectory()) {
                    // RECURSIVE is false, so subfolders pass the filter but are not entered; only
                    // files directly in Downloads are found.
                    if (RECURSIVE) {
                        searchInFolder(file);
                    }
                } else {
                    mFiles.add(file);
                    Log.i(TAG, "found " + file.getAbsolutePath());
                }
            }
        }
    }

    private void endOfSearch() {
        MainActivity activity = (MainActivity) getActivity();
        // If the fragment was detached during the delay, the result is dropped.
        if(activity != null) {
            if (!activity.isFinishing()) {
                activity.onEndOfSearch(mFiles);
            }
        }
    }

}

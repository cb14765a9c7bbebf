// Stand-in for the maker's perm library, which can't be had: only the members the app calls.
package fr.arnaudguyon.perm;

import android.content.pm.PackageManager;

/**
 * The answer to Perm.askPermissions, as onRequestPermissionsResult receives it.
 */
public class PermResult {

    private int[] mGrantResults;

    public PermResult(String[] permissions, int[] grantResults) {
        mGrantResults = grantResults;
    }

    public boolean areGranted() {
        if (mGrantResults == null || mGrantResults.length == 0) {
            return false;
        }
        for (int result : mGrantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

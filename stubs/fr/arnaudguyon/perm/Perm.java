// Stand-in for the maker's perm library, which can't be had: only the members the app calls.
package fr.arnaudguyon.perm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for a set of runtime permissions. The answer comes to the activity's
 * onRequestPermissionsResult.
 */
public class Perm {

    private Activity mActivity;
    private String[] mPermissions;

    public Perm(Activity activity, String[] permissions) {
        mActivity = activity;
        mPermissions = permissions;
    }

    public boolean areGranted() {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissions(int requestCode) {
        ActivityCompat.requestPermissions(mActivity, mPermissions, requestCode);
    }
}

/*
 * Hosts the app's single fragment slot and drives its steps: once storage permissions are granted
 * it shows SearchFragment, then DisplayListFragment with the files found, then SettingsFragment
 * for the chosen picture, then SavingFragment. Fragments call back into the package-private
 * methods here, and the activity keeps the state they share: the found files and the selected
 * file. Each step replaces the fragment in R.id.fragmentHolder, and only the settings step goes on
 * the back stack.
 */
package fr.arnaudguyon.dpiresizer;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import fr.arnaudguyon.perm.Perm;
import fr.arnaudguyon.perm.PermResult;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * Read access is needed to list pictures, and write access to create the density folders and
     * resized copies.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private String TAG = getClass().getName();
    private ArrayList<File> mFiles = new ArrayList<>();
    private File mSelectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before any SimpleDraweeView is inflated. Downsampling lets
        // it decode list thumbnails at reduced size.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());

        setContentView(R.layout.main_activity);

        Perm perm = new Perm(this, PERMISSIONS);
        if (perm.areGranted()) {
            SearchFragment searchFragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, searchFragment).commit();
        } else {
            // The answer arrives in onRequestPermissionsResult with this request code. Until then
            // the fragment slot stays empty.
            perm.askPermissions(REQUEST_PERMISSION_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermResult result = new PermResult(permissions, grantResults);
        if (result.areGranted()) {
            SearchFragment searchFragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, searchFragment).commit();
        } else {
            // A refusal closes the activity, and no search is started.
            finish();
        }
    }

    void tryAgain() {
        SearchFragment searchFragment = new SearchFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, searchFragment).commit();
    }

    void onEndOfSearch(ArrayList<File> files) {
        // Kept by reference; DisplayListFragment reads it through getFiles and sorts it in place.
        mFiles = files;
        DisplayListFragment displayFragment = new DisplayListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, displayFragment).commit();
    }

    void onPictureChosen(File file) {
        mSelectedFile = file;
        SettingsFragment settingsFragment = new SettingsFragment();
        // Put on the back stack, so Back returns from settings to the list.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentHolder, settingsFragment).addToBackStack(null).commit();
    }

    ArrayList<File> getFiles() {
        return mFiles;
    }

    File getSelectedFile() {
        return mSelectedFile;
    }

    void savePictures(final File file, final Bitmap bitmap, final Dpi refDpi, final boolean isMipmap, final boolean isRatioFixedByWidth, final float refSizeReference) {

        SavingFragment savingFragment = new SavingFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the settings transaction, so Back does not lead from the saving screen to the
        // settings screen.
        fragmentManager.popBackStack();    // removes SettingsFragment
        fragmentManager.beginTransaction().replace(R.id.fragmentHolder, savingFragment).commit();

        // Called on the new fragment right after commit. It runs the work on its own thread and
        // posts progress back to this thread.
        savingFragment.savePictures(this, file, bitmap, refDpi, isMipmap, isRatioFixedByWidth, refSizeReference);
    }

}

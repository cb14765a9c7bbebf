/*
 * Writes one resized copy of the chosen bitmap into each density folder beside the source file and
 * reports progress on screen. savePictures runs the work on a new thread: for each density it
 * computes the target size, creates the drawable- or mipmap- folder, then scales, compresses and
 * writes the picture. Each result and a closing line are posted through a Handler to the main
 * thread, which appends a colored TextView to the log layout. The progress bar is hidden once
 * every density is done.
 */
package fr.arnaudguyon.dpiresizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.arnaudguyon.logfilter.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SavingFragment extends Fragment {

    private static final String TAG = "SavingFragment";
    /**
     * Main-thread handler that the worker posts view changes to. It is null until savePictures
     * runs, and addLog drops messages while it is null.
     */
    private Handler mHandler;
    private View mView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.saving_fragment, container, false);
        return mView;
    }

    void savePictures(final Context context, final File file, final Bitmap bitmap, final Dpi refDpi, final boolean isMipmap, final boolean isRatioFixedByWidth, final float refSizeReference) {

        // new Handler() binds to the calling thread's Looper, so savePictures has to be called
        // from the main thread, as MainActivity does.
        mHandler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isErrorNotification = false;

                String fileName = file.getName();

                String parentPath = file.getParent();
                // Width over height, used to derive the free side so the copies keep the source's
                // proportions.
                float bitmapRatio = ((float)bitmap.getWidth()) / bitmap.getHeight();
                // reference size brought back to a 1.0 ratio (mdpi)
                float baseSize = refSizeReference / refDpi.getRatio();

                // LDPI to XXXHDPI
                // Example: refSizeReference 96 at XHDPI gives a base of 48, so the widths are 36,
                // 48, 64, 72, 96, 144 and 192. With a ratio of 2.0, each height is half its width.
                for (Dpi dpi : Dpi.values()) {
                    float w;
                    float h;
                    if (isRatioFixedByWidth) {
                        w = dpi.getRatio() * baseSize;
                        h = w / bitmapRatio;
                    } else {
                        // Height-fixed example: a refSizeReference of 72 at HDPI gives a base of
                        // 48. With a ratio of 2.0, the MDPI copy is 96 x 48 and the XXXHDPI copy
                        // is 384 x 192.
                        h = baseSize * dpi.getRatio();
                        w = h * bitmapRatio;
                    }
                    String folder;
                    if (isMipmap) {
                        folder = dpi.getMipmapFolder();
                    } else {
                        folder = dpi.getDrawableFolder();
                    }
                    String folderPath = parentPath + "/" + folder;
                    // Creates any missing folders, such as drawable-hdpi next to the source file.
                    // If creation fails, the error surfaces when savePicture tries to open the
                    // file.
                    File folderPathFile = new File(folderPath);
                    folderPathFile.mkdirs();
                    String path = folderPath + "/" + fileName;
                    Log.i(TAG, "save " + folder + " size " + w + "x" + h + " in " + path);
                    // Sizes are truncated, so 36.9 becomes 36.
                    String error = savePicture(context, bitmap, (int) w, (int) h, path);
                    if (error == null) {
                        addLog(folder.toLowerCase() + "/" + file.getName() + " saved", R.color.dpiSuccess);
                    } else {
                        addLog(folder.toLowerCase() + "/" + file.getName() + " not saved\n" + error, R.color.dpiError);
                        // One failed density makes the closing line use the error color; the loop
                        // still tries the remaining densities.
                        isErrorNotification = true;
                    }
                }

                final int colorResId = (isErrorNotification == false) ? R.color.dpiSuccess : R.color.dpiError;
                addLog(context.getString(R.string.end_of_process), colorResId);

                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread after the last log post, because posts run
                            // in order.
                            View progressBar = mView.findViewById(R.id.progressBar);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Called from the worker thread. The view change is posted to the main thread because views
     * may only be touched there.
     */
    private void addLog(final String log, final int colorResId) {
        if(mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout list = mView.findViewById(R.id.logLayout);
                // Skips the line if the view has no log container.
                if(list != null) {
                    TextView text = new TextView(mView.getContext());
                    text.setText(log);
                    text.setTextColor(mView.getResources().getColor(colorResId));
                    list.addView(text);
                }
            }
        });
    }

    /**
     * Returns null on success and otherwise a message for the on-screen log. Out-of-memory and a
     * size that truncates to 0 px are caught per density, so the loop goes on to the next one.
     */
    private String savePicture(Context context, Bitmap originalBitmap, int width, int height, String path) {

        try {

            // Creates a blank ARGB_8888 target of the exact output size, at 4 bytes per pixel, so
            // 192 x 192 takes 147456 bytes.
            Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (scaledBitmap != null) {
                Canvas canvas = new Canvas(scaledBitmap);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // Filtering gives a smoothed scale instead of nearest-pixel sampling, and
                // dithering reduces banding.
                paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                Rect source = new Rect(0, 0, width, height);
                // A null source rectangle draws the whole original, stretched to fill the target
                // from 0,0 to width x height.
                canvas.drawBitmap(originalBitmap, null, source, paint);

                int quality;
                Bitmap.CompressFormat compressFormat;
                // The format follows the file name: 'Logo.PNG' is written as PNG, and anything
                // else, such as 'photo.jpg', as JPEG.
                if (path.toLowerCase().endsWith("png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    quality = Prefs.getPngQuality(context);
                } else {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    quality = Prefs.getJpgQuality(context);
                }
                Log.i(TAG, "Compression format " + compressFormat.name() + ", quality: " + quality + "%");

                try {
                    OutputStream outputstream = new FileOutputStream(path);
                    scaledBitmap.compress(compressFormat, quality, outputstream);
                    outputstream.close();
                    return null;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Each caught exception's message becomes the error log line under the file
                    // name.
                    return e.getMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.getMessage();
                }

            } else {
                return "";
            }

        } catch(OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }


}

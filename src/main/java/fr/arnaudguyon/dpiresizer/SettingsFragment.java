/*
 * Shows a picture file chosen in the host activity, lets the user set a target width or height and
 * a reference density, and passes these to the activity for saving. The picture is decoded on a
 * background thread, and the width and height fields, the radio list of densities and the validate
 * button are only wired once decoding ends on the main thread. The mipmap/drawable choice, the
 * reference density in mRefDpi and the last edited dimension in mIsWidthPriority are shared state.
 * Every listener reads this state and calls updateAllRadioTexts so that each density row shows the
 * scaled size and folder name. Quality is set up separately and saved to Prefs as the seek bar
 * moves.
 */
package fr.arnaudguyon.dpiresizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class SettingsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every later lookup goes through it, so it must exist
     * before any callback runs.
     */
    private View mView;

    private Dpi mRefDpi = Dpi.XXHDPI;
    /**
     * Set by whichever field last lost focus or received an editor action; the validate button
     * reads it to choose which typed value drives the resize in drawable mode.
     */
    private boolean mIsWidthPriority = true;    // Is the user editing Width or Height
    /**
     * Written by the decoding thread and read on the main thread after the handler post in
     * loadPicture; it stays null if decoding fails.
     */
    private Bitmap mBitmap;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings_fragment, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide validate button until the picture is loaded
        View validateButton = view.findViewById(R.id.validateButton);
        // Shown again by onPictureLoaded, so validation cannot start before a bitmap exists.
        validateButton.setVisibility(View.GONE);

        displaySettings();

    }

    private void displaySettings() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // A finishing activity would be torn down before the picture arrives, so loading is
        // skipped.
        if (activity.isFinishing()) {
            return;
        }

        final File file = activity.getSelectedFile();
        if (file == null) {
            // no file
            return;
        }

        loadPicture(file);

    }

    /**
     * The Handler is built on the calling (main) thread, so the posted onPictureLoaded runs on the
     * UI thread, where views may be touched.
     */
    private void loadPicture(final File file) {

        // Load Picture
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPictureLoaded(file);
                    }
                });
            }
        })).start();

        // Runs at once on the main thread while decoding is still under way, so the quality
        // controls work before the picture appears.
        handleQuality(file);
    }

    /**
     * Rechecks the activity because it may have gone away while decoding ran in the background.
     */
    private void onPictureLoaded(final File file) {

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        View progressBar = mView.findViewById(R.id.progressBarSettings);
        // The spinner is hidden even when decoding failed, so the user is not left waiting; the
        // early return then leaves the validate button hidden.
        progressBar.setVisibility(View.GONE);

        if (mBitmap == null) {
            return;
        }

        // Captured in a final local so the listeners below keep using the bitmap decoded for this
        // file.
        final Bitmap bitmap = mBitmap;
        final TextView widthEditText = mView.findViewById(R.id.widthEditText);
        final TextView heightEditText = mView.findViewById(R.id.heightEditText);

        // --- Hide Drawable Options
        View drawableView = mView.findViewById(R.id.drawableOptions);
        drawableView.setVisibility(View.GONE);

        // --- Show validate button
        View validateButton = mView.findViewById(R.id.validateButton);
        validateButton.setVisibility(View.VISIBLE);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMipmap = isMipmap();
                int resizeTarget;
                boolean isWidthPriority;
                // Mipmap icons take a fixed size from the reference density and scale by width;
                // drawables use the typed width or height, and an empty field gives a target of 0.
                if (isMipmap) {
                    resizeTarget = mRefDpi.getIconSize();
                    isWidthPriority = true;
                } else {
                    isWidthPriority = mIsWidthPriority;
                    TextView target = (isWidthPriority ? widthEditText : heightEditText);
                    String targetText = target.getText().toString();
                    resizeTarget = (TextUtils.isEmpty(targetText) ? 0 : Integer.parseInt(targetText));
                }
                activity.savePictures(file, bitmap, mRefDpi, isMipmap, isWidthPriority, resizeTarget);
            }
        });

        ImageView imageView = mView.findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);

        // Width over height as a float, for example 200 over 100 gives 2.0; both focus listeners
        // use it to keep the aspect when one side is edited.
        final float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();

        widthEditText.setText("" + bitmap.getWidth());
        widthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The other field is only recomputed when editing ends, on focus loss, so it is
                // not rewritten on every keystroke.
                if (!hasFocus) {

                    mIsWidthPriority = true;

                    String widthText = widthEditText.getText().toString();
                    float newWidth = (TextUtils.isEmpty(widthText) ? 0 : Integer.parseInt(widthText));
                    // With a ratio of 2.0, a typed width of 301 gives 150.5, which the cast
                    // truncates to 150.
                    int newHeight = (int) (newWidth / imageRatio);

                    heightEditText.setText("" + newHeight);
                    updateAllRadioTexts(newWidth, newHeight);
                }
            }
        });
        widthEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                mIsWidthPriority = true;
                // Clearing focus here makes the focus listener above do the recomputation;
                // returning false still lets the default editor action handling run.
                clearFocusAndDismissKeyboard(textView);
                return false;
            }
        });

        heightEditText.setText("" + bitmap.getHeight());
        heightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {

                    mIsWidthPriority = false;

                    String heightText = heightEditText.getText().toString();
                    float newHeight = (!TextUtils.isEmpty(heightText)) ?  Integer.parseInt(heightText) : 0;
                    // With a ratio of 2.0, a typed height of 75 gives a width of 150.
                    int newWidth = (int) (newHeight * imageRatio);

                    widthEditText.setText("" + newWidth);

                    updateAllRadioTexts(newWidth, newHeight);
                }
            }
        });
        heightEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                mIsWidthPriority = false;
                clearFocusAndDismissKeyboard(textView);
                return false;
            }
        });

        displayRadio(bitmap);

        RadioButton drawableButton = mView.findViewById(R.id.drawable);
        drawableButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
                // Posting defers the switch until the current check change has finished
                // dispatching, so isMipmap() reads the state after both radio buttons have been
                // updated.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            switchToDrawable();
                        } else  {
                            switchToMipmap();
                        }
                    }
                });
            }
        });

    }

    /**
     * Recomputes only the labels from whatever the fields hold, so a size typed in drawable mode
     * remains.
     */
    private void switchToMipmap() {
        final View drawableOptions = mView.findViewById(R.id.drawableOptions);
        drawableOptions.setVisibility(View.GONE);

        // The sizes stay as typed, only the folder names change back to mipmap.
        final TextView widthEditText = mView.findViewById(R.id.widthEditText);
        final TextView heightEditText = mView.findViewById(R.id.heightEditText);
        String widthText = widthEditText.getText().toString();
        String heightText = heightEditText.getText().toString();
        updateAllRadioTexts((TextUtils.isEmpty(widthText) ? 0 : Integer.parseInt(widthText)), (!TextUtils.isEmpty(heightText) ? Integer.parseInt(heightText) : 0));
    }

    /**
     * Unlike switchToMipmap, this resets both fields to the bitmap's own size, which throws away
     * any typed values.
     */
    private void switchToDrawable() {

        final View drawableOptions = mView.findViewById(R.id.drawableOptions);
        drawableOptions.setVisibility(View.VISIBLE);

        final TextView widthEditText = mView.findViewById(R.id.widthEditText);
        final TextView heightEditText = mView.findViewById(R.id.heightEditText);

        widthEditText.setText("" + mBitmap.getWidth());
        heightEditText.setText("" + mBitmap.getHeight());
        updateAllRadioTexts(mBitmap.getWidth(), mBitmap.getHeight());
    }

    private void clearFocusAndDismissKeyboard(View view) {
        if (view != null) {
            // Clear focus so we don't fire twice
            view.clearFocus();
            // Close keyboard
            InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds one radio button per Dpi value in enum order. updateAllRadioTexts later finds each
     * button by child index, so the two must iterate Dpi.values() the same way.
     */
    private void displayRadio(Bitmap bitmap) {

        final float imageWidth = bitmap.getWidth();
        final float imageHeight = bitmap.getHeight();
        final TextView widthEditText = mView.findViewById(R.id.widthEditText);
        final TextView heightEditText = mView.findViewById(R.id.heightEditText);

        boolean isMipmap = isMipmap();

        RadioGroup radioGroup = mView.findViewById(R.id.radioGroup);

        for(final Dpi dpi : Dpi.values()) {

            RadioButton rb = new RadioButton(radioGroup.getContext());
            rb.setTag(dpi);

            setRadioText(isMipmap, imageWidth, imageHeight, dpi, rb);

            radioGroup.addView(rb);

            // Checked after addView, so the group sees the check, and before the listener is
            // attached, so this first selection does not call the listener.
            rb.setChecked(dpi == mRefDpi);

            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The listener fires for the button losing its check as well as the one
                    // gaining it; only the newly checked one changes mRefDpi, and both refresh the
                    // labels.
                    if (isChecked) {
                        mRefDpi = dpi;
                    }

                    // Clear focus so we don't fire twice
                    final View focus = mView.findFocus();
                    if (focus != null) {
                        focus.clearFocus();
                    }

                    String widthText = widthEditText.getText().toString();
                    final int newWidth = (TextUtils.isEmpty(widthText) ? 0 : Integer.parseInt(widthText));

                    String heightText = heightEditText.getText().toString();
                    final int newHeight = (!TextUtils.isEmpty(heightText) ? Integer.parseInt(heightText) : 0);

                    updateAllRadioTexts(newWidth, newHeight);
                }
            });

        }
    }

    // Update all radio texts with sizes and folder names (mipmap or drawable)
    private void updateAllRadioTexts(float inputWidth, float inputHeight) {
        boolean isMipmap = isMipmap();
        RadioGroup radioGroup = mView.findViewById(R.id.radioGroup);
        int count = 0;
        for(Dpi dpi : Dpi.values()) {
            // Child index count must line up with the order of Dpi.values() used when the buttons
            // were added.
            RadioButton button = (RadioButton) radioGroup.getChildAt(count);
            setRadioText(isMipmap, inputWidth, inputHeight, dpi, button);
            count++;
        }
    }

    private void setRadioText(boolean isMipmap, float inputWidth, float inputHeight, Dpi dpi, RadioButton button) {
        // size scaled from the reference dpi to this dpi
        float width = inputWidth * dpi.getRatio() / mRefDpi.getRatio();
        float height = inputHeight * dpi.getRatio() / mRefDpi.getRatio();
        String dpiName = (isMipmap ? dpi.getMipmapFolder() : dpi.getDrawableFolder());
        // Casting to int truncates the shown sizes rather than rounding them.
        button.setText(dpiName + " " + (int) width + " x " + (int) height);
    }

    private void handleQuality(File file) {
        final SeekBar qualityBar = mView.findViewById(R.id.qualityBar);
        final TextView qualityText = mView.findViewById(R.id.qualityText);
        Context context = qualityBar.getContext();

        // PNG is recognised only by a name ending in png, in any case; every other name uses the
        // JPEG quality setting.
        final boolean isPng = file.getName().toLowerCase().endsWith("png");

        int quality = (isPng ? Prefs.getPngQuality(context) : Prefs.getJpgQuality(context));
        // Set before the listener is attached, so restoring the saved value does not write it back
        // to Prefs.
        qualityBar.setProgress(quality);
        updateQualityText(isPng, qualityText, quality);

        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateQualityText(isPng, qualityText, progress);
                // Saves on every change, whether or not fromUser is set, keeping Prefs in step
                // with the bar.
                if (isPng) {
                    Prefs.setPngQuality(getActivity(), progress);
                } else {
                    Prefs.setJpgQuality(getActivity(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateQualityText(boolean isPng, TextView qualityText, int quality) {
        int format = (isPng ? R.string.png_quality : R.string.jpg_quality);
        // The format string comes from resources and receives the quality as its single argument.
        qualityText.setText(String.format(qualityText.getContext().getString(format), quality));
    }

    /**
     * Returns false before the view exists, which the rest of the code treats as drawable mode.
     */
    private boolean isMipmap() {
        if (mView != null) {
            RadioButton radioMipmap = mView.findViewById(R.id.mipmap);
            return radioMipmap.isChecked();
        }
        return false;
    }

}

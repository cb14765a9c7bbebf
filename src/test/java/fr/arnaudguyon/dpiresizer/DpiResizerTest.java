/*
 * Drives MainActivity under Robolectric through its screens and checks what each one shows and
 * which files end up on disk. The path runs from the storage permission request, to the list of
 * Downloads pictures, to the per-picture size settings, to saving the resized copies. Each test
 * prepares the device and writes its pictures before starting the activity, so the pictures are in
 * place when the search runs. The helpers keep the controller and activity in fields and find
 * views by id on the current screen. They wait with Device.idleUntil because the search and the
 * save run on the app's own threads.
 */
package fr.arnaudguyon.dpiresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DpiResizerTest {

    /**
     * Set only by startOnList and used by the rotation test's recreate; the permission tests build
     * their activity without it.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    // ===== Start and storage permission =====

    @Test
    public void withoutPermissionTheAppAsksAndARefusalClosesIt() {
        // Storage is not granted, so starting the activity must end in a permission request, with
        // no fragment in fragmentHolder yet.
        Device.prepare(false);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(Device.STORAGE, request.requestedPermissions);
        assertNull(current());

        // One of the two answers is a refusal, and that alone must make the activity finish.
        mActivity.onRequestPermissionsResult(request.requestCode, Device.STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aGrantedAnswerOpensTheSearch() {
        Device.prepare(false);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Grants the permissions on the application before the answer arrives, so any permission
        // check the app makes afterwards passes.
        Device.prepare(true);
        mActivity.onRequestPermissionsResult(request.requestCode, Device.STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the fragment transaction posted on the main looper before looking for the search
        // screen.
        shadowOf(mActivity.getMainLooper()).idle();
        assertTrue(current() instanceof SearchFragment);
        assertFalse(mActivity.isFinishing());
    }

    // ===== Search and list =====

    @Test
    public void theListShowsThePicturesSortedIgnoringCase() throws Exception {
        // The names differ in case so that the order a, b, C proves a case-ignoring sort; a plain
        // string sort would put C.jpg first.
        Device.picture("b.png", 4, 4);
        Device.picture("C.jpg", 4, 4);
        Device.picture("a.PNG", 4, 4);
        startOnList();

        assertEquals("3 pictures found\n" + mActivity.getString(R.string.picture_notice), foundText());
        assertEquals("a.PNG,b.png,C.jpg", rowNames());
        assertTrue(row(0).findViewById(R.id.draweeView) instanceof com.facebook.drawee.view.SimpleDraweeView);
        // DpiApplication filters the log at ERROR, so the search's info lines are left out.
        assertTrue(ShadowLog.getLogsForTag("SearchFragment").isEmpty());
    }

    @Test
    public void theSearchKeepsOnlyVisiblePngAndJpgFilesOfDownloadsItself() throws Exception {
        // Only kept.JPG should be listed. The dot file counts as hidden and .jpeg is not an
        // accepted ending. inner.png sits in a subfolder the search does not enter, and folder.png
        // is itself a directory.
        Device.picture("kept.JPG", 4, 4);
        Device.picture(".hidden.png", 4, 4);
        Device.picture("photo.jpeg", 4, 4);
        Device.picture("folder.png/inner.png", 4, 4);
        startOnList();

        assertEquals("kept.JPG", rowNames());
        // The wording is singular for a count of one.
        assertTrue(foundText().startsWith("1 picture found\n"));
    }

    // ===== Nothing found =====

    @Test
    public void nothingFoundShowsTryAgainWhichListsWhatIsThereNow() throws Exception {
        // Downloads is empty, so the not-found notice and the Try again button are shown.
        startOnList();
        assertEquals("0 pictures found\n" + mActivity.getString(R.string.picture_notfound), foundText());
        View tryAgain = mActivity.findViewById(R.id.tryAgainButton);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());

        // Written after the first search, so only a new search can find it.
        Device.picture("new.png", 4, 4);
        tryAgain.performClick();
        // Waits until the list screen is rebuilt with exactly the new row.
        Device.idleUntil(() -> current() instanceof DisplayListFragment && list().getChildCount() == 1);
        assertEquals("new.png", rowNames());
        assertEquals(View.GONE, mActivity.findViewById(R.id.tryAgainButton).getVisibility());
    }

    // ===== Pick a picture =====

    @Test
    public void aTappedRowOpensItsSettingsAndBackReturnsToTheList() throws Exception {
        // 300 x 200 gives a 3:2 ratio, which every expected size below keeps.
        Device.picture("pic.png", 300, 200);
        openSettings(0);

        Bitmap shown = ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertEquals("300", field(R.id.widthEditText).getText().toString());
        assertEquals("200", field(R.id.heightEditText).getText().toString());
        // The reference density starts at xxhdpi, so each density is the picture scaled by its
        // density over xxhdpi: ldpi 0.75/3 gives 75 x 50, and xxxhdpi 4/3 gives 400 x 266.67, cut
        // to 266.
        assertEquals("mipmap-ldpi 75 x 50", densityLine(Dpi.LDPI));
        assertEquals("mipmap-xxxhdpi 400 x 266", densityLine(Dpi.XXXHDPI));
        assertTrue(densityButton(Dpi.XXHDPI).isChecked());

        // Back pops the settings screen, and the wait covers the list being laid out again.
        mActivity.onBackPressed();
        Device.idleUntil(() -> current() instanceof DisplayListFragment && list().getChildCount() == 1);
        assertEquals("pic.png", rowNames());
    }

    // ===== Size settings =====

    @Test
    public void theSizesFollowEachOtherTheReferenceAndTheKindOfResource() throws Exception {
        Device.picture("pic.png", 300, 200);
        openSettings(0);
        View drawableOptions = mActivity.findViewById(R.id.drawableOptions);
        // The drawable options stay hidden while mipmap, the default kind, is chosen.
        assertEquals(View.GONE, drawableOptions.getVisibility());

        choose(R.id.drawable);
        assertEquals(View.VISIBLE, drawableOptions.getVisibility());

        // Width 150 keeps the 3:2 ratio, so the height becomes 100, and mdpi becomes 150/3 by
        // 100/3, that is 50 x 33.
        type(R.id.widthEditText, "150", true);
        assertEquals("100", field(R.id.heightEditText).getText().toString());
        assertEquals("drawable-xxhdpi 150 x 100", densityLine(Dpi.XXHDPI));
        assertEquals("drawable-mdpi 50 x 33", densityLine(Dpi.MDPI));

        // Leaving the height field after typing 60 sets the width to 60 x 1.5 = 90.
        type(R.id.heightEditText, "60", false);
        assertEquals("90", field(R.id.widthEditText).getText().toString());

        // Making mdpi the reference reads the same 90 x 60 as mdpi sizes, so xxhdpi becomes three
        // times that, 270 x 180.
        densityButton(Dpi.MDPI).performClick();
        assertEquals("drawable-mdpi 90 x 60", densityLine(Dpi.MDPI));
        assertEquals("drawable-xxhdpi 270 x 180", densityLine(Dpi.XXHDPI));

        // Switching to mipmap and back to drawable resets the size to the picture's own 300 x 200,
        // while the reference stays mdpi.
        choose(R.id.mipmap);
        assertEquals(View.GONE, drawableOptions.getVisibility());
        choose(R.id.drawable);
        assertEquals("300", field(R.id.widthEditText).getText().toString());
        assertEquals("200", field(R.id.heightEditText).getText().toString());
        assertEquals("drawable-mdpi 300 x 200", densityLine(Dpi.MDPI));
    }

    // ===== Quality =====

    @Test
    public void theQualityIsStoredPerFormatAndComesBack() throws Exception {
        // The list is sorted, so row 0 is the PNG and row 1 the JPG.
        Device.picture("a.png", 4, 4);
        Device.picture("b.jpg", 4, 4);
        openSettings(0);
        // The defaults are 100 for PNG and 90 for JPG.
        assertEquals("PNG quality: 100%", qualityText());
        ((SeekBar) mActivity.findViewById(R.id.qualityBar)).setProgress(70);
        assertEquals("PNG quality: 70%", qualityText());

        mActivity.onBackPressed();
        // Back on the list, opens the JPG; openSettingsOnList first waits for the rows to
        // reappear.
        openSettingsOnList(1);
        assertEquals("JPG quality: 90%", qualityText());
        ((SeekBar) mActivity.findViewById(R.id.qualityBar)).setProgress(40);

        mActivity.onBackPressed();
        openSettingsOnList(0);
        assertEquals("PNG quality: 70%", qualityText());
        assertEquals(70, ((SeekBar) mActivity.findViewById(R.id.qualityBar)).getProgress());
        // Reads the JPG value straight from Prefs, proving it was stored and not only shown.
        assertEquals(40, Prefs.getJpgQuality(mActivity));
    }

    // ===== Save =====

    @Test
    public void validateWritesOneMipmapPerDensityAtTheIconSize() throws Exception {
        File picture = Device.picture("pic.png", 300, 200);
        openSettings(0);
        validate();

        // 0x89 is the first byte of the PNG signature, so the mipmap copy of a PNG is written as
        // PNG.
        assertEquals((byte) 0x89, Files.readAllBytes(new File(picture.getParent(), "mipmap-mdpi/pic.png").toPath())[0]);
        for (Dpi dpi : Dpi.values()) {
            // Mipmaps ignore the picture's size: each density's width is its icon size, and its
            // height is that size over 1.5 (the picture's 3:2 ratio), cut to a whole number.
            assertSize(new File(picture.getParent(), dpi.getMipmapFolder() + "/pic.png"), dpi.getIconSize(), (int) (dpi.getIconSize() / 1.5f));
        }
        LinearLayout logLayout = mActivity.findViewById(R.id.logLayout);
        // One log line per density in Dpi order, plus the end-of-process line.
        assertEquals(Dpi.values().length + 1, logLayout.getChildCount());
        assertEquals("mipmap-ldpi/pic.png saved", logLine(0).getText().toString());
        assertEquals(mActivity.getResources().getColor(R.color.dpiSuccess), logLine(0).getCurrentTextColor());
        TextView end = logLine(Dpi.values().length);
        assertEquals(mActivity.getString(R.string.end_of_process), end.getText().toString());
        assertEquals(mActivity.getResources().getColor(R.color.dpiSuccess), end.getCurrentTextColor());
    }

    @Test
    public void aRotationWhileSavingLetsTheSaveFinish() throws Exception {
        File picture = Device.picture("pic.png", 300, 200);
        openSettings(0);
        // Validates without waiting, so the save is still running when the activity is recreated.
        mActivity.findViewById(R.id.validateButton).performClick();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        // The saving screen's view from before the rotation; the test checks that this old view
        // still receives every log line.
        View saving = current().getView();

        // Destroys and rebuilds the activity, as a configuration change does.
        mController.recreate();
        Device.idleUntil(() -> saving.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(Dpi.values().length + 1, ((LinearLayout) saving.findViewById(R.id.logLayout)).getChildCount());
        assertTrue(new File(picture.getParent(), "mipmap-xxxhdpi/pic.png").exists());
    }

    // ===== Sizing, format and failure rules =====

    @Test
    public void drawablesAreSizedFromTheReferenceByWidthOrByHeight() throws Exception {
        File picture = Device.picture("pic.png", 300, 200);
        openSettings(0);
        choose(R.id.drawable);
        densityButton(Dpi.MDPI).performClick();
        // With mdpi as the reference, height 40 gives width 60; xxhdpi is three times that, 180 x
        // 120, and ldpi 0.75 times, 45 x 30.
        type(R.id.heightEditText, "40", false);
        validate();
        assertSize(new File(picture.getParent(), "drawable-xxhdpi/pic.png"), 180, 120);
        assertSize(new File(picture.getParent(), "drawable-ldpi/pic.png"), 45, 30);

        // Starts the app again for a second pass. With xhdpi as the reference, width 30 gives
        // height 20. xxxhdpi doubles that to 60 x 40, and hdpi takes three quarters, 22.5 cut to
        // 22 by 15.
        openSettings(0);
        choose(R.id.drawable);
        densityButton(Dpi.XHDPI).performClick();
        type(R.id.widthEditText, "30", true);
        validate();
        assertSize(new File(picture.getParent(), "drawable-xxxhdpi/pic.png"), 60, 40);
        assertSize(new File(picture.getParent(), "drawable-hdpi/pic.png"), 22, 15);
    }

    @Test
    public void aJpgIsWrittenAsJpegAtTheStoredJpgQuality() throws Exception {
        File picture = Device.picture("photo.jpg", 30, 20);
        // Stores JPG quality 5 before the activity starts, so the save has to take it from Prefs.
        Prefs.setJpgQuality(Device.prepare(true), 5);
        openSettings(0);
        validate();
        byte[] copy = Files.readAllBytes(new File(picture.getParent(), "mipmap-mdpi/photo.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the copy is written as JPEG.
        assertEquals((byte) 0xFF, copy[0]);
        assertEquals((byte) 0xD8, copy[1]);
        // The first step of the quantization table: 3 at quality 90, 160 at quality 5.
        assertEquals(160, firstQuantizationStep(copy));
    }

    @Test
    public void aDensityThatCannotBeWrittenIsReportedAndTheOthersAreSaved() throws Exception {
        File picture = Device.picture("pic.png", 300, 200);
        openSettings(0);
        choose(R.id.drawable);
        // Width 2 at the xxhdpi reference gives height 1 (2 x 200/300 = 1.33). ldpi then gets a
        // quarter of that, 0.5 x 0.25, which cuts to zero and must be reported as not saved.
        type(R.id.widthEditText, "2", true);
        validate();

        int error = mActivity.getResources().getColor(R.color.dpiError);
        assertTrue(logLine(0).getText().toString().startsWith("drawable-ldpi/pic.png not saved\n"));
        assertEquals(error, logLine(0).getCurrentTextColor());
        // Log lines follow Dpi order, so a density's ordinal is its line index.
        assertEquals("drawable-xxxhdpi/pic.png saved", logLine(Dpi.XXXHDPI.ordinal()).getText().toString());
        assertFalse(new File(picture.getParent(), "drawable-ldpi/pic.png").exists());
        assertSize(new File(picture.getParent(), "drawable-xxhdpi/pic.png"), 2, 1);
        // The end line takes the error colour once any density has failed.
        assertEquals(error, logLine(Dpi.values().length).getCurrentTextColor());
    }

    // ===== Helpers =====

    private Fragment current() {
        // Null while the holder has no fragment, as before the permission answer.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    private void startOnList() throws InterruptedException {
        Device.prepare(true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Waits for the search to finish and the list screen to replace it.
        Device.idleUntil(() -> current() instanceof DisplayListFragment);
    }

    private void openSettings(int row) throws InterruptedException {
        startOnList();
        openSettingsOnList(row);
    }

    private void openSettingsOnList(int row) throws InterruptedException {
        // Rows are laid out asynchronously; clicking before the wanted row exists would hit a null
        // view.
        Device.idleUntil(() -> list().getChildCount() > row);
        row(row).performClick();
        // A visible validate button marks the settings screen as fully set up.
        Device.idleUntil(() -> current() instanceof SettingsFragment && mActivity.findViewById(R.id.validateButton).getVisibility() == View.VISIBLE);
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.recyclerView);
    }

    private View row(int index) {
        // getChildAt counts only the rows that are laid out, so this reaches only on-screen rows.
        return list().getChildAt(index);
    }

    /**
     * Joins the shown row names with commas, in screen order.
     */
    private String rowNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((TextView) row(i).findViewById(R.id.nameView)).getText());
        }
        return names.toString();
    }

    private String foundText() {
        return ((TextView) mActivity.findViewById(R.id.foundTextView)).getText().toString();
    }

    private String qualityText() {
        return ((TextView) mActivity.findViewById(R.id.qualityText)).getText().toString();
    }

    private TextView field(int id) {
        return mActivity.findViewById(id);
    }

    /** Types into a size field, then ends with the editor's Done action or by leaving the field. */
    private void type(int id, String text, boolean withEditorAction) {
        TextView field = field(id);
        // Takes focus first, so that the clearFocus below is a real loss of focus for the field's
        // listeners.
        field.requestFocus();
        field.setText(text);
        if (withEditorAction) {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            field.clearFocus();
        }
    }

    private void choose(int radioId) {
        ((RadioButton) mActivity.findViewById(radioId)).performClick();
        // Runs the work the click posted to the main looper, so the screen is updated before the
        // next assertion.
        shadowOf(mActivity.getMainLooper()).idle();
    }

    private RadioButton densityButton(Dpi dpi) {
        // The radio group holds one button per density, in Dpi order.
        return (RadioButton) ((RadioGroup) mActivity.findViewById(R.id.radioGroup)).getChildAt(dpi.ordinal());
    }

    private String densityLine(Dpi dpi) {
        return densityButton(dpi).getText().toString();
    }

    private void validate() throws InterruptedException {
        mActivity.findViewById(R.id.validateButton).performClick();
        // The save has ended once the saving screen's progress bar is gone.
        Device.idleUntil(() -> current() instanceof SavingFragment && mActivity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private TextView logLine(int index) {
        return (TextView) ((LinearLayout) mActivity.findViewById(R.id.logLayout)).getChildAt(index);
    }

    private static int firstQuantizationStep(byte[] jpeg) {
        // Scans for the DQT marker 0xFF 0xDB. The first step follows the two marker bytes, two
        // length bytes and one precision and table-id byte, hence i + 5, and the loop bound keeps
        // that index inside the array.
        for (int i = 0; i + 5 < jpeg.length; i++) {
            if (jpeg[i] == (byte) 0xFF && jpeg[i + 1] == (byte) 0xDB) {
                return jpeg[i + 5] & 0xFF;
            }
        }
        throw new AssertionError("no quantization table");
    }

    private static void assertSize(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header, so the size is checked without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        assertEquals(file.getName() + " width", width, options.outWidth);
        assertEquals(file.getName() + " height", height, options.outHeight);
    }
}

/*
 * Copies every file from the folder named by the "pictures" system property (the working directory
 * by default) into Downloads. It then starts MainActivity with storage granted, waits until the
 * list screen's count text exists, and prints that text followed by each row's name.
 */
package fr.arnaudguyon.dpiresizer;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as a phone would, with Robolectric as the host, and prints the list screen.
 * Run it with: mvn -q test -Dtest=RunApp -Dpictures=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Device.prepare(true);
        // listFiles gives null when the property does not name a readable folder; then nothing is
        // copied.
        File[] pictures = new File(System.getProperty("pictures", ".")).listFiles();
        if (pictures != null) {
            for (File picture : pictures) {
                // REPLACE_EXISTING overwrites a file of the same name already in Downloads instead
                // of failing.
                Files.copy(picture.toPath(), new File(Device.downloads(), picture.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count text exists only once the list screen is in place.
        Device.idleUntil(() -> activity.findViewById(R.id.foundTextView) != null);

        System.out.println(((TextView) activity.findViewById(R.id.foundTextView)).getText());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Prints only the rows the list has laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.nameView)).getText());
        }
    }
}

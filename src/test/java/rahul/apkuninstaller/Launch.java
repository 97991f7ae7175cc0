/*
 * Runs the real activity under Robolectric with three fake apps installed. It prints the window
 * title, then one line per list row, to show the screen without a device.
 */
package rahul.apkuninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a device would, with three sample apps installed, and prints its list. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		MainActivityTest.install("com.example.notes", "Notes", 1572864);
		MainActivityTest.install("org.sample.game", "Game", 3145728);
		MainActivityTest.install("net.demo.camera", "Camera", 524288);
		// The app's own package is set up with an icon too, so a row for it renders like the
		// others.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("rahul.apkuninstaller", MainActivityTest.ICON);
		MainActivity activity = MainActivityTest.start();
		ListView list = MainActivityTest.list(activity);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			// getView with no recycled view builds every row, not only the ones a laid-out list
			// would show.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(MainActivityTest.text(row, R.id.list_packagename) + " | "
					+ MainActivityTest.text(row, R.id.list_name) + " | " + MainActivityTest.text(row, R.id.list_file_size));
		}
	}
}

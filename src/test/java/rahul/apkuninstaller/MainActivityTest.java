/*
 * Drives MainActivity under Robolectric against a fake package manager: install registers an app
 * backed by a real APK file, start launches the activity, and the tests act on rows found by row.
 * Filtering and extraction finish through background tasks and looper messages, so every step that
 * goes through them calls idle before checking results. The tests expect the label in the view
 * list_packagename, the package name in list_name, and the copy at CrackAPK/<label>.apk on
 * external storage.
 */
package rahul.apkuninstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One shared drawable, so assertSame can check that a row shows exactly the icon the package
	 * manager returns.
	 */
	static final Drawable ICON = new ColorDrawable(Color.BLUE);

	/** Installs an app as a device holds it: an APK file of apkBytes bytes, an icon and a launcher activity. */
	static File install(String packageName, String label, int apkBytes) throws Exception {
		File apk = File.createTempFile(packageName, ".apk");
		apk.deleteOnExit();
		byte[] bytes = new byte[apkBytes];
		for (int i = 0; i < apkBytes; i++)
			bytes[i] = (byte) i;
		Files.write(apk.toPath(), bytes);
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = packageName;
		info.nonLocalizedLabel = label;
		info.sourceDir = info.publicSourceDir = apk.getPath();
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.applicationInfo = info;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(pkg);
		pm.setApplicationIcon(packageName, ICON);
		// A main activity with a launcher filter makes the package look like an ordinary
		// launchable app; one test removes it to cover apps without one.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return apk;
	}

	/** Waits for the extract tasks queued so far, then runs the loopers until they are idle. */
	static void idle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute uses the default serial executor, so this runnable runs only after
		// every task queued earlier has finished.
		AsyncTask.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Results of finished tasks arrive as messages posted to loopers, so draining them lets
		// rows, files and dialogs reach their final state before any assertion.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		ShadowLooper.idleMainLooper();
	}

	static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/** The list's row that shows packageName, or null. */
	static View row(MainActivity activity, String packageName) {
		ListView list = list(activity);
		// Only the rows currently laid out are searched, and the match is on the list_name view,
		// which holds the package name.
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.list_name).equals(packageName))
				return list.getChildAt(i);
		return null;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void type(MainActivity activity, String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.search)).setText(text);
		idle();
	}

	static int rows(MainActivity activity) {
		return list(activity).getAdapter().getCount();
	}

	@Test
	public void listShowsEachAppWithLabelPackageSizeAndIcon() throws Exception {
		install("com.example.notes", "Notes", 1572864);
		// 1572864 bytes is 1.5 × 1024 × 1024, so the size line is expected to read 1.5MB.
		View row = row(start(), "com.example.notes");
		assertEquals("Notes", text(row, R.id.list_packagename));
		assertEquals("App Size : 1.5MB", text(row, R.id.list_file_size));
		assertSame(ICON, ((ImageView) row.findViewById(R.id.icons)).getDrawable());
	}

	@Test
	public void searchNarrowsByPackageNameIgnoringCaseAndClears() throws Exception {
		install("com.example.notes", "Notes", 10);
		install("org.sample.game", "Game", 10);
		MainActivity activity = start();
		// The count with no query stands for the full list, whatever else is installed, so the
		// cleared search is compared against it.
		int all = rows(activity);
		type(activity, "EXAMPLE");
		assertEquals(1, rows(activity));
		assertNotNull(row(activity, "com.example.notes"));
		type(activity, "nothing.matches");
		assertEquals(0, rows(activity));
		type(activity, "");
		assertEquals(all, rows(activity));
		type(activity, "game");
		// Robolectric filters at once, so run alone what a device runs on the filter's worker
		// thread: it leaves the rows on screen as they are, for the UI thread to swap.
		Filter filter = ((Filterable) list(activity).getAdapter()).getFilter();
		Method performFiltering = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
		performFiltering.setAccessible(true);
		// Neither a narrowing query nor a null one may change the adapter's rows while only
		// performFiltering has run.
		performFiltering.invoke(filter, "o");
		performFiltering.invoke(filter, (CharSequence) null);
		assertEquals(1, rows(activity));
		// A null query through the whole filter path restores the full list, as an empty query
		// does.
		filter.filter(null);
		idle();
		assertEquals(all, rows(activity));
	}

	@Test
	public void deleteButtonStartsUninstallOfThatPackage() throws Exception {
		install("com.example.notes", "Notes", 10);
		MainActivity activity = start();
		row(activity, "com.example.notes").findViewById(R.id.delete_app).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
		assertEquals(Uri.parse("package:com.example.notes"), intent.getData());
		assertTrue(intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
	}

	/** Where the row's APK goes: CrackAPK/<label>.apk. */
	static File copyOf(View row) {
		// The file name comes from the row's label, so two apps with the same label share one
		// destination file.
		return new File(Environment.getExternalStorageDirectory(), "CrackAPK/" + text(row, R.id.list_packagename) + ".apk");
	}

	/** Clicks the row's extract button, waits for the copy and returns where the APK goes. */
	static File extract(MainActivity activity, String packageName) throws InterruptedException {
		View row = row(activity, packageName);
		row.findViewById(R.id.extract_app).performClick();
		idle();
		return copyOf(row);
	}

	static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void extractCopiesTheApkOffTheUiThreadAndOffersToShare() throws Exception {
		File apk = install("com.example.notes", "Notes", 5000);
		MainActivity activity = start();
		CountDownLatch busy = new CountDownLatch(1);
		// Occupying the serial executor with a task that waits on busy keeps any copy queued by
		// the click from running. The file therefore cannot exist right after the click unless the
		// copy ran on the UI thread.
		AsyncTask.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		View row = row(activity, "com.example.notes");
		row.findViewById(R.id.extract_app).performClick();
		boolean copiedOnClick = copyOf(row).exists();
		// Released before the assertion, so a failing check does not leave the shared executor
		// blocked.
		busy.countDown();
		assertFalse(copiedOnClick);
		idle();
		assertArrayEquals(bytes(apk), bytes(copyOf(row)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("APK Extracted to the CrackAPK folder. Do you want to share?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void extractCopiesTheRowsOwnApkWithOrWithoutALauncher() throws Exception {
		File notes = install("com.example.notes", "Notes", 5000);
		// Both apps carry the label Notes and so write to the same file; each copy is compared
		// right after its own extract, before the next one overwrites it.
		File other = install("org.other.notes", "Notes", 7000);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeActivity(new ComponentName("org.other.notes", "org.other.notes.Main"));
		MainActivity activity = start();
		assertArrayEquals(bytes(notes), bytes(extract(activity, "com.example.notes")));
		assertArrayEquals(bytes(other), bytes(extract(activity, "org.other.notes")));
	}

	@Test
	public void extractOfAMissingApkCopiesNothingAndShowsNoDialog() throws Exception {
		// The APK is deleted before the activity starts, so there is nothing to copy.
		install("com.example.notes", "Notes", 5000).delete();
		File copy = extract(start(), "com.example.notes");
		// File.length is 0 both when the copy does not exist and when it is empty, so either
		// outcome passes.
		assertEquals(0, copy.length());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void shareSendsTheExtractedApkAndCancelOnlyCloses() throws Exception {
		install("com.example.notes", "Notes", 5000);
		MainActivity activity = start();
		File copy = extract(activity, "com.example.notes");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button is expected to close the dialog and send the copied file to another
		// app as an APK stream, in a new task.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(copy), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A second extract produces a fresh dialog for the cancel path; getNextStartedActivity
		// already consumed the share intent, so the null check below concerns only the negative
		// button.
		extract(activity, "com.example.notes");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

/*
 * Lists every installed application and narrows the list as the user types. onCreate hands the
 * package manager's list to ListBaseAdapter and attaches the adapter to the list view. It then
 * routes each edit of the search field to the adapter's filter.
 */
package rahul.apkuninstaller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

/**
 * Launcher activity: lists the installed apps through ListBaseAdapter and filters them as the
 * search field changes.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Flags 0 asks for the plain ApplicationInfo entries with no extra metadata, and the list
		// is read only once, here.
		final ListBaseAdapter adapter = new ListBaseAdapter(this, getPackageManager().getInstalledApplications(0));
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		// One filter for every change, so a newer query cancels an older one that is still queued.
		final Filter filter = adapter.getFilter();

		((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, deletions included, so clearing the field hands an empty
				// query to the filter.
				filter.filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
}

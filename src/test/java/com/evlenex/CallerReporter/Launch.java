/*
 * Starts the app's launcher activity as Android would, with the launch intent from the package
 * manager, and prints its title and every row of its settings list.
 */
package com.evlenex.CallerReporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the launcher activity the manifest names, as Android would, and prints its
 * screen. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		// The launcher must be a list screen with android.R.id.list; any other layout gives null
		// here.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build each row afresh.
			View row = adapter.getView(i, null, list);
			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView summary = (TextView) row.findViewById(android.R.id.summary);
			Object item = adapter.getItem(i);
			// Checkbox and switch preferences print [x] or [ ] and edit-text ones their stored
			// text; a summary is added only when it is visible.
			String state = item instanceof TwoStatePreference ? (((TwoStatePreference) item).isChecked() ? "[x] " : "[ ] ") : "";
			String text = item instanceof EditTextPreference ? " = \"" + ((EditTextPreference) item).getText() + "\"" : "";
			System.out.println(state + title.getText() + text
					+ (summary != null && summary.getVisibility() == View.VISIBLE ? "  (" + summary.getText() + ")" : ""));
		}
	}
}

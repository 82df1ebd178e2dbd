/*
 * Opens the Main settings screen under Robolectric and checks the defaults it stores. It also
 * checks that its checkboxes start and stop the two announcer services and that its rows open
 * About, HelloAct and feedback. Taps go through click, which finds a row by its preference key.
 */
package com.evlenex.CallerReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	SharedPreferences prefs;
	Main main;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Stored before Main opens so that the points title can be checked: 7 appears as 总积分：7 on
		// the last_type row.
		prefs.edit().putInt("jifentotal", 7).commit();
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Clicks the preference's row in the settings list, as a user's tap does. */
	void click(String key) {
		ListView list = main.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// performItemClick runs the list's item listener, the same path as a tap; a
				// missing key fails the test.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void screenHoldsEverySettingWithTheCodesDefaultsAndThePoints() {
		String[][] strings = { { "type", "1" }, { "name", "2" }, { "loop", "3" }, { "ring_Time", "5" },
				{ "ringMute", "1" }, { "musicOrRing", "0" }, { "prefix", "" }, { "postfix", "来电" }, { "nameDelay", "3" } };
		// Opening Main alone must have written these defaults, since nothing here sets them.
		for (String[] s : strings)
			assertEquals(s[0], s[1], prefs.getString(s[0], null));
		String[] on = { "third_party", "sensor_enable" };
		String[] off = { "enable", "sms_enable", "headsetOnly", "silentAlso", "notify" };
		for (String key : on)
			assertTrue(key, prefs.getBoolean(key, false));
		for (String key : off)
			assertTrue(key, !prefs.getBoolean(key, true));
		assertEquals("总积分：7", main.findPreference("last_type").getTitle());
	}

	@Test
	public void checkboxesStartAndStopTheAnnouncers() {
		String[] keys = { "enable", "sms_enable" };
		Class<?>[] services = { BackService.class, SmsService.class };
		for (int i = 0; i < keys.length; i++) {
			// Each click toggles the box: on starts the service and off stops it, read in that
			// order from the shadow's started and stopped queues.
			click(keys[i]);
			assertTrue(prefs.getBoolean(keys[i], false));
			assertEquals(services[i].getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
			click(keys[i]);
			assertTrue(!prefs.getBoolean(keys[i], true));
			assertEquals(services[i].getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		}
	}

	@Test
	public void aboutAndVoiceDataOpenTheirScreens() {
		click("about");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		// About's content must be one TextView holding the abouttext string, so R.layout.main
		// carries the about text.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		int abouttext = about.getResources().getIdentifier("abouttext", "string", about.getPackageName());
		assertEquals(about.getString(abouttext), text.getText().toString());
		click("voice_data");
		assertEquals(HelloAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackHandsOnToTheFeedbackAgent() {
		click("feedback");
		boolean reached = false;
		// A log line under tag FeedbackAgent that starts with startFeedbackActivity is taken as
		// proof that the click reached the agent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeedbackAgent"))
			reached |= item.msg.startsWith("startFeedbackActivity");
		assertTrue(reached);
	}
}

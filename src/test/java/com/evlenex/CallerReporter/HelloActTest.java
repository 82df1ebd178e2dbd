/*
 * Runs HelloAct on contacts from PhoneContacts, with the MSC stub synthesising locally. Checks the
 * clip files and the caller file it writes, its status line, and that refresh leaves the voice
 * data current for BackService.checkForUpdate.
 */
package com.evlenex.CallerReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelloActTest {
	SharedPreferences prefs;
	File folder = new File(HelloAct.getSDPath() + "/CallerReporter/");

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With notify on, checkForUpdate can post its notice, so its absence below means the data
		// was judged current.
		prefs.edit().putBoolean("notify", true).commit();
	}

	HelloAct open() {
		return Robolectric.buildActivity(HelloAct.class).setup().get();
	}

	@Test
	public void refreshSpeaksEveryNameAndMakesTheVoiceDataCurrent() throws Exception {
		PhoneContacts.install("13912345678", "张三", "13800000000", "李四");
		prefs.edit().putString("type", "0").putString("nameDelay", "4").commit();
		HelloAct hello = open();
		hello.findViewById(R.id.refresh).performClick();
		for (String text : new String[] { "来电", "张三", "李四" }) {
			long length = new File(folder, text + ".av").length();
			// 16-bit samples take two bytes, so a whole clip has an even length; more than 1000
			// bytes rules out an empty or failed one.
			assertTrue(text, length > 1000 && length % 2 == 0);
		}
		// There are three texts: the default postfix and two names; the empty prefix is left out.
		assertEquals("已生成 3 个语音文件，共 3 个", ((TextView) hello.findViewById(R.id.hellot)).getText().toString());

		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		BackService.checkForUpdate(hello);
		assertNull(shadowOf(notifications).getNotification(1));
		// A type other than the "0" that refresh stored as last_type makes the data stale, and
		// notice 1 appears.
		prefs.edit().putString("type", "1").commit();
		BackService.checkForUpdate(hello);
		assertNotNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void refreshWithNoContactsStillMakesThePostfix() {
		// Called with no arguments, it empties the contact list, leaving only the postfix to
		// speak.
		PhoneContacts.install();
		HelloAct hello = open();
		hello.findViewById(R.id.refresh).performClick();
		assertTrue(new File(folder, "来电.av").length() > 0);
		assertEquals("已生成 1 个语音文件，共 1 个", ((TextView) hello.findViewById(R.id.hellot)).getText().toString());
	}

	@Test
	public void callerFileListsPostfixAndContacts() throws Exception {
		PhoneContacts.install("13912345678", "张三", "13800000000", "李四");
		HelloAct hello = open();
		hello.findViewById(R.id.callerfile).performClick();
		File file = new File(folder, "caller.lrm");
		// The expected caller file holds the postfix and the names, with a pipe before the first
		// and after each one.
		assertEquals("|来电|张三|李四|", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(file.getPath(), ((TextView) hello.findViewById(R.id.hellot)).getText().toString());
	}
}

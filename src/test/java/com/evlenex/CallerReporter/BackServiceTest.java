/*
 * Drives BackService under Robolectric as a phone would. Each test writes fake .av clips filled
 * with one byte value, switches the shadow TelephonyManager's call state and compares the bytes
 * that AudioTrack wrote, gathered in played, with the clips the announcement should join, in
 * order. Other checks read stream volumes, mute state, playTrack and posted notifications.
 */
package com.evlenex.CallerReporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {
	Application app;
	SharedPreferences prefs;
	AudioManager audioManager;
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	BackService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A ring time of 0 lets the announcement start as the state turns to ringing;
		// SmsServiceTest shows that the default waits on the clock.
		prefs.edit().putString("ring_Time", "0").commit();
		audioManager = app.getSystemService(AudioManager.class);
		// The second contact is stored by seven digits only, which the +86 lookup in the second
		// test relies on.
		PhoneContacts.install("13912345678", "张三", "2345678", "李四");
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		// Started as the enable checkbox starts it.
		service = Robolectric.buildService(BackService.class, new Intent(app, BackService.class)).create().startCommand(0, 1).get();
	}

	/**
	 * Uses the folder and the <text>.av name that HelloAct.refresh writes. A distinct fill per
	 * clip makes a wrong order or a missing clip fail the array compare.
	 */
	static byte[] voiceFile(String text, int length, int fill) throws Exception {
		byte[] data = new byte[length];
		java.util.Arrays.fill(data, (byte) fill);
		File folder = new File(HelloAct.getSDPath() + "/CallerReporter/");
		folder.mkdirs();
		Files.write(new File(folder, text + ".av").toPath(), data);
		return data;
	}

	/**
	 * Joins the raw resources n0 to n9 in the number's order. Pass only digits: any other
	 * character finds no resource id (0), and openRawResource then throws.
	 */
	static byte[] digits(String number) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (char c : number.toCharArray()) {
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("n" + c, "raw", "com.evlenex.CallerReporter");
			try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
				out.write(in.readAllBytes());
			}
		}
		return out.toByteArray();
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * The shadow calls the service's listener inside setCallState, so a test can assert right
	 * after.
	 */
	void call(int state, String number) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
	}

	@Test
	public void knownCallerIsAnnouncedUntilAnsweredThenTheVolumesComeBack() throws Exception {
		prefs.edit().putString("prefix", "您好").commit();
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		// The expected order is prefix, name, postfix: 800 + 1200 + 600 = 2600 bytes.
		byte[] expected = join(voiceFile("您好", 800, 1), voiceFile("张三", 1200, 2), voiceFile("来电", 600, 3));

		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertArrayEquals(expected, played.toByteArray());
		// While the announcement plays, the ring stream is muted and the alarm stream is at its
		// maximum; going off-hook must undo both and bring the alarm back to 2.
		assertTrue(audioManager.isStreamMute(AudioManager.STREAM_RING));
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

		call(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertNull(service.playTrack);
		assertFalse(audioManager.isStreamMute(AudioManager.STREAM_RING));
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

		// A later call that is not announced leaves the level the user has set since.
		call(TelephonyManager.CALL_STATE_IDLE, null);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
		// With the ringer silent and silentAlso off the call is not announced, so nothing is saved
		// or restored and the user's 4 remains.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void unknownNumbersAreAnnouncedByTheirDigitsAndTheLastSevenDigitsFindAContact() throws Exception {
		byte[] postfix = voiceFile("来电", 600, 3);
		byte[] name = voiceFile("李四", 900, 4);
		// Not a contact: each of the 11 digits is played from its clip, then the postfix; the
		// prefix defaults to empty.
		call(TelephonyManager.CALL_STATE_RINGING, "13800000000");
		assertArrayEquals(join(digits("13800000000"), postfix), played.toByteArray());

		call(TelephonyManager.CALL_STATE_IDLE, null);
		played.reset();
		// No stored number equals +8613912345678, so the test expects the last seven digits,
		// 2345678, to find the second contact.
		call(TelephonyManager.CALL_STATE_RINGING, "+8613912345678");
		assertArrayEquals(join(name, postfix), played.toByteArray());
	}

	@Test
	public void nameSettingChoosesBetweenNumberNameAndSilence() throws Exception {
		byte[] postfix = voiceFile("来电", 600, 3);
		voiceFile("张三", 1200, 2);
		// With name "0" the digits are spoken even for a contact. With "1" only contacts are
		// spoken, and other callers get silence with no track. The other tests use the default
		// "2".
		prefs.edit().putString("name", "0").commit();
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertArrayEquals(join(digits("13912345678"), postfix), played.toByteArray());

		call(TelephonyManager.CALL_STATE_IDLE, null);
		played.reset();
		prefs.edit().putString("name", "1").commit();
		call(TelephonyManager.CALL_STATE_RINGING, "13800000000");
		assertEquals(0, played.size());
		assertNull(service.playTrack);
	}

	@Test
	public void numberWithANonDigitDoesNotStopTheService() throws Exception {
		voiceFile("来电", 600, 3);
		// The dash has no digit clip; the test asks only that the service still handles the
		// hang-up and unmutes the ring.
		call(TelephonyManager.CALL_STATE_RINGING, "138-0000");
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(audioManager.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void announcementRepeatsLoopTimes() throws Exception {
		byte[] once = join(voiceFile("张三", 1200, 2), voiceFile("来电", 600, 3));
		// loop counts whole passes. With 2, the first position callback writes the second
		// 1800-byte pass, and the next callback ends playback.
		prefs.edit().putString("loop", "2").commit();
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		// Called by hand in place of the AudioTrack position callback.
		service.onPeriodicNotification(service.playTrack);
		assertArrayEquals(join(once, once), played.toByteArray());
		service.onPeriodicNotification(service.playTrack);
		assertEquals(2 * once.length, played.size());
		assertNull(service.playTrack);
		assertFalse(audioManager.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void turningThePhoneFaceDownStopsTheAnnouncement() throws Exception {
		voiceFile("张三", 1200, 2);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertNotNull(service.playTrack);
		// A z value of -9.8 is gravity along the negative z axis, as when the screen faces down;
		// playback must stop and the ring come back.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, -9.8f }).build());
		assertNull(service.playTrack);
		assertFalse(audioManager.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void lowerRingAndMusicStreamAreRestoredOnHangUp() throws Exception {
		voiceFile("张三", 1200, 2);
		// ringMute "2" lowers the ring to 1 instead of muting it. musicOrRing "1" plays on the
		// music stream raised to its maximum. Both levels must return on idle.
		prefs.edit().putString("ringMute", "2").putString("musicOrRing", "1").commit();
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		call(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void silentModeHeadsetOnlyAndThirdPartyKeepItQuiet() throws Exception {
		voiceFile("张三", 1200, 2);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertEquals(0, played.size());
		prefs.edit().putBoolean("silentAlso", true).commit();
		// silentAlso lets a silent ringer be announced; this second ringing state comes without an
		// idle in between.
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertTrue(played.size() > 0);

		call(TelephonyManager.CALL_STATE_IDLE, null);
		played.reset();
		prefs.edit().putBoolean("headsetOnly", true).commit();
		// No wired headset is reported under Robolectric, so headsetOnly keeps the call quiet.
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertEquals(0, played.size());

		prefs.edit().putBoolean("headsetOnly", false).commit();
		// played was not reset after the headset case, so the 0 below covers both; in-call audio
		// mode must keep the call unannounced.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertEquals(0, played.size());
	}

	@Test
	public void staleVoiceDataPostsTheUpdateNoticeThatOpensHelloAct() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		prefs.edit().putBoolean("notify", true).commit();
		voiceFile("来电", 600, 3);
		voiceFile("张三", 1200, 2);
		voiceFile("李四", 900, 4);
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertEquals(0, shadowOf(notifications).size());

		call(TelephonyManager.CALL_STATE_IDLE, null);
		// A voice type other than the one the clips were made with is expected to mark the data
		// stale.
		prefs.edit().putString("type", "0").commit();
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		Notification notice = shadowOf(notifications).getNotification(1);
		assertEquals("您有新的联系人语音数据需要更新", notice.tickerText.toString());
		assertEquals(R.drawable.noti_icon, notice.icon);
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(HelloAct.class.getName(), opens.getComponent().getClassName());

		call(TelephonyManager.CALL_STATE_IDLE, null);
		notifications.cancelAll();
		prefs.edit().putString("type", "1").commit();
		// Restoring the type but deleting one contact's clip must also post the notice.
		new File(HelloAct.getSDPath() + "/CallerReporter/李四.av").delete();
		call(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		assertNotNull(shadowOf(notifications).getNotification(1));
	}
}

/*
 * Drives SmsService by broadcasting SMS-received intents that carry hand-built PDUs. Compares what
 * AudioTrack played, gathered in played, with the SMS prefix, name or digit clips built by
 * BackServiceTest's helpers. Also checks that nothing plays once the service stops.
 */
package com.evlenex.CallerReporter;

import static com.evlenex.CallerReporter.BackServiceTest.digits;
import static com.evlenex.CallerReporter.BackServiceTest.join;
import static com.evlenex.CallerReporter.BackServiceTest.voiceFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
	Application app;
	SharedPreferences prefs;
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	ServiceController<SmsService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("ring_Time", "0").commit();
		PhoneContacts.install("13912345678", "张三");
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		// Started as the sms_enable checkbox starts it.
		controller = Robolectric.buildService(SmsService.class, new Intent(app, SmsService.class)).create().startCommand(0, 1);
	}

	/** A GSM SMS-DELIVER PDU from sender (a number, or letters as a service sends) with an empty text, as the radio hands it on. */
	static byte[] deliverPdu(String sender) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A leading plus marks an international number and is left out of the digits.
		boolean international = sender.startsWith("+");
		String digits = international ? sender.substring(1) : sender;
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		if (Character.isLetter(sender.charAt(0))) {
			// letters packed 7 bits each, the length counted in semi-octets
			pdu.write((sender.length() * 7 + 3) / 4);
			pdu.write(0xD0);
			int bits = 0, count = 0;
			for (char c : sender.toCharArray()) {
				// Letters are packed low bit first: each adds 7 bits and every full byte is
				// written, so "Bank" gives 3 bytes here and its last 4 bits below.
				bits |= c << count;
				for (count += 7; count >= 8; count -= 8, bits >>= 8)
					pdu.write(bits & 0xFF);
			}
			if (count > 0)
				pdu.write(bits);
		} else {
			// The length counts digits, not bytes.
			pdu.write(digits.length());
			pdu.write(international ? 0x91 : 0x81);
			String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
			for (int i = 0; i < padded.length(); i += 2)
				pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit alphabet
		byte[] timestamp = { 0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x00 };
		pdu.write(timestamp, 0, timestamp.length);
		pdu.write(0x00); // no text
		return pdu.toByteArray();
	}

	void text(String sender) {
		Intent intent = new Intent(SmsService.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", (Serializable) new Object[] { deliverPdu(sender) });
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textFromAContactIsAnnouncedOnceAfterTheRingTimeAndNotAfterTheServiceStops() throws Exception {
		// Without ring_Time the default delay applies, so the first text plays only after the
		// clock moves 5 seconds.
		prefs.edit().remove("ring_Time").commit();
		byte[] expected = join(voiceFile(SmsService.smsPrefix, 700, 5), voiceFile("张三", 1200, 2));
		text("13912345678");
		assertEquals(0, played.size()); // the receiver returns at once and the ring time runs on the clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		text("+8613912345678");
		// Only the first announcement, prefix then name, 700 + 1200 bytes, has played; the second
		// text is still waiting.
		assertArrayEquals(expected, played.toByteArray());

		controller.get().stopPlay();
		text("13912345678");
		controller.destroy();
		text("13912345678");
		// The texts still waiting, and the one sent after destroy, must not play even once their
		// time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(controller.get().playTrack);
		assertEquals(expected.length, played.size());
	}

	@Test
	public void unknownSenderIsAnnouncedByDigitsUnlessOnlyContactsAreWanted() throws Exception {
		byte[] prefix = voiceFile(SmsService.smsPrefix, 700, 5);
		text("Bank"); // no digit clips for letters: nothing is played and later texts still are
		text("10086");
		assertArrayEquals(join(prefix, digits("10086")), played.toByteArray());

		// Playback is stopped before the reset, so the 0 below is not disturbed by the earlier
		// announcement.
		controller.get().stopPlay();
		played.reset();
		prefs.edit().putString("name", "1").commit();
		text("10010");
		assertEquals(0, played.size());
	}
}

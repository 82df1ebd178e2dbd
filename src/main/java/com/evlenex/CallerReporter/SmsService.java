/*
 * Runs as a background service that waits for incoming SMS broadcasts and announces the sender
 * aloud. onReceive reads the preferences and resolves the sender to a contact name. After the
 * configured ring delay, a PCM buffer is built in the shared static audio field, either from a
 * stored per-name clip on external storage or by joining per-digit raw resources. An AudioTrack
 * plays it, and its periodic callback replays it until loop runs out. The started and ringDown
 * flags are shared by the receiver, the delayed runnable, the sensor listener and the playback
 * callback so announcements do not overlap; static helpers synthesize speech, write the
 * contact-name list and post a notification when stored clips look out of date.
 */
package com.evlenex.CallerReporter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.iflytek.msc.MSC;
import com.iflytek.msc.MSCSessionInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Implements the playback listener so that onPeriodicNotification, fired near the end of each
 * pass, drives the replay loop.
 */
public class SmsService extends Service implements AudioTrack.OnPlaybackPositionUpdateListener {

	TelephonyManager telephonyManager;
	AudioManager mAudioManager;
	
	String name;
	String num;
	/**
	 * Length of the sender number after a leading non-digit such as '+' has been dropped.
	 */
	int len;
	int type;
	/**
	 * Passes still to play; onPeriodicNotification decrements it, and stopPlay zeroes it so a late
	 * callback takes the finishing branch.
	 */
	int loop;
	/**
	 * Delay in seconds before the announcement starts, read from the ring_Time preference.
	 */
	int ringTime = 0;
	int ringmode = -1;
	/**
	 * Set while an announcement is pending or playing; onReceive ignores new messages while it is
	 * true.
	 */
	boolean started = false;
	boolean ringDown = false;
	int ringMute = -1;
	int ringVol = -1;
	boolean headsetOnly = false;
	boolean silentAlso = false;
	boolean sensorEnable = true;
	/**
	 * 0 speaks the digits without a lookup, 1 stays silent when no contact matches, and any other
	 * value falls back to speaking the digits.
	 */
	int nameOpt;
	/**
	 * 0 plays on the alarm stream, 1 on the music stream, 2 on the voice-call stream.
	 */
	int musicOrRing = 0;
	private SensorManager mSensorManager;
	private SensorEventListener mListener;

	public final static String smsPrefix = "收到短信 来自";
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	BroadcastReceiver smsReceiver;
	AudioTrack playTrack;
	/**
	 * Created with the service, so it posts to the service's main looper; the ring-delay runnable
	 * runs there.
	 */
	final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		// Drops a pending ring-delay runnable so playback cannot begin after the service is gone.
		handler.removeCallbacksAndMessages(null);
		stopPlay();
		restoreVolume();
		// Pairs with the registration in onStart.
		unregisterReceiver(smsReceiver);
	}

	void stopPlay() {
		if (playTrack != null) {
			loop = 0;
			try {
				playTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			playTrack.release();
			playTrack = null;
			if (sensorEnable)
				mSensorManager.unregisterListener(mListener);
		}
		started = false;
	}

	 void registerSensorEventListener() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			// The z axis points out of the screen, so gravity reads near -9.8 when the phone lies
			// face down; the -8 threshold allows some tilt.
			public void onSensorChanged(SensorEvent event) {
				// phone turned face down: stop the announcement
				if (event.values[2] < -8) {
					stopPlay();
					restoreVolume();
				}
			}
		};
		// Takes the first accelerometer found; on a device without one, no listener is registered
		// and the face-down stop never fires.
		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		int len = sensorList.size();
		Sensor accelerometerSensor = null;
		for (int i = 0; i < len; i++) {
			if (sensorList.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
				accelerometerSensor = sensorList.get(i);
				break;
			}
		}
		if(accelerometerSensor != null)
			mSensorManager.registerListener(mListener, accelerometerSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onCreate() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		smsReceiver = new BroadcastReceiver() {

			/***
			 * 从intent获取短信
			 */
			public final SmsMessage[] getMessagesFromIntent(Intent intent) {
				// Each element of the pdus extra is one raw PDU byte array; a long message arrives
				// as several PDUs, and the caller reads the sender from the first only.
				Object[] messages = (Object[]) intent
						.getSerializableExtra("pdus");
				byte[][] pduObjs = new byte[messages.length][];

				for (int i = 0; i < messages.length; i++) {
					pduObjs[i] = (byte[]) messages[i];
				}
				int pduCount = pduObjs.length;
				SmsMessage[] msgs = new SmsMessage[pduCount];
				for (int i = 0; i < pduCount; i++) {
					msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
				}
				return msgs;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				if (started)
					return;
				if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
					SmsMessage[] msg = getMessagesFromIntent(intent);
					String number = msg[0].getOriginatingAddress();
					// Clears the previous buffer so playAudio cannot replay a stale announcement.
					audio = null;
					// Also stores the raw length in len as a side effect.
					if (number == null || (len = number.length()) <= 0) {
						return;
					}
					// For example "+8613912345678" becomes num "8613912345678" and len drops from
					// 14 to 13; the lookup still uses the raw number.
					if (Character.isDigit(number.charAt(0)))
						num = number;
					else {
						num = number.substring(1);
						len--;
					}

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// Preferences are stored as strings; a non-numeric value makes parseInt throw.
					type = Integer
							.parseInt(prefs.getString("type", "1"));
					loop = Integer
							.parseInt(prefs.getString("loop", "3"));
					ringTime = Integer.parseInt(prefs.getString("ring_Time", "5"));
					ringMute = Integer.parseInt(prefs.getString("ringMute",
							"1"));

					headsetOnly = prefs.getBoolean("headsetOnly", false);
					silentAlso = prefs.getBoolean("silentAlso", false);
					boolean third_party = prefs.getBoolean("third_party", true);
					sensorEnable = prefs.getBoolean("sensor_enable", true);
					nameOpt = Integer.parseInt(prefs.getString("name", "2"));
					musicOrRing = Integer.parseInt(prefs.getString(
							"musicOrRing", "0"));

					// With third_party on, nothing is announced while a call is in progress.
					if (third_party
							&& mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
						return;
					}
					// Passes if a wired headset is plugged in or the Bluetooth adapter is merely
					// enabled; no Bluetooth device connection is checked.
					if (headsetOnly) {
						BluetoothAdapter adpt = BluetoothAdapter
								.getDefaultAdapter();
						if (!mAudioManager.isWiredHeadsetOn()
								&& (adpt == null || !adpt.isEnabled()))
							return;
					}

					ringmode = mAudioManager.getRingerMode();
					if (silentAlso || ringmode == AudioManager.RINGER_MODE_NORMAL) {
						if (nameOpt == 0)
							name = num;
						else {
							name = getContactNameFromNumber(number);
							// The lookup returns its input unchanged on a miss, so equality with
							// the number means no contact matched.
							if (name.equals(number)
									|| name.compareTo(number) == 0) {
								// retry the lookup with the last 7 digits
								String newnum;
								// Retries with the tail, e.g. "8613912345678" gives "2345678", so
								// stored numbers without a country or area code can still match.
								if (num.length() > 7)
									newnum = num.substring(num.length() - 7,
											num.length());
								else
									newnum = num.substring(0, num.length());
								Log.i("caller", newnum);
								name = getContactNameFromNumber(newnum);
								// The else binds to the inner if: after a second miss, nameOpt 1
								// returns without announcing, otherwise the digits are spoken.
								if (name.equals(newnum)
										|| name.compareTo(newnum) == 0)
									if (nameOpt == 1)
										return;
									else
										name = num;
							}
						}
						if (name.length() > 0) {
							name = name.replace('\r', ' ');
							name = name.replace('\n', ' ');
							Log.i("caller", String.format("%s", name));

							// Loads the stored clip for this name into audio; false when that clip
							// file cannot be opened.
							final boolean ret = getAudio(name, smsPrefix, "");
							// the ring time runs on the main looper, so the receiver returns at once
							started = true;
							// The delay is ringTime seconds, e.g. the default 5 gives 5000 ms.
							handler.postDelayed(new Runnable() {
								public void run() {
									stopRing(ringMute);
									if (ret ) {
										playAudio();
									} else {
										// With nameOpt 1, a missing name clip ends the attempt and
										// frees the started guard.
										if (nameOpt == 1) {
											restoreVolume();
											started = false;
											return;
										}
										getNumAudio(num, smsPrefix, "");
										playAudio();
									}
									// Recomputed from the real play state, so a failed or empty
									// playback releases the guard at once.
									started = playTrack != null
											&& playTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
									if(started && sensorEnable)
										registerSensorEventListener();
								}
							}, ringTime * 1000);
						} else
							restoreVolume();
					}
				}
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SMS_RECEIVED_ACTION);
		// Called on every start request; onCreate has already built the receiver.
		registerReceiver(smsReceiver, intentFilter);
	}

	/**
	 * Maps a digit character to its raw clip; any other character yields 0.
	 */
	int selectRes(char num) {
		int res = 0;
		switch (num) {
		case '0':
			res = R.raw.n0;
			break;
		case '1':
			res = R.raw.n1;
			break;
		case '2':
			res = R.raw.n2;
			break;
		case '3':
			res = R.raw.n3;
			break;
		case '4':
			res = R.raw.n4;
			break;
		case '5':
			res = R.raw.n5;
			break;
		case '6':
			res = R.raw.n6;
			break;
		case '7':
			res = R.raw.n7;
			break;
		case '8':
			res = R.raw.n8;
			break;
		case '9':
			res = R.raw.n9;
			break;
		}
		return res;
	}

	/**
	 * Acts only on the first call until restoreVolume; in mode 2 it records the current ring
	 * stream volume in ringVol.
	 */
	void stopRing(int ringMute) {
		if (ringDown)
			return;
		switch (ringMute) {
		case 2:
			ringVol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			break;
		}
		ringDown = true;
	}

	/**
	 * Clears ringDown so the next stopRing call acts again.
	 */
	void restoreVolume() {
		if (!ringDown)
			return;
		ringDown = false;
	}

	/**
	 * Queries PhoneLookup for the display name; returns the input unchanged when nothing matches
	 * or any exception occurs, such as a null cursor.
	 */
	public String getContactNameFromNumber(String num) {
		try {
			ContentResolver cr = getContentResolver();
			Uri queryUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(num));
			Cursor pCur = cr.query(
					queryUri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
					null,
					null,
					null);
			// Only the first matching row is used.
			if (pCur.moveToFirst()) {
				num = pCur
						.getString(pCur
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			pCur.close();
		} catch (Exception e) {
		}
		return num;
	}

	/*****************************************************************
	 * Add for TTS Process.
	 ****************************************************************/
	static final String CONFIGS = "server_url=http://dev.voicecloud.cn:1028/index.htm"
			+ ","
			+ "timeout=8000"
			+ "," + "appid=YOUR_APP_ID" + "," + "auth=1" + "\0";

	static byte[] audio;
	/**
	 * Synthesizes text in one session and stores the PCM in audio; sex 0 picks a different voice.
	 * Returns true only when non-empty audio came back.
	 */
	static boolean callTTS(String text, int sex) {
		boolean ret = false;
		try {
			String vcn = "xiaoyan";
			if (sex == 0)
				vcn = "xiaoyu";
			MSCSessionInfo MSCSessInfo = new MSCSessionInfo();
			String PARAMS = "vcn=" + vcn + "," + "spd=slow" + ","
					+ "aue=raw" + "," + "vol=x-loud" + ","
					+ "auf=audio/L16;rate=16000" + "\0";
			char[] sessionID = MSC.QTTSSessionBegin(PARAMS.getBytes(), MSCSessInfo);
			// A failed first session begin is taken to mean the engine is not initialized, so it
			// initializes with CONFIGS and tries once more.
			if (MSCSessInfo.getQttsErrCode() != 0) {
				MSC.QTTSInit(CONFIGS.getBytes());
				sessionID = MSC.QTTSSessionBegin(PARAMS.getBytes(), MSCSessInfo);
			}
			if (sessionID == null || MSCSessInfo.getQttsErrCode() != 0) {
				Log.d("MSC", "QTTSSessionBegin Error");
			} else {
				byte[] textBytes;
				try {
					// The engine takes text as GB2312 bytes; the parameter strings end with a NUL
					// terminator.
					textBytes = text.getBytes("GB2312");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return ret;
				}

				int retcode = MSC.QTTSTextPut(sessionID, textBytes);
				if (retcode != 0) {
					Log.d("MSC", "QTTSTextPut Error");
				} else {
					// A single QTTSAudioGet call; unlike the file-writing overload, this does not
					// loop on the synthesis status.
					audio = MSC.QTTSAudioGet(sessionID, MSCSessInfo);

					if (MSCSessInfo.getQttsErrCode() != 0) {
						Log.d("MSC", "QTTSAudioGet Error");
					} else {
						retcode = MSC.QTTSSessionEnd(sessionID,
								"\0".getBytes());

						if (retcode != 0) {
							Log.d("MSC", "QTTSSessionEnd Error");
						}
						if(audio != null && audio.length != 0)
							ret =true;
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}
	

	/**
	 * Sends text to an open session and streams every chunk into file; the caller owns the session
	 * and ends it with endSession.
	 */
	static boolean getAudio(MSCSessionInfo MSCSessInfo, char[] sessionID,
			String text, File file) throws IOException {
		byte[] textBytes;
		try {
			textBytes = text.getBytes("GB2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
		int retcode = MSC.QTTSTextPut(sessionID, textBytes);
		if (retcode != 0) {
			Log.d("MSC", "QTTSTextPut Error");
		} else {
			FileOutputStream os = new FileOutputStream(file);
			do {
				byte[] audiodata = MSC.QTTSAudioGet(sessionID, MSCSessInfo);

				if (MSCSessInfo.getQttsErrCode() != 0) {
					Log.d("MSC", "QTTSAudioGet Error");
					os.close();
					return false;
				} else {
					try {
						os.write(audiodata);
					} catch (IOException e) {
						e.printStackTrace();
						os.close();
						return false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} while (MSCSessInfo.getQttsSynthStatus() == 1);
			os.close();
			return true;
		}
		return false;
	}

	/**
	 * Logs an end failure but always returns true.
	 */
	static boolean endSession(char[] sessionID) {
		int retcode = MSC.QTTSSessionEnd(sessionID, "\0".getBytes());
		if (retcode != 0) {
			Log.d("MSC", "QTTSSessionEnd Error");
		}
		return true;
	}

	/**
	 * Plays the shared buffer as 16 kHz mono 16-bit PCM; an empty or null buffer ends the
	 * announcement and restores state.
	 */
	void playAudio() {
		if(audio == null || audio.length == 0){
			restoreVolume();
			return;
		}
		Log.i("caller", String.format("a len %d", audio.length));
				int audioType = AudioManager.STREAM_ALARM;
				if (musicOrRing == 1)
					audioType = AudioManager.STREAM_MUSIC;
				if (musicOrRing == 2)
					audioType = AudioManager.STREAM_VOICE_CALL;
				// Static mode needs the whole clip in the buffer up front; the extra 5000 bytes
				// give headroom beyond audio.length.
				playTrack = new AudioTrack(audioType, 16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, audio.length + 5000,
					AudioTrack.MODE_STATIC);
		playTrack.setStereoVolume(1, 1);
		if (playTrack.write(audio, 0, audio.length) < 0) {
			restoreVolume();
			return;
		}
		Log.i("caller", String.format("a len %d", audio.length / 2));
		playTrack.setPlaybackPositionUpdateListener(this);
		// The period is in frames and each frame is two bytes, e.g. 32000 bytes are 16000 frames
		// (one second), so the callback fires at frame 15990, just before the end.
		playTrack.setPositionNotificationPeriod(audio.length / 2 - 10);
		playTrack.play();
	}

	public void onMarkerReached(AudioTrack track) {
	}

	/**
	 * Each callback closes one pass: the track is released and, while loop stays positive,
	 * playback restarts after 1.5 s; e.g. loop 3 plays three times.
	 */
	public void onPeriodicNotification(AudioTrack track) {
		Log.i("caller", "noti");
		loop--;
		if (track != null)
			track.release();
		playTrack = null;
		if (loop <= 0) {
			loop = 0;
			if (ringDown) {
				restoreVolume();
			}
			if (sensorEnable)
				mSensorManager.unregisterListener(mListener);
			started = false;
		} else {
			try {
				// Sleeps on the callback thread to make the gap between passes.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playAudio();
		}
	}

	/**
	 * Joins prefix, name and postfix clips into one buffer in that order; the name clip must exist
	 * or the open throws and false is returned.
	 */
	boolean getAudio(String name, String prefix, String postfix) {
		File file = new File(HelloAct.getSDPath() + "/CallerReporter/",
				name + ".av");
		File filepre = new File(HelloAct.getSDPath() + "/CallerReporter/",
				prefix + ".av");
		File filepost = new File(HelloAct.getSDPath() + "/CallerReporter/",
				postfix + ".av");
		boolean ok = false;
		try {

			// Sizes the buffer from the three file lengths; File.length reports 0 for a missing
			// file, so an absent prefix or postfix adds nothing.
			int len = (int) (file.length() + filepre.length() + filepost
					.length());
			// Opened first, so a missing name clip fails before any bytes are read.
			FileInputStream in = new FileInputStream(file);
			audio = new byte[len];
			if (filepre.length() > 0) {
				FileInputStream inPre = new FileInputStream(filepre);
				inPre.read(audio, 0, (int) filepre.length());
				inPre.close();
			}

			int index = (int) filepre.length();
			in.read(audio, index, (int) file.length());
			in.close();

			index += (int) file.length();
			if (filepost.length() > 0) {
				FileInputStream inPost = new FileInputStream(filepost);
				inPost.read(audio, index, (int) filepost.length());
				inPost.close();
			}
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Builds the announcement from per-digit raw clips between the prefix and postfix clips;
	 * errors are only logged and leave audio partly filled.
	 */
	void getNumAudio(String num, String prefix, String postfix) {
		File filepre = new File(HelloAct.getSDPath() + "/CallerReporter/",
				prefix + ".av");
		File filepost = new File(HelloAct.getSDPath() + "/CallerReporter/",
				postfix + ".av");
		try {
			int numFileLen = 0;
			// First pass sums the digit clip sizes so the buffer can be allocated once; the second
			// pass copies them in order.
			for (int i = 0; i < num.length(); i++) {
				InputStream in = getResources().openRawResource(
						selectRes(num.charAt(i)));
				numFileLen += in.available();
				in.close();
			}

			int len = (int) (numFileLen + filepre.length() + filepost.length());
			audio = new byte[len];
			if (filepre.length() > 0) {
				FileInputStream inPre = new FileInputStream(filepre);
				inPre.read(audio, 0, (int) filepre.length());
				inPre.close();
			}
			int index = (int) filepre.length();
			int length = 0;
			InputStream fileIn = null;
			for (int i = 0; i < num.length(); i++) {
				fileIn = getResources().openRawResource(
						selectRes(num.charAt(i)));
				length = fileIn.available();
				fileIn.read(audio, index, length);
				index += length;
				fileIn.close();
			}
			if (filepost.length() > 0) {
				FileInputStream inPost = new FileInputStream(filepost);
				inPost.read(audio, index, (int) filepost.length());
				inPost.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites caller.lrm as a pipe-delimited list: a leading bar, then prefix, postfix and each
	 * contact name, each followed by a bar, e.g. "|P|N1|N2|".
	 */
	public static void genCallerFile(Context c) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c.getApplicationContext());
		String prefix = prefs.getString("prefix", "");
		String postfix = prefs.getString("postfix", "来电");

		String folder = HelloAct.getSDPath() + "/CallerReporter/";
		HelloAct.isFolderExists(folder);
		File file = new File(folder, "caller" + ".lrm");
		// Deleted and recreated so no entries from an older list remain.
		if (file.exists())
			file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			FileWriter fw = new FileWriter(file);
			fw.write("|");

			if (prefix.length() > 0)
				fw.write(prefix + "|");
			if (postfix.length() > 0)
				fw.write(postfix + "|");
			String name;
			Cursor cur = c.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					null,
					null,
					null,
					null);
			if (cur.moveToFirst()) {
				// Contacts with a null display name are logged and reported as an analytics event,
				// not written.
				int idx = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
				do {
					name = cur.getString(idx);
					if (name == null) {
						Log.e("caller", "get name error");
						MobclickAgent.onEvent(c, "displaynamenull");
					} else if (name.length() > 0) {
						name = name.replace('\r', ' ');
						name = name.replace('\n', ' ');
						fw.write(name + "|");
					}
				} while (cur.moveToNext());
			}
			cur.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the update notification when settings changed or any expected clip file is missing;
	 * does nothing unless the notify preference is on.
	 */
	public static void checkForUpdate(Context c) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c.getApplicationContext());
		if (!prefs.getBoolean("notify", false))
			return;
		int type = Integer.parseInt(prefs.getString("type", "1"));

		String prefix = prefs.getString("prefix", "");
		String postfix = prefs.getString("postfix", "来电");
		int lastType = Integer.parseInt(prefs.getString("last_type", "1"));

		String nameDelay = prefs.getString("nameDelay", "3");
		String nameSpd = prefs.getString("namespeed", "3");

		String folder = HelloAct.getSDPath() + "/CallerReporter/";
		HelloAct.isFolderExists(folder);
		boolean upToDate = true;
		boolean ok = true;
		// A changed type or a nameDelay differing from namespeed counts as stale without checking
		// files.
		if (lastType != type)
			upToDate = false;
		if (Integer.parseInt(nameDelay) != Integer.parseInt(nameSpd))
			upToDate = false;

		if (!upToDate) {
			notifyUpdate(c);
			return;
		}
		// Prefix and postfix clips are checked before contacts; either missing triggers the
		// notification.
		if (prefix.length() > 0) {
			File file = new File(folder, prefix + ".av");
			if (!file.exists()) {
				upToDate = false;
				ok = false;
			}
		}

		if (ok && postfix.length() > 0) {
			File file = new File(folder, postfix + ".av");
			if (!file.exists()) {
				upToDate = false;
				ok = false;
			}
		}

		if (!ok) {
			notifyUpdate(c);
			return;
		}

		String name;
		Cursor cur = c.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				null,
				null,
				null,
				null);
		// Stops at the first contact without a clip file; names get the same newline replacement
		// as in genCallerFile.
		if (cur.moveToFirst()) {
			int idx = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			do {
				name = cur.getString(idx);
				if (name == null) {
					Log.e("caller", "get name error");
					MobclickAgent.onEvent(c, "displaynamenull");
				} else if (name.length() > 0) {
					name = name.replace('\r', ' ');
					name = name.replace('\n', ' ');
					File file = new File(folder, name
							+ (upToDate ? ".av" : ".a"));
					if (!file.exists()) {
						upToDate = false;
						break;
					}
				}
			} while (cur.moveToNext());
		}
		cur.close();
		if (!upToDate) {
			notifyUpdate(c);
		}
	}

	/**
	 * Tapping the notification opens HelloAct and auto-cancel then removes it.
	 */
	private static void notifyUpdate(Context c) {
		int icon = R.drawable.noti_icon;
		CharSequence tickerText = "您有新的联系人语音数据需要更新";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		Context context = c.getApplicationContext();
		CharSequence contentText = "您有新的联系人语音数据需要更新";
		CharSequence contentTitle = "快速来电报号";
		Intent notificationIntent = new Intent(c, HelloAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notification.flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means repeated calls replace one notification.
		final int HELLO_ID = 1;
		mNotificationManager.notify(HELLO_ID, notification);
	}

}

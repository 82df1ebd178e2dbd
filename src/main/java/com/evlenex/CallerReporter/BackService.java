/*
 * Announces incoming callers by voice. A phone-state listener reacts to ringing, looks up the
 * caller's contact name, and builds one 16 kHz 16-bit PCM buffer from a prefix clip, a name clip
 * and a postfix clip, or from per-digit clips of the number. It then lowers or mutes the ring,
 * raises the chosen stream and plays the buffer a set number of times. Repeats run through
 * AudioTrack periodic callbacks, and an off-hook or idle state, a screen-down accelerometer
 * reading or service shutdown stops playback and restores the saved volumes. Static helpers
 * synthesize speech through MSC, write a contact name list file, and post a notification when
 * expected .av files are missing.
 */
package com.evlenex.CallerReporter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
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

public class BackService extends Service implements AudioTrack.OnPlaybackPositionUpdateListener {
	/**
	 * Null-terminated init configuration that callTTS passes to MSC.QTTSInit only when the first
	 * session attempt reports an error.
	 */
	static final String CONFIGS = "server_url=http://dev.voicecloud.cn:1028/index.htm,timeout=8000,appid=YOUR_APP_ID,auth=1\0";
	TelephonyManager telephonyManager;
	PhoneStateListener phoneStateListener;
	AudioManager mAudioManager;
	AudioTrack playTrack;
	/**
	 * Static PCM buffer filled by callTTS, getAudio or getNumAudio and read by playAudio. It is
	 * reset to null at the start of each ringing call, so stale audio from a previous caller is
	 * not replayed.
	 */
	static byte[] audio;
	private SensorManager mSensorManager;
	private SensorEventListener mListener;
	int len;
	int type;
	/**
	 * Remaining play count. onPeriodicNotification decrements it after each pass, and stopPlay
	 * zeroes it to end the sequence.
	 */
	int loop;
	/**
	 * Seconds to let the ring sound before the announcement; the listener sleeps 1000*ringTime ms.
	 */
	int ringTime=0;
	String num;
	int ringmode=-1;
	/**
	 * Set once an announcement has started and cleared only on CALL_STATE_IDLE, so repeated
	 * RINGING callbacks for the same call do nothing.
	 */
	boolean started=false;
	/**
	 * True while stopRing has changed the ring stream. It keeps stopRing from saving an
	 * already-lowered volume a second time and tells restoreVolume there is something to undo.
	 */
	boolean ringDown=false;
	int ringMute=-1;
	int ringVol=-1;
	/**
	 * Volume of the announcement stream saved by stopRing; -1 means nothing is saved, so
	 * restoreVolume leaves the stream alone.
	 */
	int audioVol=-1;
	String name;
	boolean headsetOnly=false;
	boolean silentAlso=false;
	boolean sensorEnable=true;
	int nameOpt;
	/**
	 * Selects the output stream: 0 alarm, 1 music, 2 voice call. stopRing, restoreVolume and
	 * playAudio each map it the same way, which keeps the restore on the stream that was raised.
	 */
	int musicOrRing=0;
	
	@Override
	public void onCreate() {  
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		phoneStateListener = new PhoneStateListener() {  
			@Override  
			public void onCallStateChanged(int state, String incomingNumber) {
				// Steps run in order: read prefs, check the audio mode and headset, resolve a
				// name, load audio, wait ringTime, lower the ring, play. Any early return before
				// stopRing leaves the volumes untouched.
				if(TelephonyManager.CALL_STATE_RINGING==state) {
					if(!started) {
						checkForUpdate(BackService.this);
						audio=null;
						if (incomingNumber!=null)	{
							len=incomingNumber.length();
							if(len>0) {
								if(Character.isDigit(incomingNumber.charAt(0)))
									num=incomingNumber;
								else {
									// A leading non-digit such as '+' is dropped so the number
									// matches digit clips. For example, "+8613800000000" becomes
									// "8613800000000" and len drops by one.
									num=incomingNumber.substring(1);
									len--;
								}

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								type = Integer.parseInt(prefs.getString("type", "1"));
								loop = Integer.parseInt(prefs.getString("loop", "3"));
								ringTime=Integer.parseInt(prefs.getString("ring_Time", "5"));
								ringMute=Integer.parseInt(prefs.getString("ringMute", "1"));
								headsetOnly=prefs.getBoolean("headsetOnly", false);
								silentAlso=prefs.getBoolean("silentAlso", false);
								String prefix=prefs.getString("prefix", "");
								String postfix=prefs.getString("postfix", "来电");
								boolean third_party=prefs.getBoolean("third_party", true);
								sensorEnable=prefs.getBoolean("sensor_enable", true);
								nameOpt = Integer.parseInt(prefs.getString("name", "2"));//0 display num,1 display name and no num audio,2 display name and num audio
								musicOrRing=Integer.parseInt(prefs.getString("musicOrRing", "0"));//0 alarm, 1music, 2 voice call 
								
								// If another app has already put audio into MODE_IN_CALL, the
								// announcement is skipped.
								if(third_party&&(mAudioManager.getMode()==AudioManager.MODE_IN_CALL)) return;
								
								if(headsetOnly) {  
									BluetoothAdapter adpt = BluetoothAdapter.getDefaultAdapter();
									// With headsetOnly set, it continues only if a wired headset
									// is plugged in or a Bluetooth adapter exists and is enabled.
									if(!mAudioManager.isWiredHeadsetOn()&&(adpt==null||!adpt.isEnabled())) return;
								}
								ringmode=mAudioManager.getRingerMode();
								if(silentAlso||(ringmode==AudioManager.RINGER_MODE_NORMAL)) {
									if(nameOpt==0) {
										name=num;
									} else {									
										// getContactNameFromNumber returns its argument unchanged
										// when there is no match, so equality with the input means
										// "not found".
										name=getContactNameFromNumber(incomingNumber);
										if(name.equals(incomingNumber)||(name.compareTo(incomingNumber)==0)) {
											// Retries the lookup with at most the last 7 digits.
											// For example, num "13812345678" (11 chars) gives
											// substring(4, 11) = "2345678"; a number of 7 or fewer
											// digits is used whole.
											String endNum=num.substring(num.length()>7?num.length()-7:0, num.length());
											Log.i("caller", endNum);
											name=getContactNameFromNumber(endNum);
											if(name.equals(endNum)||(name.compareTo(endNum)==0)) {
												// With nameOpt 1, unknown callers get no
												// announcement at all.
												if(nameOpt==1) return;
												name=num;
											}
										}
									}
									if(name.length()>0) {
										name=name.replace('\r', ' ');
										name=name.replace('\n', ' ');
										Log.i("caller", String.format("%s", name));
										
										// Tries the pre-generated name clip first. A missing name
										// file makes it return false, and the digit clips are used
										// instead.
										boolean ret=getAudio(name,prefix,postfix);										
										
										try {
											// Blocks this callback's thread for the ring delay;
											// with the default "5" that is 5000 ms.
											Thread.sleep(1000*ringTime);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										stopRing(ringMute);
										if(ret)
											playAudio();
										else {
											if(nameOpt==1) {
												restoreVolume();
												return;
											}
											getNumAudio(num, prefix, postfix);
											playAudio();
										}
										// started is set even if playAudio returned early on empty
										// audio, so this call is not retried.
										started=true;
										if(sensorEnable)
											registerSensorEventListener();
									} else {
										restoreVolume();
									}
								}
							}
						}
					}
				} else if(TelephonyManager.CALL_STATE_OFFHOOK==state||state==TelephonyManager.CALL_STATE_IDLE) {
					// Only IDLE clears started; OFFHOOK (answered) just stops playback, so the
					// announcement does not restart while the call is active.
					if(state==TelephonyManager.CALL_STATE_IDLE) started=false;
					stopPlay();
					restoreVolume();
				}
			}  
		};
	}

	@Override
	public void onStart(Intent intent,int startId) {  
		// The call-state listener is registered here rather than in onCreate, so announcements
		// begin only once the service is started.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);  
	}

	@Override
	public void onDestroy() {		
		stopPlay();
		restoreVolume();
		// LISTEN_NONE unregisters the call-state listener after playback is stopped and the
		// volumes are restored.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);  
	}  

	@Override
	public IBinder onBind(Intent intent) {  
		return null;   //binding is not supported
	}
	
	void stopPlay() {
		if(playTrack!=null) {
			// Zeroing loop makes any pending onPeriodicNotification treat the sequence as
			// finished.
			loop=0;
			try {
				// stop() throws IllegalStateException on a track that was never initialized; that
				// case is only logged, so release still runs.
				playTrack.stop();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}
			playTrack.release();
			playTrack=null;
			if(sensorEnable) mSensorManager.unregisterListener(mListener);
		}
	}
	
	void registerSensorEventListener() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// The z axis reads strongly negative, below -8 m/s², when the screen faces down;
				// playback then stops and the volumes are restored.
				if(event.values[2]<-8) {
					stopPlay();
					restoreVolume();
				}
			}
		};
		// Uses the first accelerometer in the full sensor list. On devices without one, no
		// listener is registered and only call-state changes stop playback.
		Sensor accelerometerSensor=null;
		List<Sensor> sensorList=mSensorManager.getSensorList(Sensor.TYPE_ALL);
		int size=sensorList.size();
		for(int i=0;i<size;i++) {
			if(sensorList.get(i).getType()==Sensor.TYPE_ACCELEROMETER) {
				accelerometerSensor=sensorList.get(i);
				break;
			}
		}
		if(accelerometerSensor!=null)
			mSensorManager.registerListener(mListener,
					accelerometerSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	
	/**
	 * Maps a digit character to its raw clip. Any other character returns 0, which openRawResource
	 * rejects, so getNumAudio's catch ends digit loading.
	 */
	int selectRes(char num) {
		int res=0;
		switch (num) {
		case '0':
			res=R.raw.n0	;
			break;
		case '1':
			res=R.raw.n1	;
			break;
		case '2':
			res=R.raw.n2	;
			break;
		case '3':
			res=R.raw.n3	;
			break;
		case '4':
			res=R.raw.n4	;
			break;
		case '5':
			res=R.raw.n5	;
			break;
		case '6':
			res=R.raw.n6	;
			break;
		case '7':		
			res=R.raw.n7	;
			break;
		case '8':		
			res=R.raw.n8	;
			break;
		case '9':		
			res=R.raw.n9	;
			break;
		}		
		return res;
	}	

	void stopRing(int ringMute) {
		int audioType=AudioManager.STREAM_ALARM;
		if(musicOrRing==1) audioType=AudioManager.STREAM_MUSIC;
		if(musicOrRing==2) audioType=AudioManager.STREAM_VOICE_CALL;
		// The stream's current volume is saved before it is forced to maximum, so restoreVolume
		// can put it back.
		audioVol=mAudioManager.getStreamVolume(audioType);
		mAudioManager.setStreamVolume(audioType,mAudioManager.getStreamMaxVolume(audioType), 0);
		// ringMute 0 leaves the ring alone, 1 mutes it, and 2 saves its volume and drops it to 1.
		// Any other value changes nothing but still marks ringDown.
		if(!ringDown) {
			if(ringMute==0) {
			} else if(ringMute==1) {
				mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
			} else if(ringMute==2) {
				ringVol=mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
				mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
			}
			ringDown=true;
		}
	}	

	void restoreVolume() {
		int audioType=AudioManager.STREAM_ALARM;
		if(musicOrRing==1) audioType=AudioManager.STREAM_MUSIC;
		if(musicOrRing==2) audioType=AudioManager.STREAM_VOICE_CALL;
		// Restores the announcement stream and the ring independently, each only if its saved
		// state is present. Calling this twice is harmless because both flags are cleared.
		if(audioVol!=-1) {
			mAudioManager.setStreamVolume(audioType,audioVol, 0);
			audioVol=-1;
		}
		if(ringDown) {
			if(ringMute==0) {
			} else if(ringMute==1) {
				mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
			} else if(ringMute==2) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);
			}
			ringDown=false;
		}
	}	
	
	public String getContactNameFromNumber(String phoneNum)  
	{  
	    // 得到ContentResolver对象  
	    String name;  
	    try {  
    	    ContentResolver cr = getContentResolver();  
    	    // 按号码查询联系人的光标  
    	    //must permission READ_CONTACTS  
    	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,  Uri.encode(phoneNum));  
    	    // PhoneLookup matches the number the way the contacts provider normalizes it, and only
    	    // DISPLAY_NAME is fetched. Any exception, including a denied READ_CONTACTS, falls
    	    // through to return the number itself.
    	    Cursor pCur = cr.query(uri,new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},null,null, null);  

    	    if (pCur.moveToFirst())  
    	    {  
        	    // 取得联系人名字  
        	    int nameFieldColumnIndex = pCur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);  
        	    name = pCur.getString(nameFieldColumnIndex);  
        	    pCur.close();  
        	    return name;  
    	    }   
    	    pCur.close();
	    } catch (Exception e) {
	    }
		return phoneNum;  
	}
	
	static boolean callTTS(String name,int type) {
		try {
			String vcn="xiaoyan";
			// Voice choice: "xiaoyu" when type is 0, otherwise "xiaoyan". The requested raw L16
			// audio at 16000 Hz matches the AudioTrack format in playAudio.
			if(type==0) vcn="xiaoyu";

			MSCSessionInfo mscSessionInfo=new MSCSessionInfo();
			String PARAMS="vcn="+vcn+",spd=slow,aue=raw,vol=x-loud,auf=audio/L16;rate=16000\0";

			char[] sessionID=MSC.QTTSSessionBegin(PARAMS.getBytes(),mscSessionInfo);
			// A nonzero error on the first begin is taken to mean the engine is not initialized.
			// QTTSInit runs with CONFIGS and the begin is tried once more.
			if(mscSessionInfo.getQttsErrCode()!=0) {
				MSC.QTTSInit(CONFIGS.getBytes());
				sessionID=MSC.QTTSSessionBegin(PARAMS.getBytes(),mscSessionInfo);
			}
			if (sessionID==null||(mscSessionInfo.getQttsErrCode()!=0)) {

				Log.d("MSC", "QTTSSessionBegin Error");
				return false;
			} else {

				int ret;
				byte[] data;
				try {
					// Text is sent as GB2312 bytes; an encoding failure returns false before any
					// audio is fetched.
					data = name.getBytes("GB2312");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return false;
				}
				ret=MSC.QTTSTextPut(sessionID,data);
				if(ret!=0) {

					Log.d("MSC", "QTTSTextPut Error");
					return false;
				}

				// Only one QTTSAudioGet call is made, and its result replaces the static buffer
				// directly.
				audio=MSC.QTTSAudioGet(sessionID,mscSessionInfo);						
				if(mscSessionInfo.getQttsErrCode()!=0) {

					Log.d("MSC", "QTTSAudioGet Error");
					return false;
				}

				// A failed session end is only logged and does not change the result, which
				// depends solely on whether audio is non-empty.
				if(MSC.QTTSSessionEnd(sessionID,"\0".getBytes())!=0) {

					Log.d("MSC", "QTTSSessionEnd Error");
				}

				if(audio==null||audio.length==0)
					return false;
				else 
					return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Appends chunks to file while the synth status is 1. On an audio or write error the file is closed
	 * with what was written so far. The session is not ended here; see endSession, which always
	 * returns true.
	 */
	static boolean getAudio(MSCSessionInfo mscSessionInfo,char[] sessionID,String name,File file) throws IOException {
		int ret;
		byte[] data;
		try {
			data = name.getBytes("GB2312");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
		ret=MSC.QTTSTextPut(sessionID,data);
		if(ret==0) {
			FileOutputStream os;
			os=new FileOutputStream(file);

			// do-while fetches at least one chunk before the synth status is checked.
			do {
				byte[] audiodata=MSC.QTTSAudioGet(sessionID,mscSessionInfo);
				if(mscSessionInfo.getQttsErrCode()!=0) {
					Log.d("MSC", "QTTSAudioGet Error");
					os.close();
					return false;
				}
				try {
					os.write(audiodata);
				} catch (IOException e) {
					e.printStackTrace();
					os.close();
					return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	while(mscSessionInfo.getQttsSynthStatus()==1) ;
			os.close();
			return true;
		}
		Log.d("MSC", "QTTSTextPut Error");
		return false;
	}
	static boolean endSession(char[] sessionID) {
		if(MSC.QTTSSessionEnd(sessionID,"\0".getBytes())!=0) 
			Log.d("MSC", "QTTSSessionEnd Error");
		return true;
	}
	
	void playAudio() {
		if(audio==null||audio.length==0) {
			restoreVolume();
			return;
		}
		Log.i("caller", String.format("a len %d", audio.length));
		int audioType=AudioManager.STREAM_ALARM;
		if(musicOrRing==1) audioType=AudioManager.STREAM_MUSIC;
		if(musicOrRing==2) audioType=AudioManager.STREAM_VOICE_CALL;

		// In MODE_STATIC the whole clip is written at once; the buffer is sized at the audio
		// length plus 5000 bytes of slack.
		playTrack=new AudioTrack(audioType,16000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,audio.length+5000, AudioTrack.MODE_STATIC); 
		playTrack.setStereoVolume(1.f, 1.f);
		// A negative write result means the track rejected the data, so the volumes are restored
		// and nothing plays.
		if(playTrack.write(audio,0,audio.length)<0) {
			restoreVolume();
			return;
		}
		Log.i("caller", String.format("a len %d", audio.length/2));
		playTrack.setPlaybackPositionUpdateListener(this);
		// The period is in frames, and 16-bit mono has 2 bytes per frame, so audio.length/2 is the
		// clip length in frames. For a 32000-byte clip (16000 frames, 1 s), the period is 15990,
		// firing just before the end.
		playTrack.setPositionNotificationPeriod(audio.length/2-10);
		playTrack.play(); 
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		Log.i("caller", "noti");
		loop--;
		if(track!=null) track.release();
		playTrack=null;
		if(loop<=0) {
			loop=0;
			// The volumes are restored only if stopRing changed them; the sensor listener is
			// dropped along with the sequence.
			if(ringDown)
				restoreVolume();
			if(sensorEnable)
				mSensorManager.unregisterListener(mListener);
		} else {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playAudio();
		}
	}

	boolean getAudio(String name,String prefix,String postfix) {		
		// Clips are looked up as <name>.av under the CallerReporter folder. The name file is
		// opened before the buffer is allocated, so a missing name file leaves audio untouched and
		// returns false.
		File file=new File(HelloAct.getSDPath()+"/CallerReporter/",name+".av");
		File filepre=new File(HelloAct.getSDPath()+"/CallerReporter/",prefix+".av");
		File filepost=new File(HelloAct.getSDPath()+"/CallerReporter/",postfix+".av");
		try { 
			// The buffer is laid out as prefix, name, postfix. For example, sizes 8000, 24000 and
			// 6000 give 38000 bytes, with the name at offset 8000 and the postfix at 32000.
			int len=(int) (file.length()+filepre.length()+filepost.length());
			FileInputStream in=new FileInputStream(file);

			audio=new byte[len];
			if(filepre.length()>0) {
				FileInputStream inPre=new FileInputStream(filepre);
				inPre.read(audio, 0, (int)filepre.length());
				inPre.close();
			}
			int index=(int)filepre.length();
			in.read(audio,index,(int)file.length());
			in.close();
			index+=(int)file.length();
			if(filepost.length()>0) {
				FileInputStream inPost=new FileInputStream(filepost);
				inPost.read(audio, index, (int)filepost.length());
				inPost.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	void getNumAudio(String num,String prefix,String postfix) {
		File filepre=new File(HelloAct.getSDPath()+"/CallerReporter/",prefix+".av");
		File filepost=new File(HelloAct.getSDPath()+"/CallerReporter/",postfix+".av");
		try { 
			InputStream fileIn;
			int len=0;
			int numFileLen=0;
			
			// The first pass only sums each digit clip's available() to size the buffer; the
			// second pass reopens and copies them.
			for(int i=0;i<num.length();i++) {
				fileIn=getResources().openRawResource(selectRes(num.charAt(i)));
				numFileLen+=fileIn.available();
				fileIn.close();
			}
			
			len=(int) (numFileLen+filepre.length()+filepost.length());

			audio=new byte[len];
			if(filepre.length()>0) {
				FileInputStream inPre=new FileInputStream(filepre);
				inPre.read(audio, 0, (int)filepre.length());
				inPre.close();
			}
			int index=(int)filepre.length();
			
			int length;
			for(int i=0;i<num.length();i++) {
				fileIn=getResources().openRawResource(selectRes(num.charAt(i)));
				length=fileIn.available();
				fileIn.read(audio,index,length);
				index+=length;
				fileIn.close();
			}
			
			if(filepost.length()>0) {
				FileInputStream inPost=new FileInputStream(filepost);
				inPost.read(audio, index, (int)filepost.length());
				inPost.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds caller.lrm as '|'-separated entries. For example, prefix "" with postfix "X" and
	 * contacts "Ann" and "Bob" gives "|X|Ann|Bob|". Line breaks in names become spaces.
	 */
	public static void genCallerFile(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		String prefix=prefs.getString("prefix", "");
		String postfix=prefs.getString("postfix", "来电");
		String folder=HelloAct.getSDPath()+"/CallerReporter/";
		HelloAct.isFolderExists(folder);
		
		File file=new File(folder, "caller.lrm");

		if(file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			FileWriter fw=new FileWriter(file);
			fw.write("|");
			if(prefix.length()>0)
				fw.write(prefix+"|");
			if(postfix.length()>0)
				fw.write(postfix+"|");
			Cursor cur = c.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);  
			if (cur.moveToFirst()) {
				int displayNameColumn = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				String name; 
				do {
					name=cur.getString(displayNameColumn);
					// continue inside do-while still evaluates moveToNext, so a null name is
					// reported to analytics and skipped without ending the loop.
					if(name==null) {
						Log.e("caller", "get name error");
						MobclickAgent.onEvent(c, "displaynamenull");
						continue;
					}
					if(name.length()>0) {
						name=name.replace('\r', ' ');
						name=name.replace('\n', ' ');
						fw.write(name+"|");
					}
				} while (cur.moveToNext());
			}
			cur.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void checkForUpdate(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		// Does nothing unless the "notify" preference is on. It runs on each ringing event via the
		// listener.
		if(!prefs.getBoolean("notify", false)) return;
		int type = Integer.parseInt(prefs.getString("type", "1"));
		String prefix=prefs.getString("prefix", "");
		String postfix=prefs.getString("postfix", "来电");
		int lastType = Integer.parseInt(prefs.getString("last_type", "1"));
		String nameDelay=prefs.getString("nameDelay", "3");
		String nameSpd=prefs.getString("namespeed", "3");
		String folder=HelloAct.getSDPath()+"/CallerReporter/";
		HelloAct.isFolderExists(folder);
		File file;
		boolean typeOk=true;
		// A changed voice type, or nameDelay differing from namespeed, counts as stale data and
		// triggers the notification immediately.
		if(lastType!=type) typeOk=false;
		if(Integer.parseInt(nameDelay)!=Integer.parseInt(nameSpd)) typeOk=false;
		if(!typeOk) {
			notifyUpdate(c);
		} else {
			if(prefix.length()>0) {
				file=new File(folder,prefix+".av");
				if(!file.exists()) {
					notifyUpdate(c);
					return;
				}
			}
			if(postfix.length()>0) {
				file=new File(folder,postfix+".av");
				if(!file.exists()) {
					notifyUpdate(c);
					return;
				}
			}
			Cursor cur = c.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);  
			if (cur.moveToFirst()) {
				int displayNameColumn = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				String name; 
				do {
					name=cur.getString(displayNameColumn);
					if(name==null) {
						Log.e("caller", "get name error");
						MobclickAgent.onEvent(c, "displaynamenull");
						continue;
					}
					if(name.length()>0) {
						name=name.replace('\r', ' ');
						name=name.replace('\n', ' ');
						// typeOk is true in this branch, so every contact is checked for a
						// <name>.av file. The first missing file posts one notification and ends
						// the scan.
						file=new File(folder,name+(typeOk?".av":".a"));
						if(!file.exists()) {
							notifyUpdate(c);
							break;
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}
	
	private static void notifyUpdate(Context c) {
		int icon = R.drawable.noti_icon;
		CharSequence tickerText = "您有新的联系人语音数据需要更新";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = c.getApplicationContext();
		CharSequence contentTitle = "快速来电报号";
		CharSequence contentText = "您有新的联系人语音数据需要更新";

		Intent notificationIntent = new Intent(c,HelloAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
		// A fixed id of 1 means a repeated call replaces the existing notification instead of
		// adding another. Auto-cancel removes it once it is tapped, which opens HelloAct.
		final int HELLO_ID = 1;
		notification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS; 

		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(HELLO_ID, notification); 
	}
}

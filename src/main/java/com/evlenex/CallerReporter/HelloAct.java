/*
 * Turns the prefix, the postfix and every contact's display name into speech through MSC sessions,
 * and writes each one as <text>.av in CallerReporter on external storage. The call tests join
 * these clips into announcements. The refresh button does the work on the spot and reports how
 * many clips were written. The callerfile button leaves its work to BackService.genCallerFile and
 * only shows the path.
 */
package com.evlenex.CallerReporter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.iflytek.msc.MSC;
import com.iflytek.msc.MSCSessionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice data screen: refresh makes an .av file for the prefix, the postfix and each contact name,
 * callerfile writes caller.lrm.
 */
public class HelloAct extends Activity {
	TextView hellot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hello);
		hellot = (TextView) findViewById(R.id.hellot);
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		findViewById(R.id.callerfile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BackService.genCallerFile(HelloAct.this);
				hellot.setText(getSDPath() + "/CallerReporter/caller.lrm");
			}
		});
	}

	/**
	 * Records the type and nameDelay used, so that checkForUpdate finds the voice data current.
	 */
	void refresh() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The voice type is stored as a string with default "1" and parsed once below; 0 picks one
		// voice, any other number the other.
		String type = prefs.getString("type", "1");
		List<String> texts = new ArrayList<String>();
		String prefix = prefs.getString("prefix", "");
		String postfix = prefs.getString("postfix", "来电");
		// An empty prefix or postfix is skipped, so with the defaults only the postfix and the
		// names are spoken. A name equal to the postfix, or two contacts sharing a name, writes
		// the same file twice and is counted twice.
		if (prefix.length() > 0)
			texts.add(prefix);
		if (postfix.length() > 0)
			texts.add(postfix);
		Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.moveToFirst()) {
			// PhoneLookup.DISPLAY_NAME names the same display_name column that Contacts has, so
			// one index serves the whole cursor.
			int displayNameColumn = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			do {
				String name = cur.getString(displayNameColumn);
				if (name != null && name.length() > 0)
					texts.add(name.replace('\r', ' ').replace('\n', ' '));
			} while (cur.moveToNext());
		}
		cur.close();

		String folder = getSDPath() + "/CallerReporter/";
		isFolderExists(folder);
		int written = 0;
		int voice = Integer.parseInt(type);
		for (String text : texts) {
			if (makeVoiceFile(text, voice, new File(folder, text + ".av")))
				written++;
		}
		// These are stored even when some clips failed, so a partial refresh still counts as
		// current.
		prefs.edit().putString("last_type", type).putString("namespeed", prefs.getString("nameDelay", "3")).commit();
		hellot.setText("已生成 " + written + " 个语音文件，共 " + texts.size() + " 个");
	}

	/**
	 * Begins a session as BackService.callTTS does and writes its audio to file.
	 */
	static boolean makeVoiceFile(String text, int type, File file) {
		String vcn = "xiaoyan";
		if (type == 0) vcn = "xiaoyu";
		MSCSessionInfo mscSessionInfo = new MSCSessionInfo();
		String PARAMS = "vcn=" + vcn + ",spd=slow,aue=raw,vol=x-loud,auf=audio/L16;rate=16000\0";
		char[] sessionID = MSC.QTTSSessionBegin(PARAMS.getBytes(), mscSessionInfo);
		// Any failed begin is treated as an engine not yet started: it is initialised with
		// BackService.CONFIGS and the begin is tried once more.
		if (mscSessionInfo.getQttsErrCode() != 0) {
			MSC.QTTSInit(BackService.CONFIGS.getBytes());
			sessionID = MSC.QTTSSessionBegin(PARAMS.getBytes(), mscSessionInfo);
		}
		if (sessionID == null || mscSessionInfo.getQttsErrCode() != 0)
			return false;
		boolean ok;
		try {
			ok = BackService.getAudio(mscSessionInfo, sessionID, text, file);
		} catch (IOException e) {
			ok = false;
		}
		// This is reached after success and after an IOException alike, so every session that
		// began is ended.
		BackService.endSession(sessionID);
		return ok;
	}

	/**
	 * The external storage root, without a trailing slash.
	 */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Makes the folder when it is missing.
	 */
	public static boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);
		return file.exists() || file.mkdirs();
	}
}

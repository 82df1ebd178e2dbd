// Stand-in for the iFlytek speech SDK, a native library that synthesises on a voice server: the
// five calls the app makes, done on this machine instead. espeak-ng speaks the text in Mandarin
// and sox turns it into the headerless 16 kHz 16-bit mono PCM the app asks for. It calls no server.
package com.iflytek.msc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MSC {
	/** Error codes written to MSCSessionInfo: a session begun before QTTSInit, and any other failure. */
	static final int ERROR_NOT_INIT = 10111;
	static final int ERROR_FAILED = 10100;

	private static boolean initialized;
	private static int lastSession;
	/** Session id to { espeak-ng voice, text put and not yet spoken }. */
	private static final Map<String, String[]> sessions = new HashMap<String, String[]>();

	/**
	 * configs is ignored and 0 is always returned, so init never fails in this stub, while the
	 * real SDK uses the configuration and can return an error code.
	 */
	public static synchronized int QTTSInit(byte[] configs) {
		initialized = true;
		return 0;
	}

	public static synchronized char[] QTTSSessionBegin(byte[] params, MSCSessionInfo info) {
		if (!initialized) {
			setErrCode(info, ERROR_NOT_INIT);
			return null;
		}
		String voice = "cmn+f3";
		// Only vcn=xiaoyu is read here; spd, vol, aue and auf are ignored and the output is always
		// 16 kHz raw PCM, whereas the real engine applies these parameters.
		for (String param : new String(params).replace("\0", "").split(",")) {
			if (param.equals("vcn=xiaoyu"))
				voice = "cmn";
		}
		String id = "tts" + (++lastSession);
		sessions.put(id, new String[] { voice, null });
		setErrCode(info, 0);
		return id.toCharArray();
	}

	public static synchronized int QTTSTextPut(char[] sessionID, byte[] text) {
		String[] session = sessions.get(new String(sessionID));
		if (session == null)
			return ERROR_FAILED;
		session[1] = new String(text, Charset.forName("GB2312"));
		return 0;
	}

	/** Returns the whole text's audio in one chunk and marks the synthesis done (status 2). */
	public static synchronized byte[] QTTSAudioGet(char[] sessionID, MSCSessionInfo info) {
		String[] session = sessions.get(new String(sessionID));
		byte[] pcm = (session == null || session[1] == null) ? null : speak(session[0], session[1]);
		if (session != null)
			session[1] = null;
		info.setQttsSynthStatus(2);
		setErrCode(info, pcm == null ? ERROR_FAILED : 0);
		return pcm;
	}

	public static synchronized int QTTSSessionEnd(char[] sessionID, byte[] hints) {
		return sessions.remove(new String(sessionID)) == null ? ERROR_FAILED : 0;
	}

	private static byte[] speak(String voice, String text) {
		try {
			Process p = new ProcessBuilder("sh", "-c",
					"espeak-ng -v \"$0\" --stdout | sox -q -t wav - -t raw -r 16000 -e signed -b 16 -c 1 -", voice)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(text.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			try (InputStream out = p.getInputStream()) {
				out.transferTo(pcm);
			}
			return p.waitFor() == 0 && pcm.size() > 0 ? pcm.toByteArray() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** MSCSessionInfo has no setter for the error code: the native library writes the field directly. */
	private static void setErrCode(MSCSessionInfo info, int code) {
		try {
			Field field = MSCSessionInfo.class.getDeclaredField("qttsErrCode");
			field.setAccessible(true);
			field.setInt(info, code);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the iFlytek speech synthesizer (com.iflytek.cloud.SpeechSynthesizer), which no
 * registry serves. It has no voice engine: it logs the text it was asked to speak, keeps it in
 * spokenTexts, and reports begin, progress and completion to the listener.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {

	/** Every text spoken in this process, oldest first. */
	public static final List<String> spokenTexts = new ArrayList<String>();

	private final Map<String, String> parameters = new HashMap<String, String>();

	public static SpeechSynthesizer createSynthesizer(Context context, Object initListener) {
		return new SpeechSynthesizer();
	}

	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		Log.i("SpeechSynthesizer", "speak(" + parameters.get("voice_name") + "): " + text);
		spokenTexts.add(text);
		// Listener calls happen here, before startSpeaking returns, while the SDK makes them
		// later, as the audio is played.
		listener.onSpeakBegin();
		listener.onSpeakProgress(100, 0, text.length());
		listener.onCompleted(null);
		return 0;
	}
}

/*
 * Stand-in for the iFlytek speech SDK's set-up call (com.iflytek.cloud.SpeechUtility), which no
 * registry serves. There is no speech service to register with.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	/**
	 * Ignores params, which the SDK reads.
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}

/*
 * Stand-in for the push service's SDK, which can't be had here. It starts no push service: the
 * app only initializes it and uses nothing else.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}

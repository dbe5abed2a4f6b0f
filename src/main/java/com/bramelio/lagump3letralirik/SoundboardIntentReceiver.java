/*
 * Receives broadcasts but ignores them, since onReceive has an empty body.
 */
package com.bramelio.lagump3letralirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

/*
 * Hands every broadcast it gets, unchanged, to the static UpdateService.income_call, so that field
 * must be set before a broadcast arrives.
 */
package transparent.lock.nagygergely;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The PHONE_STATE receiver that UpdateService registers. Each broadcast goes to
 * UpdateService.income_call, which sets incoming_call and offhook.
 */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		UpdateService.income_call.onReceive(context, intent);
	}
}

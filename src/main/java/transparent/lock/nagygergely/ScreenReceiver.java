/*
 * On each broadcast it starts UpdateService and, only while the device admin is active, syncs the
 * status notification with the "notify" preference, re-enables the keyguard on screen-off or
 * disables it on screen-on, and calls UpdateService.do_it when the SIM needs neither PIN nor PUK.
 * It works entirely through UpdateService's static fields (mDPM, devAdminReceiver, prefs,
 * notificationManager, noti), so Setting.onCreate must have assigned them before this runs.
 */
package transparent.lock.nagygergely;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class ScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

			context.startService(new Intent(context, UpdateService.class));
			// Admin state is re-read on every broadcast, so once admin is revoked nothing below
			// runs.
			UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
			if (UpdateService.admin) {
				if (UpdateService.prefs.getBoolean("notify", false))
					UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
				else
					UpdateService.notificationManager.cancel(0);
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					Constans.locky.enableKeyguard();
					// Screen-off also clears inUse; screen-on only sets screenOn.
					UpdateService.screenOn = false;
					UpdateService.inUse = false;
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Constans.locky.disableKeyguard();
					UpdateService.screenOn = true;
				}
				
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int simState = telephony.getSimState();
				if(simState!=TelephonyManager.SIM_STATE_PIN_REQUIRED) {	//csak ha a SIM nem kér PIN-t
					if(simState!=TelephonyManager.SIM_STATE_PUK_REQUIRED) {	//csak ha a SIM nem kér PUK-ot
						if(UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver))	//csak adminnak mennie kell
							if(UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver)) {	//kétszeri ellenőrzés
								UpdateService.do_it();	//és mehet mindennek
							}
					}
				}
				
			}

	}
}

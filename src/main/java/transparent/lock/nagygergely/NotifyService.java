/*
 * Flips the "proximity" preference once per start and then stops itself, so whatever listens on
 * shared preferences reacts to the change.
 */
package transparent.lock.nagygergely;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Started by a tap on the ongoing notification. It flips "proximity"; the preference listeners
 * then change the notification text and the sensor.
 */
public class NotifyService extends Service {
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as true, so the first tap stores false.
		prefs.edit().putBoolean("proximity", !prefs.getBoolean("proximity", true)).commit();
		stopSelf();
		// Not sticky: each start is a single flip, with nothing to resume after a kill.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}

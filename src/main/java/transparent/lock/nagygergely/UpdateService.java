/*
 * Keeps a long-lived service that locks the screen when the proximity sensor reads 0. With device
 * admin active, lock_time calls lockNow; otherwise it runs do_it, which opens the Overlay
 * activity. Nearly all state is static and shared: init fills in the context, system services,
 * prefs, editor and notification builder, then register attaches the sensor listener and broadcast
 * receivers, and unregister detaches them. The call flags (incoming_call, offhook, calls), charge
 * and ORIENTATION are written by listeners and read by Proximity and do_it before a lock is
 * scheduled. Locks are posted to Handler h so removeCallbacks can cancel them.
 */
package transparent.lock.nagygergely;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class UpdateService extends Service implements View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Application context stored by init; register, unregister, do_it and getscrOrientation all
	 * use it, so none of them may run before init.
	 */
	private static Context context;

	public static boolean admin = false;
	static ComponentName devAdminReceiver;
	private static boolean init = false;
	static IntentFilter filter;
	public static WindowManager wm;
	static boolean isScreenOn = true;
	static PowerManager pm;
	static Thread lock_time;
	static Handler h;
	/**
	 * Lock delay in milliseconds: the "delay" preference holds seconds and is multiplied by 1000
	 * before each use, so 3 becomes 3000.
	 */
	static int delay = 0;
	static BroadcastReceiver mReceiver;
	static TelephonyManager manager;
	static TelephonyManager telephony;
	static GestureDetector.SimpleOnGestureListener Gesture;

	public static boolean locked = false;
	public static boolean screenOn = false;

	public static boolean incoming_call = false;

	static DevicePolicyManager mDPM;

	public static boolean offhook = false;

	public static boolean proximity = true;
	public static boolean notify = false;
	public static boolean gesture = false;
	public static SharedPreferences.Editor editor;
	public static SharedPreferences prefs;
	static int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	static int charging = 4;

	static int batterylevel = 0;
	/**
	 * Milliseconds do_it waits before posting lock_time again while screenOn is true.
	 */
	static int timeout = 6000;
	public static int charge = 1;
	public static float distance = 0;

	public static boolean inUse = false;

	public static SensorManager sensorManager;
	/**
	 * Proximity listener. A reading of exactly 0 schedules lock_time after the configured delay,
	 * and any other reading cancels it. Nothing is scheduled while a call rings or is off-hook
	 * (incoming_call, offhook, calls above 0).
	 */
	public static SensorEventListener Proximity = new SensorEventListener() {

		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		public void onSensorChanged(SensorEvent event) {
			distance = event.values[0];

			admin = mDPM.isAdminActive(devAdminReceiver);

			proximity = prefs.getBoolean("proximity", true);

			if (admin && proximity) {
				if (prefs.getBoolean("proximity_disable_landscape", false)
						&& ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
					return;
				if (prefs.getBoolean("proximity_disable_portrait", false)
						&& ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
					return;

				// plugd takes the system STAY_ON_WHILE_PLUGGED_IN bitmask, where 3 is the AC and
				// USB bits together. If the setting is absent, the "charge_awake" preference
				// decides instead: true maps to 3, false to 1.
				int plugd = 0;

				try {
					plugd = Settings.System.getInt(context.getContentResolver(),
							Settings.Global.STAY_ON_WHILE_PLUGGED_IN);
				} catch (Settings.SettingNotFoundException e) {
					if (prefs.getBoolean("charge_awake", false))
						plugd = 3;
					else
						plugd = 1;
				}
				boolean _plugd = true;

				// Only the exact value 3 together with a connected charger (charge 0) blocks the
				// lock; plugd 1 with a charger connected still allows it.
				if (plugd == 3 && UpdateService.charge == 0)
					_plugd = false;

				if (!gesture)
					inUse = false;

				delay = prefs.getInt("delay", 0);
				delay = delay * 1000;

				Log.i("Transparent Locker", plugd + " / " + UpdateService.charging
						+ " / " + _plugd + " / " + distance + " / " + calls);

				// The listener is detached when the screen is off or the feature is off, but this
				// reading is still evaluated below.
				if (!proximity || pm.isScreenOn() == false)
					sensorManager.unregisterListener(Proximity);

				inUse = false;

				if (inUse == false && admin&& proximity && _plugd == true
						&& !offhook && !incoming_call && calls <= 0) {
					// Clearing screenOn keeps do_it, if lock_time falls back to it, from
					// re-posting itself. Each 0 reading posts lock_time again, and removeCallbacks
					// on a non-zero reading drops every pending post of it.
					if (distance == 0) {
						screenOn = false;
						h.postDelayed(lock_time, delay);
					} else
						h.removeCallbacks(lock_time);
				}
			} else
				sensorManager.unregisterListener(Proximity);
		}
	};
	/**
	 * Maps a PHONE_STATE broadcast onto the call flags: RINGING sets incoming_call, OFFHOOK sets
	 * both incoming_call and offhook, IDLE clears incoming_call. offhook is reset first, so it
	 * stays true only while the latest state is OFFHOOK.
	 */
	static BroadcastReceiver income_call = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {

			if (i.hasExtra(TelephonyManager.EXTRA_STATE)) {

				String state = i.getStringExtra(TelephonyManager.EXTRA_STATE);
				Log.w("Transparent Locker", state);
				offhook = false;
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					if (i.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
						String phoneNumber = i
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						Log.w("Transparent Locker", phoneNumber);
					}
					incoming_call = true;

				} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					incoming_call = false;

				} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					incoming_call = true;
					offhook = true;
				}
				Log.w("Transparent Locker", incoming_call + "");
			}
		}
	};
	static int calls = 0;

	public static CallReceiver callReceiver = new CallReceiver();

	/**
	 * calls is a second busy marker fed by the telephony listener: 1 while ringing or off-hook, 0
	 * when idle; Proximity and do_it schedule no lock while it is above 0.
	 */
	public static PhonestateListener phonestateListener = new PhonestateListener() {
		@Override
		protected void onRinging() {
			calls = 1;

		}

		@Override
		protected void onOffhook() {
			calls = 1;
		}

		@Override
		protected void onIdle() {
			calls = 0;
		}

	};
	static BroadcastReceiver unlockdone = new BroadcastReceiver() {

		public static final String present = Intent.ACTION_USER_PRESENT;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(present)) {

			}
		}
	};
	static IntentFilter userunlock;

	/**
	 * Starts as landscape, is replaced in init by getscrOrientation and then on each configuration
	 * change by screenOrientation; Proximity reads it for the per-orientation disable options.
	 */
	public static int ORIENTATION = Configuration.ORIENTATION_LANDSCAPE;

	public static BroadcastReceiver screenOrientation = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				ORIENTATION = context.getResources().getConfiguration().orientation;

			}

		}
	};

	/**
	 * charge is 0 while power is connected and 1 once it is disconnected; Proximity reads it with
	 * STAY_ON_WHILE_PLUGGED_IN or "charge_awake".
	 */
	private static BroadcastReceiver battery_state = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			charge = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) ? 0 : 1;
		}
	};
	private static final String BCAST_CONFIGCHANGED = Intent.ACTION_CONFIGURATION_CHANGED;
	public static Intent OverlayIntent;
	int TitleBarHeight = 0;

	static PhoneStateListener CallReceiver;

	private static boolean registered = false;

	static Notification n;

	/**
	 * lock_time calls this when device admin is inactive. If the SIM wants a PIN or PUK, it only
	 * cancels pending locks. Otherwise it syncs the sensor listener with the screen state and the
	 * "proximity" preference, and, with no call in progress and Overlay not active, starts Overlay
	 * with "open" set. While screenOn is true it re-posts lock_time after timeout, so lock_time,
	 * and through it this method, runs again every timeout milliseconds.
	 */
	static void do_it() {

		int state = manager.getSimState();

		if (state != TelephonyManager.SIM_STATE_PUK_REQUIRED
				&& state != TelephonyManager.SIM_STATE_PIN_REQUIRED) {

			Log.w("Transparent Locker", "PIN/PUK is not required!");

			proximity = prefs.getBoolean("proximity", true);

			if (pm.isScreenOn() == false || !proximity)
				sensorManager.unregisterListener(Proximity);
			else if (proximity)
				sensorManager.registerListener(Proximity,
						sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_FASTEST);

			delay = prefs.getInt("delay", 0);
			delay = delay * 1000;

			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			isScreenOn = pm.isScreenOn();

			if (offhook == false && !incoming_call && calls <= 0 && !Overlay.active) {

				// Built once and reused; FLAG_ACTIVITY_NEW_TASK is required because context is not
				// an Activity.
				if (OverlayIntent == null) {
					OverlayIntent = new Intent(context, Overlay.class);
					OverlayIntent.addFlags(
							Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}

				// Removing "close" makes the reused intent ask Overlay only to open.
				OverlayIntent.removeExtra("close");
				OverlayIntent.putExtra("open", true);

				context.startActivity(OverlayIntent);

				if (screenOn)
					h.postDelayed(lock_time, timeout);

			} else if (offhook || incoming_call || calls > 0)
				h.removeCallbacks(lock_time);

		} else {
			Log.w("Transparent Locker", "PIN/PUK is required!");
			h.removeCallbacks(lock_time);
		}
	}

	static NotificationCompat.Builder noti;
	static NotificationManager notificationManager;

	DisplayMetrics dm;

	int orientation;

	/**
	 * The registered flag makes repeat calls no-ops until unregister clears it. init must have set
	 * context, sensorManager and manager first.
	 */
	public static void register() {
		if (!registered) {

			sensorManager.registerListener(Proximity,
					sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_FASTEST);

			filter = new IntentFilter("android.intent.action.SCREEN_ON");
			filter.addAction("android.intent.action.SCREEN_OFF");
			filter.addAction("android.intent.action.ANSWER");

			mReceiver = new ScreenReceiver();
			context.registerReceiver(mReceiver, filter);

			IntentFilter battery_state_filter = new IntentFilter();
			battery_state_filter
					.addAction(Intent.ACTION_POWER_CONNECTED);
			battery_state_filter
					.addAction(Intent.ACTION_POWER_DISCONNECTED);
			battery_state_filter.addCategory(Intent.CATEGORY_DEFAULT);

			context.registerReceiver(battery_state, battery_state_filter);

			context.registerReceiver(callReceiver, new IntentFilter(
					"android.intent.action.PHONE_STATE"));

			manager.listen(phonestateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

			// This local filter hides the static field filter, which keeps the screen filter built
			// above.
			IntentFilter filter = new IntentFilter();
			filter.addAction(BCAST_CONFIGCHANGED);
			context.registerReceiver(screenOrientation, filter);

			userunlock = new IntentFilter(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(unlockdone, userunlock);

			registered = true;
		}

	}

	@Override
	public void onCreate() {

		super.onCreate();
		startForeground(0, new Notification());
		{

			// init keeps this context in a static field, and the application context, unlike the
			// service, lives as long as the process.
			init(getApplicationContext());
			// A "proximity" change made while the settings screen is closed reaches the sensor
			// and the notification through this listener.
			prefs.registerOnSharedPreferenceChangeListener(this);

			Log.i("Transparent Locker", "Service onCreate");
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, hence the null
		// check.
		if (i != null && i.hasExtra("fromNotify")) {
		}

		n = new Notification();
		startForeground(1, n);

		Log.w("Transparent Locker", "Service started");
		return Service.START_STICKY;
	}

	/**
	 * The first call wires up everything and sets init; later calls only re-register when
	 * unregister ran in between. mDPM, devAdminReceiver and sensorManager are assigned before
	 * register because Proximity uses them as soon as it is attached, and wm before
	 * getscrOrientation, which reads it.
	 */
	void init(Context context) {
		if (registered == false && init == true)
			register();

		if (init == false) {
			UpdateService.context = context;

			manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Constans.locky = new KeyguardLockWrapper(context, "Transparent Locker");
			// Existing prefs and editor are kept, so every user of these static fields shares one
			// editor.
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (editor == null)
				editor = prefs.edit();

			h = new Handler();
			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			isScreenOn = pm.isScreenOn();

			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent nfUpdate = new Intent(context, NotifyService.class);

			nfUpdate.putExtra("fromNotify", true);

			PendingIntent pIntent = PendingIntent.getService(context, 0,
					nfUpdate, 0);

			noti = new NotificationCompat.Builder(context);
			noti.setOngoing(true);
			noti.setContentIntent(pIntent)
					// set intent which has to be called when the notification
					// is clicked
					.setWhen(System.currentTimeMillis()) // set notification the
															// time when it is
															// generated
					.setSmallIcon(R.drawable.ic_launcher) // set icon for
															// notification
					.setContentTitle(context.getText(R.string.notify_bar_title)); // set
																					// title
																					// of
																					// notification

			proximity = prefs.getBoolean("proximity", true);
			if (proximity)
				noti.setContentText(context.getText(R.string.notify_bar_text_enabled)); // this
																			// is
																			// detailed
																			// text
																			// of
																			// notification
			else
				noti.setContentText(context.getText(R.string.notify_bar_text_disabled)); // this
																				// is
																				// detailed
																				// text
																				// of
																				// notification

			lock_time = new Thread() {
				@Override
				public void run() {
					admin = mDPM.isAdminActive(devAdminReceiver);

					if (admin) {
						mDPM.lockNow();
						Log.i("Transparent Locker", "An admin");
					} else {
						do_it();
						Log.i("Transparent Locker", "Not an admin");
					}
				}
			};

			mDPM = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			devAdminReceiver = new ComponentName(context, DeviceAdmin.class);
			admin = mDPM.isAdminActive(devAdminReceiver);

			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);

			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			ORIENTATION = getscrOrientation();

			admin = mDPM.isAdminActive(devAdminReceiver);
			// Setting, opened before this service existed, could not post the notification.
			if (admin && prefs.getBoolean("notify", false))
				notificationManager.notify(0, noti.getNotification());

			if (registered == false)
				register();

			init = true;
			registered = true;

			Log.w("Transparent Locker", "INIT");
		}
	}

	/**
	 * Calling it before register has run does nothing; after it, the next register or init
	 * attaches everything again.
	 */
	public static void unregister() {

		if (registered) {
			context.unregisterReceiver(unlockdone);
			context.unregisterReceiver(mReceiver);
			context.unregisterReceiver(callReceiver);
			context.unregisterReceiver(battery_state);
			context.unregisterReceiver(screenOrientation);
			manager.listen(phonestateListener, PhoneStateListener.LISTEN_NONE);
			sensorManager.unregisterListener(Proximity);

			registered = false;
		}
	}

	// Not named destroy: Context in android-all 15, which this builds against, has an instance
	// destroy().
	public static void destroyService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent i, int startId) {

	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyService();
	}

	/**
	 * Only the "proximity" key is handled: it updates the builder's text and attaches or detaches
	 * the sensor listener. The new text is posted only when "notify" is true; otherwise it shows
	 * the next time the notification is posted.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		if (key.equals("proximity")) {
			proximity = prefs.getBoolean("proximity", true);
			if (proximity) {
				noti.setContentText(getText(R.string.notify_bar_text_enabled)); // this
																				// is
																				// detailed
																				// text
																				// of
																				// notification
				sensorManager.registerListener(Proximity,
						sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_FASTEST);
			} else {
				noti.setContentText(getText(R.string.notify_bar_text_disabled)); // this
																					// is
																					// detailed
																					// text
																					// of
																					// notification
				sensorManager.unregisterListener(Proximity);
			}

			notify = prefs.getBoolean("notify", false);
			if (notify)
				notificationManager.notify(0, noti.getNotification());
		}
	}

	/**
	 * Needs wm and context from init. With an undefined configuration, a 720×1280 display yields
	 * portrait and a 1280×720 one landscape.
	 */
	public static int getscrOrientation() {

		Display display = wm.getDefaultDisplay();
		int orientation = context.getResources().getConfiguration().orientation;

		// Sometimes you may get undefined orientation Value is 0
		// simple logic solves the problem compare the screen
		// X,Y Co-ordinates and determine the Orientation in such cases
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {

			// if height and widht of screen are equal then
			// it is square orientation
			if (display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				// if widht is less than height than it is portrait
				if (display.getWidth() < display.getHeight()) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					// if it is not any of the above it will defineitly be
					// landscape
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
		}
		return orientation; // return value 1 is portrait and 2 is Landscape Mode
	}

}

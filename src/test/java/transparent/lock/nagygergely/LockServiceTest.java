/*
 * Runs UpdateService with its receivers and sensor listener and checks when covering the proximity
 * sensor locks the phone. The lock comes after the stored delay, never during a call, in a
 * disabled orientation or while charging with stay-awake on, and without device admin Overlay
 * opens instead. It also checks the keyguard and notification on screen broadcasts, the
 * notification tap that flips proximity, and that a second service instance registers nothing new.
 * Broadcasts and readings take effect only once the main looper is idled.
 */
package transparent.lock.nagygergely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The lock service, its receivers and listeners, as the app joins them. */
public class LockServiceTest extends FreshProcess {

	/**
	 * The delay and admin are set before the service is created, so it starts from them.
	 */
	private void lockReady(int delaySeconds) {
		prefs.edit().putInt("delay", delaySeconds).commit();
		setAdmin(true);
		createService();
	}

	/** Covers the sensor and tells whether the phone locked at once. */
	private boolean coverLocks() {
		proximity(0);
		// 10 ms is enough for a zero delay but not for a one-second one.
		idleFor(10);
		return locked();
	}

	private void send(Intent intent) {
		// Broadcasts are delivered on the main looper, so idling 10 ms lets the receivers run.
		app.sendBroadcast(intent);
		idleFor(10);
	}

	@Test
	public void coveredSensorLocksAfterDelayAndAnotherReadingCancels() {
		lockReady(2);
		// With a delay of 2, the lock falls due at 2000 ms: 1900 ms is short of it and 100 ms more
		// reaches it.
		proximity(0);
		idleFor(1900);
		assertFalse(locked());
		idleFor(100);
		assertTrue(locked());

		// After unlocking by hand, a second reading within the delay cancels the pending lock, so
		// 3000 ms pass with no lock.
		shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
		proximity(0);
		proximity(5);
		idleFor(3000);
		assertFalse(locked());
	}

	@Test
	public void noLockWhileACallRingsOrIsOffHook() {
		lockReady(0);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		// A ringing state in TelephonyManager alone, with no broadcast, already blocks the lock.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(coverLocks());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

		for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING,
				TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			// Ringing and off-hook broadcasts each block the lock through CallReceiver.
			send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
					TelephonyManager.EXTRA_STATE, state));
			assertFalse(state, coverLocks());
		}

		// The idle broadcast clears the call flags, so covering locks again.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
				TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(coverLocks());
	}

	@Test
	public void orientationChangeReachesTheDisabledOrientationCheck() {
		prefs.edit().putBoolean("proximity_disable_landscape", true).commit();
		lockReady(0);
		// Landscape qualifiers plus a configuration broadcast update UpdateService.ORIENTATION,
		// which blocks the lock while landscape is disabled.
		RuntimeEnvironment.setQualifiers("land");
		send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, UpdateService.ORIENTATION);
		assertFalse(coverLocks());

		RuntimeEnvironment.setQualifiers("port");
		send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertEquals(Configuration.ORIENTATION_PORTRAIT, UpdateService.ORIENTATION);
		assertTrue(coverLocks());
	}

	@Test
	public void powerConnectedWithStayAwakeKeepsThePhoneUnlocked() {
		prefs.edit().putBoolean("charge_awake", true).commit();
		lockReady(0);
		// Power connected with charge_awake set blocks the lock; disconnecting lifts the block.
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertFalse(coverLocks());

		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(coverLocks());
	}

	@Test
	public void withoutAdminTheOverlayShowsAndShowsAgainWhileTheScreenIsOn() {
		lockReady(0);
		// The screen-on broadcast starts Overlay.
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(Overlay.class.getName(), shadowOf(app).getNextStartedActivity()
				.getComponent().getClassName());

		// With admin removed, 6000 ms of idling leaves the keyguard unlocked and starts Overlay
		// again, without close.
		setAdmin(false);
		idleFor(6000);
		assertFalse(locked());
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(Overlay.class.getName(), again.getComponent().getClassName());
		assertFalse(again.hasExtra("close"));
	}

	@Test
	public void withoutAdminNoOverlayWhileTheSimAsksForPinOrPukOrACallIsOn() {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		lockReady(1);
		// A SIM that asks for a PIN or PUK blocks the overlay: the reading arrives while admin is
		// on, admin is then removed, and after the one-second delay no activity starts.
		for (int sim : new int[] { TelephonyManager.SIM_STATE_PIN_REQUIRED,
				TelephonyManager.SIM_STATE_PUK_REQUIRED }) {
			shadowOf(telephony).setSimState(sim);
			proximity(0);
			setAdmin(false);
			idleFor(1000);
			assertNull(shadowOf(app).getNextStartedActivity());
			setAdmin(true);
		}

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		proximity(0);
		// An off-hook call blocks the same sequence.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		setAdmin(false);
		idleFor(1000);
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		setAdmin(true);
		// With the SIM ready and no call, the same sequence does start an activity.
		proximity(0);
		setAdmin(false);
		idleFor(1000);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void screenOnAndOffSwitchTheKeyguardAndTheNotificationFollowsNotify() {
		lockReady(0);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);

		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on disables the shared keyguard lock, and there is no notification while notify
		// is off.
		assertFalse(shadowOf(Constans.locky.lock).isEnabled());
		assertNull(shadowOf(notifications).getNotification(0));

		prefs.edit().putBoolean("notify", true).commit();
		// Screen off re-enables the lock and, with notify now true, posts notification id 0.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(shadowOf(Constans.locky.lock).isEnabled());
		assertNotNull(shadowOf(notifications).getNotification(0));
	}

	@Test
	public void notificationTapFlipsProximityWhileTheSettingsAreClosed() throws Exception {
		createService();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Proximity defaults to on, so the listener is registered at create.
		assertTrue(shadowOf(sensors).hasListener(UpdateService.Proximity));

		tapNotification();
		assertFalse(prefs.getBoolean("proximity", true));
		assertFalse(shadowOf(sensors).hasListener(UpdateService.Proximity));
		assertEquals(app.getString(R.string.notify_bar_text_disabled), notificationText());

		tapNotification();
		assertTrue(shadowOf(sensors).hasListener(UpdateService.Proximity));
		assertEquals(app.getString(R.string.notify_bar_text_enabled), notificationText());
	}

	static void tapNotification() throws Exception {
		// Fires the notification's PendingIntent, takes the service start it records and runs
		// NotifyService on it, since Robolectric records started services without running them.
		UpdateService.noti.getNotification().contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(NotifyService.class, tap).create().startCommand(0, 1);
	}

	static String notificationText() {
		// Reads the text the notification was last built with.
		return UpdateService.noti.getNotification().extras.getCharSequence(
				Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void runsInTheForegroundStickyAndRegistersItsReceiversOnce() {
		ServiceController<UpdateService> first = Robolectric.buildService(UpdateService.class)
				.create();
		// A null intent still gets START_STICKY.
		assertEquals(Service.START_STICKY, first.get().onStartCommand(null, 0, 1));
		assertTrue(shadowOf(first.get()).getLastForegroundNotificationId() != 0);
		// A second instance must not register again: there stays one receiver each for screen-off
		// and phone-state.
		Robolectric.buildService(UpdateService.class).create();
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))
				.size());
		assertEquals(1, shadowOf(app).getReceiversForIntent(
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).size());
	}
}

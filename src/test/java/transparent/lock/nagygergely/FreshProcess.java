/*
 * Base for the Robolectric tests. Before each test it clears UpdateService's static fields,
 * including the private init and registered flags through reflection, resets Overlay.active and
 * installs a proximity sensor. Package-visible helpers then create the service, switch device
 * admin, send proximity readings, advance the main looper and read the keyguard state.
 */
package transparent.lock.nagygergely;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * UpdateService keeps its state in static fields, which outlive a test in Robolectric's sandbox:
 * each test starts as a new process would, on a device with a proximity sensor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FreshProcess {
	Application app;
	SharedPreferences prefs;
	ComponentName admin;
	/**
	 * One sensor object per test instance; that same object is added to the SensorManager and set
	 * on every event, so listeners registered for it receive the readings.
	 */
	Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

	@Before
	public void freshProcess() throws Exception {
		// These two flags are private, so reflection is the only way to set them back to false.
		for (String name : new String[] { "init", "registered" }) {
			Field field = UpdateService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		UpdateService.prefs = null;
		UpdateService.editor = null;
		UpdateService.noti = null;
		UpdateService.OverlayIntent = null;
		UpdateService.calls = 0;
		UpdateService.offhook = false;
		UpdateService.incoming_call = false;
		UpdateService.charge = 1;
		UpdateService.screenOn = false;
		Overlay.active = false;
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		admin = new ComponentName(app, DeviceAdmin.class);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
	}

	UpdateService createService() {
		// Only create runs; tests that need onStartCommand call it themselves.
		return Robolectric.buildService(UpdateService.class).create().get();
	}

	void setAdmin(boolean active) {
		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		if (active)
			shadowOf(dpm).setActiveAdmin(admin);
		else
			dpm.removeActiveAdmin(admin);
	}

	void proximity(float distance) {
		// Delivers one reading of the given distance to every listener on the sensor; the tests
		// treat 0 as covered and 5 as uncovered.
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { distance })
						.build());
	}

	static void idleFor(int millis) {
		// Runs the main-looper tasks that fall due within millis of fake time; 0 runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	boolean locked() {
		// Reads the keyguard state that a lock request changes.
		return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
	}
}

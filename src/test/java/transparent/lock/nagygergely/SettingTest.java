/*
 * Drives the Setting preference screen through its ListView as a user would, clicking rows by
 * preference key. It checks the service start, the device admin request and removal, the sensor
 * listener, the notification, checkbox states, the delay bar, the uninstall dialog and the
 * outgoing links. open creates UpdateService before the screen is built; the first test does the
 * opposite, as a cold start would.
 */
package transparent.lock.nagygergely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen driven as a user drives it. */
public class SettingTest extends FreshProcess {
	private ActivityController<Setting> controller;
	private Setting setting;

	/** The host runs the service that the screen starts, then the screen opens. */
	private void open() {
		createService();
		controller = Robolectric.buildActivity(Setting.class).setup();
		setting = controller.get();
	}

	/**
	 * Finds the adapter row whose preference has the key, and fails the test by name when there is
	 * none.
	 */
	private int position(String key) {
		ListAdapter adapter = ((ListView) setting.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return i;
		throw new AssertionError(key + " is not in the list");
	}

	private void click(String key) {
		ListView list = (ListView) setting.findViewById(android.R.id.list);
		int i = position(key);
		// Builds the row view and clicks it, which reaches the preference's own click handling.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private boolean checked(String key) {
		// Works only for checkbox preferences because of the cast.
		return ((CheckBoxPreference) setting.findPreference(key)).isChecked();
	}

	private boolean notification0() {
		// The service posts its notification under id 0.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0) != null;
	}

	@Test
	public void opensWithItsListStartsTheServiceMakesTheFolderAndFollowsAdmin() {
		prefs.edit().putBoolean("notify", true).commit();
		setAdmin(true);
		// A cold start: the system creates the service only after the screen has opened.
		controller = Robolectric.buildActivity(Setting.class).setup();
		setting = controller.get();
		createService();
		// The list is built even though the service came up after the screen.
		position("enabled");
		assertEquals(UpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Opening the screen also creates the folder in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".Pocket Locker")
				.isDirectory());
		assertTrue(notification0());
		assertTrue(checked("enabled"));
		assertTrue(setting.findPreference("uninstall").isEnabled());

		// Pausing and resuming after admin is removed unchecks enabled, disables uninstall and
		// cancels the notification.
		setAdmin(false);
		controller.pause().resume();
		assertFalse(checked("enabled"));
		assertFalse(setting.findPreference("uninstall").isEnabled());
		assertFalse(notification0());
	}

	@Test
	public void enabledAsksForAdminAndTheResultShowsTheRealStateThenRemovesAdmin() {
		open();
		// Clicking enabled while admin is inactive asks the system to add DeviceAdmin, with
		// request code 0.
		click("enabled");
		ShadowActivity.IntentForResult request = shadowOf(setting)
				.getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(0, request.requestCode);

		// Admin is made active before the result arrives, so the checkbox reflects the real state.
		setAdmin(true);
		shadowOf(setting).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(checked("enabled"));
		assertTrue(setting.findPreference("uninstall").isEnabled());

		// A second click while admin is active removes it at once.
		click("enabled");
		assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
		assertFalse(checked("enabled"));
	}

	@Test
	public void proximityBoxMovesTheSensorListenerAndTheNotificationText() {
		open();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Unchecking proximity removes the listener and switches the notification text.
		click("proximity");
		assertFalse(shadowOf(sensors).hasListener(UpdateService.Proximity));
		assertEquals(app.getString(R.string.notify_bar_text_disabled),
				LockServiceTest.notificationText());

		// A direct preference write, with no click, still updates the box, the listener and the
		// text.
		prefs.edit().putBoolean("proximity", true).commit();
		assertTrue(checked("proximity"));
		assertTrue(shadowOf(sensors).hasListener(UpdateService.Proximity));
		assertEquals(app.getString(R.string.notify_bar_text_enabled),
				LockServiceTest.notificationText());
	}

	@Test
	public void landscapeAndPortraitDisablingCannotBothBeOn() {
		open();
		click("proximity_disable_landscape");
		assertTrue(checked("proximity_disable_landscape"));
		// Turning portrait on while landscape is on clears both boxes and also turns proximity
		// off, in the box and in preferences.
		click("proximity_disable_portrait");
		assertFalse(checked("proximity_disable_landscape"));
		assertFalse(checked("proximity_disable_portrait"));
		assertFalse(checked("proximity"));
		assertFalse(prefs.getBoolean("proximity", true));
	}

	@Test
	public void notifyShowsAndCancelsTheNotificationAndItsTapFlipsProximity() throws Exception {
		open();
		click("notify");
		assertTrue(notification0());
		// The tap flips proximity in preferences, and the open screen's box follows.
		LockServiceTest.tapNotification();
		assertFalse(checked("proximity"));
		click("notify");
		assertFalse(notification0());
	}

	@Test
	public void delaySeekBarStoresWholeSeconds() {
		open();
		ListView list = (ListView) setting.findViewById(android.R.id.list);
		int i = position("delay");
		ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
		((SeekBar) row.getChildAt(1)).setProgress(3);
		assertEquals(3, prefs.getInt("delay", 0));
		assertEquals("3 s", setting.findPreference("delay").getSummary().toString());
	}

	@Test
	public void chargeAwakeShowsOnlyWhereStayOnWhilePluggedInCannotBeRead() {
		open();
		assertNotNull(setting.findPreference("charge_awake"));

		// Once STAY_ON_WHILE_PLUGGED_IN holds a value, a newly built screen leaves out
		// charge_awake.
		Settings.System.putInt(app.getContentResolver(),
				Settings.System.STAY_ON_WHILE_PLUGGED_IN, 0);
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertNull(setting.findPreference("charge_awake"));
	}

	@Test
	public void uninstallNoClosesTheDialogYesRemovesAdminAndAsksToDelete() {
		setAdmin(true);
		open();
		click("uninstall");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// No only closes the dialog, and admin stays active.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertFalse(dialog.isShowing());
		assertTrue(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));

		click("uninstall");
		((AlertDialog) ShadowAlertDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
		Intent delete = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:transparent.lock.nagygergely", delete.getDataString());
	}

	@Test
	public void linksBackgroundEntryAndAccessResultStartWhatTheyName() {
		open();
		click("market");
		assertEquals("market", shadowOf(setting).getNextStartedActivity().getData().getScheme());
		click("homepage");
		assertEquals(Intent.ACTION_VIEW, shadowOf(setting).getNextStartedActivity().getAction());
		click("bug_report");
		Intent chooser = shadowOf(setting).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// checkActivities(true) makes unresolved intents fail, so the second bug-report click
		// finds no mail client and shows a toast.
		shadowOf(app).checkActivities(true);
		click("bug_report");
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		// Restored so that the later starts are only recorded.
		shadowOf(app).checkActivities(false);

		click("trans_bg");
		assertEquals(trans_background.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		shadowOf(app).clearStartedServices();
		// onActivityResult is called directly with Setting.ACCESS and OK, which starts Accessable.
		setting.onActivityResult(Setting.ACCESS, Activity.RESULT_OK, null);
		assertEquals(Accessable.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

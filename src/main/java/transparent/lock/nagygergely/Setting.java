/*
 * Settings screen that binds user preferences to the static state shared through UpdateService.
 * onCreate inflates the preference XML, assigns UpdateService.prefs, editor, notificationManager,
 * mDPM and devAdminReceiver, starts the service and attaches listeners for the notification,
 * proximity, orientation, device-admin and uninstall options. onResume and onActivityResult
 * re-read whether the admin is active and bring the checkboxes, the uninstall option, the
 * notification and the service in line with it. onSharedPreferenceChanged reacts to the saved
 * "proximity" key by updating the notification text and the sensor listener. ScreenReceiver reads
 * the same statics, so this screen must have been created first.
 */
package transparent.lock.nagygergely;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.File;
import java.security.Policy;

/**
 * Also listens for shared-preference changes: it registers itself in onCreate and unregisters in
 * onDestroy.
 */
public class Setting extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before every findPreference below; a key missing from R.xml.prefs gives null
		// and the following setOn... call would throw.
		addPreferencesFromResource(R.xml.prefs);

		setContentView(R.layout.settings);
		startService(new Intent(this, UpdateService.class));
		uninstall = findPreference("uninstall");
		// Registering here means onSharedPreferenceChanged fires for every saved key from now on,
		// even before button_proximity is assigned further down.
		UpdateService.prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		UpdateService.editor = UpdateService.prefs.edit();
		UpdateService.prefs.registerOnSharedPreferenceChangeListener(this);
		// mkdirs also creates any missing parent directories of the folder.
		File root = new File(Environment.getExternalStorageDirectory() + folder);
		if (!root.exists()) {
			root.mkdirs();
		}
		// All notify and cancel calls in this class use notification id 0, so they replace or
		// remove the same notification.
		UpdateService.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On a cold start the service, which builds noti, is created after this screen; it then
		// posts the notification itself.
		if (UpdateService.prefs.getBoolean("notify", false) && UpdateService.noti != null)
			UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
		else
			UpdateService.notificationManager.cancel(0);

		Preference myPref = findPreference("market");
		// Each link listener returns false, so the click is not reported as handled.
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:Example Developer"));
				startActivity(browserIntent);

				return false;
			}
		});

		myPref = findPreference("bug_report");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// The rfc822 type restricts the chooser to email-capable apps; if starting it
				// throws ActivityNotFoundException, a toast is shown instead.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i
						.putExtra(
								Intent.EXTRA_EMAIL,
								new String[] { "developer@developer.example" });
				i
						.putExtra(Intent.EXTRA_SUBJECT, getResources()
								.getString(R.string.email_subject));
				try {
					startActivity(Intent.createChooser(i, getResources()
							.getString(R.string.email_send)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(Setting.this,
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		});

		myPref = findPreference("homepage");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.developer.example"));
				startActivity(browserIntent);

				return false;
			}
		});

		myPref = findPreference("notify");
		myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Acts on the new value at once and returns true so it is saved; it relies on
				// UpdateService.noti already being built.
				if ((Boolean) newValue) {
					UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
				} else {
					UpdateService.notificationManager.cancel(0);
				}
				return true;
			}

		});

		// Assigned before the isAdminActive call below and before any listener or ScreenReceiver
		// reads them.
		UpdateService.mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		UpdateService.devAdminReceiver = new ComponentName(this, DeviceAdmin.class);
		UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
		
		uninstall = findPreference("uninstall");
		uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(Setting.this,
								R.style.Theme_transtheme));
				alertDialogBuilder
						.setTitle(getApplicationContext().getResources()
								.getString(R.string.uninstall_dialog_title));

				// Not cancelable, so only Yes or No closes the dialog.
				alertDialogBuilder
						.setMessage(
								getApplicationContext()
										.getResources()
										.getString(
												R.string.uninstall_dialog_message))
						.setCancelable(false)
						.setPositiveButton(
								getApplicationContext().getResources()
										.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// An active device administrator cannot be uninstalled on
										// Android, so admin is removed first, then the system
										// uninstall screen opens for this package.
										if (UpdateService.admin)
											UpdateService.mDPM
													.removeActiveAdmin(UpdateService.devAdminReceiver);
										Intent intent = new Intent(
												Intent.ACTION_DELETE, Uri
														.fromParts(
																"package",
																"transparent.lock.nagygergely",
																null));
										startActivity(intent);
									}
								})
						.setNegativeButton(
								getApplicationContext().getResources()
										.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										dialog.cancel();
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

				return false;
			}

		});

		enabled = (CheckBoxPreference) findPreference("enabled");

		button_proximity = (CheckBoxPreference) findPreference("proximity");

		button_proximity
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Checked registers UpdateService.Proximity at the fastest sensor rate,
						// unchecked removes it; once the value is saved, onSharedPreferenceChanged
						// acts on the "proximity" key again.
						if ((Boolean) newValue) {
							UpdateService.sensorManager
									.registerListener(
											UpdateService.Proximity,
											UpdateService.sensorManager
													.getDefaultSensor(Sensor.TYPE_PROXIMITY),
											SensorManager.SENSOR_DELAY_FASTEST);

						} else {
							UpdateService.sensorManager.unregisterListener(UpdateService.Proximity);
						}

						return true;
					}

				});
		
		final CheckBoxPreference button_proximity_landscape = (CheckBoxPreference) findPreference("proximity_disable_landscape");
		final CheckBoxPreference button_proximity_portrait = (CheckBoxPreference) findPreference("proximity_disable_portrait");
		button_proximity_landscape.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean ret = true;
				// The two orientation options cannot both be on. If portrait is already checked
				// and landscape is being turned on, both are cleared, the main proximity box is
				// unchecked and false rejects the new value. E.g. portrait on, user ticks
				// landscape: all three end up off, and the saved "proximity" false reaches
				// onSharedPreferenceChanged, which unregisters the sensor listener.
				if (button_proximity_portrait.isChecked() && (Boolean) newValue){
					button_proximity_landscape.setChecked(false);
					button_proximity_portrait.setChecked(false);

					button_proximity.setChecked(false);
					ret = false;
				}
				return ret;
			}
		});
		button_proximity_portrait.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean ret = true;
				// Mirror of the landscape rule with the roles swapped.
				if (button_proximity_landscape.isChecked() && (Boolean) newValue){
					button_proximity_landscape.setChecked(false);
					button_proximity_portrait.setChecked(false);

					button_proximity.setChecked(false);
					ret = false;
				}
				return ret;
			}
		});
		
		// Uninstall is offered only while admin is active, and the enabled box mirrors that state.
		UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
		if (UpdateService.admin) {
			uninstall.setEnabled(true);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary));
			enabled.setChecked(true);
		} else {
			uninstall.setEnabled(false);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary_not));
			enabled.setChecked(false);
		}

		// Calling startService on a running service only delivers another start request; it does
		// not create a second instance.
		if (UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver)) {
			startService(new Intent(this, UpdateService.class));
		}

		button_charge = (CheckBoxPreference) findPreference("charge_awake");
		// The setting is read only to test whether it exists; its value is discarded.
		boolean stayOnSettingFound=true;
		try
		{
			Settings.System.getInt(getContentResolver(), Settings.System.STAY_ON_WHILE_PLUGGED_IN);
		}
		catch (Settings.SettingNotFoundException e) {
			stayOnSettingFound=false;
			((PreferenceGroup) findPreference("cat_activity")).addPreference(button_charge);
		}
		finally {
			// finally also runs after the catch, but stayOnSettingFound is then false. So the charge
			// option is removed only when the setting exists, and shown only when it is missing.
			if(stayOnSettingFound)
				((PreferenceGroup) findPreference("cat_activity")).removePreference(button_charge);
		}
		
		enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				// The branch depends on the admin state re-read here, not on newValue.
				UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
				if (!UpdateService.admin) {
					Intent activateDeviceAdminIntent = new Intent(
							DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					activateDeviceAdminIntent.putExtra(
							DevicePolicyManager.EXTRA_DEVICE_ADMIN,
							UpdateService.devAdminReceiver);

					activateDeviceAdminIntent
							.putExtra(
									DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									getResources()
											.getString(
													R.string.admin_description_expanded));

					// Request code 0 is not ACCESS, so the result is handled by the admin branch
					// of onActivityResult, which sets the final checkbox state.
					startActivityForResult(activateDeviceAdminIntent, 0);
					enabled.setSummary(R.string.admin_button_re);
					enabled.setChecked(false);
					uninstall.setEnabled(true);
					uninstall.setSummary(getResources().getString(
							R.string.uninstall_summary));
					if (UpdateService.prefs.getBoolean("notify", false))
						UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
					else
						UpdateService.notificationManager.cancel(0);
					
				} else {
					// After admin is removed, the service is started and the proximity listener is
					// re-registered if UpdateService.proximity is set.
					UpdateService.mDPM.removeActiveAdmin(UpdateService.devAdminReceiver);
					enabled.setSummary(R.string.admin_button);
					enabled.setChecked(true);
					uninstall.setEnabled(false);
					uninstall.setSummary(getResources().getString(
							R.string.uninstall_summary_not));
					UpdateService.notificationManager.cancel(0);
					startService(new Intent(Setting.this, UpdateService.class));
					if(UpdateService.proximity)
						UpdateService.sensorManager
						.registerListener(
								UpdateService.Proximity,
								UpdateService.sensorManager
										.getDefaultSensor(Sensor.TYPE_PROXIMITY),
								SensorManager.SENSOR_DELAY_FASTEST);
				}

				return true;
			}

		});

		trans_bg = findPreference("trans_bg");

		trans_bg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getApplicationContext(),
						trans_background.class);
				startActivity(i);

				return false;
			}
		});

	}

	/**
	 * A field because the listeners, onResume and onActivityResult all change its enabled state
	 * and summary.
	 */
	private Preference uninstall;

	

	private CheckBoxPreference enabled;
	private CheckBoxPreference button_charge;
	/**
	 * Also unchecked by the orientation listeners; onSharedPreferenceChanged returns early while
	 * it is still null.
	 */
	private CheckBoxPreference button_proximity;
	private CheckBoxPreference gesture_button;
	private SeekBarPreference gesture_delay;
	private Preference trans_bg;

	/**
	 * Appended directly to the external storage path, hence the leading and trailing slashes.
	 */
	public static final String folder = "/.Pocket Locker/";
	public static final String TAG = "Transparent Locker";
	public static boolean root_perm = false;
	public static int background_color = Color.TRANSPARENT;
	public static String filename = "";

	public static RelativeLayout settings_layout;
	IntentFilter filter;
	BroadcastReceiver mReceiver;
	Policy mPolicy;
	/**
	 * Request codes for onActivityResult; only ACCESS is tested there, so any other code,
	 * including the 0 used for admin activation, takes the admin branch.
	 */
	public static final int COLOR = 0;
	public static final int IMAGE = 1;
	public static final int ACCESS = 2;

	/**
	 * ACCESS results start the Accessable service whatever resultCode says. Any other request
	 * re-reads the admin state: with admin, UpdateService is started and the notification follows
	 * "notify"; without it, the notification is cancelled.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACCESS)
		{
			Intent i = new Intent(getApplicationContext(), Accessable.class);
			startService(i);	
		}
		else {
			UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
		if (UpdateService.admin) {
			enabled.setSummary(R.string.admin_button_re);
			enabled.setChecked(true);
			uninstall.setEnabled(true);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary));
			startService(new Intent(this, UpdateService.class));
			if (UpdateService.prefs.getBoolean("notify", false))
				UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
			else
				UpdateService.notificationManager.cancel(0);
		} else {
			uninstall.setEnabled(false);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary_not));
			enabled.setSummary(R.string.admin_button);
			enabled.setChecked(false);
			UpdateService.notificationManager.cancel(0);
			// Without admin, the notification is cancelled and UpdateService.destroyService is called.
			UpdateService.destroyService();
		}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {
		// Re-syncs on every return to the screen, e.g. after admin is revoked in system settings.
		// On a cold start the service has not yet built noti, so the null check leaves the
		// notification cancelled until the service posts it.
		UpdateService.admin = UpdateService.mDPM.isAdminActive(UpdateService.devAdminReceiver);
		if (UpdateService.admin) {
			enabled.setSummary(R.string.admin_button_re);
			enabled.setChecked(true);
			uninstall.setEnabled(true);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary));
			startService(new Intent(this, UpdateService.class));
			if (UpdateService.prefs.getBoolean("notify", false) && UpdateService.noti != null)
				UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
			else
				UpdateService.notificationManager.cancel(0);
		} else {
			uninstall.setEnabled(false);
			uninstall.setSummary(getResources().getString(
					R.string.uninstall_summary_not));
			enabled.setSummary(R.string.admin_button);
			enabled.setChecked(false);
			UpdateService.notificationManager.cancel(0);
			UpdateService.destroyService();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Stops preference callbacks from reaching this activity after it is destroyed.
		UpdateService.prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Compares the given fully qualified class name with each running service's class;
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	private boolean isMyServiceRunning(String service) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service_ : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.equals(service_.service.getClassName()))
				return true;
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Only the "proximity" key is handled; a value never saved counts as true.
		if (button_proximity == null || UpdateService.prefs == null)
			return;

		else if (key.equals("proximity")) {
			button_proximity.setChecked(UpdateService.prefs.getBoolean("proximity", true));
			if (UpdateService.prefs.getBoolean("proximity", true))
				UpdateService.noti.setContentText(getText(R.string.notify_bar_text_enabled));
			else
				UpdateService.noti.setContentText(getText(R.string.notify_bar_text_disabled));

			// UpdateService.notify is refreshed from prefs before use, and the notification is
			// reposted only when it is on, so the new text appears.
			UpdateService.notify = UpdateService.prefs.getBoolean("notify", false);
			if (UpdateService.notify)
				UpdateService.notificationManager.notify(0, UpdateService.noti.getNotification());
			if (UpdateService.prefs.getBoolean("proximity", true))
				UpdateService.sensorManager.registerListener(UpdateService.Proximity, UpdateService.sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_FASTEST);
			else
				UpdateService.sensorManager.unregisterListener(UpdateService.Proximity);
		}
	}

	@Override
	public
	void onBackPressed(){
	finish();	
	}
}

package transparent.lock.nagygergely;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver that lets UpdateService call lockNow (policy force-lock in
 * res/xml/device_admin.xml).
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}

/*
 * Holds one static keyguard wrapper that the service and receivers share.
 */
package transparent.lock.nagygergely;

/**
 * Values shared between the service and the receivers. locky is set in UpdateService.init and
 * used by ScreenReceiver.
 */
public class Constans {
	public static KeyguardLockWrapper locky;
}

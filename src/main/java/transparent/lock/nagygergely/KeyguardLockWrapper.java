/*
 * Keeps one KeyguardLock, made once from the keyguard system service under the caller's tag, so
 * every disable and enable call acts on that same lock.
 */
package transparent.lock.nagygergely;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Wraps one KeyguardLock under the given tag: disableKeyguard hides the keyguard, enableKeyguard
 * brings it back.
 */
public class KeyguardLockWrapper {
	/**
	 * Package-visible, so tests can read its enabled state through a shadow.
	 */
	final KeyguardManager.KeyguardLock lock;

	public KeyguardLockWrapper(Context context, String tag) {
		lock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock(tag);
	}

	public void disableKeyguard() {
		lock.disableKeyguard();
	}

	public void enableKeyguard() {
		lock.reenableKeyguard();
	}
}

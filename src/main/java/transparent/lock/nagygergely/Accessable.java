/*
 * Sets UpdateService's shared inUse flag to true on every accessibility event, whatever its type;
 * nothing here ever clears it.
 */
package transparent.lock.nagygergely;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service: every event it receives marks the phone as in use.
 */
public class Accessable extends AccessibilityService {
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		UpdateService.inUse = true;
	}

	@Override
	public void onInterrupt() {
	}
}

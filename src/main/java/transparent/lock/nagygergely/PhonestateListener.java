/*
 * Turns each telephony call-state change into one of three abstract hooks, so a subclass only
 * implements onRinging, onOffhook and onIdle; the incoming number is ignored, and a state matching
 * none of the three calls nothing.
 */
package transparent.lock.nagygergely;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public abstract class PhonestateListener extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			onRinging();
		}
		if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			onOffhook();
		}
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			onIdle();
		}
	}

	protected abstract void onRinging();

	protected abstract void onOffhook();

	protected abstract void onIdle();
}

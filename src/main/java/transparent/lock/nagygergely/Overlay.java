/*
 * Covers the screen, over the lock screen too, with one clickable view painted from the background
 * preferences or left bare. A static flag tracks whether the cover is in the foreground. A "close"
 * extra on the launching intent or on a later one finishes it.
 */
package transparent.lock.nagygergely;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen cover shown without device admin. It shows the background chosen in
 * trans_background when "background_use" is set, else it stays transparent, and it swallows
 * every touch. An intent with "close" finishes it.
 */
public class Overlay extends Activity {
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean active = false;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		View cover = new View(this);
		// Clickable so that the view consumes touches instead of passing them through.
		cover.setClickable(true);
		if (prefs.getBoolean("background_use", false)) {
			// Only Setting.IMAGE uses the image path; any other value, including the COLOR
			// default, uses the colour, which falls back to black.
			if (prefs.getInt("background", Setting.COLOR) == Setting.IMAGE)
				cover.setBackgroundDrawable(Drawable.createFromPath(prefs.getString(
						"background_image", "")));
			else
				cover.setBackgroundColor(prefs.getInt("background_color", Color.BLACK));
		}
		setContentView(cover);
		// Runs the close check on the starting intent too, since onNewIntent alone only sees later
		// intents.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("close"))
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so the flag is already false while the pause completes.
		active = false;
		super.onPause();
	}
}

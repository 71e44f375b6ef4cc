/*
 * Drives the trans_background screen under Robolectric and checks what it writes to shared
 * preferences, then builds Overlay to check that it paints those values. Each test calls open
 * first, which creates UpdateService and then the screen. Image picking goes through a chooser
 * whose result leads to a crop request, and a ContentProvider registered under a test authority
 * answers the screen's query for the picked URI. Colour tests move the picker off the saved colour
 * by touching its hue bar.
 */
package transparent.lock.nagygergely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background screen, and the Overlay that shows its result. */
public class BackgroundTest extends FreshProcess {
	/**
	 * Set by open; each test builds its own screen.
	 */
	private trans_background screen;

	private void open() {
		createService();
		screen = Robolectric.buildActivity(trans_background.class).setup().get();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void boxRadioGroupAndOkStoreTheirValuesAndImageWaitsForAPath() {
		open();
		// Ticking the box stores background_use at once, without OK.
		click(R.id.bguse);
		assertTrue(prefs.getBoolean("background_use", false));

		// With no stored image path, tapping Image only opens the chooser: the Color radio stays
		// checked and background stays 0.
		click(R.id.image);
		assertEquals(Intent.ACTION_CHOOSER,
				shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		assertTrue(((RadioButton) screen.findViewById(R.id.color)).isChecked());
		// Here 0 is the colour choice and 1 the image choice, as the later asserts show.
		assertEquals(0, prefs.getInt("background", -1));

		// Once a path is stored, tapping Image selects the image choice straight away.
		prefs.edit().putString("background_image", "/sdcard/bg.png").commit();
		click(R.id.image);
		assertEquals(1, prefs.getInt("background", -1));

		// Both stored values are reset first, so OK is seen writing the screen's current state
		// (box ticked, image chosen), not echoing the stored one.
		prefs.edit().putBoolean("background_use", false).putInt("background", 0).commit();
		click(R.id.btnOk);
		assertTrue(prefs.getBoolean("background_use", false));
		assertEquals(1, prefs.getInt("background", -1));
	}

	/**
	 * Opens the colour dialog and touches the hue bar halfway down, so the new colour differs from
	 * the saved one; idleFor(0) lets the dialog show first.
	 */
	private AlertDialog pickHue() {
		click(R.id.SelectColor);
		idleFor(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		long now = SystemClock.uptimeMillis();
		hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
				hue.getHeight() / 2f, 0));
		return dialog;
	}

	/**
	 * Reads the solid colour a swatch is painted with; the cast fails if the swatch holds any
	 * other drawable.
	 */
	private static int colour(AlertDialog dialog, int id) {
		return ((ColorDrawable) dialog.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void colourDialogOpensOnTheSavedColourOkStoresItAndClosesCancelKeepsIt() {
		// Stored before open, so the dialog starts from red.
		prefs.edit().putInt("background_color", Color.RED).commit();
		open();
		AlertDialog dialog = pickHue();
		assertEquals(Color.RED, colour(dialog, yuku.ambilwarna.R.id.ambilwarna_oldColor));
		// Cancel keeps the stored colour and leaves the screen open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertEquals(Color.RED, prefs.getInt("background_color", 0));
		assertFalse(screen.isFinishing());

		dialog = pickHue();
		// The hue touch has moved the new swatch off red, so storing it can be observed.
		int picked = colour(dialog, yuku.ambilwarna.R.id.ambilwarna_newColor);
		assertNotEquals(Color.RED, picked);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(picked, prefs.getInt("background_color", 0));
		// OK both stores the colour and finishes the screen.
		assertTrue(screen.isFinishing());
	}

	/** The media store's side: the DATA column of a picked image, absent for a document. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Paths under /document get a cursor whose only column is _display_name, so a lookup
			// of the data column finds nothing; other paths get the requested columns.
			MatrixCursor cursor = new MatrixCursor(
					uri.getPath().startsWith("/document") ? new String[] { "_display_name" } : columns);
			// One row built from the last path segment: id 7 gives /sdcard/DCIM/IMG_17.jpg, which
			// is the path the crop test expects.
			cursor.addRow(new Object[] { "/sdcard/DCIM/IMG_1" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** Picks the image in the chooser and returns the crop request that follows, if any. */
	private ShadowActivity.IntentForResult pickImage(String image) {
		click(R.id.image);
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// Returns the picked URI as the chooser's OK result; the next started activity is then the
		// crop request, or null when the screen drops the pick.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(image)));
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	@Test
	public void pickedImageIsCroppedToTheDisplayAndStoredACancelledCropKeepsTheOldPath() {
		Robolectric.setupContentProvider(Media.class, "media.test");
		open();
		Intent chooser = pickImage("content://media.test/images/7").intent;
		// The crop request comes wrapped in a chooser, with the CROP intent inside EXTRA_INTENT.
		Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("/sdcard/DCIM/IMG_17.jpg", crop.getData().getPath());
		// The output size equals the display size, so the cropped image fills the screen.
		assertEquals(screen.getWindowManager().getDefaultDisplay().getWidth(),
				crop.getIntExtra("outputX", 0));
		assertEquals(screen.getWindowManager().getDefaultDisplay().getHeight(),
				crop.getIntExtra("outputY", 0));
		String stored = Environment.getExternalStorageDirectory() + "/.Pocket Locker/background.jpg";
		// The crop writes to one fixed file in external storage, and that path is what gets stored
		// on success.
		assertEquals(stored, ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		// A cancelled crop leaves background_image empty and the screen open.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals("", prefs.getString("background_image", ""));
		assertFalse(screen.isFinishing());

		// A document without a file path, or a provider that answers no cursor, is dropped like
		// a cancelled crop.
		assertNull(pickImage("content://media.test/document/7"));
		// cloud.test has no registered provider.
		assertNull(pickImage("content://cloud.test/images/7"));
		assertEquals("", prefs.getString("background_image", ""));
		assertFalse(screen.isFinishing());

		// An OK crop result stores the fixed output path, selects the image choice 1 and finishes
		// the screen; the result carries no data, so only the output path counts.
		shadowOf(screen).receiveResult(pickImage("content://media.test/images/7").intent,
				Activity.RESULT_OK, new Intent());
		assertEquals(stored, prefs.getString("background_image", ""));
		assertEquals(1, prefs.getInt("background", 0));
		assertTrue(screen.isFinishing());
	}

	/**
	 * Overlay sets a single plain View as its content, so that view is the only child of the
	 * content frame.
	 */
	private static View cover(Overlay overlay) {
		return ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void overlayShowsTheChosenBackgroundOrStaysTransparentAndCloseShutsIt()
			throws Exception {
		// With default preferences background_use is false, so the cover has no background; setup
		// has resumed the activity, so active is true.
		ActivityController<Overlay> shown = Robolectric.buildActivity(Overlay.class).setup();
		assertTrue(Overlay.active);
		assertNull(cover(shown.get()).getBackground());
		shown.pause();
		assertFalse(Overlay.active);

		// With background_use on and the choice left at the default, the colour branch paints
		// background_color.
		prefs.edit().putBoolean("background_use", true).putInt("background_color", Color.BLUE)
				.commit();
		Overlay overlay = Robolectric.buildActivity(Overlay.class).setup().get();
		assertEquals(Color.BLUE, ((ColorDrawable) cover(overlay).getBackground()).getColor());

		// Writes a real 4x4 PNG, since Overlay decodes whatever file the stored path names.
		File image = new File(app.getCacheDir(), "background.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putInt("background", 1).putString("background_image", image.getPath()).commit();
		ActivityController<Overlay> imaged = Robolectric.buildActivity(Overlay.class).setup();
		// A BitmapDrawable shows that the image branch ran.
		assertTrue(cover(imaged.get()).getBackground() instanceof BitmapDrawable);

		// A later intent carrying close reaches onNewIntent and finishes the running cover.
		imaged.newIntent(new Intent().putExtra("close", true));
		assertTrue(imaged.get().isFinishing());
	}
}

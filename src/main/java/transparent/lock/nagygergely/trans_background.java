/*
 * Lets the user choose a solid color or a cropped image as the overlay background, writing through
 * UpdateService.prefs and UpdateService.editor. Choosing an image runs two activities in turn: a
 * picker, whose result is resolved to a file path, then a crop activity whose output goes to a
 * fixed file under external storage. onActivityResult stores that path and finishes, and after
 * every result it sets "background" to IMAGE if any path is stored or falls back to the color
 * radio button. The color button opens a color dialog whose OK stores the color and finishes.
 */
package transparent.lock.nagygergely;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Background settings for the overlay. "background" is Setting.COLOR or Setting.IMAGE,
 * "background_image" holds the cropped file path, and "background_use" toggles the feature.
 */
public class trans_background extends Activity {

	private static final int ACTIVITY_SELECT_IMAGE = 0;
	private static final int REQUEST_CROP_IMAGE = 1;

	private RadioGroup bgGroup;
	private Button ok, selectimage, selectcolor;
	private File mFile;
	private String filename = "";
	private CheckBox bguse;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.trans_background);

		startService(new Intent(this, UpdateService.class));

		ok = (Button) findViewById(R.id.btnOk);
		bgGroup = (RadioGroup) findViewById(R.id.backgroundGroup);

		selectimage = (Button) findViewById(R.id.SelectImage);
		selectimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				image();
			}
		});

		selectcolor = (Button) findViewById(R.id.SelectColor);
		selectcolor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				color();
			}
		});

		// Any value other than COLOR or IMAGE matches no case and leaves the radio buttons as the
		// layout sets them.
		int background = UpdateService.prefs.getInt("background", Setting.COLOR);

		bguse = (CheckBox) findViewById(R.id.bguse);

		// The checkbox writes its state as soon as it changes; the OK button writes it again.
		bguse.setChecked(UpdateService.prefs.getBoolean("background_use", false));
		bguse.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

				UpdateService.editor.putBoolean("background_use", isChecked);
				UpdateService.editor.commit();
			}
		});

		/** Changing the default check state of the radio button */
		switch (background) {
		case Setting.IMAGE: {
			RadioButton ri = (RadioButton) findViewById(R.id.image);
			ri.setChecked(true);
			selectimage.setEnabled(true);
			selectcolor.setEnabled(false);
		}
			break;
		case Setting.COLOR: {
			RadioButton rc = (RadioButton) findViewById(R.id.color);
			selectimage.setEnabled(false);
			selectcolor.setEnabled(true);
			rc.setChecked(true);
		}
			break;
		}

		// Choosing image with no stored path opens the picker, but the picker answers later, so
		// the check right after still finds the path empty and flips the group back to color; that
		// setChecked re-enters this listener through default and stores COLOR. "background"
		// becomes IMAGE only once onActivityResult sees a stored path.
		bgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				switch (checkedId) {
				case R.id.image:
					selectimage.setEnabled(true);
					selectcolor.setEnabled(false);
					
					if (UpdateService.prefs.getString("background_image", "").equals(""))
						image();

					if (!UpdateService.prefs.getString("background_image", "")
							.equals("")) {
						UpdateService.editor.putInt("background", Setting.IMAGE);
						UpdateService.editor.commit();
					} else {
						RadioButton rc = (RadioButton) findViewById(R.id.color);
						rc.setChecked(true);
						selectimage.setEnabled(false);
						selectcolor.setEnabled(true);
					}

					break;
				default:
					UpdateService.editor.putInt("background", Setting.COLOR);
					UpdateService.editor.commit();
					selectimage.setEnabled(false);
					selectcolor.setEnabled(true);
					break;
				}
			}
		});

		// Saves the checkbox, then reapplies the radio listener's logic to the current selection,
		// so OK stores the mode even when no radio button changed.
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UpdateService.editor.putBoolean("background_use", bguse.isChecked());
				UpdateService.editor.commit();

				/** Getting selected radio button from radioGroup */
				int selectedId = bgGroup.getCheckedRadioButtonId();

				switch (selectedId) {
				case R.id.image:
					selectimage.setEnabled(true);
					selectcolor.setEnabled(false);
					
					if (UpdateService.prefs.getString("background_image", "").equals(""))
						image();

					if (!UpdateService.prefs.getString("background_image", "")
							.equals("")) {
						UpdateService.editor.putInt("background", Setting.IMAGE);
						UpdateService.editor.commit();
					} else {
						RadioButton rc = (RadioButton) findViewById(R.id.color);
						rc.setChecked(true);
						selectimage.setEnabled(false);
						selectcolor.setEnabled(true);
					}

					break;
				default:
					UpdateService.editor.putInt("background", Setting.COLOR);
					UpdateService.editor.commit();
					selectimage.setEnabled(false);
					selectcolor.setEnabled(true);
					break;
				}
			}
		});
	}

	/**
	 * Opens the dialog at the stored color, black if none. Only OK saves, and it also closes this
	 * activity; cancel leaves everything unchanged.
	 */
	private void color() {
		Setting.background_color = UpdateService.prefs.getInt("background_color",
				Color.BLACK);
		AmbilWarnaDialog d = new AmbilWarnaDialog(this,
				Setting.background_color,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {

					public void onOk(AmbilWarnaDialog dialog, int color) {
						Setting.background_color = color;
						UpdateService.editor.putInt("background_color", color);
						UpdateService.editor.commit();
						finish();

					}

					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});

		d.show();
	}

	/**
	 * setType clears the media store URI given to the constructor, and setAction swaps PICK for
	 * GET_CONTENT, so any app offering images for that action can answer.
	 */
	private void image() {

		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		i.setType("image/*");

		/*
		 * The all apps supporting "Intent.ACTION_GET_CONTENT" action can be
		 * called by this intent
		 */
		i.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(Intent.createChooser(i, getString(R.string.select_picture)),
				ACTIVITY_SELECT_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// A provider without a file path (documents, cloud) answers no cursor, no row or
				// no DATA column; the pick is then dropped like a cancelled one.
				if (cursor == null)
					break;
				boolean found = cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();
				if (filePath == null)
					break;
				// Requests a crop sized to the screen: a 720×1280 display gives aspectX 720,
				// aspectY 1280 and a 720×1280 output.
				Intent intent = new Intent("com.android.camera.action.CROP");

				mFile = new File(filePath);

				intent.setDataAndType(Uri.fromFile(mFile), "image/*");

				Display display = getWindowManager().getDefaultDisplay();

				int width = display.getWidth();
				int height = display.getHeight();

				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", height);
				intent.putExtra("scale", true);
				intent.putExtra("crop", true);
				intent.putExtra("noFaceDetection", true);

				// The extension is the text after the last dot: "IMG_1.jpg" gives "jpg", while a
				// name with no dot gives the whole name.
				String[] filenameArray = mFile.getName().split("\\.");
				String extension = filenameArray[filenameArray.length - 1];

				// Each crop with the same extension writes the same file, replacing the previous
				// background.
				filename = Environment.getExternalStorageDirectory()
						+ "/.Pocket Locker/background." + extension;

				Log.w("Transparent Locker", filename);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));

				startActivityForResult(Intent.createChooser(intent, getString(R.string.crop_app)),
						REQUEST_CROP_IMAGE);

			}

			break;
		case REQUEST_CROP_IMAGE:
			// Only a successful crop stores the path and finishes; a cancelled crop leaves any
			// earlier path in place.
			if (resultCode == RESULT_OK) {
				Setting.filename = filename;
				UpdateService.editor.putString("background_image", filename);

				Log.w("Transparent Locker", filename);
				UpdateService.editor.commit();
				finish();
			}

			break;
		}

		// Runs after every result, cancelled ones included: any stored path, even an earlier one,
		// makes IMAGE the mode; with none, the group falls back to color, whose listener writes
		// COLOR.
		if (!UpdateService.prefs.getString("background_image", "").equals("")) {
			UpdateService.editor.putInt("background", Setting.IMAGE);
			UpdateService.editor.commit();
		} else {
			RadioButton rc = (RadioButton) findViewById(R.id.color);
			rc.setChecked(true);
			selectimage.setEnabled(false);
			selectcolor.setEnabled(true);
		}
	}
}

/*
 * Boots the launcher activity, starts the update service once, then draws the activity's laid-out
 * decor view into a bitmap and saves it as a PNG.
 */
package transparent.lock.nagygergely;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: launches the launcher activity, creates the service it asks for,
 * and writes a PNG of the screen. Run by the README's start command, left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// setup() carries the activity through create, start, resume and visible, so the decor
		// view has a measured size before it is drawn.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);

		View screen = setting.getWindow().getDecorView();
		// A zero width or height here would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path resolves against the working directory, and the target folder must already
		// exist for the stream to open.
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}

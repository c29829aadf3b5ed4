/*
 * Runs the app once and captures its first screen: a SiteServer starts, ActivityMain is built and
 * idled, its decor view is drawn into an ARGB bitmap, and the finally block stops the server even
 * when drawing or writing fails. The qualifiers fix the screen at 360 by 640 dp, which sets the
 * bitmap's size, and native graphics mode makes the drawing yield real pixels.
 */
package obratra.adfoc.us;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import site.SiteServer;

/**
 * The start command (README): the stand-in site, then the app from its manifest in its host,
 * Robolectric. Writes target/first-screen.png and prints the texts the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		SiteServer site = new SiteServer(Uri.parse(App.getBaseUrl()).getPort()).start();
		try {
			ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote target/first-screen.png; the first screen shows:");
			printTexts(root);
		} finally {
			site.stop();
		}
	}

	/**
	 * Walks the tree depth first, skipping any view that isn't visible together with its children;
	 * a text view with no text shows its hint in brackets, and one with neither yields [null],
	 * which is left out.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			if (!shown.equals("[null]")) {
				System.out.println("  " + shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

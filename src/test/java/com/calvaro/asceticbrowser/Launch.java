/*
 * Drives the app end to end under Robolectric. It fills the start screen's text field from the url
 * system property, clicks the button, and starts WebActivity with the intent that click produced.
 * It then fakes the page load through the WebViewClient's start and finish callbacks, prints the
 * loaded URL and title, and saves home, page and drawer screenshots. screenshot renders each
 * activity's whole window into a bitmap, so its output depends on native graphics mode and on the
 * fixed screen configuration declared on the class.
 */
package com.calvaro.asceticbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Starts the app as Android would, with Robolectric in place of a device:
// mvn -q test -Dtest=Launch -Durl=example.org
// It is no test (the normal test run leaves it out); it prints what was loaded and writes
// screenshots to target/screenshots/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	
	@Test
	public void launch() throws IOException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edittext1)).setText(System.getProperty("url", "example.org"));
		screenshot(main, "home");
		main.findViewById(R.id.button1).performClick();
		
		// Robolectric records the intent MainActivity passed to startActivity instead of launching
		// anything, so it is read back here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Building WebActivity from that intent carries over the "ascetic" extra the click set.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webview = web.findViewById(R.id.webview1);
		// Robolectric's WebView fetches nothing: report the page WebActivity loaded as finished.
		String loaded = shadowOf(webview).getLastLoadedUrl();
		shadowOf(webview).getWebViewClient().onPageStarted(webview, loaded, null);
		shadowOf(webview).getWebViewClient().onPageFinished(webview, loaded);
		System.out.println("Loaded: " + loaded);
		System.out.println("Title: " + web.getTitle());
		screenshot(web, "page");
		
		((DrawerLayout) web.findViewById(R.id._drawer)).openDrawer(GravityCompat.START, false);
		// The drawer was opened with animation off, so this shot shows it fully open.
		screenshot(web, "drawer");
	}
	
	private static void screenshot(Activity _activity, String _name) throws IOException {
		// Runs pending main-thread work such as layout and posted callbacks, so the drawing shows
		// the latest state.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = _activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the screen qualifiers on the class
		// decide the image dimensions.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", _name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}

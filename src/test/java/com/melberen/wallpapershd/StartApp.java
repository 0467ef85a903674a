package com.melberen.wallpapershd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, against the stand-in server, and writes a picture of the
 * screen it reaches to target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		final WallpapersHD activity = Robolectric.buildActivity(WallpapersHD.class).setup().get();
		waitFor(() -> {
			LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.thumbs);
			return thumbs != null && thumbs.getChildCount() == 2
					&& ((LinearLayout) ((LinearLayout) thumbs.getChildAt(1)).getChildAt(1)).getChildAt(0) instanceof ImageView;
		});
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

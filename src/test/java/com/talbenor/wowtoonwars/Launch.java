package com.talbenor.wowtoonwars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app (App, then Main from the manifest) against the stand-ins,
 * lets the splash end and writes a picture of the menu. Run with `mvn -q test -Dtest=Launch`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends Screens {

	@Test
	public void start() throws Exception {
		idle(1000); // the menu's fade-in ends
		// Robolectric draws no frames, so a picture would show the fades at their first frame:
		// they are over, and the picture takes their end state.
		main.findViewById(R.id.dynamicLayout).clearAnimation();
		main.findViewById(R.id.staticLayout).clearAnimation();
		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/main.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main's menu: " + png);
	}
}

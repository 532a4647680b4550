package com.privinex.selene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric (not run by the plain test command):
 * mvn -q test -Dtest=Launch [-Dsteps="tap:btn_once_cycle;..."] [-Dpng=target/screen.png]
 * prints the texts the screen shows and saves a PNG of it.
 */
@RunWith(SeleneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		AppDriver app = AppDriver.launch();
		app.steps(System.getProperty("steps", ""));
		System.out.println("=== " + app.screen().getClass().getName());
		System.out.print(app.text());
		for (android.content.Intent intent : app.externalIntents) {
			System.out.println("[intent to another app] " + intent);
		}
		String png = System.getProperty("png", "target/screen.png");
		app.savePng(png);
		System.out.println("=== saved " + png);
	}
}

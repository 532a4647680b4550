package com.privinex.selene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/**
 * Starts the app from its launcher under Robolectric (not run by the plain test command):
 * mvn -q test -Dtest=Launch [-Dsteps="tap:btn_once_cycle;..."] [-Dpng=target/screen.png] [-Dlocale=ja-JP]
 * prints the texts the screen shows and saves a PNG of it.
 */
@RunWith(Launch.PhoneLocale.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Runs on a phone set to -Dlocale (language-COUNTRY): its resources and Locale.getDefault(). */
	public static class PhoneLocale extends SeleneTestRunner {

		public PhoneLocale(Class<?> testClass) throws InitializationError {
			super(testClass, defaultInjector().bind(GlobalConfigProvider.class, () -> new Config.Builder()
					.setQualifiers(System.getProperty("locale", "").replace("-", "-r")).build()).build());
		}
	}

	@Test
	public void launch() throws Exception {
		AppDriver app = AppDriver.launch();
		app.steps(System.getProperty("steps", ""));
		for (android.content.Intent intent : app.externalIntents) {
			System.out.println("[intent to another app] " + intent);
		}
		if (app.top() == null) {
			System.out.println("=== the app has closed");
			return;
		}
		System.out.println("=== " + app.screen().getClass().getName());
		System.out.print(app.text());
		String png = System.getProperty("png", "target/screen.png");
		app.savePng(png);
		System.out.println("=== saved " + png);
	}
}

package com.privinex.selene;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.inject.Injector;

/**
 * Robolectric with the app's Apache HTTP client (LogFirUtil): android-all carries a few older
 * org.apache.http classes, which would otherwise be mixed with the client's own.
 */
public class SeleneTestRunner extends RobolectricTestRunner {

	public SeleneTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected SeleneTestRunner(Class<?> testClass, Injector injector) throws InitializationError {
		super(testClass, injector);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}

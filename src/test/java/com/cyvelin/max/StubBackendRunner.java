package com.cyvelin.max;

import backend.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner with the stand-in backend running: one server for the whole run,
 * loaded outside the sandboxes so that every test class talks to the same one.
 */
public class StubBackendRunner extends RobolectricTestRunner {

	public StubBackendRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StubServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.")
				.build();
	}
}

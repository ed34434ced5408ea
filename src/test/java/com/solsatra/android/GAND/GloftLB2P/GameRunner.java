package com.solsatra.android.GAND.GloftLB2P;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the game's J2ME layer (javax.microedition.*, the port's own classes over
 * Android) loaded inside the sandbox. Robolectric leaves every javax.* class to the system class loader,
 * where the layer would see a second, uninitialised copy of GLLib and Android.
 */
public class GameRunner extends RobolectricTestRunner {
	static final String J2ME = "javax.microedition.";
	static final String KHRONOS = "javax.microedition.khronos.";

	public GameRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new J2meConfig(super.createClassLoaderConfig(method), method.getDeclaringClass().getName() + "#" + method.getName());
	}

	/**
	 * The same rules, plus the J2ME layer acquired and instrumented. The test's name among the classes
	 * not to acquire (there is no such class) gives each test a sandbox of its own: the game keeps its
	 * state in statics, which a test must not inherit from the one before.
	 */
	static final class J2meConfig extends InstrumentationConfiguration {
		@SuppressWarnings("unchecked")
		J2meConfig(InstrumentationConfiguration base, String test) {
			super(base.classNameTranslations(), base.methodsToIntercept(), with((Collection<String>) field(base, "instrumentedPackages"), J2ME),
					(Collection<String>) field(base, "instrumentedClasses"), with((Collection<String>) field(base, "classesToNotAcquire"), test),
					(Collection<String>) field(base, "packagesToNotAcquire"), (Collection<String>) field(base, "classesToNotInstrument"),
					(Collection<String>) field(base, "packagesToNotInstrument"), (String) field(base, "classesToNotInstrumentRegex"));
		}

		@Override
		public boolean shouldAcquire(String name) {
			return (name.startsWith(J2ME) && !name.startsWith(KHRONOS)) || super.shouldAcquire(name);
		}

		private static List<String> with(Collection<String> names, String name) {
			List<String> all = new ArrayList<String>(names);
			all.add(name);
			return all;
		}

		/** Each test gets its own sandbox: the game keeps its singletons in static fields that a start leaves set. */
		@Override
		public boolean equals(Object other) {
			return this == other;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}

		private static Object field(InstrumentationConfiguration base, String name) {
			try {
				Field f = InstrumentationConfiguration.class.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(base);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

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
		return new J2meConfig(super.createClassLoaderConfig(method));
	}

	/** The same rules, plus the J2ME layer acquired and instrumented (so no other sandbox is shared). */
	static final class J2meConfig extends InstrumentationConfiguration {
		@SuppressWarnings("unchecked")
		J2meConfig(InstrumentationConfiguration base) {
			super(base.classNameTranslations(), base.methodsToIntercept(), withJ2me((Collection<String>) field(base, "instrumentedPackages")),
					(Collection<String>) field(base, "instrumentedClasses"), (Collection<String>) field(base, "classesToNotAcquire"),
					(Collection<String>) field(base, "packagesToNotAcquire"), (Collection<String>) field(base, "classesToNotInstrument"),
					(Collection<String>) field(base, "packagesToNotInstrument"), (String) field(base, "classesToNotInstrumentRegex"));
		}

		@Override
		public boolean shouldAcquire(String name) {
			return (name.startsWith(J2ME) && !name.startsWith(KHRONOS)) || super.shouldAcquire(name);
		}

		private static List<String> withJ2me(Collection<String> packages) {
			List<String> all = new ArrayList<String>(packages);
			all.add(J2ME);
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

package com.solsatra.android.GAND.GloftLB2P;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	private final Map<FrameworkMethod, J2meConfig> configs = new HashMap<FrameworkMethod, J2meConfig>();

	/**
	 * One sandbox a test: the game keeps its state in statics (a started game stays started), so each
	 * test that starts it needs classes of its own, as a new process has.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		J2meConfig config = configs.get(method);
		if (config == null) {
			config = new J2meConfig(super.createClassLoaderConfig(method));
			configs.put(method, config);
		}
		return config;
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
		public boolean equals(Object other) {
			return this == other;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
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

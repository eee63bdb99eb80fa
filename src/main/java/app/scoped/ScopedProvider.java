package app.scoped;

import app.camera.util.Provider;
import com.google.common.base.Preconditions;

/**
 * Scoped {@link Provider} implementation that calls its delegate {@link
 * Provider#get()} only once.
 *
 * @param <T> the type being provided
 */
public final class ScopedProvider<T> implements Provider<T> {

	private static final Object UNSET = new Object();
	private volatile Object value       = UNSET;
	private volatile Provider<T> provider;

	/**
	 * Returns a provider that caches the result of the given provider. A provider that
	 * already is a {@link ScopedProvider} is returned as it is.
	 *
	 * @param provider the provider to wrap
	 * @param <P> the type of the given provider
	 * @param <T> the type being provided
	 * @return the caching provider
	 */
	public static <P extends Provider<T>, T> Provider<T> create(P provider) {
		Preconditions.checkNotNull(provider);
		if(provider instanceof ScopedProvider) {
			return provider;
		}
		return new ScopedProvider<T>(provider);
	}

	private ScopedProvider(Provider<T> provider) {
		this.provider = provider;
	}

	@Override
	public T get() {
		Object tmp = value;
		if(tmp == UNSET) {
			synchronized(this) {
				tmp = value;
				// Compared against UNSET so that a null result of the delegate is cached too.
				if(tmp == UNSET) {
					tmp = provider.get();
					value = checkSameResult(value, tmp);
					provider = null;
				}
			}
		}
		return (T)tmp;
	}

	/**
	 * If {@code before} isn't unset, this checks that the two objects are the same.
	 * A set {@code before} means that the delegate invoked this provider recursively.
	 *
	 * @return {@code after}
	 * @throws IllegalStateException if {@code before} is set and differs from {@code after}
	 */
	public static Object checkSameResult(Object before, Object after) {
		final boolean isBeforeSet = before != UNSET;
		if(isBeforeSet && before != after) {
			throw new IllegalStateException(
				"Scoped provider was invoked recursively returning different results: "
				+ before + " & " + after + ". This is likely "
				+ "due to a circular dependency."
			);
		}
		return after;
	}
}

package t3.common.lic.io;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import t3.utils.Edition;

public class PreferencesStore implements Store {

	Preferences preferences;

	/**
	 * Class Constructor.
	 * 
	 * @param owner the owner
	 */
	public PreferencesStore(final Class owner) {
		preferences = getPreferencesNode(owner);
	}

        @Override
	public String read(final String key) {
		// Returns null when the key has never been stored.
		return preferences.get(key, null);
	}

        @Override
	public void write(final String key, final String value) throws IOException {
		// set value
		preferences.put(key, value);

		// issue flush command
		try {
			// Flushing pushes the value to the backing store at once; a BackingStoreException is
			// passed on as the cause of an IOException, as Writer requires.
			preferences.flush();
		} catch (final BackingStoreException e) {
			final IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Retrieves an instance of {@link Preferences} node depending on
	 * {@link Edition}.
	 * 
	 * @param owningClass the JVM class
	 *
	 * @return the {@link Preferences} instance
	 */
	public static Preferences getPreferencesNode(final Class owningClass) {
		// Enterprise uses one fixed absolute node for every owner; otherwise the node is per
		// package, so owners in the same package share keys.
		if (Edition.isEnterprise()) {
			return Preferences.userRoot().node("/3t/enterprise/mongochef");
		}

		return Preferences.userNodeForPackage(owningClass);

	}

}

package t3.common.lic.io;

/**
 * Simple App Settings Reader used to retrieve persisted app settings
 */
public interface Reader {

	/**
	 * Reads a setting if it is found.
	 * 
	 * @param key the setting's key
	 *
	 * @return the value or <tt>null</tt> if nothing is found/can be read
	 */
	String read(String key);
}

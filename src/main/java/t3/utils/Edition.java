package t3.utils;

/**
 * Tells which edition of the tool is running.
 */
public class Edition {

	/**
	 * System property that marks the Enterprise edition when set to "true".
	 */
	public static final String ENTERPRISE_PROPERTY = "t3.edition.enterprise";

	/**
	 * @return <tt>true</tt> if the tool runs as its Enterprise edition
	 */
	public static boolean isEnterprise() {
		return Boolean.getBoolean(ENTERPRISE_PROPERTY);
	}
}

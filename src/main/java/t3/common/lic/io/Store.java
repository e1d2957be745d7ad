package t3.common.lic.io;

/**
 * Simple App Settings Store used to store/retrieve persisted app settings
 */
public interface Store extends Reader, Writer {
}

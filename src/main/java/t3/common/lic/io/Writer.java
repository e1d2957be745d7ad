package t3.common.lic.io;

import java.io.IOException;

/**
 * The write half of Store; Reader supplies the read half.
 */
public interface Writer {

  /**
   * Stores a setting.
   * 
   * @param key the key of the setting
   * @param value the value to store
   * @throws IOException when storing fails
   */
  void write(String key, String value) throws IOException;
}

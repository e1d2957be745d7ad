package t3.common.lic.io;

import java.io.Serializable;

/**
 * Package-private, so only classes in t3.common.lic.io can call it.
 */
class SealedByteFormatter {
  /**
   * Encoding is not implemented; always returns <tt>null</tt>.
   */
  public static byte[] encode(Serializable object, byte[] password) {
    return null;
  }

}

package t3.common.lic.io;

import java.util.ArrayList;
import java.util.List;

import t3.common.lic.io.windows.LocalAppData2FileStore;
import t3.common.lic.io.windows.LocalAppDataFileStore;
import t3.common.lic.io.windows.PublicDirectoryFileStore;
import t3.common.lic.io.windows.TempDirectory2FileStore;
import t3.common.lic.io.windows.TempDirectoryFileStore;

/**
 * Returns a list of required {@link Store}s depending on underlying operating
 * system.
 */
public class StoreFactory {

  /**
   * Returns the {@link Store}s
   * 
   * @param owner the owning class
   * @return a {@link List} of {@link Store}s
   */
  public static List<Store> getInstances(Class owner) {
    // The capacity of 2 is only a starting size; the list ends with 3 stores, 8 on Windows and 5
    // on macOS.
    final List<Store> instances = new ArrayList<>(2);
    String os = System.getProperty("os.name");
    if (null == os) {
      os = "Unknown";
    }
    // Lower-casing makes the checks case-insensitive, e.g. "Mac OS X" matches both "mac" and "os".
    // A missing os.name gets only the three common stores.
    os = os.toLowerCase();

    // The preference store always comes first, followed by the per-user
    // home directory stores.
    instances.add(new PreferencesStore(owner));
    instances.add(new HomeDirectoryFileStore(owner));
    instances.add(new HomeDirectory2FileStore(owner));
    if (os.contains("windows")) {
      // we need to fill the list with some more stores
      instances.add(new LocalAppDataFileStore(owner));
      instances.add(new LocalAppData2FileStore(owner));
      instances.add(new TempDirectoryFileStore(owner));
      instances.add(new TempDirectory2FileStore(owner));
      instances.add(new PublicDirectoryFileStore(owner));
    } else if (os.contains("mac") && os.contains("os")) {
      // assume macOS
      instances.add(new t3.common.lic.io.mac.TempDirectoryFileStore(owner));
      instances.add(new t3.common.lic.io.mac.TempDirectory2FileStore(owner));
    }

    return instances;
  }
}

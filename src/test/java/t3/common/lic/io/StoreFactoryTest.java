/*
 * Tests StoreFactory's choice of stores for each operating system, set by overriding the os.name
 * property and restoring it in finally. It also checks that FileStoreBase maps legacy ".t3"
 * folders to ".3T", and that an edition property switches PreferencesStore to a shared node.
 */
package t3.common.lic.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.Edition;

class StoreFactoryTest {

	@Test
	void eachSystemGetsItsStoresAndTheTempOnesRoundTrip() throws IOException {
		String os = System.getProperty("os.name");
		try {
			System.setProperty("os.name", "Windows 10");
			List<Store> stores = StoreFactory.getInstances(StoreFactoryTest.class);
			assertEquals(List.of("PreferencesStore", "HomeDirectoryFileStore", "HomeDirectory2FileStore",
					"windows.LocalAppDataFileStore", "windows.LocalAppData2FileStore", "windows.TempDirectoryFileStore",
					"windows.TempDirectory2FileStore", "windows.PublicDirectoryFileStore"), names(stores));
			// Indices 5 and 6 are the two Windows temp-directory stores, and each must read back
			// what it wrote.
			for (Store store : stores.subList(5, 7)) {
				store.write("trial/key", "value of " + store);
				assertEquals("value of " + store, store.read("trial/key"));
			}
			// Without LOCALAPPDATA, the first local app data store cannot write and throws
			// IOException.
			if (null == System.getenv("LOCALAPPDATA")) {
				assertThrows(IOException.class, () -> stores.get(3).write("trial/key", "value"));
			}

			System.setProperty("os.name", "Mac OS X");
			assertEquals(List.of("PreferencesStore", "HomeDirectoryFileStore", "HomeDirectory2FileStore",
					"mac.TempDirectoryFileStore", "mac.TempDirectory2FileStore"),
					names(StoreFactory.getInstances(StoreFactoryTest.class)));

			System.setProperty("os.name", "Linux");
			// Linux gets three stores.
			assertEquals(3, StoreFactory.getInstances(StoreFactoryTest.class).size());
		} finally {
			System.setProperty("os.name", os);
		}
	}

	private static List<String> names(List<Store> stores) {
		// Names are relative to the io package, e.g. "windows.TempDirectoryFileStore" for a class
		// in its windows subpackage.
		return stores.stream().map(store -> store.getClass().getName().substring("t3.common.lic.io.".length()))
				.collect(Collectors.toList());
	}

	@Test
	void legacyT3FolderIsMappedTo3T(@TempDir Path dir) throws IOException {
		// The ".t3" segment comes first in one path and last in the other. Each write must land
		// under ".3T" instead, e.g. "tool/.3T", and be read back from there.
		for (String legacy : new String[] { ".t3/tool/settings.dat", "tool/.t3" }) {
			// An anonymous subclass aims the store at the temporary directory by overriding
			// getTargetFileName.
			FileStoreBase store = new FileStoreBase(StoreFactoryTest.class) {
				@Override
				protected File getTargetFileName(Class target, String fileName) {
					return new File(dir.toFile(), legacy);
				}
			};
			store.write("key", "value");
			assertTrue(new File(dir.toFile(), legacy.replace(".t3", ".3T")).isFile(), legacy);
			assertEquals("value", store.read("key"));
		}
	}

	@Test
	void enterpriseEditionUsesTheSharedPreferencesNode() {
		// With the enterprise property set, the node is a fixed shared path instead of one built
		// from the class's package. Clearing the property in finally restores the package-based
		// node checked next.
		System.setProperty(Edition.ENTERPRISE_PROPERTY, "true");
		try {
			assertEquals("/3t/enterprise/mongochef", PreferencesStore.getPreferencesNode(StoreFactoryTest.class).absolutePath());
		} finally {
			System.clearProperty(Edition.ENTERPRISE_PROPERTY);
		}
		assertEquals("/t3/common/lic/io", PreferencesStore.getPreferencesNode(StoreFactoryTest.class).absolutePath());
	}
}

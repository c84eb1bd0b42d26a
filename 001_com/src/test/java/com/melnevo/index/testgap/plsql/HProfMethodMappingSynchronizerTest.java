/*
 * Checks that the HProf method mapping synchronizer keeps the mappings of a PL/SQL package's
 * HEADER file when only its BODY file changes. The test sets the synchronizer's content and
 * mapping indexes directly, then runs process twice. The first run gets a key delta naming both
 * files, and the second names only the BODY file.
 */
package com.melnevo.index.testgap.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the {@link HProfMethodMappingSynchronizer}. */
class HProfMethodMappingSynchronizerTest {

	/**
	 * A change of one file of a package keeps the mappings of the package's file with another suffix.
	 */
	@Test
	void changeOfOneFileKeepsSiblingMappings() throws Exception {
		HProfMethodMappingSynchronizer synchronizer = new HProfMethodMappingSynchronizer();
		synchronizer.content = new TokenElementIndex(new InMemoryStore());
		synchronizer.mappingIndex = new HProfMethodMappingIndex(new InMemoryStore());
		MethodInfoIndex methodInfoIndex = new MethodInfoIndex(new InMemoryStore());
		// Both files get the same content and the same method "p", stored in the method info index
		// under each file's path.
		for (String path : List.of("db/MyPkg-HEADER.sql", "db/MyPkg-BODY.sql")) {
			synchronizer.content.setValue(path,
					TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.PLSQL, "procedure p;\n"));
			// The same region, offsets 0 to 11 at the start of the content, is used for each file.
			methodInfoIndex.setMethodInfo(path, new OffsetBasedRegion(0, 11),
					new MethodInfo("p", new CommitDescriptor("master", 1)));
		}
		// The first list of the delta names both files, and the second list is empty.
		synchronizer.setContentStoreAndDelta(methodInfoIndex, new KeyDelta(
				List.of(new StorageKey("db/MyPkg-HEADER.sql"), new StorageKey("db/MyPkg-BODY.sql")), List.of()));
		synchronizer.process();

		// Only the BODY file is named this time, so any mapping of the HEADER file must come from
		// the first run.
		synchronizer.setContentStoreAndDelta(methodInfoIndex,
				new KeyDelta(List.of(new StorageKey("db/MyPkg-BODY.sql")), List.of()));
		synchronizer.process();
		// Both keys must remain, the HEADER one included, even though the last run did not name
		// the HEADER file.
		assertEquals(List.of("MY_PKG_API/P.BODY", "MY_PKG_API/P.HEADER"), synchronizer.mappingIndex.getAllKeys());
	}
}

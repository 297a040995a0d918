/*
 * Checks that TiFileUtils.deleteFile removes a folder that still holds a file and a subfolder.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TiFileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletingAFolderRemovesItWithItsFilesAndFolders() throws Exception {
		File dir = tmp.newFolder("subjectdata");
		new File(dir, "7.tdb").createNewFile();
		// The empty subfolder puts a nested directory in the tree, besides the plain file.
		new File(dir, "empty").mkdir();
		TiFileUtils.deleteFile(dir);
		assertFalse(dir.exists());
	}
}

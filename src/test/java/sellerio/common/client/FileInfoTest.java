/*
 * Checks that FileInfo, with ServerMessage.useServer cleared, reports a file created in a
 * temporary folder as existing and an absent one as not.
 */
package sellerio.common.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInfoTest
{
	@Test
	void localFile(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		File f = new File(dir, "a.rpt");
		f.createNewFile();
		assertTrue(new FileInfo(f.getPath()).exists());
		assertFalse(new FileInfo(new File(dir, "b.rpt").getPath()).exists());
	}
}

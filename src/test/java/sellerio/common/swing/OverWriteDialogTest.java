/*
 * Checks that getNextAvailableFileName skips names already taken in a folder.
 */
package sellerio.common.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;

class OverWriteDialogTest
{
	@Test
	void takenName(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		new File(dir, "a.rpt").createNewFile();
		new File(dir, "a_0.rpt").createNewFile();
		// a.rpt and a_0.rpt both exist, so the first free name uses the suffix _1.
		assertEquals(new File(dir, "a_1.rpt").getPath(),
			OverWriteDialog.getNextAvailableFileName(new File(dir, "a.rpt").getPath()));
	}
}

package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** The library calls of common.util.internal: FlashGraphics, EJBUtil and FontTable (DTDUtil: DataSourceInfoTest). */
class InternalLibraryCallsTest {

	@Test
	void libraryCalls() throws Exception {
		// drawing into a Flash movie: 17 movie units a pixel, each shape bounded by the whole movie
		FlashGraphics g = new FlashGraphics(100, 50);
		g.fillRect(10, 10, 20, 20);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		g.export(out);
		byte[] swf = out.toByteArray();
		int nbits = (swf[8] & 255) >> 3;
		assertEquals(100 * 17, readBits(swf, 8 * 8 + 5 + nbits, nbits));

		// EJB method arguments from their declared types
		assertEquals(Types.DOUBLE, EJBUtil.mapFieldType("double"));
		assertEquals(new Integer(42), EJBUtil.getInputValue("int", "42"));
		assertEquals(new Long(7), EJBUtil.getRuntimeInputValue("java.lang.Long", "7"));
		assertSame(Long.TYPE, EJBUtil.mapTypeToClass("long"));
		assertSame(String.class, EJBUtil.mapTypeToClass("java.lang.String"));

		// fonts are shared by family, style and size
		assertSame(FontTable.newFont("Serif", Font.BOLD, 12), FontTable.newFont("Serif", Font.BOLD, 12));
	}

	static int readBits(byte[] b, int bit, int n) {
		int v = 0;
		for (int i = 0; i < n; i++, bit++)
			v = v << 1 | (b[bit / 8] >> (7 - bit % 8) & 1);
		return v;
	}
}

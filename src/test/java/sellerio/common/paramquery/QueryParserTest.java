package sellerio.common.paramquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class QueryParserTest {

	/** The program prints its sample query with the parameter marker set apart, one space between tokens. */
	@Test
	void mainPrintsTheSampleQueryPreprocessed() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			QueryParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("select * from table1 where :param > 3 " + System.lineSeparator(), out.toString());
	}
}

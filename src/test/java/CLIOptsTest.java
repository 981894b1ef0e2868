/*
 * Drives CLIOpts.getopt through grouped flags, attached and separate option arguments, '--',
 * unknown options, a missing argument with a leading ':' in the spec, and a stop at the first
 * non-option.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CLIOptsTest {
	@Test
	public void flagsAndArguments() {
		// '-ab' yields two flags, '-ofile' an attached argument and '-p x' a separate one; '--'
		// ends the options and is not returned by getArgs.
		CLIOpts o = new CLIOpts("t", new String[] { "-ab", "-ofile", "-p", "x", "--", "-z", "rest" });
		assertEquals('a', o.getopt("abo:p:"));
		assertEquals('b', o.getopt("abo:p:"));
		assertEquals('o', o.getopt("abo:p:"));
		assertEquals("file", o.optarg());
		assertEquals('p', o.getopt("abo:p:"));
		assertEquals("x", o.optarg());
		assertEquals(-1, o.getopt("abo:p:"));
		assertArrayEquals(new String[] { "-z", "rest" }, o.getArgs());
	}

	@Test
	public void errorsAndTheEndOfOptions() {
		CLIOpts o = new CLIOpts("t", new String[] { "-z", "-o" });
		o.opterr = false;
		// Unknown -z gives '?' with optopt 'z'. -o without its argument also gives '?', since the
		// spec has no leading ':'. With nothing left, getArgs is null.
		assertEquals('?', o.getopt("o:"));
		assertEquals('z', o.optopt());
		assertEquals('?', o.getopt("o:"));
		assertNull(o.getArgs());
		o = new CLIOpts("t", new String[] { "-o" });
		assertEquals(':', o.getopt(":o:"));
		assertTrue(o.optmis);

		o = new CLIOpts("t", new String[] { "file", "-a" });
		assertEquals(-1, o.getopt("a"));
		assertArrayEquals(new String[] { "file", "-a" }, o.getArgs());
		// A lone '-' is not taken as an option, so getopt stops at once.
		assertEquals(-1, new CLIOpts("t", new String[] { "-" }).getopt("a"));
	}
}

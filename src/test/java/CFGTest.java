/*
 * Stores CFG settings to a properties file in a temporary folder and reads them back into a new
 * CFG. It covers colours, fonts, integers, booleans and strings, defaults for missing keys,
 * unparsable values, key removal, and a store to a path that cannot be written.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFGTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storeAndLoadSettings() throws Exception {
		Display display = Display.getDefault();
		String fn = new File(tmp.getRoot(), "cfg.properties").getPath();
		CFG cfg = new CFG();
		// Loading a file that does not exist yet reports false.
		assertFalse(cfg.load(fn));
		// a missing key stores its default
		Color def = new Color(display, 255, 128, 0);
		// The default object itself comes back and, as the comment above says, is stored, which is
		// why BG_COLOR_CELL reads back as 255, 128, 0 after reloading.
		assertSame(def, cfg.getColor(display, CFG.BG_COLOR_CELL, def));
		cfg.setColor(CFG.COLOR_NOTES, new Color(display, 0, 0, 255));
		Font font = new Font(display, "Sans", 11, SWT.BOLD);
		assertSame(font, cfg.getFont(display, CFG.FONT_DATE, font));
		assertEquals(7, cfg.getInt(CFG.GRAPH_N_MONTHS, 7));
		assertTrue(cfg.getBool(CFG.AUTOSAVE, true));
		assertEquals("EUR", cfg.getString(CFG.CURRENCY_SUFFIX, "EUR"));
		assertNull(cfg.getString(CFG.CURRENCY_PREFIX, null));
		assertFalse(cfg.containsResource(CFG.CURRENCY_PREFIX));
		cfg.setString(CFG.LAST_FILE_NAME, "bad");
		// store returns null on success; the store into a missing directory at the end returns
		// non-null.
		assertNull(cfg.store(fn));

		CFG back = new CFG();
		assertTrue(back.load(fn));
		Color c = back.getColor(display, CFG.BG_COLOR_CELL, new Color(display, 0, 0, 0));
		assertEquals(255, c.getRed());
		assertEquals(128, c.getGreen());
		assertEquals(0, c.getBlue());
		assertEquals(255, back.getColor(display, CFG.COLOR_NOTES, new Color(display, 1, 1, 1)).getBlue());
		Font f = back.getFont(display, CFG.FONT_DATE, new Font(display, "Serif", 8, SWT.NORMAL));
		// Height 11 and the BOLD style survive the round trip.
		assertEquals(11, f.getFontData()[0].getHeight());
		assertEquals(SWT.BOLD, f.getFontData()[0].getStyle());
		assertEquals(7, back.getInt(CFG.GRAPH_N_MONTHS, 1));
		assertTrue(back.getBool(CFG.AUTOSAVE, false));
		assertEquals("EUR", back.getString(CFG.CURRENCY_SUFFIX, "x"));
		// unparsable values give 0 and false, not the default
		assertEquals(0, back.getInt(CFG.LAST_FILE_NAME, 5));
		assertFalse(back.getBool(CFG.LAST_FILE_NAME, true));
		assertTrue(back.removeResource(CFG.LAST_FILE_NAME));
		assertFalse(back.containsResource(CFG.LAST_FILE_NAME));
		assertNotNull(back.store(new File(tmp.getRoot(), "no/such/dir").getPath()));
	}
}

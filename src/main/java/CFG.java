/*
 * Keeps the application's settings in one Properties table, which can be loaded from and stored to
 * a file, and converts entries to and from ints, booleans, strings, SWT colors and fonts. Each
 * getter that takes a default writes that default into the table when the key is missing, so a
 * later store saves it. The color getter and the three-argument font getter dispose the default
 * they are passed when a stored value is used instead. The public constants are the key names
 * callers pass to these methods.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * encapsulates resource storage and retrieval
 */
public class CFG {
	/**
	 * Key names for the stored table; the string values, not the field names, are what appear in
	 * the saved file.
	 */
	public static final String RECENT_FILE_PREFIX = "recentFile";
	public static final String STAT_WIDTH = "statWidth";
	public static final String STAT_HEIGHT = "statHeight";
	public static final String STAT_X = "statX";
	public static final String STAT_Y = "statY";
	public static final String START_FOLDED = "startFolded";
	
	public static String 
		LICENSE_AGREE = "licAgree",
		LAST_FILE_NAME = "lastFileName",
		WINDOW_POS_X = "windowPosX",
		WINDOW_POS_Y = "windowPosY",
		WINDOW_WIDTH = "windowWidth",
		WINDOW_HEIGHT = "windowHeight",
		WINDOW_MAXIMIZED = "windowMaximized",
		FONT_AMOUNT = "fontAmount",
		FONT_DATE = "fontDate",
		FONT_MONTH = "fontMonth",
		FONT_TRAN = "fontTran",
		FONT_POS_TRAN_AMOUNT = "fontPosTranAmount",
		FONT_NEG_TRAN_AMOUNT = "fontNegTranAmount",
		FONT_IMPORTANT_TRAN = "fontImportantTran",
		FONT_PAID_TRAN = "fontPaidTran",
		CUR_MONTH_FONT = "fontCurMonthLink",
		FONT_LABEL = "fontLabel",
		FONT_GRAPH_DAY_LABEL = "fontGraphDayLabel",
		BG_COLOR_BALANCE = "bgColorBalance",
		BG_COLOR_MIN_BALANCE = "bgColorMinBalance",
		BG_COLOR_MAX_BALANCE = "bgColorMaxBalance",
		BG_COLOR_BELOW_MIN_BALANCE = "bgColorBelowMinBalance",
		BG_COLOR_CELL_PAST = "bgColorCellPast",
		BG_COLOR_CELL = "bgColorCell",
		BG_COLOR_CELL_OTHER_MONTHS = "bgColorCellOtherMonths",
		BG_COLOR_CELL_TODAY = "bgColorCellToday",
		BG_COLOR_HIGHLIGHT = "bgColorHighlight",
		COLOR_PAST_PAYMENT = "colorPastPayment",
		COLOR_CALENDAR_TODAY = "colorCalendarToday",
		COLOR_NEGATIVE_AMOUNT = "colorNegativeAmount",
		COLOR_POS_TRAN_AMOUNT = "colorPosTranAmount",
		COLOR_NEG_TRAN_AMOUNT = "colorNegTranAmount",
		COLOR_POSITIVE_AMOUNT = "colorPositiveAmount",
		COLOR_STAT_AMOUNT = "colorStatAmount",
		COLOR_FUTURE_PAYMENT = "colorFuturePayment",
		COLOR_CALENDAR_DAY = "colorCalendarDay",
		COLOR_CURRENT_MONTH = "colorCurrentMonth",
		COLOR_CALENDAR_HEADER = "colorCalendarHeader",
		COLOR_DISABLED_PAYMENT = "colorDisabledPayment",
		BG_COLOR_CALENDAR_HEADER = "bgColorCalendarHeader",
		COLOR_DATE_PICKER_HEADER = "colorDatePickerHeader",
		BG_COLOR_DATE_PICKER_HEADER = "bgColorDatePickerHeader",
		BG_COLOR_WINDOW = "bgColorWindow",
		BG_COLOR_DETAILS = "bgColorDetails",
		BG_COLOR_IMPORTANT = "bgColorImportant",
		BG_COLOR_PAID = "bgColorPaid",
		BG_COLOR_CELL_HIGHLIGHT = "bgColorCellHighlight",
		GRAPH_GRID_COLOR = "graphGridColor", 
		GRAPH_BAR_COLOR = "graphBarColor",
		GRAPH_PAST_BAR_COLOR = "graphPastBarColor",
		GRAPH_AVG_LINE_COLOR = "graphAvgLineColor",
		GRAPH_NEGATIVE_BAR_COLOR = "graphNegativeBarColor",
		GRAPH_MIN_BAR_COLOR = "graphMinBarColor",
		GRAPH_TEXT_COLOR = "graphTextColor",
		GRAPH_EXTRA_MONTHS_BAR_COLOR = "graphExtraMonthBarColor",
		CURRENCY_PREFIX = "currencyPrefix",
		CURRENCY_SUFFIX = "currencySuffix",
		GRAPH_TYPE = "graphType", 
		GRAPH_N_MONTHS = "graphNMonths",
		ONE_BUTTON_MOUSE = "oneButtonMouse",
		SINGLE_INSTANCE = "singleInstance",
		USE_INDEFINITE_END_MODE = "useIndefiniteEndMode",
		FUTURE_N_MONTH = "futureNMonths",
		UNLIMITED_HISTORY = "unlimitedHistory",
		WHEEL_SUPPORT = "wheelSupport",
		BEST_FIT = "bestFit",
		ENCRYPTION = "encryption",
		BG_COLOR_NOTES = "bgColorNotes",
		COLOR_NOTES = "colorNotes",
		MIN_BALANCE_4_MAX_SAVING = "minBalance4MaxSaving",
		MAX_SAVING_N_MONTHS = "maxSavingNMonths",
		AUTOSAVE = "autosave",
		SHOW_DECIMALS_IN_CV = "showDecimalsInCV",
		REGKEY = "regkey",
		FIRST_DAY_OF_WEEK = "firstDayOfWeek",
		PORT = "port",
		FIRST_RUN = "firstRun",
		GRAPH_PRESET_MIN = "graphPresetMin",
		GRAPH_PRESET_MAX = "graphPresetMax"; 
	
	
	/**
	 * Shared by every getter and setter; load adds the file's entries to it, and store writes all
	 * of it, including defaults the getters filled in.
	 */
	private Properties props = new Properties();

	/**
	 * Returns true only when the file was opened and read; on failure it prints the exception and
	 * returns false.
	 */
	public boolean load(String file){
		FileInputStream fis = null;
		boolean result = false;
		try{
			fis = new FileInputStream(file);
			props.load(fis);
			result = true;
		}
		catch(Exception x){
			System.err.println("load(): Exception: "+x);
		}
		// Runs on both paths; if opening failed, fis is still null and the resulting exception is
		// swallowed here.
		try{ fis.close(); }catch(Exception x){}
		return result;
	}
	/**
	 * Returns null on success and the exception text on failure, so callers test for null rather
	 * than for true.
	 */
	public String store(String file){
		String result = null;
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			props.store(fos,"");
		}
		catch(Exception x){
			System.err.println("store(): Exception: "+x);
			result = "Exception: "+x;
		}
		try{ fos.close(); }catch(Exception x){}
		return result;
	}
	public Color getColor(Device d, String key, Color def){
		String str = props.getProperty(key);
		// When the key is missing, the default is both stored and returned, and the caller still
		// owns it.
		if (str == null){
			setColor(key,def);
			return def;
		}
		
		// A stored value replaces the default, so the default is disposed here and must not be
		// used afterwards.
		if (def != null) def.dispose();

		int rgb = 0;
		// Hex text such as "ff8000" gives 16744448, which splits into r 255, g 128, b 0; text that
		// is not hex leaves rgb at 0, which is black.
		try{ rgb = Integer.parseInt(str, 16); }catch(Exception x){}
		int r = (rgb>>16)%256;
		int g = (rgb>>8)%256;
		int b = (rgb)%256;
		return new Color(d, r, g, b);
	}
	public void setColor(String key, Color col){
		// Writes lowercase hex without leading zeros; for example, red 0, green 0, blue 255
		// becomes "ff", which getColor reads back as blue 255.
		int rgb = (col.getRed()<<16)+ (col.getGreen()<<8)+ col.getBlue();
		props.setProperty(key,Integer.toHexString(rgb));
	}
	/**
	 * Returns null when the key is missing or its text is not a valid FontData description;
	 * nothing is stored in either case.
	 */
	public Font getFont(Device d, String key){
		String str = props.getProperty(key);
		if (str == null) return null;
		FontData fd = null;
		try {
			 fd = new FontData(str);
		}
		catch(Exception e){
			return null;
		}
		return new Font(d,fd);
	}
	public Font getFont(Device d, String key, Font def){
		Font f = getFont(d,key);
		// A missing entry and an unreadable entry both fall back to def, which is then written
		// into the table.
		if (f == null) {
			setFont(key,def);
			return def;
		}
		def.dispose();
		return f;
	}
	public void setFont(String key, Font f){
		FontData n[] = f.getFontData();
		props.setProperty(key,n[0].toString());
	}
	public int getInt(String key, int def){
		int result = 0;
		if (props.getProperty(key) == null){
			setInt(key,def);
			return def;
		}
		// Text that is present but not numeric yields 0, not def; for example, "abc" gives 0.
		try{ result = Integer.parseInt( props.getProperty(key)); }catch(Exception x){}
		return result;
	}
	public void setInt(String key, int i){
		props.setProperty(key,""+i);
	}
	public boolean getBool(String key, boolean def){
		int result = 0;
		if (props.getProperty(key) == null) {
			setBool(key,def);
			return def;
		}
		// Values are stored as "1" or "0"; any nonzero integer reads as true, and text that is not
		// an integer reads as false.
		try{ result = Integer.parseInt(props.getProperty(key)); }catch(Exception x){}
		return result != 0;
	}
	public void remove(String key){
		props.remove(key);
	}
	public void setBool(String key, boolean b){
		props.setProperty(key,b ? "1" : "0");
	}
	public String getString(String key, String def){
		String result = props.getProperty(key);
		if (result == null){
			// A null default is returned without being stored, because Properties rejects null
			// values.
			if (def != null) props.setProperty(key,def);
			return def;
		}
		return result;
	}
	public void setString(String key, String val){
		props.setProperty(key,val);
	}
	public boolean containsResource(String key) {
		return props.containsKey(key);
	}
	public boolean removeResource(String key) {
		return props.remove(key) != null;
	}
}

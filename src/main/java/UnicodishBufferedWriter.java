import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class UnicodishBufferedWriter extends BufferedWriter {

	public UnicodishBufferedWriter(Writer out) {
		super(out);
	}
	
	private final static char[] hexd = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Writes at chars[i] and returns the count, or only counts when chars is null. ASCII except
	 * comma and newline passes through; anything else becomes &#xHHHH;, so ',' gives &#x002c;.
	 */
	public static int char2unicodish( char c, char[] chars, int i )
	{
		if( c < 0x80 && c != ',' && c != '\n')
		{
			if( chars != null )
			{
				chars[i] = c;
			}
			return 1;
		}
		else
		{
			if( chars != null )
			{
				chars[i++] = '&';
				chars[i++] = '#';
				chars[i++] = 'x';
				chars[i++] = hexd[c>>>12 & 15];
				chars[i++] = hexd[c>>>8  & 15];
				chars[i++] = hexd[c>>>4  & 15];
				chars[i++] = hexd[c      & 15];
				chars[i++] = ';';
			}
			return 8;
		}
	}

	public static char[] str2unicodish( String s )
	{
		char[] work = s.toCharArray();
		int len = work.length;
		int ulen = 0;
		for( int i=0; i < len; i++ )
		{
			ulen += char2unicodish( work[i], null, 0 );
		}
		// Nothing was escaped, so the input array is returned.
		if( ulen == len )
		{
			return work;
		}
		char[] ustr = new char[ulen];
		int offs = 0;
		for( int i=0; i < len; i++ )
		{
			offs += char2unicodish( work[i], ustr, offs );
		}
		
		return ustr;
	}

	/**
	 * Only this overload escapes; the other write methods pass text unchanged.
	 */
	public void write(String s) throws IOException {
		super.write(str2unicodish(s));
	}

}

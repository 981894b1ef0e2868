/**
 * Parses single-letter command-line options in the style of POSIX getopt. Each getopt call returns
 * the next option letter, '?' or ':' for an error, or -1 when the options end, while optind and
 * pos track the current argument and the letter within it. For example, with opts "ab" and the
 * arguments "-ab" and "file", the calls return 'a', then 'b', then -1, and getArgs then returns
 * just "file".
 */
public class CLIOpts {
	private String[] argv;
	private int optind = 0, pos = 1;
	private String optarg = null;
	private String prog_name;
	
	public boolean opterr = true; //turned on by default
	public char optopt;
	public boolean optmis = false;
	
	public CLIOpts(String prog_name, String[] argv) {
		this.prog_name = prog_name;
		this.argv = argv;
	}
	
	public int getopt(String opts){
		char opt;
		optarg = null;
		if (pos == 1) {
			// A lone "-", an empty argument or an argument without a leading dash ends parsing
			// without being consumed; "--" is consumed.
			if ((optind >= argv.length) || argv[optind].length()==0 || argv[optind].charAt(0) != '-' || argv[optind].length() == 1)
				return -1;
			else if (argv[optind].equals("--")) {
				optind++;
				pos = 1;
				return -1;
			}
		}
		int len = argv[optind].length();
		opt = argv[optind].charAt(pos);
		optopt = opt;
		boolean leadingColon = opts.length() > 0 && ':' == opts.charAt(0);
		optmis = false;

		int optoff;

		if (-1 == (optoff = opts.indexOf(opt))) {
			/* Unknown command-line option */
			if (opterr || leadingColon){
				System.err.println(prog_name+": illegal option -- "+optopt);
				System.err.flush();
			}
	        opt = (leadingColon && pos < len - 1) ? ':' : '?';
	        if (pos < len - 1)
	            optarg = argv[optind].substring(pos + 1);
	    } else if (opts.length() > optoff + 1 &&
		       opts.charAt(optoff + 1) == ':') {
	        // An attached value such as "-ofile" gives "file"; otherwise the next argument is
	        // consumed as the value.
	        if (pos + 1 < len) {
	            optarg = argv[optind].substring(pos + 1);
	        } else if (optind + 1 < argv.length) {
	            optarg = argv[++optind];
	        } else {
	            /* Missing argument to command-line option */
	            if (opterr || leadingColon){
	            	System.err.println(prog_name+": option requires an argument -- " + optopt);
	            	System.err.flush();
	            }
	            optmis = true;
	            opt = leadingColon ? ':' : '?';
	        }
		} else {
			if (pos + 1 < len) {
				pos++;
				return opt;
			}
		}		
		optind++;
		pos = 1;

		return opt;
	}
	
	public String optarg() {
		return optarg;
	}
	public char optopt() {
		return optopt;
	}
	public int optind() { return optind; }
	public String[] getArgs() {
		// Returns null, not an empty array, when no arguments remain.
		if (optind < argv.length) {
			String[] rv = new String[argv.length - optind];
			System.arraycopy(argv, optind, rv, 0, rv.length);
			return rv;
		}
		return null;
	}
}

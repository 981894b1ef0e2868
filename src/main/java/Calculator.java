/*
 * Evaluates an infix arithmetic expression with +, -, *, / and parentheses, where %N and %%N stand
 * for percentages of two bases the caller supplies. calculate tokenizes the text, and process_expr
 * walks the tokens, keeping operators on a stack by precedence and recursing for each parenthesis.
 * calc either pushes a number onto the shared value stack or applies an operator to the top two
 * values.
 */
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Stack;
import java.util.StringTokenizer;

public class Calculator {
	private static NumberFormat parseFmt = DecimalFormat.getNumberInstance();
	private static DecimalFormatSymbols fmtSyms = new DecimalFormatSymbols();
	 
	private static boolean isNumber(String s) {
		try {
			if (s.contains("%"))
				s = s.replaceAll("%","");
			// More than one decimal separator is rejected here because parse would accept the
			// leading part alone; for example, "1.2.3" would otherwise pass as 1.2.
			int sepIdx = s.indexOf(fmtSyms.getDecimalSeparator());
			if (-1 != sepIdx && sepIdx != s.lastIndexOf(fmtSyms.getDecimalSeparator()) )
				return false;

			if (s.startsWith("+")) {
				if (s.length() == 1) return false;
				parseFmt.parse(s.substring(1));
			}
			else {
				parseFmt.parse(s);
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		/* parseFmt.parse just parses the beginning of the string */
		return true;
	}
	private static String nextToken(StringTokenizer st){
		String token = null;
		String trimmer = "\\$";
		while (st.hasMoreTokens()){
			String tmp = st.nextToken().trim();
			tmp = tmp.replaceAll(trimmer,"");
			if (tmp.length()==0)
				continue;
			token = tmp;
			break;
		}
		return token;
	}
	private static Exception syntax_exception(String token) {
		return new Exception("Syntax error near '"+token+"'");
	}
	private static void calc(Stack s, String token) throws Exception {
		if (isNumber(token)) {
			if (token.startsWith("+"))
				token = token.substring(1);
			// Numbers are read with the default locale's number format.
			s.push(new Double(parseFmt.parse(token).doubleValue()));
			return;
		}
		if (s.size() < 2) throw new Exception("Not enough operands in the stack");
		double op2 = ((Double)s.pop()).doubleValue();
		double op1 = ((Double)s.pop()).doubleValue();
		// An operator not handled by the switch leaves op1 as the result, so op2 is dropped.
		double result = op1;
		switch (token.charAt(0)) {
			case '+':
				result = op1 + op2;
				break;
			case '-':
				result = op1 - op2;
				break;
			case '*':
				result = op1*op2;
				break;
			case '/':
				if (op2 == 0) 
					throw new Exception("Division by zero!");
				result = op1/op2;
					break;
			default:	
		}
		s.push(new Double(result));
	}
	public static double calculate(String expr, double base, double sBase) throws Exception {
		if (expr.trim().length() == 0)
			throw new Exception("The expression is empty!");
		Stack s = new Stack();
		/* recursive descent; the appended ')' closes the top-level expression */
		StringTokenizer st = new StringTokenizer(expr+")"," \t+-/*()",true); 		
		process_expr(s,st, base, sBase);
		// An extra ")" in the input makes the top-level call return early with tokens left over,
		// which is reported as an error here.
		if (s.size()!=1 || st.hasMoreTokens()) throw syntax_exception(expr);
		return ((Double)s.pop()).doubleValue();
	}
	private static int weight(String op) {
		switch (op.charAt(0)) {
			case '+':
			case '-':
				return 1;
			case '*':
			case '/':
				return 2;
			default:
				return -1;
		}
	}
	private static void process_expr(Stack s, StringTokenizer st, double base, double sBase) throws Exception {
		boolean tokenExpectedP = true;
		String token = null;
		Stack opStack = new Stack();
		while (null != (token = nextToken(st))){
			if (tokenExpectedP) {
							
				/* ([+,-]NUM | (expr)), where NUM :- Number */
				
				int sign = "-+".indexOf(token.charAt(0));
				/* a leading sign; the operand is the next token */
				if (sign !=-1) {
					// sign is 0 for a leading '-' and 1 for a leading '+'.
					token = nextToken(st);
					if (!isNumber(token) && !token.equals("("))
						throw syntax_exception(token);
				}
				if (token.equals("(")) {
					/* if the next token is ( then we better have an expr */
					process_expr(s,st, base, sBase);
					
					if (sign == 0) { // - is found, multiply by -1
						calc(s,"-1");
						calc(s,"*");
					}
					
					tokenExpectedP = false;	
				}
				else if (token.startsWith("%")||token.startsWith("%%")) {
					String tmp;

					// With base 200, "%10" gives 10*200/100*-1 = -20, and "-%10" gives 20; "%%"
					// uses sBase in the same way.
					if (token.startsWith("%%")) {
						tmp = ""+parseFmt.parse(token.substring(2)).doubleValue()*sBase/100*-1*(sign==0?-1:1);
					}
					else {
						tmp = ""+parseFmt.parse(token.substring(1)).doubleValue()*base/100*-1*(sign==0?-1:1);
					}
					calc(s,tmp);
					
					tokenExpectedP = false;						
				}
				else if (isNumber(token)) {
					calc(s,(sign==0?"-":"+") + token);
					tokenExpectedP = false;
				}
				else
					throw syntax_exception(token);
			}
			else if (token.equals(")")) {
				// A closing parenthesis, or the ')' that calculate appends, applies all operators
				// still pending at this level.
				while (!opStack.empty()) {
					calc(s,(String)opStack.pop());
				}
				return;
			}
			else if (-1 == weight(token)) {
				throw syntax_exception(token);
			}
			else {
				/* ([+,-]NUM | (expr)) ([+,-,*,/] ([+,-]NUM | (expr)) */
				while (!opStack.empty()) {
					String top = (String)opStack.pop();
					// Pending operators of equal or higher weight are applied first. So "2-3-4"
					// gives -5, and in "2+3*4" the + waits until * has given 12, for a result of
					// 14.
					if (weight(top) < weight(token)) {
						opStack.push(top);
						break;
					}
					calc(s,top);
				}
				opStack.push(token);
				
				tokenExpectedP = true;
			}
		}
		/* ran out of tokens before the closing ')' */
		throw syntax_exception("<eoe>");
	}
}

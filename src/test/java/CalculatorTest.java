/*
 * Checks Calculator.calculate with a base of 200 and a second base of 1000. It covers precedence,
 * left-to-right subtraction and division, unary signs, currency and grouping in numbers, percent
 * terms, parentheses and error messages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CalculatorTest {
	static double calc(String expr) throws Exception {
		return Calculator.calculate(expr, 200, 1000);
	}

	@Test
	public void arithmetic() throws Exception {
		assertEquals(7, calc("1+2*3"), 0);
		assertEquals(9, calc("(1 + 2) * 3"), 0);
		assertEquals(3, calc("2-3+4"), 0);
		assertEquals(2, calc("8/2/2"), 0);
		assertEquals(-3, calc("-5+2"), 0);
		assertEquals(5, calc("+5"), 0);
		assertEquals(-5, calc("-(2+3)"), 0);
		assertEquals(1235.5, calc("$1,234.50 + 1"), 0);
		// %N is N percent of the base, %%N of the second base
		assertEquals(-20, calc("%10"), 0);
		assertEquals(-100, calc("%%10"), 0);
		assertEquals(20, calc("-%10"), 0);
	}

	@Test
	public void parenthesesKeepTheBases() throws Exception {
		assertEquals(calc("%10"), calc("(%10)"), 0);
		assertEquals(calc("%%10"), calc("(%%10)"), 0);
		assertEquals(calc("%10"), calc("((%10))"), 0);
	}

	@Test
	public void errors() {
		// A trailing operator reports ')' as the token near the error, and an unclosed parenthesis
		// reports '<eoe>'.
		String[][] cases = {
			{ " ", "The expression is empty!" },
			{ "1+", "Syntax error near ')'" },
			{ "1 2", "Syntax error near '2'" },
			{ "(1+2", "Syntax error near '<eoe>'" },
			{ "1/(2-2)", "Division by zero!" },
		};
		for(String[] c : cases) {
			try {
				calc(c[0]);
				fail(c[0]);
			} catch(Exception e) {
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}
}

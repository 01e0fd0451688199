package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The assertion jobs of XbrlExpressionProcessor: value assertions over the facts of a filing (a total
 * of 100.00 reported with two decimals, loans of 60.004 and cash of 39.999), and expressions tried
 * on their own.
 */
public class XbrlExpressionProcessorTest {

	private XbrlExpressionProcessor processor;

	@Before
	public void bindFacts() throws ValidationException {
		processor = new XbrlExpressionProcessor(new RegulatoryContext("EBA", null));
		Map<String, FactValue> values = new HashMap<>();
		// Each fact carries 2 decimals. Loans and cash are reported finer than that, and the
		// round-off test depends on it.
		values.put("total", new FactValue(Arrays.asList("100.00"), 2));
		values.put("loans", new FactValue(Arrays.asList("60.004"), 2));
		values.put("cash", new FactValue(Arrays.asList("39.999"), 2));
		// A fact with no values. The test below expects it to count as 0 inside an iaf sum.
		values.put("missing", new FactValue(Collections.<String>emptyList(), 2));
		processor.setValuesMap(values);
	}

	@Test
	public void evaluatesAssertionsOverFactValues() throws ValidationException {
		assertTrue(processor.evaluate(new XpathAssertionExpression("iaf:numeric-greater-than($total, $loans)")));
		assertFalse(processor.evaluate(new XpathAssertionExpression("iaf:numeric-greater-than($cash, $loans)")));
	}

	/**
	 * The sum holds only once the facts are rounded to their decimals, the second round-off
	 * strategy; iaf functions compare the facts as reported, and a missing fact counts as 0.
	 */
	@Test
	public void retriesFailedAssertionRoundedToTheFactsDecimals() throws ValidationException {
		// As reported, 60.004 + 39.999 = 100.003, which is not 100.00. Rounded to two decimals it
		// is 60.00 + 40.00 = 100.00, so this passes only on the retry.
		assertTrue(processor.evaluate(new XpathAssertionExpression("$total eq $loans + $cash")));
		// The iaf functions compare the reported values, so 100.00 against 100.003 stays false.
		assertFalse(processor.evaluate(new XpathAssertionExpression("iaf:numeric-equal($total, iaf:numeric-add($loans, $cash))")));
		assertTrue(processor.evaluate(new XpathAssertionExpression("iaf:numeric-equal(iaf:numeric-add($total, $missing), 100)")));
	}

	@Test
	public void takesVariablesWithoutFactsFromTheParameters() throws ValidationException {
		XpathAssertionExpression expression = new XpathAssertionExpression("$total ge xs:decimal($threshold)");
		try {
			processor.evaluate(expression);
			fail("a variable with no fact and no parameter is an error");
		} catch (ValidationException e) {
			// The exact message names the variable that has neither a fact nor a parameter.
			assertEquals("The assertion variable threshold has no fact and no parameter value.", e.getMessage());
		}
		// threshold names no fact, so its value comes from the parameters map: 100.00 ge 99.5
		// holds.
		processor.setParamsMap(Collections.singletonMap("threshold", "99.5"));
		assertTrue(processor.evaluate(expression));
	}

	@Test
	public void testsAnExpression() throws ValidationException {
		assertEquals("true", processor.testExpression("iaf:numeric-less-than(1, 2)"));
		try {
			processor.testExpression("(1, 2)");
			fail("an expression must give one value");
		} catch (ValidationException e) {
			// A sequence of two items is refused, and the message gives the count.
			assertEquals("The assertion expression returned 2 values instead of one.", e.getMessage());
		}
	}
}

/* Stand-in for the XBRL validation library's processor. The taxonomies' assertions cannot be had
   here, so it checks what an instance must hold on its own: every fact refers to a context that
   exists, a fact with a unit refers to a unit that exists and has a number as its value, and its
   decimals are a whole number or INF. Each fact is located by the report part, column, row and
   sheet members of its context, as RegulatoryReport writes them. The module's value assertions are
   read from its entry point (the instance's schemaRef) under the taxonomy root, the file
   <taxonomy root>/<host>/<path>-assertions.xml for http://<host>/<path>.xsd, when there is one:
     <assertions><valueAssertion id="v1" test="$a ge $b">
       <factVariable name="a" part="C_01.00" column="010" row="020" sheet="(optional)"/> ...
     </valueAssertion></assertions>
   Each variable is bound to the facts at its location, its typed dimension value (which
   xfi:fact-typed-dimension-value gives) being the sheet member of its first fact; 003's
   XbrlExpressionProcessor evaluates the test, and an assertion that does not hold is an error
   located at its first bound fact. */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XbrlExpressionProcessor;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XpathAssertionExpression;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

public class XbrlValidationProcessor
{
	private final String jurisdictionCode;
	private String taxonomyRoot;
	private InputStream reportStream;

	public XbrlValidationProcessor(String jurisdictionCode)
	{
		this.jurisdictionCode = jurisdictionCode;
	}

	public void setTaxonomyRoot(String taxonomyRoot)
	{
		this.taxonomyRoot = taxonomyRoot;
	}

	public void setReportStream(InputStream reportStream)
	{
		this.reportStream = reportStream;
	}

	public ValidationResultList performAllAssertions() throws ValidationException
	{
		ValidationResultList results = new ValidationResultList();
		try
		{
			Processor processor = new Processor(false);
			XdmNode doc = processor.newDocumentBuilder().build(new StreamSource(reportStream));
			XPathCompiler xpath = processor.newXPathCompiler();
			xpath.declareNamespace("xbrli", "http://www.xbrl.org/2003/instance");
			xpath.declareNamespace("xbrldi", "http://xbrl.org/2006/xbrldi");
			xpath.declareNamespace("link", "http://www.xbrl.org/2003/linkbase");
			xpath.declareNamespace("xlink", "http://www.w3.org/1999/xlink");
			xpath.declareNamespace("find", "http://www.eurofiling.info/xbrl/ext/filing-indicators");
			xpath.declareNamespace("rpt", RegulatoryReport.REPORT_NS);

			Map<String, String[]> contexts = new HashMap<String, String[]>();
			for (XdmItem context : xpath.evaluate("/xbrli:xbrl/xbrli:context", doc))
			{
				String[] location = new String[4];
				String[] members = { "part", "column", "row", "sheet" };
				for (int i = 0; i < members.length; i++)
				{
					location[i] = xpath.evaluateSingle(
						"string(.//xbrldi:typedMember[@dimension = 'rpt:" + members[i] + "'])", context).getStringValue();
				}
				contexts.put(xpath.evaluateSingle("string(@id)", context).getStringValue(), location);
			}
			// part, column, row, sheet, value and decimals of each fact of a known context
			List<String[]> facts = new ArrayList<String[]>();
			Set<String> units = new HashSet<String>();
			for (XdmItem unit : xpath.evaluate("/xbrli:xbrl/xbrli:unit/@id", doc))
				units.add(unit.getStringValue());

			for (XdmItem fact : xpath.evaluate(
				"/xbrli:xbrl/*[not(self::link:schemaRef or self::xbrli:context or self::xbrli:unit or self::find:fIndicators)]", doc))
			{
				String contextRef = xpath.evaluateSingle("string(@contextRef)", fact).getStringValue();
				String[] location = contexts.get(contextRef);
				if (location == null)
				{
					results.add(new ValidationResultList.Result(null, null, null, null,
						"Fact " + ((XdmNode) fact).getNodeName() + " refers to the unknown context '" + contextRef + "'"));
					continue;
				}
				String unitRef = xpath.evaluateSingle("string(@unitRef)", fact).getStringValue();
				String decimals = xpath.evaluateSingle("string(@decimals)", fact).getStringValue();
				String value = fact.getStringValue().trim();
				String error = null;
				if (!unitRef.isEmpty() && !units.contains(unitRef))
					error = "The fact refers to the unknown unit '" + unitRef + "'";
				else if (!unitRef.isEmpty() && !isNumber(value))
					error = "The value '" + value + "' is not a number";
				else if (!decimals.isEmpty() && !decimals.equals("INF") && !decimals.matches("-?[0-9]+"))
					error = "The decimals '" + decimals + "' are not a whole number or INF";
				if (error != null)
					results.add(new ValidationResultList.Result(location[0], location[1], location[2], location[3], error));
				facts.add(new String[] { location[0], location[1], location[2], location[3], value, decimals });
			}
			String schemaRef = xpath.evaluateSingle("string(/xbrli:xbrl/link:schemaRef/@xlink:href)", doc).getStringValue();
			if (taxonomyRoot != null && !schemaRef.isEmpty())
			{
				URI entryPoint = URI.create(schemaRef);
				File assertions = new File(taxonomyRoot, entryPoint.getHost() + entryPoint.getPath().replaceFirst("\\.xsd$", "") + "-assertions.xml");
				if (assertions.isFile())
					checkAssertions(xpath, processor.newDocumentBuilder().build(assertions), facts, results);
			}
		}
		catch (SaxonApiException e)
		{
			throw new ValidationException("The XBRL instance for " + jurisdictionCode + " cannot be read", e);
		}
		return results;
	}

	private void checkAssertions(XPathCompiler xpath, XdmNode assertions, List<String[]> facts, ValidationResultList results)
		throws SaxonApiException, ValidationException
	{
		XbrlExpressionProcessor expressions = new XbrlExpressionProcessor(new RegulatoryContext(jurisdictionCode, taxonomyRoot));
		for (XdmItem assertion : xpath.evaluate("/assertions/valueAssertion", assertions))
		{
			Map<String, FactValue> values = new HashMap<String, FactValue>();
			String[] located = null;
			for (XdmItem variable : xpath.evaluate("factVariable", assertion))
			{
				List<String> bound = new ArrayList<String>();
				Integer decimals = null;
				String sheetOfFirst = null;
				String part = attribute(xpath, variable, "part"), column = attribute(xpath, variable, "column");
				String row = attribute(xpath, variable, "row"), sheet = attribute(xpath, variable, "sheet");
				for (String[] fact : facts)
				{
					if (fact[0].equalsIgnoreCase(part) && fact[1].equals(column) && fact[2].equals(row)
						&& (sheet.isEmpty() || fact[3].equals(sheet)))
					{
						bound.add(fact[4]);
						decimals = fact[5].matches("-?[0-9]+") ? Integer.valueOf(fact[5]) : null;
						located = located == null ? fact : located;
						sheetOfFirst = sheetOfFirst == null ? fact[3] : sheetOfFirst;
					}
				}
				FactValue value = new FactValue(bound, decimals);
				value.setTypedDimensionValue(sheetOfFirst);
				values.put(attribute(xpath, variable, "name"), value);
			}
			expressions.setValuesMap(values);
			String test = attribute(xpath, assertion, "test");
			if (!expressions.evaluate(new XpathAssertionExpression(test)))
			{
				String message = "Assertion " + attribute(xpath, assertion, "id") + " does not hold: " + test;
				results.add(located == null ? new ValidationResultList.Result(null, null, null, null, message)
					: new ValidationResultList.Result(located[0], located[1], located[2], located[3], message));
			}
		}
	}

	private static String attribute(XPathCompiler xpath, XdmItem element, String name) throws SaxonApiException
	{
		return xpath.evaluateSingle("string(@" + name + ")", element).getStringValue();
	}

	private static boolean isNumber(String value)
	{
		try
		{
			new BigDecimal(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}

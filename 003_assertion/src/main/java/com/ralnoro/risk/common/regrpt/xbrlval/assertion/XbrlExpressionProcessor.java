/*
 * Evaluates XBRL assertion expressions as XQuery with Saxon and returns a boolean. The constructor
 * builds a shared prefix of custom functions and two XpathQueryProperties snippets, and declares
 * namespaces on one compiler that every compile reuses. Callers set valuesMap and optionally
 * paramsMap and the existence flag before calling evaluate. evaluate either checks which members
 * have facts, or compiles variable declarations plus the prefix plus the expression, binds each
 * variable from facts or parameters, and re-runs with round-off strategies 2 and 3 while the
 * result is a single false.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ResourceBundleEnum;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.regrpt.xbrlval.config.CustomFunctions;
import com.ralnoro.risk.common.regrpt.xbrlval.config.Namespace;
import com.ralnoro.risk.common.regrpt.xbrlval.config.NamespaceLoader;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

import org.apache.log4j.Logger;

/**
 * Processes an XPath expression and returns boolean
 *
 */
public class XbrlExpressionProcessor {

	/**
	 * Fact values keyed by member pure name; evaluate needs this set first, as both the existence
	 * check and variable binding read it directly.
	 */
	private Map<String,FactValue> valuesMap;
	private Processor saxonProcessor;
	/**
	 * Appended after the variable declarations and before each expression: custom function text,
	 * the XFI_DECIMALS snippet, a newline, then the typed-dimension snippet.
	 */
	private StringBuilder defaultCompilationString;
	private XQueryCompiler xqueryCompiler;
	private RegulatoryContext context;
	/**
	 * Consulted only for members that have no entry in valuesMap; may stay null.
	 */
	private Map<String, String> paramsMap;
	/**
	 * One external variable declaration, with the member's getName() put in place of %s.
	 */
	private final String VAR_DECL = "declare variable %s external; \n";
	/**
	 * When true, evaluate skips XQuery entirely and only checks fact counts.
	 */
	private boolean existence;
	
	private static Logger logger = Logger.getLogger(XbrlExpressionProcessor.class);
		
	/**
	 * Constructs an XbrlExpressionProcessor for a given regulatoryContext 
	 * @param regulatoryContext required to decipher XML element/fact/member names
	 */
	public XbrlExpressionProcessor(RegulatoryContext regulatoryContext) throws ValidationException {	
		this.context = regulatoryContext;
		existence = false;
		
		// The false argument asks Saxon for a configuration without licensed-edition features.
		saxonProcessor = new Processor(false);	
		defaultCompilationString = new StringBuilder(new CustomFunctions(context).getFunctionString());		
		defaultCompilationString.append(XpathQueryProperties.XFI_DECIMALS.get(context));
		defaultCompilationString.append("\n");		
		defaultCompilationString.append(XpathQueryProperties.XFI_FACT_TYPED_DIM_VALUE.get(context));
		xqueryCompiler = saxonProcessor.newXQueryCompiler();
		// Namespaces must be known before any compile, so they are declared once here for all
		// later compiles.
		registerNamespaces(xqueryCompiler);
	}

	public void setParamsMap(Map<String, String> passedParamsMap) {
		this.paramsMap = passedParamsMap;
	}

	private void registerNamespaces(XQueryCompiler xqueryCompiler) throws ValidationException {
		
		List<Namespace> nsList = new NamespaceLoader(context).getNsListFromProperties();
		for(Namespace ns: nsList){
			xqueryCompiler.declareNamespace(ns.getPrefix(), ns.getUri());
		}
	}

	public Map<String, FactValue> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, FactValue> valuesMap) {
		this.valuesMap = valuesMap;
	}

	/**
	 * Starts true and turns false if any member has an empty fact list, so it is true only when
	 * every member has a fact. A non-null expression inverts it: with members A (two facts) and B
	 * (none), the loop gives false and the method returns true. An empty map gives true, then
	 * false for a non-null expression.
	 */
	private boolean evaluateExistanceAssertion(XpathAssertionExpression assertionExpression) throws ValidationException {
		boolean result = true;		
		for(Map.Entry<String, FactValue> key: valuesMap.entrySet()){
			FactValue factVal = key.getValue();
			if(factVal.getFactList().size()<=0){
				result = false;
			}
		}
		
		if(null != assertionExpression){
			result = !result;
		}
		return result;
	}
	
	/**
	 * Evaluate an assertion expression and return result as Boolean
	 * @return boolean
	 * @throws ValidationException for invalid expressions
	 */
	public boolean evaluate(XpathAssertionExpression assertionExpression) throws ValidationException {
		boolean result = true;		
		if (!existence)
			result = evaluateExpression(assertionExpression);
		else
			result = evaluateExistanceAssertion(assertionExpression);
		return result;
	}
	
	private boolean evaluateExpression(XpathAssertionExpression assertionExpression) throws ValidationException {
	
		StringBuilder toCompile = new StringBuilder();
		XdmValue xqueryResult = null;
				
		// Each member becomes an external variable so the expression can refer to it; values are
		// bound later by setExternalVariables.
		for (ExpressionMemberVariable member: assertionExpression.getMemberList()) {
			toCompile.append(String.format(VAR_DECL, member.getName()));
		}

		toCompile.append(defaultCompilationString);
		toCompile.append(stripQName(assertionExpression.getExpression()));
		
		logger.info(assertionExpression.getExpression());		
		logger.info(valuesMap);
		
		StringBuilder result = new StringBuilder();
		try {
			// Compile and evaluate the compilationString
		XQueryExecutable 	queryExecutable =	xqueryCompiler.compile(toCompile.toString());
		XQueryEvaluator xqueryEvaluator = queryExecutable.load();
			setExternalVariables(xqueryEvaluator,assertionExpression,"1");// Round-off strategy 1
			xqueryResult = xqueryEvaluator.evaluate();		
			// Records each strategy's outcome so a Saxon failure can report how far evaluation
			// got. After two false strategies the trace is "false|false". An empty result, of
			// either strategy, is left to the size check below.
			if (xqueryResult.size() > 0)
				result.append(Boolean.valueOf(xqueryResult.itemAt(0).getStringValue()));
			
			// Retry with the next round-off strategy while the assertion fails
			if (xqueryResult.size() ==1 && !(Boolean.valueOf(xqueryResult.itemAt(0).getStringValue())) ){
				setExternalVariables(xqueryEvaluator,assertionExpression,"2");// Round-off strategy 2
				xqueryResult = xqueryEvaluator.evaluate();	
				if (xqueryResult.size() > 0)
					result.append("|").append(Boolean.valueOf(xqueryResult.itemAt(0).getStringValue()));
			}
			
			// Checks the strategy 2 result if that ran, otherwise the strategy 1 result, so
			// strategy 3 runs only after two single false results; its outcome is not added to the
			// trace.
			if (xqueryResult.size() ==1 && !(Boolean.valueOf(xqueryResult.itemAt(0).getStringValue())) ){
				setExternalVariables(xqueryEvaluator,assertionExpression,"3");// Round-off strategy 3
				xqueryResult = xqueryEvaluator.evaluate();	
			}
				
	
		}
		catch (SaxonApiException e) {
			// The message is empty if compilation or the first evaluation failed, and "true" if
			// strategy 1 passed before a later failure.
			throw new ValidationException(result.toString(), e);
		}

		// Result should always be a single value
		if (xqueryResult.size() != 1) {
			String exceptionString = MessageFormat.format(ResourceBundleEnum.INVALID_OUTPUT.getResource(Locale.getDefault()), xqueryResult.size());
			throw new ValidationException(exceptionString);
		}
		// Boolean.valueOf yields true only for the text "true" in any case; any other string value
		// counts as false.
		return (Boolean.valueOf(xqueryResult.itemAt(0).getStringValue()) );
		
	}
	
	public String testExpression(String expressionString) throws ValidationException {
		// No variable declarations are added, so an expression naming a variable fails to compile
		// and surfaces as a ValidationException.
		StringBuilder toCompile = new StringBuilder(defaultCompilationString);
		XdmValue xqueryResult = null;

		toCompile.append(stripQName(expressionString));

		// Compile and evaluate the compilationString
		try {
		XQueryExecutable 	queryExecutable =	xqueryCompiler.compile(toCompile.toString());
		XQueryEvaluator xqueryEvaluator = queryExecutable.load();
			xqueryResult = xqueryEvaluator.evaluate();
		}
		catch (SaxonApiException e) {
			throw new ValidationException(e);
		}

		// Result should always be a single value
		if (xqueryResult.size() != 1) {
			String exceptionString = MessageFormat.format(ResourceBundleEnum.INVALID_OUTPUT.getResource(Locale.getDefault()), xqueryResult.size());
			throw new ValidationException(exceptionString);
		}
		return xqueryResult.itemAt(0).getStringValue();
	}


	/**
	 * Binds every member by pure name. A fact value comes from getFactValue and, unless the
	 * expression contains "iaf", is replaced by the normal value for the given strategy. Otherwise
	 * the value comes from paramsMap as a string atomic value, and if neither map has it an
	 * INVALID_EXPRESSION_VARIABLE exception is thrown.
	 */
	private void setExternalVariables(XQueryEvaluator xqueryEvaluator, XpathAssertionExpression assertionExpression,String roundOffStrategy) throws ValidationException{
		
		for (ExpressionMemberVariable member: assertionExpression.getMemberList()) {
		
			String memberName = member.getPureName();
			XdmValue value = new XdmAtomicValue(0L);
			FactValue factValue = valuesMap.get(memberName);
			if(factValue == null){ // Could be a parameter
				String paramValue = null;
				if(paramsMap != null){
					paramValue= paramsMap.get(memberName);		
				}	
				if(paramValue==null){ // Missing values
					String exceptionString = MessageFormat.format(ResourceBundleEnum.INVALID_EXPRESSION_VARIABLE.getResource(Locale.getDefault()), memberName);
					throw new ValidationException(exceptionString);
				}
				value = new XdmAtomicValue(paramValue);
			}	
			else{
				value = factValue.getFactValue(assertionExpression.getExpression(), memberName);
				/**
				 * Get Normal Value for anything other than iaf expressions
				 */
				if(nonIafExpression(assertionExpression.getExpression())){
					value = factValue.getNormalValue(roundOffStrategy,assertionExpression.getExpression(), memberName);
				}
				
			}
			
			// This replaces the value for every member backed by a fact. If the member came
			// from paramsMap, factValue is null here and the parameter value is kept.
			if(factValue != null && hasXfiFactTypedDimensionFunction(assertionExpression.getExpression())){
				value =  new XdmAtomicValue(factValue.getTypedDimensionValue());
			}
			// Binds a no-namespace QName built from the pure name, while the declaration used
			// getName().
			xqueryEvaluator.setExternalVariable(new QName(memberName), value);
		}
	}
	
	private static String TYPED_DIM_FUNC = "xfi:fact-typed-dimension-value";
	
	private static String IAF = "iaf";
	
	private boolean  nonIafExpression(String expression) {
		// Substring match on the whole expression text, not a parsed function call.
		return !expression.contains(IAF);
	}
	/**
	 * Check if the given expression contains the function xfi:fact-typed-dimension-value
	 */
	public static  boolean hasXfiFactTypedDimensionFunction( String expression) {
		// Substring match, so the function name inside a string literal or comment also counts.
		return expression.contains(TYPED_DIM_FUNC);
	}
	
	private static String QNAME_STR = "xs:QName";
			
	public static String stripQName( String expression) {
		// replaceAll reads the pattern as a regular expression; "xs:QName" has no special
		// characters, so "xs:QName('a:b')" becomes "('a:b')".
		return expression.replaceAll(QNAME_STR,"");
	}

	public void setExistence(boolean existenceFlag) {
		// Persists on this instance and selects the mode for every later evaluate call.
		this.existence = existenceFlag;		
	}

	
}

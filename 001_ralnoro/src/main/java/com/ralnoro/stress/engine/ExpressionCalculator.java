package com.ralnoro.stress.engine;

import com.ralnoro.stress.exception.StressException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Wrapper for POI evaluator.  Output goes to the log only, nothing is written to the screen.
 *
 */
public class ExpressionCalculator
{
	private final static Log        log = LogFactory.getLog(ExpressionCalculator.class); 
	
	/**
	 * Captures the shortest text between "(" and ")" that holds no "(" or "."; for "(abc)*(2)" it
	 * yields "abc" and "2". Numeric matches are dropped later.
	 */
	private final static String     liKeyMatchingRegex = "(?<=\\()[^\\(.]+?(?=\\))";
	private final static Pattern    liKeyMatchingPattern = Pattern.compile(ExpressionCalculator.liKeyMatchingRegex);

	private final static String     dollarWordRegex = "\\$\\w+";
	private final static Pattern    dollarWordPattern = Pattern.compile(ExpressionCalculator.dollarWordRegex);
	
	/**
	 * A run of letters followed by digits, underscores or "(": "A3" matches as a cell reference
	 * and "SUM(" matches as a function call.
	 */
	private final static String     wordOrWordParenRegex = "[a-zA-Z]+[0-9_(]+";
	private final static Pattern    wordOrWordParenPattern = Pattern.compile(ExpressionCalculator.wordOrWordParenRegex);
	
	/**
	 * Each prefix is optional, so this also matches the empty string; replaceAll with it strips
	 * only the literal prefix tokens.
	 */
	private final static String     prefixWordsRegex ="(\\{SUM\\})?(\\{AVERAGE\\})?(\\{SPOT\\})?(\\{PREVCOL\\})?";
	public final static Pattern     prefixedWordPattern 
										= Pattern.compile("("+prefixWordsRegex+"\\$\\w+)");

	/**
	 * An axis data key after "$", such as "$Q1@LOANS": its keys are joined by "@". The match
	 * includes the "$".
	 */
	private final static String     dollarAxisDatakeyRegex = "\\$[\\w@]+";
	public final static Pattern     dollarAxisDatakeyPattern = Pattern.compile(ExpressionCalculator.dollarAxisDatakeyRegex);

	/**
	 * As prefixedWordPattern, for an axis data key after the "$", such as "{SUM}$Q1@LOANS".
	 */
	public final static Pattern     prefixedWordIncludingAtPattern
										= Pattern.compile("("+prefixWordsRegex+dollarAxisDatakeyRegex+")");
	
	/**
	 * Shared by every call on this instance, so concurrent calls on one instance would work on the
	 * same workbook.
	 */
	XSSFWorkbook wb = new XSSFWorkbook(); 
	
/**
 * Execute the expression: allocationRule against the input set of liKey values: values
 * and provide the result
 * 
 * @param values liKey / value pairs list
 * @param allocationRule expression to run
 * @param isDebug if True, log each calculation
 * @return BigDecimal result of executing the formula
 */
	public BigDecimal calcAllocationRule(List<NamedBigDecimal> values, String allocationRule, boolean isDebug)
	{
		BigDecimal result;
		
		// A new sheet per call; removeSheetAt(0) below assumes it is the only sheet in the shared
		// workbook.
		XSSFSheet sheet = wb.createSheet();

		int rowNum = 0; //row number in Excel ignoring default +1 offset
		
		String poiExpression = new String(allocationRule);		
		
		String debugExpression = null;

		result = null;

		
		if(isDebug)
			debugExpression = new String(allocationRule);

		//get the list of liKeys defined in the allocationRule
		HashSet<String> liKeysProvided = new HashSet<String>();
		for(NamedBigDecimal value : values)
			liKeysProvided.add(value.name);
		
		// Duplicates and numeric parenthesized values are already removed, so only real liKeys are
		// checked here.
		List<String> liKeysInAllocationRule = extractLiKeysFromAllocationRule(allocationRule);

		//if all liKeys described in the allocationRule are available, try to execute the allocationRule
		if(liKeysProvided.containsAll(liKeysInAllocationRule))
		{
			//for each liKey defined in allocationRule
			for(NamedBigDecimal value : values)
			{
				// Values fill column A from row 0 in list order; after the increment rowNum is the
				// 1-based Excel row, so the first value is A1.
				XSSFRow row = sheet.createRow(rowNum++);
				XSSFCell cell = row.createCell(0);
				
				cell.setCellValue(value.value.doubleValue());

				//build the variable name from the liKey
				String name = "("+value.name+")";
				
				// Plain text replacement of "(liKey)" with its cell, e.g. "(x)+(y)" with x,y first
				// becomes "A1+A2".
				poiExpression = StringUtils.replace(poiExpression, name, "A"+rowNum);
				if(isDebug)
					debugExpression = StringUtils.replace(debugExpression, name, value.value.toString());
			}
			// The formula cell sits in the row after the last value, e.g. A3 when two values were
			// supplied.
			XSSFRow row = sheet.createRow(rowNum);
			XSSFCell cell = row.createCell(0);

			cell.setCellFormula(poiExpression);
	
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
			evaluator.evaluateFormulaCell(cell);
			// The result passes through double, so it carries double precision and not that of the
			// inputs.
			result = BigDecimal.valueOf(cell.getNumericCellValue());
			if(isDebug)
		      log.debug("Evaluated formula " + allocationRule + " as " + poiExpression + ": " + debugExpression + "=" + result.toString());
			wb.removeSheetAt(0);
		}
		else
		{
			// Returns null instead of throwing when a referenced liKey is missing.
			log.error("Not all liKeys defined in allocation rule are available for reference, skipping allocation rule evaluation.  Allocation rule: "+allocationRule+", Available liKeys: "+liKeysProvided);
			result = null;
		}
        
        return result;
	}

/**
 * Drop the history and scenario data prefixes in the string and return the result
 * 
 *
 * @param formula string to drop data prefixes from
 * @return formula string with data prefixes removed
 */
	public String dropPrefixes(String formula)
	{
		return formula.replaceAll(prefixWordsRegex, "");
	}
	
/**
 * Execute the expression: formula against the input set of liKey values: values
 * and provide the result
 * 
 * @param values liKey / value pairs list
 * @param formula expression to run
 * @param isDebug if True, log each calculation
 * @return BigDecimal result of executing the formula
 */
	public BigDecimal calcFormula(List<NamedBigDecimal> values, String formula, boolean isDebug)
	{
		BigDecimal result;
		
		XSSFSheet sheet = wb.createSheet();

		int rowNum = 0; //row number in Excel ignoring default +1 offset
		
		String poiExpression = new String(formula);		
		
		String debugExpression = null;

		result = null;

		
		if(isDebug)
			debugExpression = new String(formula);

		// Checked before prefixes are dropped so the raw formula is what gets rejected.
		if(poiExpression.contains("$$"))
			throw new StressException("Likey delimiter '$' found multiple times sequentially in expression: "+poiExpression);
			
		//Remove prefixes from formula
		poiExpression = dropPrefixes(poiExpression);
		
		//get the list of liKeys defined in the formula
		HashSet<String> liKeysProvided = new HashSet<String>();
		for(NamedBigDecimal value : values)
			liKeysProvided.add(value.name);
		
		// Keys come from the original formula, which still holds prefixes; "$\w+" skips over
		// "{SUM}" and still finds the key.
		List<String> liKeysInFormula = extractLiKeysFromDollarWordExpression(formula);
		List<String> convertedCellReferencesInFormula = new ArrayList<String>();

		//if all liKeys described in the formula are available, try to execute the formula
		if(liKeysProvided.containsAll(liKeysInFormula))
		{
			//for each liKey defined in formula
			for(NamedBigDecimal value : values)
			{
				XSSFRow row = sheet.createRow(rowNum++);
				XSSFCell cell = row.createCell(0);
				cell.setCellValue(value.value.doubleValue());

				//build the variable name from the liKey
				String nameRegex = Pattern.quote("$")+value.name+"(?![\\w])";
				String convertedReference = "A"+rowNum;
				poiExpression = poiExpression.replaceAll(nameRegex, convertedReference);
				convertedCellReferencesInFormula.add(convertedReference);
				if(isDebug)
					debugExpression = debugExpression.replaceAll(nameRegex, value.value.toString());
			}

			
			// After substitution every remaining cell-like word must be one of the generated A
			// references; a stray reference written directly in the formula is rejected.
			List<String> plainWordsInFormula = extractNonFunctionWordsFromWordExpression(poiExpression);
			if(!convertedCellReferencesInFormula.containsAll(plainWordsInFormula))
				throw new StressException("formula has a cell reference that doesn't correspond to an likey: "+formula);
			
			XSSFRow row = sheet.createRow(rowNum);
			XSSFCell cell = row.createCell(0);

			cell.setCellFormula(poiExpression);
	
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
			evaluator.evaluateFormulaCell(cell);
			result = BigDecimal.valueOf(cell.getNumericCellValue());
			if(isDebug)
		      log.debug("Evaluated formula " + formula + " as " + poiExpression + ": " + debugExpression + "=" + result.toString());
			wb.removeSheetAt(0);
		}
		else
		{
			log.error("Not all liKeys defined in formula are available for reference, skipping formula evaluation.  Formula: "+formula+", Available liKeys: "+liKeysProvided);
			result = null;
		}
        
        return result;
	}
	
	/**
	 * Test the supplied formula for syntax and return success or throw Exception on failure
	 * 
	 * Note: equals '=' may be prepended
	 * @param formula expression to run
	 * @throws Exception if there is a syntax error
	 */
		public void validateFormulaSyntax(String formula) throws Exception
		{			

			// A leading "=" is allowed in user input but must not reach setCellFormula.
			if(formula.startsWith("="))
				formula = formula.substring(1);
			// Random values from 0 to 100 stand in for each liKey so only the syntax is exercised;
			// evaluation errors propagate to the caller.
			List<NamedBigDecimal> values = extractLiKeysFromDollarWordExpressionWithDummyValues(formula);

			calcFormula(values, formula, true);
			
		}

/**
 * Test the supplied allocationRule for syntax and return success or throw Exception on failure
 * 
 * @param allocationRule expression to run
 * @throws Exception if there is a syntax error
 */
	public void validateAllocationRuleSyntax(String allocationRule) throws Exception
	{			

		// Same dummy-value approach as for formulas; parsing errors from POI reach the caller.
		List<NamedBigDecimal> values = extractLiKeysFromAllocationRuleWithDummyValues(allocationRule);
		
		calcAllocationRule(values, allocationRule, true);
		
	}

/**
 * Return a list containing the liKeys described in the supplied allocationRule
 * LiKeys are encompassed in ()'s:  e.g. (liKey).
 * @param allocationRule expression describing liKeys encompassed by ()'s
 * @return list of liKeys
 */
	public List<String> extractLiKeysFromAllocationRule(String allocationRule)
	{
		List<String> values = new ArrayList<String>();

		//pull out all liKeys from the allocationRule
		Matcher matcher = liKeyMatchingPattern.matcher(allocationRule);
		
		//for each liKey found in the allocation rule
		while(matcher.find())
		{
			String key = matcher.group();

			//confirm this isn't numeric.  Numbers aren't liKeys
			try
			{
				// Parses only as a test: a key that is a valid number is logged and skipped.
				new BigDecimal(key);
				log.debug("not an likey: "+key);
			}
			catch(NumberFormatException nfe)
			{
				//drop duplicates
				if(!values.contains(key))
					values.add(key);
			}

		}
		return values;
	}
	
	/**
	 * Return a list containing the liKeys described in the supplied formula
	 * 
	 * LiKeys are prefixed by '$':  e.g. $liKey.
	 * @param formula expression describing liKeys prefixed by '$'
	 * @return list of liKeys
	 */
	public List<String> extractLiKeysFromDollarWordExpression(String formula)
	{
		List<String> values = new ArrayList<String>();

		//pull out all liKeys from the formula preceded by '$'
		Matcher matcher = dollarWordPattern.matcher(formula);
		
		//for each liKey found in the formula
		while(matcher.find())
		{
			// Drops the leading "$"; order of first appearance is kept.
			String key = matcher.group().substring(1);

			//drop duplicates
			if(!values.contains(key))
				values.add(key);

		}
		return values;
	}
	
	/**
	 * Extracts the axis data keys of the expression: the words after '$', which may join several
	 * keys with '@'. A prefix such as {SUM} before the '$' is not part of the key.
	 * @param expression expression describing axis data keys prefixed by '$'
	 * @return list of axis data keys, without duplicates, in order of first appearance
	 */
	public List<String> extractAxisDataKeysFromExpression(String expression)
	{
		List<String> values = new ArrayList<String>();
		Matcher matcher = dollarAxisDatakeyPattern.matcher(expression);
		while(matcher.find())
		{
			String key = matcher.group().substring(1);
			if(!values.contains(key))
				values.add(key);
		}
		return values;
	}

	/**
	 * Convert the formula, which may contain liKeys for the wrong case (upper/lower/mixed)
	 * and replace it with the correct case for the liKey
	 * 
	 * @param formula expression describing liKeys prefixed by '$'
	 * @param liKeysWithProperCase <Upper,Properly cased liKey> Map
	 * @return  String representation of the formula with proper liKey case
	 */
	public String convertLiKeysToProperCase(String formula, Map<String,String> liKeysWithProperCase)
	{
		for(String upper : liKeysWithProperCase.keySet())
		{

			//match the liKey as written and replace it with the properly cased liKey
			String nameRegex = Pattern.quote("$")+upper+"(?![\\w])";
			// quoteReplacement is needed because "$" in a replacement string otherwise means a
			// group reference.
			String convertedReference = Matcher.quoteReplacement("$"+liKeysWithProperCase.get(upper));
			formula = formula.replaceAll(nameRegex, convertedReference);

		}
		return formula;
	}

	
	/**
	 * Return a list containing the non-function words in the supplied formula
	 * @param formula expression 
	 * @return  List of non-function words
	 */
	private List<String> extractNonFunctionWordsFromWordExpression(String formula)
	{
		List<String> values = new ArrayList<String>();

		//pull out all strings of letters followed by digits, underscores or "("
		Matcher matcher = wordOrWordParenPattern.matcher(formula);
		
		//for each word found in the formula
		while(matcher.find())
		{
			String key = matcher.group();

			//add the word if it is not followed by parenthesis and not already a duplicated
			if(!key.contains("(") && !values.contains(key))
				values.add(key);
		}
		return values;
	}
	
	/**
	 * Return a list containing the liKeys, with dummy values, described in the supplied allocationRule
	 * 
	 * @param allocationRule expression describing liKeys encompassed by ()'s
	 * @return list of liKeys, one assigned to each dummy value
	 */
	private List<NamedBigDecimal> extractLiKeysFromAllocationRuleWithDummyValues(String allocationRule)
	{
		List<NamedBigDecimal> values = new ArrayList<NamedBigDecimal>();

		List<String> liKeys = extractLiKeysFromAllocationRule(allocationRule);
		
		for(String liKey : liKeys)
		{
			values.add(new NamedBigDecimal(liKey, new BigDecimal(Math.random()*100)));
		}
		
		return values;
	}

	/**
	 * Return a list containing the liKeys, with dummy values, described in the supplied formula
	 * 
	 * @param formula expression describing liKeys prefixed by '$'
	 * @return list of liKeys, one assigned to each dummy value
	 */
	private List<NamedBigDecimal> extractLiKeysFromDollarWordExpressionWithDummyValues(String formula)
	{
		List<NamedBigDecimal> values = new ArrayList<NamedBigDecimal>();

		List<String> liKeys = extractLiKeysFromDollarWordExpression(formula);
		
		for(String liKey : liKeys)
		{
			values.add(new NamedBigDecimal(liKey, new BigDecimal(Math.random()*100)));
		}
		
		return values;
	}

}

/*
 * Builds plus-delimited text fields from an Excel workbook. A VAR_NAMES request reads a
 * definitions sheet into an insertion-ordered map from name to description. VAR_DEFS,
 * VAR_ACTUAL_VALUES and MULTI_LINE_VARS_PROJECTED_VALUES only read that map, so VAR_NAMES must be
 * requested first or they see an empty list. Numbers are formatted with thousands grouping and no
 * decimals, and most fields are padded with trailing pluses to a fixed field count.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ScenarioExcelDataForPlusDelim implements IOutputGeneratorData {

	/**
	 * Set only by the one-argument constructor.
	 */
	private XSSFWorkbook _workbook;
	/**
	 * Groups thousands and rounds to a whole number, e.g. 1234567.8 becomes "1,234,568".
	 */
	private Format doubleFormatter = new DecimalFormat("###,###");
	/**
	 * Insertion order fixes each variable's position, so names, definitions, actual values and
	 * LCSVIV line numbers stay aligned. A repeated VAR_NAMES request adds to the map, and a name
	 * already present keeps its position.
	 */
	private Map<String,String> varNamesToDescriptions = new LinkedHashMap<String, String>();
	private static final int MAX_VAR_NAMES = 120; // Plus Delimiter format always uses 120 variables
	
	public ScenarioExcelDataForPlusDelim(){}
	
	public ScenarioExcelDataForPlusDelim(XSSFWorkbook workbook) {
		this._workbook = workbook;
	}

	@Override
	public void initialize(ReportConfig config) {}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		String sheetName = tuple.getTuple(0);
		if (tuple.getNumTuples()!=2) // expect (sheetName + data_set_name = 2 tuples)
			return new TupleValue<String>("",tuple);
		String dataName = tuple.getTuple(1);
		String dataValue = getPlusDelimitedDataValue(sheetName, dataName);
		return new TupleValue<String>(dataValue, tuple);
	}


	/**
	 * An unrecognised data name yields an empty string.
	 */
	private String getPlusDelimitedDataValue(String sheetName, String dataName) {
		String out = "";
		if ("VAR_NAMES".equalsIgnoreCase(dataName)){
			XSSFSheet sheet = _workbook.getSheet(sheetName);
			if (sheet!=null){
				out = getVarNames(sheet);
			}
		} else if ("VAR_DEFS".equalsIgnoreCase(dataName)) {
			out = getVarDefinitions();
		} else if ("VAR_ACTUAL_VALUES".equalsIgnoreCase(dataName)) {
			out = getVarActualValues(sheetName);
		} else if ("MULTI_LINE_VARS_PROJECTED_VALUES".equalsIgnoreCase(dataName)) {
			// relies on the variable names already extracted by VAR_NAMES
			out = getVarProjectedValues(sheetName);
		}
		return out;
	}
	

	private String getVarNames(XSSFSheet sheet) {
		extractVarNamesAndDescriptions_fromScenVarsDefsSheet(sheet);
		return plusDelimitValues(new ArrayList<String>(this.varNamesToDescriptions.keySet()), MAX_VAR_NAMES);
	}

	private String getVarDefinitions() {
		return plusDelimitValues(new ArrayList<String>(this.varNamesToDescriptions.values()),MAX_VAR_NAMES);
	}
	
	/**
	 * The sheet argument may list several sheets separated by '|'. Each variable takes its value
	 * from the first sheet that has one, and a variable found nowhere becomes an empty field.
	 */
	private String getVarActualValues(String sheetNames) {
		String names[] = sheetNames.split("\\|");
		List<String> vars = new ArrayList<String>(this.varNamesToDescriptions.keySet());
		List<String> values = new ArrayList<String>();
		for(String var:vars){
			Double value = findActualValue(var, names);
			values.add(value==null?"":doubleFormatter.format(value));
		}
		return plusDelimitValues(values, MAX_VAR_NAMES);
	}
	

	/**
	 * Scans rows from 0 up to the first missing row, so a gap in the rows ends the scan. Column A
	 * is matched trimmed and ignoring case. A matching row whose column B is not numeric does not
	 * stop the search.
	 */
	private Double findActualValue(String var, String sheetNames[]) {
		for(String sheetName:sheetNames){
			XSSFSheet sheet = _workbook.getSheet(sheetName);
			if (sheet!=null){
				XSSFRow row = null;
				int iRow = 0;
				do {
					row = sheet.getRow(iRow++);
					if (row!=null){
						XSSFCell varNameCell = row.getCell(0, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
						if (varNameCell!=null && varNameCell.getCellType()==XSSFCell.CELL_TYPE_STRING){
							String cellText = varNameCell.getStringCellValue();
							cellText = cellText==null?"":cellText.trim();
							if (var.equalsIgnoreCase(cellText)){
								XSSFCell actualValueCell = row.getCell(1, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
								if (actualValueCell!=null && actualValueCell.getCellType()==XSSFCell.CELL_TYPE_NUMERIC)
									return actualValueCell.getNumericCellValue();
							}
						}
							
					}
				} while (row!=null);
			}
		}
		return null;
	}

	/**
	 * Unlike findActualValue, the column A text must match a known name exactly, including case.
	 * One line is emitted per matching row, and lines are joined with "\n".
	 */
	private String getVarProjectedValues(String sheetName) {
		List<String> orderedVars = new ArrayList<String>(this.varNamesToDescriptions.keySet());
		String out = "";
		XSSFSheet sheet = _workbook.getSheet(sheetName);
		if (sheet!=null){
			XSSFRow row = null;
			int iRow = 0;
			do {
				row = sheet.getRow(iRow++);
				if (row!=null){
					XSSFCell varNameCell = row.getCell(0, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
					if (varNameCell!=null && varNameCell.getCellType()==XSSFCell.CELL_TYPE_STRING){
						String cellText = varNameCell.getStringCellValue();
						cellText = cellText==null?"":cellText.trim();
						if (this.varNamesToDescriptions.containsKey(cellText)){
							// Gives a 1-based number: the third name in the map produces the
							// prefix LCSVIV003.
							int varIndex = orderedVars.indexOf(cellText);
							List<String> projValues = new ArrayList<String>();
							XSSFCell projValueNumCell = null;
							int col = 2; // start at column 2 on this sheet
							do {
								projValueNumCell = row.getCell(col++, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
								// A non-numeric, non-blank cell is skipped, but the first blank
								// cell ends the row.
								if (projValueNumCell!=null && projValueNumCell.getCellType()==XSSFCell.CELL_TYPE_NUMERIC){
									Double d = projValueNumCell.getNumericCellValue();
									String textValue = d==null?"":doubleFormatter.format(d);
									projValues.add(textValue);
								}
							} while (projValueNumCell!=null);
							// With 4 projected values, the line is the prefix, "+", "a+b+c+d" and
							// then 5 trailing pluses, 9 fields in all.
							out = out + (out.length()==0?"":"\n") + projVarNameLinePrefix(varIndex+1) + "+" + plusDelimitValues(projValues, Integer.valueOf(9));
						}
					}
				}
			} while (row!=null);
		}
		return out;
	}

	private String projVarNameLinePrefix(int varIndex) {
		return "LCSVIV"+String.format("%03d", varIndex); // 3 digit var. number with leading zeros
	}

	/**
	 * Takes rows whose column A is a positive number and whose column B is non-blank text. Column
	 * C text becomes the description, defaulting to "". Stops at the first missing row.
	 */
	private void extractVarNamesAndDescriptions_fromScenVarsDefsSheet(
			XSSFSheet sheet) {
		XSSFRow row = null;
		int iRow = 0;
		do {
			row = sheet.getRow(iRow++);
			if (row!=null){
				XSSFCell varNumCell = row.getCell(0, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
				if (varNumCell!=null && varNumCell.getCellType()==XSSFCell.CELL_TYPE_NUMERIC){
					double d = varNumCell.getNumericCellValue();
					if (d > 0){ // doesn't have to be an integer
						XSSFCell varNameCell = row.getCell(1, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
						if (varNameCell!=null && varNameCell.getCellType()==XSSFCell.CELL_TYPE_STRING){
							String varName = varNameCell.getStringCellValue();
							if (varName != null){
								varName = varName.trim();
								if (varName.length()>0){
									XSSFCell varDefCell = row.getCell(2, org.apache.poi.ss.usermodel.Row.RETURN_BLANK_AS_NULL);
									String varDef = "";
									if (varDefCell!=null && varDefCell.getCellType()==XSSFCell.CELL_TYPE_STRING){
										varDef = varDefCell.getStringCellValue();
										varDef = varDef==null?"":varDef;
									}
									varDef = varDef.trim();
									this.varNamesToDescriptions.put(varName, varDef);
								}
							}
						}
					}
				}
			}
		} while (row!=null);
	}

	/**
	 * When there are fewer values than maxPluses, pads to exactly maxPluses fields: 3 values with
	 * 120 give "a+b+c" followed by 117 pluses. An empty list gives maxPluses pluses, and extra
	 * values are not truncated.
	 */
	private String plusDelimitValues(List<String> values, Integer maxPluses){
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<values.size(); i++){
			if (i!=0)
				sb.append('+');
			String varName = values.get(i);
			sb.append(varName);
		}
		if (maxPluses!=null){
			if (maxPluses.intValue()>values.size()){
				for (int i=0; i<maxPluses.intValue()-values.size(); i++)
					sb.append('+');
			}
		}
		return sb.toString();
	}

	/**
	 * Returns no row ids, and the range methods below always return empty lists.
	 */
	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return new String[0];
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
		
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId,
			String toRowId) {
		List<String> rowRange = new ArrayList<String>();
		
		
		
		return rowRange;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId,
			String toColId) {
		List<String> colRange = new ArrayList<String>();
		
		
		return colRange;
	}
}

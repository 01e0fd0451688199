/*
 * Serves spreadsheet-style views of a project's sheets and saves user edits to them, with all SQL
 * going through a JdbcTemplate built from the injected DataSource. Reads combine sheet
 * configuration from the config service, hierarchy formulas from the hierarchy service, and rows
 * from sheet_cell_value, sheet_comment, line_item_history and line_item_scenario.
 * getHierarchyFormulaCells expands each hierarchy formula into one cell formula per column, and
 * those cells are put ahead of stored values before redactFormulas drops formulas from historical
 * cells. A save first checks the project update time as an optimistic lock and saves the project.
 * It then batch-inserts values and comments per scenario, copies numeric overrides into
 * line_item_scenario and asks the data engine to roll up each touched hierarchy. Historical and
 * future columns are told apart by comparing each column's period start date with the project
 * as-of date.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellComment;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.LineItemData;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioCellComments;
import com.ralnoro.stress.config.bean.ScenarioCellValues;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.engine.IDataEngine;
import com.ralnoro.stress.jdbc.mapper.CellCommentMapper;
import com.ralnoro.stress.jdbc.mapper.CellValueMapper;
import com.ralnoro.stress.jdbc.mapper.LineItemDataMapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService {

	private static final Log log=LogFactory.getLog(SheetService.class);
	/**
	 * Collaborators set once in the constructor; configService supplies sheet configs, projects
	 * and the root entity, and hierarchyService supplies the hierarchy formulas used both to lock
	 * rows and to generate formula cells.
	 */
	private IConfigService configService;
	private IHierarchyService hierarchyService;
	private IScenarioService scenarioService;
	/**
	 * Used only at the end of a save, to roll up scenario data for the hierarchies whose sheets
	 * were edited.
	 */
	private IDataEngine dataEngine;

	/**
	 * Built here from the DataSource rather than injected, and every query, insert and update in
	 * this class goes through it.
	 */
	private JdbcTemplate jdbcTemplate;

	@Autowired
	public SheetService(DataSource dataSource, IConfigService configService, IScenarioService scenarioService, IHierarchyService hierarchyService, IDataEngine dataEngine) {
		this.configService=configService;
		this.hierarchyService=hierarchyService;
		this.scenarioService=scenarioService;
		this.dataEngine=dataEngine;
		this.jdbcTemplate=new JdbcTemplate(dataSource);
	}

	/**
	 * Builds one Sheet per sheet config of the project, in the order the config service lists
	 * them, and gives an empty list when there are none. SUPPORTS propagation runs it inside a
	 * caller's transaction when there is one and without a transaction otherwise.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public List<Sheet> getSheets(Project project) {

		log.debug("getSheets projectkey="+project.getProjectKey());

		List<SheetConfig> sheetConfigs=configService.listSheetConfigs(project.getProjectKey());

		List<Sheet> sheets=new ArrayList<Sheet>();
		for (SheetConfig sc: sheetConfigs) {
			sheets.add(initSheet(project, sc));
		}

		return sheets;

	}

	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public Sheet getSheet(int sheetKey) {

		log.debug("getSheet sheetKey="+sheetKey);

		// The project is looked up from the config's project key because initSheet needs its as-of
		// date to pick the read-only columns.
		SheetConfig sheetConfig=configService.getSheetConfig(sheetKey);
		Project project = configService.getProject(sheetConfig.getProjectKey());
		return initSheet(project, sheetConfig);
	}


	/**
	 * Copies identity fields from the config and lists scenario names in config order. It also
	 * sets the column names, the read-only columns and the rows, and locks each row that a
	 * hierarchy formula computes.
	 */
	private Sheet initSheet(Project project, SheetConfig sheetConfig) {
		/*
		 * Lookup the scenario names for this sheet
		 */
		List<SheetScenarioConfig> sheetScenarios=sheetConfig.getSheetScenarios();
		Sheet sheet=new Sheet();
		sheet.setSheetKey(sheetConfig.getSheetKey());
		sheet.setCategory(sheetConfig.getCategory());
		sheet.setSheetName(sheetConfig.getSheetName());
		List<String> scenarioNames=new ArrayList<String>();
		for (SheetScenarioConfig ss:sheetScenarios) {
			scenarioNames.add(ss.getScenarioName());
		}
		sheet.setScenarios(scenarioNames);
		sheet.setColumnNames(getColumnNames(sheetConfig, project));
		// A non-editable sheet reports every column as read-only; an editable one reports only the
		// historical columns, those whose period starts on or before the as-of date.
		sheet.setReadOnlyColumnNames(
				   sheetConfig.isEditable()
				 ? getReadOnlyColumnNames(sheetConfig, project)
				 : sheet.getColumnNames());

		sheet.setRows(sheetConfig.getRows());
		sheet.setRowsByLiKey(sheetConfig.getRowsByLiKey());

		// Each hierarchy formula's row id is looked up in the sheet's row map by line item key,
		// and that row is flagged as locked so it is shown as formula-driven.
		List<HierarchyFormula> hfl=hierarchyService.listHierarchyFormulas(sheetConfig.getHierarchyKey());
		for (HierarchyFormula hf : hfl) {
			sheet.getRowsByLiKey().get(hf.getRowId()).setLocked(true);
		}

		return sheet;
	}

	/**
	 * Names come back in sheet column order, which is also the order in which listScenarioRowData
	 * lays out future values.
	 */
	private List<String> getColumnNames(SheetConfig sheetConfig, Project project) {
		List<String> colNames=new ArrayList<String>();
		List<SheetColumn> sheetCols=sheetConfig.getSheetColumns();
		for (SheetColumn col: sheetCols) {
			colNames.add(col.getName());
		}
		return colNames;
	}

	/**
	 * A column is historical when its period start date is not after the as-of date, so a period
	 * starting exactly on that date counts as historical. With three columns starting before, on
	 * and after the as-of date, the first two are returned.
	 */
	private List<String> getReadOnlyColumnNames(SheetConfig sheetConfig, Project project){
		List<String> readOnlyColNames=new ArrayList<String>();
		List<SheetColumn> sheetCols=sheetConfig.getSheetColumns();
		for (SheetColumn col: sheetCols) {
			if (!col.getPeriodStartDate().after(project.getAsOfDate())){
				readOnlyColNames.add(col.getName());
			}
		}
		return readOnlyColNames;
	}

	/**
	 * List the data for all the scenarios in the sheet
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public SheetData getSheetData(SheetConfig sc, Project project, int entityKey, int iterationKey) {

		int sheetKey=sc.getSheetKey();

		log.debug("getSheetData sheet="+sheetKey+", entity="+entityKey+", iteration="+iterationKey);

		List<SheetScenarioConfig> sheetScenarios=sc.getSheetScenarios();

		SheetData sheetData=new SheetData();
		sheetData.setSheetKey(sc.getSheetKey());
		sheetData.setSheetName(sc.getSheetName());

		List<SheetScenarioData> scenarioData=new ArrayList<SheetScenarioData>();
		// Formula cells depend only on the sheet config, not on scenario, entity or iteration, so
		// they are built once here and shared by every scenario's value list.
		List<CellValue> hierFormulaCells=getHierarchyFormulaCells(sc);

		// One SheetScenarioData is built per scenario in config order, and each one costs the
		// row-data queries, a cell-value query and a comment query.
		for (SheetScenarioConfig ssc: sheetScenarios) {
			SheetScenarioData ssd=new SheetScenarioData();
			ssd.setEntityKey(entityKey);
			ssd.setSheetKey(sheetKey);
			ssd.setSheetName(sc.getSheetName());
			ssd.setScenarioKey(ssc.getScenarioKey());
			ssd.setScenarioName(ssc.getScenarioName());
			ssd.setRows(listScenarioRowData(project, sc, ssc.getScenarioKey(), entityKey, iterationKey));
			ssd.setValues(listScenarioCellValues(sc, ssc.getScenarioKey(), entityKey, iterationKey, project, hierFormulaCells));
			ssd.setComments(listScenarioCellComments(sheetKey, ssc.getScenarioKey(), entityKey, iterationKey));
			scenarioData.add(ssd);
		}

		sheetData.setScenarios(scenarioData);

		return sheetData;
	}

	/**
	 * Same assembly as one pass of getSheetData's loop, except that the scenario name comes from
	 * the scenario service and the formula cells are built for this call alone.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public SheetScenarioData getSheetScenarioData(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getSheetScenarioData sheet="+sheetKey+", scenario="+scenarioKey+", entity="+entityKey+", iteration="+iterationKey);

		scenarioService.getScenario(scenarioKey);
		// The sheet config comes from the config service by key, and its project key then gives
		// the project used for the historical and future split.
		SheetConfig sc=configService.getSheetConfig(sheetKey);
		Project project = configService.getProject(sc.getProjectKey());
		Scenario scenario=scenarioService.getScenario(scenarioKey);

		SheetScenarioData ssd=new SheetScenarioData();
		ssd.setEntityKey(entityKey);
		ssd.setSheetKey(sheetKey);
		ssd.setSheetName(sc.getSheetName());
		ssd.setScenarioKey(scenarioKey);
		ssd.setScenarioName(scenario.getName());
		ssd.setRows(listScenarioRowData(project, sc, scenarioKey, entityKey, iterationKey));
		ssd.setValues(listScenarioCellValues(sc, scenarioKey, entityKey, iterationKey, project, getHierarchyFormulaCells(sc)));
		ssd.setComments(listScenarioCellComments(sheetKey, scenarioKey, entityKey, iterationKey));
		return ssd;
	}

	/**
	 * Returns only the values part of a scenario: generated formula cells first, then stored
	 * sheet_cell_value rows, after redaction.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public ScenarioCellValues getScenarioCellValues(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getScenarioCellValues sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);
		SheetConfig sheetConfig=configService.getSheetConfig(sheetKey);
		ScenarioCellValues cells=new ScenarioCellValues();
		cells.setSheetKey(sheetKey);
		cells.setScenarioKey(scenarioKey);
		cells.setEntityKey(entityKey);
		cells.setIterationKey(iterationKey);
		cells.setCellValues(listScenarioCellValues(
				sheetConfig,
				scenarioKey,
				entityKey,
				iterationKey,
				configService.getProject(sheetConfig.getProjectKey()),
				getHierarchyFormulaCells(sheetConfig)));
		return cells;
	}

	/**
	 * No sheet config is loaded here; comments are read straight from sheet_comment for the four
	 * keys.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public ScenarioCellComments getScenarioCellComments(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getScenarioCellComments sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);
		ScenarioCellComments cells=new ScenarioCellComments();
		cells.setSheetKey(sheetKey);
		cells.setScenarioKey(scenarioKey);
		cells.setEntityKey(entityKey);
		cells.setIterationKey(iterationKey);
		cells.setComments(listScenarioCellComments(sheetKey, scenarioKey, entityKey, iterationKey));
		return cells;
	}

	/**
	 * Combines stored values and comments so that a value and a comment written together for a
	 * cell show as one entry. Hierarchy formula cells come first, then the joined rows, and
	 * redaction runs over the whole list.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public List<CellValue> getScenarioCellValuesAndComments (int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		log.debug("getScenarioCellValuesAndComments sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);

		SheetConfig sc=configService.getSheetConfig(sheetKey);
		List<CellValue> cells=getHierarchyFormulaCells(sc);

		// The FULL JOIN pairs a value with a comment only when line item, column, user and update
		// time all match. A save writes both with the same user and the same project timestamp, so
		// a value and comment from one save for the same cell line up. A comment-only row has null
		// cell and previous values, and coalesce takes the key columns from whichever side exists.
		String sql = "select v.previous_cell_value, coalesce(v.li_key,c.li_key) li_key, coalesce(v.column_nm,c.column_nm) column_nm, coalesce(v.user_id,c.user_id) user_id, " +
				"coalesce(v.update_dttm,c.update_dttm) update_dttm, v.cell_value, c.comment_txt from " +
				" (select * from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?) v FULL JOIN " +
				"(select * from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? ) c" +
				" ON v.li_key = c.li_key and v.column_nm = c.column_nm and v.user_id = c.user_id and v.update_dttm = c.update_dttm order by li_key, column_nm, update_dttm, user_id";

		// The eight bind values are the four keys twice, once for each subquery.
		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sheetKey, scenarioKey, entityKey, iterationKey, sheetKey, scenarioKey, entityKey, iterationKey);
		cells.addAll(results);

		cells=redactFormulas(sc, cells, configService.getProject(sc.getProjectKey()));

		return cells;
	}

	/**
	 * Runs the same joined query but returns the raw rows, with no hierarchy formula cells and no
	 * redaction, so every stored edit of every cell, historical ones included, is listed in time
	 * order per cell.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public List<CellValue> getScenarioCellValuesAndCommentsForHistory (int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		log.debug("getScenarioCellValuesAndCommentsForHistory sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);

		String sql = "select v.previous_cell_value, coalesce(v.li_key,c.li_key) li_key, coalesce(v.column_nm,c.column_nm) column_nm, coalesce(v.user_id,c.user_id) user_id, " +
				"coalesce(v.update_dttm,c.update_dttm) update_dttm, v.cell_value, c.comment_txt from " +
				" (select * from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?) v FULL JOIN " +
				"(select * from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? ) c" +
				" ON v.li_key = c.li_key and v.column_nm = c.column_nm and v.user_id = c.user_id and v.update_dttm = c.update_dttm order by li_key, column_nm, update_dttm, user_id";

		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sheetKey, scenarioKey, entityKey, iterationKey, sheetKey, scenarioKey, entityKey, iterationKey);

		return results;
	}


	/**
	 * The generated formula cells are copied into a new list first, so the caller's shared list is
	 * not extended, and stored values follow them.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<CellValue> listScenarioCellValues(SheetConfig sc, int scenarioKey, int entityKey, int iterationKey, Project project, List<CellValue> hierFormulaCells) {

		List<CellValue> cells=new ArrayList<CellValue> ();
		cells.addAll(hierFormulaCells);

		// comment_txt is selected as null so that CellValueMapper finds the same columns as in the
		// joined queries.
		String sql = "select li_key,column_nm,cell_value,update_dttm,user_id,null as comment_txt,previous_cell_value from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? order by li_key, column_nm";
		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sc.getSheetKey(), scenarioKey, entityKey, iterationKey);
		cells.addAll(results);
		cells=redactFormulas(sc, cells, project);

		return cells;
	}

	/**
	 * Removes entries from a copy so that the loop over the original list is not disturbed. A cell
	 * is dropped only when its row has formula code 1, its column is historical and its value
	 * starts with '='. For example, a value '=B2' in a historical column of such a row is removed,
	 * while '42' there or '=B2' in a future column stays. Cells whose line item is not on the
	 * sheet are kept and only logged.
	 */
	private List<CellValue> redactFormulas(SheetConfig sc, List<CellValue> cellValues, Project project) {
		List<CellValue> toReturnCellValues=new ArrayList<CellValue>(cellValues);
		// Historical columns are computed from the as-of date here whether or not the sheet is
		// editable.
		List<String> historicalColumns = getReadOnlyColumnNames(sc, project);

		Map<String,SheetRow> liKeyToSheetRow = sc.getRowsByLiKey();
		for (CellValue cv: cellValues) {
			String liKey = cv.getRowId();
			SheetRow sheetRow = liKeyToSheetRow.get(liKey);
			if (sheetRow != null) {
				int formulaCode = sheetRow.getFormulaCode();
				// the cell value matches a line item on this sheet, so check the row's formula code
				//
				if (formulaCode == 1) {
					if (historicalColumns.size() > 0) {
						// if the cell value is for a historic cell, drop its formula
						//
						if (historicalColumns.contains(cv.getColumnId())) {
							String value = cv.getValue();
							if (value != null && value.startsWith("="))
								toReturnCellValues.remove(cv);
						}
					}
				}
			} else {
				log.debug("ignoring a cell value for an likey ("+liKey+") that does not exist in sheet "+sc.getSheetName());
			}
		}
		return toReturnCellValues;
	}

	/**
	 * Turns each hierarchy formula, written over line item keys, into one cell formula per sheet
	 * column, keyed by the formula's row id and the upper-cased column name. A first pass collects
	 * the keys each formula refers to and notes those not on this sheet; a second pass rewrites
	 * every formula for every column. A formula that refers to no keys is copied unchanged into
	 * every column.
	 */
	private List<CellValue> getHierarchyFormulaCells(SheetConfig sc) {
		List<CellValue> cells=new ArrayList<CellValue> ();
		List<HierarchyFormula> formulas=hierarchyService.listHierarchyFormulas(sc.getHierarchyKey());

		ExpressionCalculator calculator = new ExpressionCalculator();
		Map<String,List<String>> liKeysByRowId = new HashMap<String,List<String>>();
		Map<HierarchyFormula,List<String>> externalHierarchyKeysByFormula = new HashMap<HierarchyFormula, List<String>>();
		Map<HierarchyFormula,List<String>> liKeysByFormula = new HashMap<HierarchyFormula, List<String>>();

		for (HierarchyFormula formula: formulas) {
			String expr = formula.getFormula();
			List<String> likeys = calculator.extractLiKeysFromDollarWordExpression(expr);
			liKeysByFormula.put(formula, likeys);
			liKeysByRowId.put(formula.getRowId(), likeys);

			List<String> externalHierarchyKeys = new ArrayList<String>();
			for (String likey: likeys) {
				// A key that is not among this sheet's rows is external, and each external key is
				// recorded once per formula.
				if (!sc.getRowsByLiKey().containsKey(likey) && !externalHierarchyKeys.contains(likey)) {
					externalHierarchyKeys.add(likey);
				}
			}
			if (externalHierarchyKeys.size() > 0) {
				externalHierarchyKeysByFormula.put(formula, externalHierarchyKeys);
			}
		}

		// This map stays null when every referenced key is on this sheet. Every branch allows for
		// that; each adds a sheet prefix only when a name is found.
		Map<String, String> sheetNameByLiKey = null;
		if (externalHierarchyKeysByFormula.size() > 0) {
			sheetNameByLiKey = loadSheetNamesForExternalLiKeys(sc.getHierarchyKey());
		}

		// Loaded the first time an {AVERAGE}, {SUM} or {SPOT} reference is met, then reused for
		// all later formulas and columns in this call.
		Map<String, List<String>> quarterToMonthsMap = null;
		for (HierarchyFormula formula: formulas) {
			// Reset for each formula, so a {PREVCOL} reference in the first column always blanks
			// that cell.
			SheetColumn previousColumn = null;
			for (SheetColumn column: sc.getSheetColumns()) {
				// The upper-cased name serves both as the generated cell's column id and as the
				// column letter inside cell references.
				String columnId = column.getName().toUpperCase();
				String newFormula = formula.getFormula();
				List<String> liKeys = liKeysByRowId.get(formula.getRowId());

				boolean isBlankFormula = false;
				if (liKeys.size() > 0) {
					// Expand the line item references of the hierarchy formula into cell references
					// for this column; the prefixes {AVERAGE}, {SUM}, {SPOT} and {PREVCOL} get special
					// handling. If a reference cannot be resolved, the formula ends up null.
					//
						Matcher m = ExpressionCalculator.prefixedWordPattern.matcher(newFormula);
						// appendReplacement and appendTail rebuild the formula, copying the text
						// between matches unchanged and substituting each matched reference.
						StringBuffer sb = new StringBuffer(newFormula.length());
						while(m.find()) {
							String patternGroup = m.group(1);
							if (patternGroup.startsWith("{AVERAGE}$")) {
								// Dropping the nine characters of {AVERAGE} leaves '$' plus the
								// key, for example "{AVERAGE}$REV" gives "$REV", and dropping that
								// '$' gives the key used for the sheet-name lookup.
								String dollarLiKey = patternGroup.substring(9);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadQuarterToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								// The month list is found by the upper-cased column name, so it is
								// found only where that name equals the period id the query
								// returns. With column Q1 holding months M1, M2 and M3,
								// "{AVERAGE}$REV" becomes AVERAGE($M1$REV:$M3$REV), or
								// AVERAGE('S'!$M1$REV:$M3$REV) when REV belongs to sheet S.
								if (months != null && months.size() == 3) {
									// there are 3 months per quarter
										String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
										String sheetNamePrefix = (sheetName == null ? "$" : "'" + sheetName +"'!$");
										String columnFormula = "AVERAGE("+sheetNamePrefix+months.get(0)+dollarLiKey+":$"+months.get(2)+dollarLiKey+")";
										// quoteReplacement is needed because a '$' in a
										// replacement string would otherwise be read as a group
										// reference.
										m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									// break leaves the match loop, and because isBlankFormula is
									// set the partly built buffer is thrown away and no cell is
									// made for this column.
									isBlankFormula = true;
									break;
								}
							} else if (patternGroup.startsWith("{SUM}$")) {
								// {SUM} is five characters long, so what remains is '$' plus the
								// key, and the range is built exactly as for AVERAGE.
								String dollarLiKey = patternGroup.substring(5);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadQuarterToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								if (months != null && months.size() == 3) {
									// there are 3 months per quarter
									String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
									String sheetNamePrefix = (sheetName == null ? "$" : "'" + sheetName + "'!$");
									String columnFormula = "SUM(" + sheetNamePrefix + months.get(0) + dollarLiKey + ":$" + months.get(2) + dollarLiKey + ")";
									m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									isBlankFormula = true; // because only 3 months per quarter
									break;
								}
							} else if (patternGroup.startsWith("{SPOT}$")) {
								// {SPOT} is six characters long. It refers to the last month of
								// the column's period, so months M1, M2 and M3 with key REV give
								// $M3$REV, and any non-empty month list works, unlike the exactly
								// three months AVERAGE and SUM need.
								String dollarLiKey = patternGroup.substring(6);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadQuarterToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
								String sheetNamePrefix = (sheetName == null ? "$" : "'"+sheetName +"'!$");
								if (months != null && months.size() > 0) {
									int endIndex = months.size() - 1;
									String columnFormula = sheetNamePrefix+months.get(endIndex)+dollarLiKey;
									m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									isBlankFormula = true;  // because there were no months in this quarter
									break;
								}
						} else if (patternGroup.startsWith("{PREVCOL}$")) {
							// {PREVCOL} is nine characters long, the same as {AVERAGE}, so the
							// offset matches.
							String dollarLiKey = patternGroup.substring(9);
							String liKey = dollarLiKey.substring(1);
							if (previousColumn != null) {
								String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
								String sheetNamePrefix = "";
								if (sheetName != null) {
									sheetNamePrefix = "'"+sheetName+"'!";
								}
								// Refers to the same row in the column just before this one, so
								// key REV in column M2 with M1 before it gives $M1$REV.
								String columnFormula = sheetNamePrefix + "$"+previousColumn.getName().toUpperCase() + dollarLiKey;
								m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
							} else {
								isBlankFormula = true; // because this is the first column on the sheet
								break;
							}
						} else {
							// An unprefixed reference drops its first character to get the key and
							// points at the same row in the current column, so "$REV" in column M2
							// becomes $M2$REV.
							String dollarLiKey = patternGroup;
							String liKey = dollarLiKey.substring(1);
							// Once the map is loaded it is consulted for every reference, so a key
							// that also appears in another hierarchy gets that sheet's prefix even
							// when the key is on this sheet.
							String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
							String sheetNamePrefix = "";
							if (sheetName != null) {
								sheetNamePrefix = "'"+sheetName+"'!";
							}
							m.appendReplacement(sb, Matcher.quoteReplacement(sheetNamePrefix +"$"+columnId+dollarLiKey));
						}
					}
					// appendTail copies whatever text follows the last match.
					m.appendTail(sb);
					if (isBlankFormula) {
						newFormula = null;
					} else {
						newFormula = sb.toString();
					}
				}

				// The timestamp and user come from the hierarchy formula record, not from any cell
				// edit.
				CellValue newCell = new CellValue();
				newCell.setColumnId(columnId);
				newCell.setRowId(formula.getRowId());
				newCell.setTimestamp(formula.getTimestamp());
				newCell.setUser(formula.getUser());
				if (newFormula != null) {
					newCell.setFormula(newFormula);
					cells.add(newCell);
				}
				// previousColumn advances even when the cell was blank, so {PREVCOL} always refers
				// to the column physically to the left.
				previousColumn = column;
			}
		}
		return cells;
	}

	/**
	 * Maps each line item key of every hierarchy other than the given one to that hierarchy's
	 * sheet template name. When a key occurs in several rows, the last row read wins, and the
	 * query sets no order.
	 */
	private Map<String,String> loadSheetNamesForExternalLiKeys(int hierarchyKey) {

		String sql = "select li_key,sheet_template_nm from sheet_template st,hierarchy_line_item hli where st.hierarchy_definition_sk=hli.hierarchy_definition_sk and st.hierarchy_definition_sk <> ?";
		Map<String,String> sheetNameByLiKey = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				while (rs.next()) {
					String likey = rs.getString("li_key");
					String sheetTemplateName = rs.getString("sheet_template_nm");
					map.put(likey, sheetTemplateName);
				}
				return map;
			}
		}, hierarchyKey);

		return sheetNameByLiKey;
	}

	/**
	 * For each column of the sheet, lists the MONTH periods whose start date lies within that
	 * column's period, both ends included. The results are ordered by start date, so index 0 is
	 * the first month and the last index the last. A quarter column gets its three months, while a
	 * monthly column gets a list of one holding itself. A column with no months is absent, so its
	 * lookup yields null.
	 */
	private Map<String,List<String>> loadQuarterToMonthsMap(int sheetKey) {
		String sql = "select p1.period_id as p1, p2.period_id as p2 from "  +
				"sheet_column sc1, time_period p1, time_period p2 "  +
				"where sc1.sheet_definition_sk = ? "  +
				"and sc1.period_id = p1.period_id "  +
				"and p2.period_type_cd=? "  +
				"and p2.start_dt >= p1.start_dt and p2.start_dt <= p1.end_dt "  +
				"order by p1.start_dt, p2.start_dt";

			Map<String, List<String>> quarterToMonthsMap = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				while (rs.next()) {
					String period1 = rs.getString("p1");
					String period2 = rs.getString("p2");
					// Rows arrive grouped by column period, and each month is appended to that
					// column's list.
					List<String> months = map.get(period1);
					if (months == null) {
						months = new ArrayList<String>();
						map.put(period1, months);
					}
					months.add(period2);
				}
				return map;
			}
		}, sheetKey, "MONTH");

		return quarterToMonthsMap;
	}

	/**
	 * Reads comments for the four keys, ordered by line item and column.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<CellComment> listScenarioCellComments(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		String sql = "select li_key,column_nm,comment_txt,update_dttm,user_id from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? order by li_key, column_nm";
		List<CellComment> cells = jdbcTemplate.query(sql, new CellCommentMapper(), sheetKey, scenarioKey, entityKey, iterationKey);
		return cells;
	}

	/**
	 * Returns one row per line item holding historical values first and future values after, each
	 * in column order as laid out by LineItemDataMapper. History comes from line_item_history,
	 * which has no scenario or iteration, and future values come from line_item_scenario for the
	 * given scenario and iteration.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<SheetRowData> listScenarioRowData(Project project, SheetConfig sc, int scenarioKey, int entityKey, int iterationKey) {

		// list the historical values first

				List<SheetRowData> rows=new ArrayList<SheetRowData>();

				Map<String,SheetRowData> historyByLiKey=new HashMap<String,SheetRowData>();

				List<String> historicalPeriods = getReadOnlyColumnNames(sc, project);
				int numHistoricalPeriods=historicalPeriods.size();
				if (numHistoricalPeriods > 0) {

					String sql = "select li_key, v.period_id, measure_val, source_cd from line_item_history v, sheet_column sc where v.period_id = sc.period_id and sc.sheet_definition_sk=? and entity_definition_sk=? and hierarchy_definition_sk=?";
					// The mapper is given the period names and collects the rows itself, and the
					// results are read afterwards through getRows.
					LineItemDataMapper lidm = new LineItemDataMapper(historicalPeriods);
					jdbcTemplate.query(sql, lidm, sc.getSheetKey(), entityKey, sc.getHierarchyKey());
					List<LineItemData> lih = lidm.getRows();
					for (LineItemData lid : lih) {
						SheetRowData srd = new SheetRowData();
						srd.setLiKey(lid.getLiKey());
						srd.setCellValues(new ArrayList<BigDecimal>());
						srd.getCellValues().addAll(lid.getValues());
						rows.add(srd);
						historyByLiKey.put(srd.getLiKey(), srd);
					}

					// there might be line items on the config sheet, but no history
					//
					List<BigDecimal> nullHistoryValues = new ArrayList<BigDecimal>();
					for (int i = 0; i < numHistoricalPeriods; i++) {
						nullHistoryValues.add(null);
					}
					for (SheetRow row : sc.getRowsByLiKey().values()) {
						SheetRowData srd=historyByLiKey.get(row.getLiKey());
						if (srd==null) {
							srd=new SheetRowData();
							srd.setLiKey(row.getLiKey());
							srd.setCellValues(new ArrayList<BigDecimal>());
							srd.getCellValues().addAll(nullHistoryValues);
							rows.add(srd);
							historyByLiKey.put(srd.getLiKey(), srd);
						}
					}


				}

				// list the future periods

				List<String> futurePeriods=new ArrayList<String>();
				 // Future periods are all columns minus the historical ones, in column order.
				 futurePeriods.addAll(getColumnNames(sc, project));
				 futurePeriods.removeAll(historicalPeriods);

				int numFuturePeriods = futurePeriods.size();
				if (numFuturePeriods > 0) {

					Map<String,SheetRowData> futureByLiKey=new HashMap<String,SheetRowData>();

					String sql = "select li_key, v.period_id, measure_val,source_cd from line_item_scenario v, sheet_column sc where v.period_id = sc.period_id and sc.sheet_definition_sk=? and entity_definition_sk=? and iteration_sk=? and hierarchy_definition_sk=? and scenario_definition_sk=?";
					LineItemDataMapper lidm = new LineItemDataMapper(futurePeriods);
					jdbcTemplate.query(sql, lidm, sc.getSheetKey(), entityKey, iterationKey, sc.getHierarchyKey(), scenarioKey);
					List<LineItemData> lis = lidm.getRows();
					for (LineItemData lid : lis) {
						// Future values are appended to the history row of the same key when there
						// is one, so a row reads as history followed by future values.
						SheetRowData srd = historyByLiKey.get(lid.getLiKey());
						if (srd == null) {
							srd = new SheetRowData();
							srd.setLiKey(lid.getLiKey());
							srd.setCellValues(new ArrayList<BigDecimal>());
							srd.getCellValues().addAll(lid.getValues());
							rows.add(srd);
						} else {
							srd.getCellValues().addAll(lid.getValues());
						}
						futureByLiKey.put(srd.getLiKey(), srd);
					}

					// there might be line items on the config sheet, but no future scenario values
					//
					List<BigDecimal> nullFutureValues = new ArrayList<BigDecimal>();
					for (int i = 0; i < numFuturePeriods; i++) {
						nullFutureValues.add(null);
					}
					// A configured row with no future values gets nulls appended. With two
					// historical and three future columns, a row with history only ends as its two
					// values followed by three nulls.
					for (SheetRow row : sc.getRowsByLiKey().values()) {
						SheetRowData srd = futureByLiKey.get(row.getLiKey());
						if (srd == null) {
							srd = historyByLiKey.get(row.getLiKey());
							if (srd == null) {
								srd = new SheetRowData();
								srd.setLiKey(row.getLiKey());
								srd.setCellValues(new ArrayList<BigDecimal>());
								srd.getCellValues().addAll(nullFutureValues);
								rows.add(srd);
								historyByLiKey.put(srd.getLiKey(), srd);
							} else {
								srd.getCellValues().addAll(nullFutureValues);
							}
						}
					}
				}

				return rows;
	}

	/**
	 * Saves a batch of edits for one entity and iteration in one read-write transaction that rolls
	 * back on any Throwable. A failure in any scenario's inserts, the override updates or the
	 * rollup therefore undoes every write, the project save included.
	 */
	@Override
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation=Propagation.REQUIRED)
	public Project saveCellValuesAndComments(int projectId, int entityId, int iterationId, ScenarioCellValuesAndComments[] scenarioFormulasAndComments, long lastUpdate) {
		log.debug("SheetService.saveFormulasAndComments()");

		Project project = configService.getProject(projectId);
		// Optimistic lock: the caller must send back the project update time it last read, in
		// epoch milliseconds, and any other value aborts. The message carries the stored time and
		// the last updater.
		if (lastUpdate != project.getUpdatedTimeMillis()) {
			StringBuilder eSB = new StringBuilder();
			eSB.append("The incoming update time=");
			eSB.append(lastUpdate);
			eSB.append(" did not match the expected time=");
			eSB.append(project.getUpdatedTimestamp().getTime());
			eSB.append(";");
			eSB.append(project.getUpdatedByUser());
			throw new OptimisticLockingFailureException(eSB.toString());
		}
		log.debug("The incoming update time="+lastUpdate+" matched the expected time="+project.getUpdatedTimeMillis());

		// The saved project's update timestamp becomes the update_dttm of every value and comment
		// written below, and this project is returned, so its time is the one the next save must
		// send.
		project=configService.saveProject(project);

		Timestamp updateDTTM = project.getUpdatedTimestamp();
		// The display name of the session user is recorded on every inserted value and comment.
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		// Sheet configs are cached per sheet key for this call, and each new sheet's hierarchy key
		// is added to the set used for the rollup.
		Map<Integer,SheetConfig> sheetsByKey = new HashMap<Integer, SheetConfig>();

		Set<Integer> hierarchyIds = new HashSet<Integer>();
		for (ScenarioCellValuesAndComments cellFormulaAndComment : scenarioFormulasAndComments) {
			ScenarioCellValues cellValues = new ScenarioCellValues();
			List<CellComment> listComments;
			int sheetId = cellFormulaAndComment.getSheetId();
			SheetConfig sc = sheetsByKey.get(sheetId);
			if ( sc == null) {
				sc = configService.getSheetConfig(sheetId);
				sheetsByKey.put(sheetId, sc);
				hierarchyIds.add(sc.getHierarchyKey());
			}

			List<CellValue> listCellValues = Arrays.asList(cellFormulaAndComment.getValues());
			cellValues.setSheetKey(sheetId);
			cellValues.setScenarioKey(cellFormulaAndComment.getScenarioId());
			cellValues.setEntityKey(entityId);
			cellValues.setIterationKey(iterationId);
			cellValues.setCellValues(listCellValues);
			// Values are written before comments for each entry, and both use the same timestamp
			// and user so they can be joined later.
			addScenarioCellValues(cellValues, sc.getHierarchyKey(), updateDTTM, user);

			ScenarioCellComments comments = new ScenarioCellComments();
			listComments = Arrays.asList(cellFormulaAndComment.getComments());
			comments.setSheetKey(cellFormulaAndComment.getSheetId());
			comments.setScenarioKey(cellFormulaAndComment.getScenarioId());
			comments.setEntityKey(entityId);
			comments.setIterationKey(iterationId);
			comments.setComments(listComments);
			addScenarioCellComments(comments, updateDTTM, user);
		}
		// One rollup covers every touched hierarchy, using the project's current iteration key,
		// and it is skipped when no entries were sent.
		if (hierarchyIds.size() > 0) {
			dataEngine.rollupEntitiesScenarioData(hierarchyIds, project.getCurrentIterationKey());
		}
		log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
		return project;
	}

	private String getPreviousCellValue(final int sheetId, final int scenarioId, final int entityId, final int iterationId, String liKey, String columnName, Timestamp prevTimestamp) {
		// Get the most recent earlier cell value from the database. If none exists, fall back to
		// the scenario line item value, and after that to the hierarchy formula.
		String previousValue = null;

		// The strict less-than excludes rows carrying the given timestamp, so only values from
		// earlier saves count.
		final String mostRecentCellValueSql = "select cell_value from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? and li_key=? and column_nm=? and update_dttm < ? order by update_dttm desc limit 1";
		List<String> overrides = jdbcTemplate.queryForList(mostRecentCellValueSql, String.class, sheetId, scenarioId, entityId, iterationId, liKey, columnName, prevTimestamp);
		if (!overrides.isEmpty()) {
			previousValue = overrides.get(0);
		} else {
			int hierarchyId=configService.getSheetConfig(sheetId).getHierarchyKey();

			// Look up the scenario line item value
			String baseLineSql = "select measure_val from line_item_scenario where entity_definition_sk=? and hierarchy_definition_sk=? and li_key=? and iteration_sk=? and scenario_definition_sk=? limit 1";
			List<String> baselineValues = jdbcTemplate.queryForList(baseLineSql, String.class,
					entityId, hierarchyId, liKey, iterationId, scenarioId);
			if (!baselineValues.isEmpty()){
				previousValue = baselineValues.get(0);
			} else if (previousValue == null) {
				List<HierarchyFormula> hierarchyFormulas = hierarchyService.listHierarchyFormulas(hierarchyId);
				// Every formula is checked, so if several share the row id the last one in the
				// list wins.
				for (HierarchyFormula hierarchyFormula : hierarchyFormulas) {
					if (hierarchyFormula.getRowId().equals(liKey))	 {
						previousValue = hierarchyFormula.getFormula();
					}
				}
			}
		}

		return previousValue;
	}

	/**
	 * Inserts one sheet_cell_value row per cell as an audit trail with its previous value, then
	 * pushes numeric values into line_item_scenario. With an empty list nothing is written, though
	 * the scenario lookup still runs.
	 */
	private void addScenarioCellValues(ScenarioCellValues cells, int hierarchyKey, Timestamp updateDTTM, String user) {

		final int sheetKey=cells.getSheetKey();
		final int scenarioKey=cells.getScenarioKey();

		// Make sure this scenario exists
		scenarioService.getScenario(scenarioKey);

		if (cells.getCellValues().size() > 0) {

			final int entityKey=cells.getEntityKey();
			final int iterationKey=cells.getIterationKey();

			String sql = "insert into sheet_cell_value (sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,cell_value,user_id,update_dttm,previous_cell_value) values(?,?,?,?,?,?,?,?,?,?)";
			final List<CellValue> cellList = cells.getCellValues();

			// setValues runs once per row index while the batch is built. It stamps each incoming
			// CellValue with the save time and user, which changes the caller's objects, and runs
			// at least one previous-value query per cell before the insert.
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

				public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
					CellValue cell = cellList.get(row);
					cell.setTimestamp(updateDTTM);
					cell.setUser(user);

					int index=1;
					ps.setInt(index++, sheetKey);
					ps.setInt(index++, scenarioKey);
					ps.setInt(index++, entityKey);
					ps.setInt(index++, iterationKey);
					ps.setString(index++, cell.getRowId());
					ps.setString(index++, cell.getColumnId());
					ps.setString(index++, cell.getValue());
					ps.setString(index++, cell.getUser());
					ps.setTimestamp(index++, cell.getTimestamp());
					String previousValue = getPreviousCellValue(sheetKey, scenarioKey, entityKey, iterationKey, cell.getRowId(), cell.getColumnId(), cell.getTimestamp());
					ps.setString(index++, previousValue);
				}

				public int getBatchSize() {
					return cellList.size();
				}

			});

			// Only numbers, not formulas, text or empty values, are treated as overrides. They
			// are copied into line_item_scenario with source_cd 1, and the column id is used as
			// the period_id.
			List<CellValue> overrides = new ArrayList<CellValue>();
			for (CellValue cell : cellList) {
				// A value such as "12.5" or "-3" becomes an override, "=A1" is skipped before
				// parsing, and "n/a" or an empty string fail BigDecimal parsing and stay on the
				// sheet only.
				if (!cell.getValue().startsWith("="))
					try {
						new BigDecimal(cell.getValue());
						overrides.add(cell);
					} catch (NumberFormatException e) {
						// a text or empty value stays on the sheet only
					}
			}
			// No overrides are written when entityKey equals the root entity's id. The update only
			// changes line_item_scenario rows that already exist, so a cell with no matching row
			// adds nothing there.
			if (overrides.size() > 0 && entityKey != configService.getRootEntity().getId()) {
				sql = "update line_item_scenario set measure_val=?, source_cd = 1 where hierarchy_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? and li_key=? and period_id=?";
				jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

						public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
							CellValue cell = overrides.get(row);

							int index=1;
							// The value is parsed again here and is known to parse, since it
							// passed the check above.
							ps.setBigDecimal(index++, new BigDecimal(cell.getValue()));
							ps.setInt(index++, hierarchyKey);
							ps.setInt(index++, scenarioKey);
							ps.setInt(index++, entityKey);
							ps.setInt(index++, iterationKey);
							ps.setString(index++, cell.getRowId());
							// The column id is bound as the period_id, so overrides reach
							// line_item_scenario only where the column name equals the period id.
							ps.setString(index++, cell.getColumnId());
						}

						public int getBatchSize() {
							return overrides.size();
						}

					});
			}

		}
	}

	/**
	 * Inserts one sheet_comment row per comment, stamped with the save's update time and user so
	 * that it joins with a value from the same save.
	 */
	private void addScenarioCellComments(ScenarioCellComments cells, Timestamp updateDTTM, String user) {

		final int sheetKey=cells.getSheetKey();
		final int scenarioKey=cells.getScenarioKey();
		final int entityKey=cells.getEntityKey();
		final int iterationKey=cells.getIterationKey();

		// Make sure this scenario exists
		scenarioService.getScenario(scenarioKey);

		if (cells.getComments().size() > 0) {
			String sql = "insert into sheet_comment " +
					"(sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,comment_txt,user_id,update_dttm) " +
					"values(?,?,?,?,?,?,?,?,?)";
			final List<CellComment> commentList = cells.getComments();
			final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

				public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
					CellComment cell = commentList.get(row);
					// The CellComment objects receive the current clock time and the user, while
					// the inserted row receives updateDTTM, the shared save time.
					cell.setTimestamp(timestamp);
					cell.setUser(user);

					int index=1;
					ps.setInt(index++, sheetKey);
					ps.setInt(index++, scenarioKey);
					ps.setInt(index++, entityKey);
					ps.setInt(index++, iterationKey);
					ps.setString(index++, cell.getRowId());
					ps.setString(index++, cell.getColumnId());
					ps.setString(index++, cell.getComment());
					ps.setString(index++, cell.getUser());
					ps.setTimestamp(index++, updateDTTM);
				}

				// The batch size equals the list size, so setValues visits each comment exactly
				// once.
				public int getBatchSize() {
					return commentList.size();
				}

			});
		}
	}

}

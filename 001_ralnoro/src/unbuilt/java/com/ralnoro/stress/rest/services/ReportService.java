/*
 * Produces report output in two ways: an Excel workbook of a project's sheets, and pluggable
 * output generators whose data is either replayed from saved history or computed fresh and
 * optionally saved. getExcel builds the workbook through a SheetIterator and a
 * DynamicExcelRenderer, and the newSheetNameAdded callback records each sheet name in workbook
 * properties held in instance fields. generateOutput instantiates generator and data classes by
 * name and can first run a dependent report to get its data. When saving history it copies cached
 * sheet values into a freshly recreated table through exportToRDM and executeRowUpdate.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.risk.output.data.HistoryData;
import com.ralnoro.risk.output.data.HistoryDecorator;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.util.AppSpringContext;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.annotation.Transactional;

public class ReportService extends BaseService implements IReportService, SheetIterator.SheetNameListener {

	private JdbcUtil jdbcUtil;
	private ISheetService sheetService;
	private IReportConfigService reportConfigService;
	private IConfigService configService;

	/**
	 * Both fields are set at the start of each getExcel call and read by newSheetNameAdded, so
	 * they hold state only for the workbook currently being built.
	 */
	POIXMLProperties.CustomProperties custProp;
	XSSFWorkbook excelWorkbook;
	/**
	 * History keys as read by generateOutput: 0 computes data fresh and saves a history copy, -1
	 * (also used when no ReportHistory is given) computes without saving, and a positive key reads
	 * data back from the history record with that key.
	 */
	public static final int SAVE_HISTORY = 0;
	public static final int NO_HISTORY = -1;

	@Autowired
	public ReportService(JdbcUtil jdbcUtil,
			DataSource dataSource,
			IReportConfigService reportConfigService,
			ISheetService sheetService,
			IConfigService configService) {
		this.jdbcUtil = jdbcUtil;
		this.sheetService = sheetService;
		this.reportConfigService = reportConfigService;
		this.configService = configService;
	}

	/**
	 * Synchronized because the workbook and its custom properties live in shared fields that the
	 * sheet callback writes to; concurrent calls would otherwise write sheet entries into each
	 * other's workbook.
	 */
	@Override
	public synchronized void getExcel(Project project, Integer iterationKeyOverride, int entityKey, OutputStream out) {
		excelWorkbook = new XSSFWorkbook();
		POIXMLProperties props = excelWorkbook.getProperties();
		custProp = props.getCustomProperties();
		custProp.addProperty("Project", project.getProjectKey());
		custProp.addProperty("Iteration", project.getCurrentIterationNum());
		custProp.addProperty("Entity", entityKey);
		// Passing this as the listener routes each new sheet name to newSheetNameAdded while
		// render runs, which is why custProp must be set before this point.
		SheetIterator sheetIterator = new SheetIterator(sheetService, configService, project, iterationKeyOverride, entityKey,
				this, null);
		Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
		renderer.render(sheetIterator);
		try {
			// Only writing and flushing are wrapped; the stream is left open for the caller to
			// close.
			excelWorkbook.write(out);
			out.flush();
		} catch (Exception e) {
			throw new StressException(e);
		}
	}

	@Override
	public void newSheetNameAdded(String sheetName, String excelSheetName) {
		// Keys the entry by the Excel sheet name, for example "Sheet:Summary" holding the
		// configured sheet name, so a reader can map a tab back to its sheet.
		custProp.addProperty("Sheet:" + excelSheetName, sheetName);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	@Transactional
	public OutputGenerator generateOutput(String appName, ReportConfig outgenConfig, OutputStream out, ReportHistory reportHistory) {
		
		OutputGenerator outgen = null;
		int historyId = (reportHistory != null) ? reportHistory.getKey() : NO_HISTORY;
		Connection historyConnection = null;
		Project project = outgenConfig.getProject();
		// A fresh SheetDataCache is attached on every call, recursive dependent calls included, so
		// each config reads sheet data for its own project's current iteration and entity.
		outgenConfig.setDataCache(new SheetDataCache(sheetService, configService, project, 
				project.getCurrentIterationKey(), 
				outgenConfig.getEntityKey()));
		try {			
			String generatorName = outgenConfig.getGeneratorName();
			// The generator class is loaded by its configured fully qualified name and created
			// through its no-argument constructor; a bad name or a class that is not an
			// OutputGenerator fails here and is wrapped as StressException.
			Class clazz = Class.forName(generatorName);
			outgen = (OutputGenerator)clazz.newInstance();
			outgen.initialize(outgenConfig);

			IOutputGeneratorData outgenData;
			// With a positive key, data comes from the saved history for that key, and neither the
			// data class nor any dependent report is consulted.
			if (historyId > 0) {
				historyConnection = jdbcUtil.getConnection();
				outgenData = new HistoryData(historyConnection, historyId);
				outgenData.initialize(outgenConfig);
			} else {
				// A dependent key of 0 means no dependency, so the data class is instantiated by
				// name, the same way as the generator.
				if (outgenConfig.getDependentConfigKey() == 0) {
					String dataName = outgenConfig.getDataName();
					clazz = Class.forName(dataName);
					outgenData = (IOutputGeneratorData)clazz.newInstance();
				} else { 
					ReportConfig dependentConfig = reportConfigService.getReportConfig(outgenConfig.getDependentConfigKey());
					dependentConfig.setEntityKey(outgenConfig.getEntityKey());
					dependentConfig.setProject(outgenConfig.getProject());
					// The dependent report runs with no output stream and NO_HISTORY, so it is
					// neither written nor saved; only the data it returns for this config's data
					// name is reused. Its entity and project are first overwritten with this
					// config's, so both reports describe the same slice.
					OutputGenerator dependentOutgen = 
							generateOutput(appName, dependentConfig, null, new ReportHistory(NO_HISTORY));
					outgenData = dependentOutgen.getData(outgenConfig.getDataName());
				}
				outgenData.initialize(outgenConfig);
				// For SAVE_HISTORY the fresh data is exported to the reporting table first, then
				// wrapped in a HistoryDecorator over the same connection and report history; the
				// wrapper is initialized again because it is a new data object.
				if (historyId == SAVE_HISTORY) {
					historyConnection = jdbcUtil.getConnection();
					exportToRDM(appName, outgenConfig, reportHistory, historyConnection);
					outgenData = new HistoryDecorator(jdbcUtil.getSchemaName(), historyConnection, reportHistory, outgenData);
					outgenData.initialize(outgenConfig);
				}
			}
			outgenData.setJdbcUtil(jdbcUtil);
			outgen.generate(outgenData, out);
			return outgen;
			
		} catch (Exception e) {
			throw new StressException(e);
		}
	}

	private void exportToRDM(String appName, ReportConfig outgenConfig, ReportHistory reportHistory, Connection connection) {
		// Export runs unless the system property ReportService.exportToRDM holds something other
		// than true (case-insensitive); an unset property counts as true.
		if (!Boolean.parseBoolean(System.getProperty("ReportService.exportToRDM", "true"))) {
			return;
		}
		PreparedStatement pstmt = null;
		Statement st = null;
		
		final IHierarchyService hierarchyService = (IHierarchyService)AppSpringContext.getApplicationContext().getBean("hierarchyService");
		// Spaces become underscores, and if any other character outside letters, digits and
		// underscore remains, the original trimmed name is quoted instead. For example "Loss
		// Summary" becomes Loss_Summary, while "P&L Summary" becomes a quoted identifier that
		// keeps its space.
		String reportName = outgenConfig.getReportName().trim();
		reportName = reportName.replace(" ", "_");
		Pattern r = Pattern.compile("[^a-zA-Z0-9_]");
		Matcher m = r.matcher(reportName);
		if (m.find()) {
			// quoted identifier; embedded quotes are doubled
			reportName = "\"" + outgenConfig.getReportName().trim().replace("\"", "\"\"") + "\"";
		}
		// This column order fixes the insert order: sheet, scenario, time, one hier_levN per
		// hierarchy level, then li_key. With two levels the list is sheet, scenario, time,
		// hier_lev1, hier_lev2, li_key, and REPORT_LEVS_IDX holds 3 and 4.
		List<String> colNames = new ArrayList<String>();
		colNames.add("sheet");
		colNames.add("scenario");
		colNames.add("time");
		int maxHierLevels = hierarchyService.getMaxHierarchyLevel();
		int[] REPORT_LEVS_IDX = new int[maxHierLevels];
		for (int i = 1; i <= maxHierLevels; i++) {
			REPORT_LEVS_IDX[i - 1] = colNames.size();
			colNames.add("hier_lev" + i);			
		}
		colNames.add("li_key");
		
		try {
			st = connection.createStatement();
			// The next value of the report definition sequence becomes the key that ties the
			// definition row to every data row inserted below.
			ResultSet rs = st.executeQuery("select nextval('" + jdbcUtil.getRDMTablePrefix() + "report_definition_report_definition_sk_seq')");
			rs.next();
			int reportSk = rs.getInt(1);
			pstmt = connection.prepareStatement("insert into " + jdbcUtil.getRDMTablePrefix() + "report_definition (report_definition_sk, app_nm, table_nm, created_dttm, user_id, comment_txt, iteration_num, entity_nm, project_nm, as_of_dt) " +
			"values (?,?,?,?,?,?,?,?,?,?)");
			pstmt.setInt(1, reportSk);
			pstmt.setString(2, appName);
			pstmt.setString(3, reportName);
			pstmt.setTimestamp(4, new Timestamp((new Date()).getTime()));
			pstmt.setString(5, reportHistory.getUserName());
			pstmt.setString(6, reportHistory.getComment());
			pstmt.setInt(7, reportHistory.getIterationNum());
			pstmt.setString(8, reportHistory.getEntityName());
			pstmt.setString(9, reportHistory.getProjectName());
			pstmt.setDate(10, new java.sql.Date(reportHistory.getAsOfDate().getTime()));
			pstmt.executeUpdate();
			
			StringBuilder sb = new StringBuilder();
			// The per-report table is dropped and recreated, so each save of the same report name
			// replaces the earlier data rows while report_definition rows accumulate.
			st.executeUpdate("drop table if exists " + jdbcUtil.getRDMTablePrefix() + reportName);
			sb.append("create table " + jdbcUtil.getRDMTablePrefix() + reportName + " (");
			sb.append(" report_definition_sk integer,");
			sb.append(" value double precision,");
			sb.append(" contra_flg integer,");
			// Turning each comma in the column list into " varchar(128)," and appending a final "
			// varchar(128)" declares every name column as varchar(128).
			sb.append(JdbcUtil.toList(colNames).replace(",", " varchar(128),") + " varchar(128)");			
			sb.append(")");
			st.executeUpdate(sb.toString());
			
			sb = new StringBuilder();
			sb.append("insert into " + jdbcUtil.getRDMTablePrefix());
			sb.append(reportName);
			sb.append(" (report_definition_sk, ");
			sb.append(JdbcUtil.toList(colNames));
			sb.append(", value, contra_flg) values (");
			// one placeholder per column plus report_definition_sk, value and contra_flg
			for (int i = -3; i < colNames.size(); i++) {
				sb.append("?");
				if (i < colNames.size() - 1) {
					sb.append(",");
				}
			}			
			sb.append(")");
			
			// The definition insert is closed before pstmt is reused for the batch insert; the
			// finally block closes whichever statement is current.
			pstmt.close();
			pstmt = connection.prepareStatement(sb.toString());			
			Stack<String> rowNameStack = new Stack<String>();
			for (SheetConfig sheet : outgenConfig.getDataCache().listSheetConfigs()) {
				SheetData sheetData = outgenConfig.getDataCache().getSheetData(sheet);
				for (SheetScenarioData scenarioData : sheetData.getScenarios()) {
					// Row data is indexed by line-item key for each scenario; if a key repeats,
					// the last row wins.
					Map<String, SheetRowData> likeyToSheetRowData = new HashMap<String, SheetRowData>();
					for (SheetRowData rowData : scenarioData.getRows()) {
						likeyToSheetRowData.put(rowData.getLiKey(), rowData);
					}
					executeRowUpdate(sheet.getRows(), likeyToSheetRowData, reportSk, sheet, scenarioData.getScenarioName(),
							rowNameStack, maxHierLevels, pstmt);
				}
			}
			// Rows from all sheets and scenarios go to the database in this single batch.
			pstmt.executeBatch();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		} finally {
			JdbcUtils.closeStatement(pstmt);
			JdbcUtils.closeStatement(st);
		}
	}

	/**
	 * Walks the configured row tree depth first, with rowNameStack holding the names from the
	 * top-level row down to the current one; the push and pop around each row keep it balanced
	 * across recursion. Only leaf rows with matching data produce rows: one batched insert per
	 * sheet column, bound in the column order built by exportToRDM.
	 */
	private void executeRowUpdate(List<SheetRow> rows, Map<String, SheetRowData> likeyToSheetRowData,
			int reportSk, SheetConfig sheet, String scenarioName, Stack<String> rowNameStack, int maxHierLevels, PreparedStatement pstmt) throws SQLException {
		for (SheetRow row : rows) {
			rowNameStack.push(row.getName());
			if (row.getChildren().size() == 0) {
				SheetRowData data = likeyToSheetRowData.get(row.getLiKey());
				if (data != null) {
					for (int i = 0; i < sheet.getSheetColumns().size(); i++) {
						int idx = 1;
						pstmt.setInt(idx++, reportSk);
						pstmt.setString(idx++, sheet.getSheetName());
						pstmt.setString(idx++, scenarioName);
						// The time column holds the sheet column's name.
						pstmt.setString(idx++, ((SheetColumn) sheet.getSheetColumns().get(i)).getName());
						int cnt = 0;
						// Stack iterates from the bottom, so hier_lev1 gets the top-level row name
						// and unused levels are padded with NULL. For example, with maxHierLevels
						// 3 and the path Assets then Loans, hier_lev1 is Assets, hier_lev2 is
						// Loans and hier_lev3 is NULL.
						for (String rowName : rowNameStack) {
							++cnt;
							pstmt.setString(idx++, rowName);
						}
						while (cnt++ < maxHierLevels) {
							pstmt.setNull(idx++, Types.VARCHAR);
						}

						pstmt.setString(idx++, row.getLiKey());
						// Cell values are matched to columns by position; a row with fewer values
						// than columns stores NULL for the rest.
						BigDecimal value = (data.getCellValues().size() > i) ? (BigDecimal) data.getCellValues().get(i) : null;
						if (value != null) {
							pstmt.setDouble(idx++, value.doubleValue());
						} else {
							pstmt.setNull(idx++,  Types.DOUBLE);
						}
						// value and contra_flg are bound last to match their place at the end of
						// the insert's column list.
						pstmt.setInt(idx++, row.getContra());
						pstmt.addBatch();
					}
				}
			} else {
				executeRowUpdate(row.getChildren(), likeyToSheetRowData, reportSk, sheet, scenarioName, rowNameStack, maxHierLevels, pstmt);	
			}			
			rowNameStack.pop();
		}

	}
}

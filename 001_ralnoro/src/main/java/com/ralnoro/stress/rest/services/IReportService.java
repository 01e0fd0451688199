package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.SheetFilter;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Service that builds Excel reports from report configurations.
 */
public interface IReportService {
	/**
	 * Get the Excel file report whose report configuration matches the specified id 
	 * 
	 * @param project
	 *            The project
	 * @param reportConfigId The ID of the report configuration used to make the report
	 * @param periodId 
	 *            The id of the highest historical period that will provide data for the report
	 * @param writer
	 * 			  Destination OutputStream
	 */
	public void getExcel(final Project project, final Integer reportConfigId,
			final int periodId, final OutputStream writer);

	/**
	 * Used to create an outputGenerator to put report data into
	 * @param templateRelPath The name or relative path of the template
	 * @param reportConfig The ReportConfig used to create the report
	 * @param outputStream The destination for the output generator
	 * @param reportHistory
	 */
	public OutputGenerator generateOutput(String templateRelPath, final
			ReportConfig reportConfig, OutputStream outputStream, final ReportHistory reportHistory);

	/**
	 * Builds the Excel workbook of the sheets of a data cache, a worksheet for each sheet.
	 * @param cache The project, iteration and filters of the sheet data
	 * @param out Destination OutputStream, or null to only build the workbook
	 * @return the workbook
	 */
	public XSSFWorkbook getExcel(SheetDataCache cache, OutputStream out);

	/**
	 * Generates a report from its configuration, whose project and data cache are set.
	 * @param reportConfig The ReportConfig used to create the report
	 * @param out Destination OutputStream, or null to generate without writing
	 * @return the output generator, which holds the data a dependent report reads
	 */
	public OutputGenerator generateReport(ReportConfig reportConfig, OutputStream out);

	/**
	 * Starts generating each report in the background into an attachment of a new report history
	 * entry, and returns at once.
	 * @param project The project
	 * @param reportConfigs The reports to generate
	 * @param filters The sheet filters of the data
	 * @param comment Comment of the history entries
	 * @param exportToRDM Whether the data is also exported to the reporting data mart
	 * @return the report configurations, each with its new history entry first
	 */
	public List<ReportConfig> generateReports(Project project, List<ReportConfig> reportConfigs,
			List<SheetFilter> filters, String comment, boolean exportToRDM);

	/**
	 * Copies the generated report of a history entry into the publish folder.
	 * @param reportHistoryKey The key of the history entry
	 * @return the published history entry
	 */
	public ReportHistory publish(int reportHistoryKey);

	/**
	 * Runs the drilldown script on the data of a cell and streams its output.
	 * @return the name of the output file
	 */
	public String getDrilldownReport(int projectKey, int iterationNum, DrilldownRequest drilldown, OutputStream out,
			String urlBase, HttpServletResponse response);
}

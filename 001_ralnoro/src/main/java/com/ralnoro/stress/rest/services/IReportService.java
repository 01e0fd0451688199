package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;

import java.io.OutputStream;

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
}

package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.text.SimpleDateFormat;

/**
 * Common part of the data sources of generated reports: keeps the report configuration it was
 * initialized with and answers the keywords that every report can show.
 */
public abstract class BaseData implements IOutputGeneratorData {

	protected ReportConfig config;

	protected JdbcUtil jdbcUtil;

	@Override
	public void initialize(ReportConfig config) {
		this.config = config;
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
		this.jdbcUtil = jdbcUtil;
	}

	/**
	 * The value of a report keyword, ignoring case: %ProjectName, %ReportName, %AsOfDate (as
	 * yyyy-MM-dd) or %IterationNum; null for any other keyword or when the configuration has no
	 * project.
	 */
	public String get(String keyword) {
		Project project = config.getProject();
		if (keyword.equalsIgnoreCase("%ReportName")) {
			return config.getReportName();
		}
		if (project == null) {
			return null;
		}
		if (keyword.equalsIgnoreCase("%ProjectName")) {
			return project.getProjectName();
		}
		if (keyword.equalsIgnoreCase("%AsOfDate")) {
			return project.getAsOfDate() != null ? new SimpleDateFormat("yyyy-MM-dd").format(project.getAsOfDate()) : null;
		}
		if (keyword.equalsIgnoreCase("%IterationNum")) {
			return Integer.toString(project.getCurrentIterationNum());
		}
		return null;
	}
}

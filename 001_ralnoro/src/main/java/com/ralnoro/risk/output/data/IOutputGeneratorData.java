package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.util.List;

/**
 * Interface for all model representations of the multidimensional data needed for report rendering.
 * 
 */
public interface IOutputGeneratorData {
	/**
	 * Preparatory method to prepare for value retrieval.
	 * 
	 * @param config {@link ReportConfig} object that can be leveraged for data source configuration.
	 */
	void initialize(ReportConfig config);

	/**
	 * Value retrieval method.
	 * 
	 * @param tuple {@link Tuple} object that can be used to uniquely identify the desired value from the underlying data object.
	 * @return {@link TupleValue} implementation of the requested value from the data store and can be of type {@link String}, {@link Double}, or {@link FormulaTupleValue}.
	 */
	TupleValue<?> get(Tuple tuple);

	/**
	 * Returns all unique tuple3 values for a given Scenario Name.
	 *
	 */
	String[] listUniqueTuple3s(String scenarioId);
	
	/**
	 * Provides the data object with the current JdbcUtil-instance.
	 * 
	 * @param jdbcUtil
	 */
	void setJdbcUtil(JdbcUtil jdbcUtil);

	/**
	 *  Returns the range of rows between and including the fromRowId and toRowId
	 * 
	 * @param sheetName
	 * @param fromRowId
	 * @param toRowId
	 * @return
	 */
	List<String> getRowRange(String sheetName, String fromRowId, String toRowId);

	/**
	 *  Returns the range of columns between and including the fromColId and toColId
	 * 
	 * @param sheetName
	 * @param fromColId
	 * @param toColId
	 * @return
	 */
	List<String> getColumnRange(String sheetName, String fromColId, String toColId);

	/**
	 * Turns the comma-separated column ids of a template written for release 2.1, which named
	 * time periods, into the ids of this release. The data sources of this release take the ids
	 * as they are.
	 *
	 * @param columnIds
	 * @return the column ids to use
	 */
	default String migrate21TimePeriodsTo22Dates(String columnIds) {
		return columnIds;
	}
}

package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source of generators that read nothing through tuples, such as the data sufficiency
 * report: every lookup finds nothing.
 */
public class NoData implements IOutputGeneratorData {

	@Override
	public void initialize(ReportConfig config) {
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		return null;
	}

	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return new String[0];
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		return new ArrayList<String>();
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		return new ArrayList<String>();
	}
}

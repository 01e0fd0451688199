/*
 * Wraps another data source and records, under a freshly allocated history key, each value and
 * range it hands out, in the table HistoryData reads back. The constructor takes the next key from
 * a database sequence, inserts the header row into out_gen_history, stamps the key and creation
 * time onto the ReportHistory, and counts the tupleN columns the data table already has. get,
 * getRowRange and getColumnRange delegate first, then pass their result to write, which inserts
 * one out_gen_history_data row on the shared connection. SQL errors in the constructor and in
 * write are printed, not rethrown.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.ColumnRangeTupleValue;
import com.ralnoro.risk.output.RowRangeTupleValue;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * A decorator IOutputGeneratorData data source that writes out the history data from the delegated IOutputGeneratorData
 */
public class HistoryDecorator implements IOutputGeneratorData {
    private final IOutputGeneratorData _data;
    /**
     * Key of the header row; every data row written by this instance carries it.
     */
    private int _reportHstSk;
    private PreparedStatement _pstmt;
    /**
     * Count of tupleN columns known to exist in out_gen_history_data, while _numTupleLevels is the
     * count the cached _pstmt was prepared for.
     */
    private int _maxTupleLevels;
    private int _numTupleLevels;
    private Connection _connection;

	/**
	 * Constructor
	 * @param schemaName - the database schema holding the history tables
	 * @param connection - the Connection to the database schema used for this report
	 * @param reportHistory - the ReportHistory object
	 * @param data - the IOutputGeneratorData that this class is wrapping
	 */
    public HistoryDecorator(String schemaName, Connection connection, ReportHistory reportHistory, IOutputGeneratorData data) {
    	_data = data;
    	_connection = connection;

		try {
	        PreparedStatement pstmt = null;
    		Statement stmt = _connection.createStatement();
    		ResultSet rs = stmt.executeQuery("select nextval('out_gen_history_history_sk_seq')");
    		rs.next();
    		_reportHstSk = rs.getInt(1);

            // The caller's ReportHistory receives the new key and the current time, and the header
            // row stores that same time.
            reportHistory.setKey(_reportHstSk);
            reportHistory.setCreatedDTTM(new Date());

    		pstmt = _connection.prepareStatement("insert into out_gen_history (history_sk, created_dttm, out_gen_cfg_sk, user_id, comment_txt, iteration_num, entity_nm, project_nm, as_of_dt) values (?,?,?,?,?,?,?,?,?)");
    		pstmt.setInt(1, _reportHstSk);
    		pstmt.setTimestamp(2, new java.sql.Timestamp(reportHistory.getCreatedDTTM().getTime()));
    		pstmt.setInt(3, reportHistory.getReportConfigKey());
    		pstmt.setString(4, reportHistory.getUserName());
    		pstmt.setString(5, reportHistory.getComment());
    		pstmt.setInt(6, reportHistory.getIterationNum());
    		pstmt.setString(7, reportHistory.getEntityName());
    		pstmt.setString(8, reportHistory.getProjectName());
    		pstmt.setDate(9, new java.sql.Date(reportHistory.getAsOfDate().getTime()));
    		pstmt.executeUpdate();

    		// number of tupleN columns currently present in the history data table
    		String strSQL = "SELECT count(column_name) FROM information_schema.columns WHERE table_schema = ?" +
    				" AND table_name = 'out_gen_history_data'" +
    				" AND column_name like 'tuple%'";
    		PreparedStatement countStmt = _connection.prepareStatement(strSQL);
    		countStmt.setString(1, schemaName);
    		rs = countStmt.executeQuery();
    		rs.next();
    		// Counted within the given schema, over every column whose name starts with "tuple".
    		_maxTupleLevels = rs.getInt(1);
    		countStmt.close();
    		stmt.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}

	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		// A null result is returned without being recorded, because write skips nulls.
		TupleValue<?> value = _data.get(tuple);
		write(value);
		return value;
	}

	@Override
	public void initialize(ReportConfig config) {
		_data.initialize(config);
	}

	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return _data.listUniqueTuple3s(scenarioId);
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
		if (_data != null) {
			_data.setJdbcUtil(jdbcUtil);
		}
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId,
			String toRowId) {
		List<String> range = _data.getRowRange(sheetName, fromRowId, toRowId);

		// Recorded under the sheet name and the two bounds, the same key HistoryData.getRowRange
		// looks it up by.
		write(new RowRangeTupleValue(JdbcUtil.toList(range), sheetName, fromRowId, toRowId));

		return range;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId,
			String toColId) {
		List<String> range = _data.getColumnRange(sheetName, fromColId, toColId);

		write(new ColumnRangeTupleValue(JdbcUtil.toList(range), sheetName, fromColId, toColId));

		return range;
	}

	public void write(TupleValue<?> value){
		if (value != null) {
			try {
				// widen the history table when a value carries more tuple levels than columns exist
				if (value.getNumTuples() > _maxTupleLevels) {
		    		Statement stmt = _connection.createStatement();
					for (int idx = _maxTupleLevels + 1; idx <= value.getNumTuples();  idx++) {
						stmt.executeUpdate("alter table out_gen_history_data ADD COLUMN tuple" + idx + " varchar(128) default null");
					}

		    		_maxTupleLevels = value.getNumTuples();
					_pstmt = null;
				}

				// The insert fits one exact part count and is reused while consecutive values
				// share it; for three parts it names history_sk, num_tuples, data_type,
				// data_value, tuple1, tuple2 and tuple3 with seven placeholders.
				if (_pstmt == null || _numTupleLevels != value.getNumTuples()) {
					_numTupleLevels = value.getNumTuples();
					StringBuilder sb = new StringBuilder();
					sb.append("insert into out_gen_history_data (history_sk, num_tuples, data_type, data_value");
					for (int idx = 1; idx <= _numTupleLevels; idx++) {
						sb.append(", tuple" + idx);
					}
					sb.append(") values (?,?,?,?");
					for (int idx = 1; idx <= _numTupleLevels; idx++) {
						sb.append(",?");
					}
					sb.append(")");
		    		_pstmt = _connection.prepareStatement(sb.toString());
				}

				// Parameters follow that column order: history key, part count, value type and the
				// value's string form, then one per tuple part.
				int idx = 1;
				_pstmt.setInt(idx++, _reportHstSk);
				_pstmt.setInt(idx++, _numTupleLevels);
				_pstmt.setString(idx++, value.getValueType());
				_pstmt.setString(idx++, value.getValue().toString());
				for (int i = 0; i < _numTupleLevels; i++) {
					_pstmt.setString(idx++, value.getTuple(i));
				}
				_pstmt.executeUpdate();
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		}
	}
}

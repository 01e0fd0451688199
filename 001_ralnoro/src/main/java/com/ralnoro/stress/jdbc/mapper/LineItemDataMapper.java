/*
 * Folds period-value rows into one LineItemData per li_key and keeps that state across calls, so
 * each query needs a fresh mapper. getRows lists each item once in first-seen order, and
 * getRowsByLiKey keys the same items by li_key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.LineItemData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class LineItemDataMapper implements RowMapper<LineItemData> {
	
	private Map<String,LineItemData> byLiKey;
	
	public List<LineItemData> getRows() { return rows; }
	
	public Map<String, LineItemData> getRowsByLiKey() {
		return byLiKey;
	}
	
	private List<LineItemData> rows = new ArrayList<LineItemData>();
	private List<String> expectedPeriods = new ArrayList<String>();
	
	public LineItemDataMapper(List<String> expectedPeriods) {
		this.expectedPeriods = expectedPeriods;
		byLiKey = new HashMap<String, LineItemData>();
	}

	public LineItemData mapRow(ResultSet rs, int rowNum) throws SQLException {
		String likey = rs.getString("li_key");
		LineItemData row = byLiKey.get(likey);
		if(row == null) {
			row = new LineItemData(likey, expectedPeriods);
			rows.add(row);
			byLiKey.put(likey, row);
		}
		
		BigDecimal value = rs.getBigDecimal("measure_val");
		String periodId = rs.getString("period_id");
		// Each row overwrites the source type, so the line item's last row decides it.
		row.setSourceType(rs.getInt("source_cd"));
		row.updatePeriodValue(periodId, value);

		// Rows A/P1, A/P2 and B/P1 make mapRow return A, A, B, while getRows holds A, B.
		return row;
	}
}

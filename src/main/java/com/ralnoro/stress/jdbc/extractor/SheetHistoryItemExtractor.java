package com.ralnoro.stress.jdbc.extractor;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Turns stored data point rows into the history items of a sheet. Each row's period and data
 * point key form the full data key, which is looked up in the sheet's key-to-cell index; the row
 * gives one item for every cell with that key, and none when the key is not on the sheet. The
 * items follow the calculated items given at construction.
 * <p>
 * Columns read: data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id,
 * created_dttm, iteration_no, scope_cd, source_cd.
 */
public class SheetHistoryItemExtractor implements RowCallbackHandler {

	/**
	 * int[] uses identity equality, so two arrays with the same position are separate set entries.
	 */
	private final Map<String, Set<int[]>> keysToIndices;
	private final String[] dataKeysForRow;
	private final String[] dataKeysForColumn;
	private final Map<String, SheetHeaderNode> rowAxisDataKeyMap;
	private final List<SheetHistoryItem> sheetHistoryItems;

	/**
	 * @param keysToIndices full data keys to the [row, column] grid positions holding them
	 * @param dataKeysForRow the axis data key of each grid row
	 * @param dataKeysForColumn the axis data key of each grid column
	 * @param rowAxisDataKeyMap header nodes by upper-cased axis data key
	 * @param calculatedSheetHistoryItems the items of the calculated cells, listed first
	 */
	public SheetHistoryItemExtractor(Map<String, Set<int[]>> keysToIndices, String[] dataKeysForRow, String[] dataKeysForColumn,
			Map<String, SheetHeaderNode> rowAxisDataKeyMap, List<SheetHistoryItem> calculatedSheetHistoryItems) {
		this.keysToIndices = keysToIndices;
		this.dataKeysForRow = dataKeysForRow;
		this.dataKeysForColumn = dataKeysForColumn;
		this.rowAxisDataKeyMap = rowAxisDataKeyMap;
		// The caller's list is copied. Stored rows add items after the calculated ones.
		this.sheetHistoryItems = new ArrayList<SheetHistoryItem>(calculatedSheetHistoryItems);
	}

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		String dataPointKey = rs.getString("data_point_key");
		String periodId = rs.getString("period_id");
		// The key is built as period, then separator, then data point key, and must match how
		// keysToIndices was built.
		String dataKey = periodId + DataKeyBuilder.DATA_KEY_SEPARATOR + dataPointKey;
		Set<int[]> indices = keysToIndices.get(dataKey);
		// An exact match is tried first. If the upper-cased key matches instead, that upper-cased
		// form becomes the item's data key.
		if (indices == null) {
			dataKey = dataKey.toUpperCase();
			indices = keysToIndices.get(dataKey);
		}
		if (indices == null) {
			return;
		}

		String value = rs.getString("data_point_val");
		DataPointType type = DataPointType.valueOfCode(rs.getString("data_point_value_cd"));
		DataPointSource source = DataPointSource.valueOfCode(rs.getString("source_cd"));
		DataPointScope scope = DataPointScope.valueOfCode(rs.getString("scope_cd"));
		String user = rs.getString("created_user_id");
		Timestamp timestamp = rs.getTimestamp("created_dttm");
		int iterationNum = rs.getInt("iteration_no");
		// getInt returns 0 for SQL NULL, so wasNull keeps a missing iteration apart from iteration
		// 0.
		Integer iteration = rs.wasNull() ? null : iterationNum;

		for (int[] index : indices) {
			SheetHistoryItem item = new SheetHistoryItem();
			// index[0] is the grid row and index[1] the grid column. Both must be within the axis
			// key arrays.
			String rowId = dataKeysForRow[index[0]];
			item.setRowId(rowId);
			item.setColumnId(dataKeysForColumn[index[1]]);
			item.setRowIndex(index[0]);
			item.setColumnIndex(index[1]);
			item.setDataKey(dataKey);
			item.setCellValue(value);
			item.setType(type);
			item.setSource(source);
			item.setScope(scope);
			item.setUser(user);
			item.setTimestamp(timestamp);
			item.setIterationNum(iteration);
			// The header map is keyed in upper case. Rows with no header node get no format
			// settings.
			SheetHeaderNode row = rowAxisDataKeyMap.get(rowId.toUpperCase());
			if (row != null) {
				item.setFormatType(row.getFormatType());
				item.setFormatPrecision(row.getFormatPrecision());
				item.setFormatScale(row.getFormatScale());
			}
			sheetHistoryItems.add(item);
		}
	}

	/**
	 * The calculated items followed by the items of the rows read so far.
	 */
	public List<SheetHistoryItem> getSheetHistoryItems() {
		// This is the live list, so rows processed later still add to it.
		return sheetHistoryItems;
	}
}

package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Puts stored data point values into the cells of one sheet. Each row carries data_point_key,
 * period_id (read only when the sheet has time keys), data_point_val, data_point_value_cd,
 * created_user_id and created_dttm. The row's key, with its period in front, is looked up among
 * the sheet's cell keys; a key without the scenario part reaches the cells of every scenario. The
 * value becomes the cell's value, comment or validation error according to its type. Rows for keys
 * the sheet does not show are skipped.
 */
public class CellDataMapper implements RowMapper<CellValue> {

	private final SheetData sheetData;
	private final boolean replace;
	private final boolean hasTimeKeys;
	private final DataKeyBuilder dataKeyBuilder = new DataKeyBuilder();

	/**
	 * @param sheetData the sheet, with its cell keys built and its project sheet data set
	 * @param replace true to let every row replace what the cell holds; false to keep, for each
	 *            of value, comment and validation error, the one with the latest timestamp
	 */
	public CellDataMapper(SheetData sheetData, boolean replace) {
		this.sheetData = sheetData;
		this.replace = replace;
		this.hasTimeKeys = !sheetData.getDataPointKeys().isEmpty() && !sheetData.getDataPointKeys().get(1).isEmpty();
	}

	/**
	 * Returns the row's value under the row's own full key, or null when the row is of an unknown
	 * type or no cell of the sheet has its key.
	 */
	@Override
	public CellValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		DataPointType type = DataPointType.valueOfCode(rs.getString("data_point_value_cd"));
		if (type == null) {
			return null;
		}
		dataKeyBuilder.clear();
		dataKeyBuilder.push(rs.getString("data_point_key"), Collections.<String>emptyList());
		if (hasTimeKeys) {
			String periodId = rs.getString("period_id");
			if (periodId != null) {
				dataKeyBuilder.push(periodId, HierarchyCategoryCode.TIME);
			}
		}
		String dataKey = dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
		Set<int[]> indices = sheetData.getKeysToIndices().get(dataKey);
		if (indices == null) {
			return null;
		}

		CellValueDetail detail = new CellValueDetail(rs.getString("data_point_val"), rs.getString("created_user_id"),
				rs.getTimestamp("created_dttm"));
		ProjectSheetData projectSheetData = sheetData.getProjectSheetData();
		for (int[] index : indices) {
			String cellDataKey = sheetData.getData()[index[0]][index[1]];
			CellValue cellValue = replace ? projectSheetData.getCellValue(cellDataKey) : null;
			if (cellValue == null) {
				cellValue = new CellValue();
				cellValue.setDataKey(cellDataKey);
				setDetail(cellValue, type, detail);
				projectSheetData.putCellValue(cellValue);
			} else {
				setDetail(cellValue, type, detail);
			}
		}

		CellValue rowValue = new CellValue();
		rowValue.setDataKey(dataKey);
		setDetail(rowValue, type, detail);
		return rowValue;
	}

	private static void setDetail(CellValue cellValue, DataPointType type, CellValueDetail detail) {
		switch (type) {
			case comment:
				cellValue.setComment(detail);
				break;
			case validationError:
				cellValue.setValidationError(detail);
				break;
			default:
				cellValue.setValue(detail);
				break;
		}
	}

}

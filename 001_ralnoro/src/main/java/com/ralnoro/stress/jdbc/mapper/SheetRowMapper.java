/*
 * Builds, over successive mapRow calls, a tree of SheetRow objects for each hierarchy key from
 * line-item rows, placing each row by its LEVEL_1..LEVEL_n columns. Each row is indexed per
 * hierarchy by its level path and by li_key, and is then attached under its parent or to the
 * top-level list. Ancestors that are missing get placeholder rows. The state lasts as long as the
 * instance, so the getters return everything mapped so far.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetRow;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class SheetRowMapper implements RowMapper<SheetRow> {
	/**
	 * For each hierarchy key, maps a level path such as "|A|B" to its row. It is used while
	 * mapping to find parents.
	 */
	private Map<Integer, Map<String,SheetRow>> hierKeyToByHierName;
	private Map<Integer, Map<String,SheetRow>> hierKeyToByLiKey;
	/**
	 * For each hierarchy key, holds the top-level rows in mapping order. Deeper rows hang off
	 * their parents' child lists.
	 */
	private Map<Integer, List<SheetRow>> hierKeyToRows = new HashMap<Integer, List<SheetRow>>();
	
	/**
	 * Returns the top-level rows of whichever hierarchy the HashMap iterator yields first, which
	 * is the only one when a single hierarchy was mapped. When nothing has been mapped, it returns
	 * a new empty list.
	 */
	public List<SheetRow> getRows() {
		Iterator<List<SheetRow>> it = hierKeyToRows.values().iterator();
		return (it.hasNext()) ? it.next() : new ArrayList<SheetRow>();
	}
	public List<SheetRow> getRows(int hierKey) {
		List<SheetRow> rows = hierKeyToRows.get(hierKey);
		return (rows != null) ? rows : new ArrayList<SheetRow>();
	}
	/**
	 * 
	 * @return the first line-item map found, or an empty map if there is none
	 */
	public Map<String, SheetRow> getRowsByLiKey() {
		Iterator<Map<String, SheetRow>> it = hierKeyToByLiKey.values().iterator();
		return (it.hasNext()) ? it.next() : new HashMap<String, SheetRow>();
	}
	public Map<String, SheetRow> getRowsByLiKey(int hierKey) {
		Map<String, SheetRow> byLikey = hierKeyToByLiKey.get(hierKey);
		return (byLikey != null) ? byLikey : new HashMap<String, SheetRow>();
	}
	public String getSql(String whereClause) {
		String sql = "select * from hierarchy_line_item li where " + whereClause + 
						" order by li.li_order";
		return sql;
	}

	public SheetRowMapper() {
		this.hierKeyToByHierName = new HashMap<Integer, Map<String,SheetRow>>();
		this.hierKeyToByLiKey = new HashMap<Integer, Map<String,SheetRow>>();
	}
	
	/**
	 * A value of -1 means not yet computed. It is set from the first result set's metadata and
	 * reused on every later call.
	 */
	int maxLevel = -1;
	@Override
	public SheetRow mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData rsm = rs.getMetaData();
		if (maxLevel < 0) { //compute max level available if haven't been done yet
			maxLevel = findMaxLevel(rsm);
		}
		
		SheetRow row = new SheetRow();
		row.setLiKey(rs.getString("li_key"));
		row.setContra(rs.getInt("contra_flg"));
		row.setAggregation(rs.getInt("aggregation_cd"));
		row.setFormula(rs.getString("hierarchy_formula"));
		row.setFormulaCode(rs.getInt("formula_cd"));
		row.setFormat(rs.getString("format_cd"));
		
		List<String> levels = new ArrayList<String>();
		String hierName = "";
		String parentHierName = "";
		int hierKey = rs.getInt("hierarchy_definition_sk");
		Map<String,SheetRow> byHierName = hierKeyToByHierName.get(hierKey);
		Map<String,SheetRow> byLiKey;
		List<SheetRow> rows;
		// The three per-hierarchy maps are created together on a hierarchy's first row, so the
		// else branch can rely on all three existing.
		if (byHierName == null) {
			hierKeyToByHierName.put(hierKey, byHierName = new HashMap<String, SheetRow>());
			hierKeyToByLiKey.put(hierKey, byLiKey = new HashMap<String, SheetRow>());
			hierKeyToRows.put(hierKey,rows = new ArrayList<SheetRow>());
		} else {
			byLiKey = hierKeyToByLiKey.get(hierKey);
			rows = hierKeyToRows.get(hierKey);
		}

		// Walks LEVEL_1 upward until the first NULL. The row ends up named after its deepest
		// non-null level.
		for (int i=1; i<=maxLevel;i++) {
			String levelName = "LEVEL_" + i;
			String val = rs.getString(levelName);
			if (val == null) {
				break;
			}
			
			String previousName = row.getName();
			row.setName(val);
			
			levels.add(val);
			
			String previousParentName = parentHierName; 					
			parentHierName = hierName;
			
			// From the second level on, the path built so far names a parent. If no row is stored
			// for that path, a placeholder named after the previous level's value is created.
			if (parentHierName.length() > 0) {
				SheetRow parentRow = byHierName.get(parentHierName);
				if (parentRow == null) {
					parentRow = new SheetRow();
					parentRow.setName(previousName);
					
					byHierName.put(parentHierName, parentRow);
					// The placeholder goes into the child list of the row two levels up when one
					// is stored, and into the top-level list otherwise.
					SheetRow grandparentRow = byHierName.get(previousParentName);
					List<SheetRow> children;
					if (grandparentRow != null) {
						children = grandparentRow.getChildren();
						
						if (children == null) {
							children = new ArrayList<SheetRow>();
							grandparentRow.setChildren(children);
						}
						children.add(parentRow);						
					} else {
						rows.add(parentRow);
					}
				} 
			} 
			// Example: LEVEL_1=A, LEVEL_2=B and LEVEL_3 NULL give hierName "|A|B" and
			// parentHierName "|A". The row is stored under "|A|B" and becomes a child of the row
			// at "|A".
			hierName += "|" + val;
		}		

		
		//Now record the row in the maps and create the appropriate parent-child relationships
		if (row.getLiKey() != null) {
			// A later row with the same li_key replaces the earlier one in this index.
			byLiKey.put(row.getLiKey(), row);	
		}
		byHierName.put(hierName, row);
		
		SheetRow parentRow = byHierName.get(parentHierName);
		if (parentRow == null) {		
			rows.add(row);			
		} else {
			List<SheetRow> children = parentRow.getChildren();
	
			if (children == null) {
				children = new ArrayList<SheetRow>();
				parentRow.setChildren(children);
			}
			children.add(row);
			// No li key is set on a placeholder in this class.
			row.setParentLiKey(parentRow.getLiKey());
	
		}

		return row;
	}
	/**
	 * Returns the highest x among LEVEL_x columns, case-insensitive, or 0 if none; a column such
	 * as LEVEL_NO, whose suffix is not a number, is no level column.
	 */
	private int findMaxLevel(ResultSetMetaData rsm) throws SQLException {
		int maxLevel = 0;
		for (int i=1; i<=rsm.getColumnCount();i++) {
			String columnName = rsm.getColumnName(i);
			if (columnName.toLowerCase().matches("level_[0-9]+")) {//all level columns are "LEVEL_x" where x is an integer
				// The lowercase match guarantees the same length, so cutting the original name
				// after "LEVEL_" leaves the digits, for example "12" from "level_12".
				String levelNumber = columnName.substring("LEVEL_".length());
				int level = Integer.parseInt(levelNumber);
				maxLevel = Math.max(level, maxLevel);
			}
		}
		return maxLevel;
	}



}

package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the sheets of a list of projects and adds each one to its project, so one query serves all
 * the projects; getSql must be called before the rows are mapped.
 */
public class SheetDefinitionMapper implements RowMapper<SheetDefinition> {

	/**
	 * Filled by getSql and read by mapRow, so the same instance must build the query and map its
	 * rows. Entries from earlier getSql calls stay in the map.
	 */
	private final Map<Integer, Project> keyToProject = new HashMap<Integer, Project>();

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	/**
	 * The sheets of the given projects, which must not be empty, in sheet key order.
	 */
	public String getSql(List<Project> projects) {
		StringBuilder keys = new StringBuilder();
		for (Project project : projects) {
			// A project listed twice is stored once, and its repeated key in the in-list does not
			// change the result.
			keyToProject.put(project.getProjectKey(), project);
			if (keys.length() > 0) {
				keys.append(",");
			}
			keys.append(project.getProjectKey());
		}
		// Ordering by sheet key means each project receives its sheets in key order.
		return "select sheet_definition_sk, sheet_template_sk, project_definition_sk from sheet_definition"
				+ " where project_definition_sk in (" + keys + ") order by sheet_definition_sk";
	}

	@Override
	public SheetDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetDefinition sheetDefinition = new SheetDefinition(rs.getInt("sheet_template_sk"));
		// Each sheet goes to the project registered under its row's project key.
		keyToProject.get(rs.getInt("project_definition_sk")).addSheetDefinition(sheetDefinition);
		return sheetDefinition;
	}

}

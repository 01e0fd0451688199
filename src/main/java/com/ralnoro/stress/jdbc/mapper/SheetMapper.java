package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a sheet_definition row joined with its template (for the name) and the template's
 * category into a Sheet.
 */
public class SheetMapper implements RowMapper<Sheet> {

	/**
	 * whereClause is appended as is after the join condition, so it must start with "and"; it may
	 * use the aliases s (sheet_definition), st (sheet_template) and c (category_definition).
	 * Sheets are ordered by name.
	 */
	public String getSql(String whereClause) {
		// The space after the join condition lets whereClause start directly with "and". Sorting
		// ties on the sheet key keep sheets with the same template name in a fixed order.
		return "select s.sheet_definition_sk, s.project_definition_sk, s.validation_status_cd, s.validation_dttm,"
				+ " st.sheet_template_nm, c.category_definition_sk, c.category_definition_nm"
				+ " from sheet_definition s, sheet_template st"
				+ " left join category_definition c on c.category_definition_sk = st.category_definition_sk"
				+ " where s.sheet_template_sk = st.sheet_template_sk " + whereClause
				+ " order by st.sheet_template_nm, s.sheet_definition_sk";
	}

	@Override
	public Sheet mapRow(ResultSet rs, int rowNum) throws SQLException {
		Sheet sheet = new Sheet();
		sheet.setSheetKey(rs.getInt("sheet_definition_sk"));
		sheet.setProjectKey(rs.getInt("project_definition_sk"));
		sheet.setSheetName(rs.getString("sheet_template_nm"));
		// Each sheet gets its own category object, even when sheets share a category.
		SheetCategory category = new SheetCategory();
		// A template with no category still gets a category object here, because the left join
		// gives NULLs, which getInt reads as 0, and the name is null.
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		sheet.setCategory(category);
		// A sheet that was never validated, or whose validation did not run, has no status.
		JobStatus validationStatus = JobStatus.valueOfCode(rs.getString("validation_status_cd"));
		sheet.setValidationStatus(validationStatus == JobStatus.NotRun ? null : validationStatus);
		// Null when validation_dttm is NULL.
		sheet.setValidationTime(rs.getTimestamp("validation_dttm"));
		return sheet;
	}

}

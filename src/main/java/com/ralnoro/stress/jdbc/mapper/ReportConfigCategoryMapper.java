package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a report configuration category row, which is a category_definition row of object code
 * ReportConfigCategory. A category that a taxonomy package owns gets the package's name.
 */
public class ReportConfigCategoryMapper implements RowMapper<ReportConfigCategory> {

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	private static final String SELECT =
			"select cd.category_definition_sk, cd.project_definition_sk,"
			+ " coalesce(tpd.taxonomy_package_nm, cd.category_definition_nm) as category_nm"
			+ " from category_definition cd"
			+ " left join owner_x_object oxo on oxo.owner_cd = '" + ObjectType.Package.getCode() + "'"
			+ " and oxo.object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'"
			+ " and oxo.object_sk = cd.category_definition_sk"
			+ " left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk"
			+ " where cd.object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'";

	/**
	 * @return the query for the categories of a project, ordered by name
	 */
	public static String getSqlByProject(int projectKey) {
		return SELECT + " and cd.project_definition_sk = " + projectKey + " order by category_nm";
	}

	/**
	 * @return the query for one category
	 */
	public static String getSql(int categoryKey) {
		return SELECT + " and cd.category_definition_sk = " + categoryKey;
	}

	@Override
	public ReportConfigCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportConfigCategory category = new ReportConfigCategory();
		category.setKey(rs.getInt("category_definition_sk"));
		category.setProjectKey(rs.getInt("project_definition_sk"));
		category.setName(rs.getString("category_nm"));
		return category;
	}
}

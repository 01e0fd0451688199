package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one taxonomy_package_def row into a TaxonomyPackage; the package's hierarchies, sheets and
 * reports are added separately.
 */
public class TaxonomyPackageMapper implements RowMapper<TaxonomyPackage> {

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	/**
	 * The packages of a project, by name.
	 */
	public static String getSQLByProject(int projectKey) {
		// Packages that share a name come back in no fixed order among themselves.
		return "select * from taxonomy_package_def where project_definition_sk = " + projectKey + " order by taxonomy_package_nm";
	}

	/**
	 * Selects at most the one package with that key. No rows means no such package.
	 */
	public static String getSQLByTaxonomyPackage(int taxPackKey) {
		return "select * from taxonomy_package_def where taxonomy_package_def_sk = " + taxPackKey;
	}

	@Override
	public TaxonomyPackage mapRow(ResultSet rs, int rowNum) throws SQLException {
		TaxonomyPackage taxPack = new TaxonomyPackage();
		// With select *, every column read below must exist in taxonomy_package_def.
		taxPack.setKey(rs.getInt("taxonomy_package_def_sk"));
		taxPack.setProjectKey(rs.getInt("project_definition_sk"));
		taxPack.setName(rs.getString("taxonomy_package_nm"));
		taxPack.setDescription(rs.getString("taxonomy_package_desc"));
		// getInt reads SQL NULL as 0, so an unset hierarchy key, time hierarchy or level arrives
		// as 0, not null.
		taxPack.setEntityHierarchyKey(rs.getInt("entity_hierarchy_definition_sk"));
		taxPack.setLegalEntityCode(rs.getString("entity_li_key"));
		taxPack.setCurrencyCode(rs.getString("currency_cd"));
		// The jurisdiction code is stored in owner_cd.
		taxPack.setJurisdictionCode(rs.getString("owner_cd"));
		taxPack.setTaxonomyCode(rs.getString("taxonomy_cd"));
		taxPack.setModuleCode(rs.getString("module_cd"));
		taxPack.setTimeHierarchy(rs.getInt("time_hierarchy_definition_sk"));
		taxPack.setTimeHierarchyLevel(rs.getInt("time_level_no"));
		taxPack.setFilingStatus(rs.getString("filing_status_txt"));
		// A package that loaded without error has no status.
		String status = rs.getString("package_status_cd");
		taxPack.setPackageStatus(status != null ? JobStatus.valueOfCode(status) : null);
		taxPack.setCreatedByUser(rs.getString("created_user_id"));
		taxPack.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		taxPack.setUpdatedByUser(rs.getString("updated_user_id"));
		taxPack.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		return taxPack;
	}
}

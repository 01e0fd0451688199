/*
 * Turns one row of the report history query into a ReportHistory bean for a Spring JdbcTemplate
 * query, reading each column by name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportHistoryMapper implements RowMapper<ReportHistory>{

	@Override
	public ReportHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportHistory rh = new ReportHistory(0);
		rh.setKey(rs.getInt("history_sk"));
		rh.setCreatedDTTM(rs.getTimestamp("created_dttm"));
		rh.setReportConfigKey(rs.getInt("out_gen_cfg_sk"));
		rh.setUserName(rs.getString("user_id"));
		rh.setComment(rs.getString("comment_txt"));
		rh.setEntityName(rs.getString("entity_nm"));
		rh.setIterationNum(rs.getInt("iteration_num"));
		rh.setAsOfDate(rs.getDate("as_of_dt"));
		rh.setProjectName(rs.getString("project_nm"));		
		// The stored status code string is converted to a JobStatus through JobStatus.valueOfCode.
		rh.setReportStatus(JobStatus.valueOfCode(rs.getString("report_status_cd")));
		// Only a stored 1 gives true. A 0, any other number, or NULL (which getInt reads as 0)
		// gives false, and published_flg below follows the same rule.
		rh.setExportedToRDMFlag(rs.getInt("rdm_exported_flg") == 1);
		rh.setAttachmentKey(rs.getInt("attachment_definition_sk"));
		rh.setPublishedFlag(rs.getInt("published_flg") == 1);
		return rh;
	}

}

package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.LockHistory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the lock and unlock events of a list of projects from the event log and adds each one to
 * the lock history of its project, oldest first; getSql must be called before the rows are mapped.
 */
public class LockHistoryMapper implements RowMapper<LockHistory> {

	private final Map<Integer, Project> keyToProject = new HashMap<Integer, Project>();

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	/**
	 * The lock events of the given projects, which must not be empty. The event code is compared
	 * in upper case, as the other event log queries do.
	 */
	public String getSql(List<Project> projects) {
		StringBuilder keys = new StringBuilder();
		for (Project project : projects) {
			keyToProject.put(project.getProjectKey(), project);
			if (keys.length() > 0) {
				keys.append(",");
			}
			keys.append(project.getProjectKey());
		}
		return "select object_sk, event_cd, created_dttm from event_log"
				+ " where object_sk in (" + keys + ")"
				+ " and upper(event_cd) in ('" + EventCode.ProjectLocked.name().toUpperCase() + "', '"
				+ EventCode.ProjectUnlocked.name().toUpperCase() + "')"
				+ " order by created_dttm";
	}

	@Override
	public LockHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
		String code = rs.getString("event_cd");
		LockHistory lockHistory = new LockHistory(
				EventCode.ProjectLocked.name().equalsIgnoreCase(code) ? EventCode.ProjectLocked : EventCode.ProjectUnlocked,
				rs.getTimestamp("created_dttm"));
		keyToProject.get(rs.getInt("object_sk")).addLockHistory(lockHistory);
		return lockHistory;
	}

}

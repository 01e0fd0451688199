/*
 * Builds a ProcessTask for one node of a process on a project, with a ProcessTaskStatus whose
 * value comes from the status label or, failing that, the status code. The parsed status then
 * picks extra fields: completed tasks get a default label, icon and completion time, and active
 * tasks get a due date.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.jdbc.core.RowMapper;

public class ProcessTaskMapper implements RowMapper<ProcessTask>{
	
	@Override
	public ProcessTask mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessTask task = new ProcessTask();
		
		task.setProcessKey(rs.getInt("process_def_x_project_sk"));
		task.setProcessDefinitionKey(rs.getInt("process_def_sk"));
		task.setProjectKey(rs.getInt("project_definition_sk"));
		task.setProjectName(rs.getString("project_nm"));
		task.setDueInDays(rs.getInt("due_days"));
		
		ProcessTaskStatus status = new ProcessTaskStatus();
		String value = rs.getString("status_label");
		// wasNull applies to status_label; a NULL or empty label is replaced by the name of the
		// EProcessDefnStatus for status_cd.
		if ( rs.wasNull() || value == null || value.length() == 0 ) {
			int valueInt = rs.getInt("status_cd");
			value = EProcessDefnStatus.valueOf(valueInt).toString();
		}
		status.setIconName(rs.getString("icon_nm"));
		status.setUser(rs.getString("log_user"));
		status.setStatusKey(rs.getInt("status_sk"));
		
		EProcessDefnStatus epds = EProcessDefnStatus.parse(value);
	
		status.setValue(value);
		
		if(epds == EProcessDefnStatus.COMPLETE)
		{
			status.setLabel(rs.getString("status_label"));
			// Re-reading the label makes wasNull refer to it again, so the check short-circuits
			// before length is called on a NULL label.
			if ( rs.wasNull() || status.getLabel().length() == 0 )
				status.setLabel("task.status.completed.txt");
			if ( status.getIconName() == null || status.getIconName().length() == 0 )
				status.setIconName("CHECKMARK");
		}
		
		if(epds == EProcessDefnStatus.ACTIVE)
		{
			// The due date is dttm plus due_days calendar days, in epoch milliseconds; dttm at
			// noon with due_days 3 gives noon three days later. It relies on due days having been
			// set on the task above.
			Timestamp date = rs.getTimestamp("dttm");
			Calendar  cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_MONTH,task.getDueInDays());
			status.setDueDate(cal.getTime().getTime());
		}
	    else if(epds == EProcessDefnStatus.COMPLETE)
	    	status.setDate(rs.getTimestamp("dttm").getTime());
			
		
		task.setImpl(rs.getString("node_impl"));
		task.setId(rs.getString("process_node_id"));
		task.setMode(ProcessTask.TaskMode.valueOf(rs.getInt("mode_cd")).toString());
		task.setName(rs.getString("node_label"));
		task.setDescription(rs.getString("node_desc"));
		task.setOwner(rs.getString("user_role"));
		task.setStatus(status);
		task.setType(ENodeType.valueOf(rs.getInt("node_type")).toString());
		task.setNotificationType(rs.getInt("notification_cd"));
		task.setNotificationParms(rs.getString("notification_parms"));
		task.setIterationNum(rs.getInt("iteration_num"));
		
		return task;
	}
	
}

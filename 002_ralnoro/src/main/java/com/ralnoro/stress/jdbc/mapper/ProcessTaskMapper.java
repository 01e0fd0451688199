/*
 * Maps one row of a joined process-task query into a ProcessTask with its nested status and script
 * objects. The status value comes from the label column, or from the status code when the label is
 * empty. Completed tasks get a default label and icon when none is stored, and a completion time.
 * Active tasks get a due date. loadParms turns the node's parameter text into a typed parameter
 * object using one ObjectMapper per mapper instance, reused for every row it maps.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.RowMapper;

public class ProcessTaskMapper implements RowMapper<ProcessTask> {

   private static final Log log = LogFactory.getLog(ProcessTaskMapper.class);
   
   /**
    * Reused across rows to parse the node parameter JSON in loadParms.
    */
   private ObjectMapper objectMapper = new ObjectMapper();


   @Override
   public ProcessTask mapRow(ResultSet rs, int rowNum) throws SQLException {

      ProcessTask task = new ProcessTask();
      task.setProcessKey(rs.getInt("process_def_x_project_sk"));
      task.setProcessDefinitionKey(rs.getInt("process_def_sk"));
      task.setProjectKey(rs.getInt("project_definition_sk"));
      task.setProjectName(rs.getString("project_nm"));
      // Kept on the task first because the active-status branch below adds this many days to the
      // status timestamp.
      task.setDueInDays(rs.getInt("due_days_no"));
      
      ProcessTaskStatus status = new ProcessTaskStatus();

      String value = rs.getString("status_label_nm");
      // wasNull reflects the getString just above, so a SQL NULL label and an empty label are
      // handled alike.
      if (rs.wasNull() || (value == null || value.length() == 0)) {
         // No label text; derive the status value from its code
         int valueInt = rs.getInt("status_cd");         
         // The numeric status code is converted to the enum's text form so that value always holds
         // text for the parse below.
         value = EProcessDefnStatus.valueOf(valueInt).toString();
      }

      status.setIconName(rs.getString("icon_nm"));
      status.setUser(rs.getString("log_user_id"));
      status.setStatusKey(rs.getInt("status_sk"));
      
      // The parsed enum picks which of the completed or active branches run; a value matching
      // neither sets no date, label default or icon default.
      EProcessDefnStatus epds = EProcessDefnStatus.parse(value);
      status.setValue(value);
      
      if (epds == EProcessDefnStatus.COMPLETE) {
         // The label is read again from its column, so a status whose value came from the code
         // still falls back to the default key below when the label column is NULL or empty.
         status.setLabel(rs.getString("status_label_nm"));
         if (rs.wasNull() || status.getLabel().length() == 0)
            status.setLabel("task.status.completed.fmt.txt");
         if (status.getIconName() == null || status.getIconName().length() == 0)
            status.setIconName("CHECKMARK");
      }
      if (epds == EProcessDefnStatus.ACTIVE) {
         // The due date is the row timestamp plus due_days_no calendar days, stored as epoch
         // milliseconds; for example, a timestamp at noon on day 10 with 5 due days gives noon on
         // day 15.
         Timestamp date = rs.getTimestamp("dttm");
         Calendar cal = Calendar.getInstance();
         cal.setTime(date);
         cal.add(Calendar.DATE, task.getDueInDays());
         status.setDueDate(cal.getTime().getTime());
      } else if (epds == EProcessDefnStatus.COMPLETE){
         status.setDate(rs.getTimestamp("dttm").getTime());
      }
      
      loadParms(rs, task);

      task.setId(rs.getString("process_node_id"));
      // mode_cd and, below, node_cd are numeric codes stored on the task as the text of their enum
      // constants.
      task.setMode(ProcessTask.TaskMode.valueOf(rs.getInt("mode_cd")).toString());
      task.setName(rs.getString("node_label_nm"));
      task.setDescription(rs.getString("node_desc"));
      task.setOwner(rs.getString("user_role_nm"));
      task.setStatus(status);
      task.setType(ENodeType.valueOf(rs.getInt("node_cd")).toString());
      
      task.setNotificationType(rs.getInt("notification_cd"));
      task.setNotificationParms(rs.getString("notification_parms_txt"));
      
      task.setIterationNum(rs.getInt("iteration_no"));
      
      task.setCommentCount(rs.getInt("comment_cnt"));
      
      // The script values are kept on the task's nested script object
      ProcessTask.Script script = task.getScript();
      script.setKey(rs.getInt("script_sk"));
      script.setRunKey(rs.getInt("script_run_sk"));
      // The run status arrives as a text code and is converted to a JobStatus.
      script.setStatus(JobStatus.valueOfCode(rs.getString("script_run_status_cd")));
      script.setUser(rs.getString("script_run_user_id"));
      script.setTimestamp(rs.getTimestamp("script_run_dttm"));
      
      return task;
   }

   /**
    * Sets impl and parms only when node_impl_cd holds a recognized, case-insensitive code; an
    * empty code leaves both unset, and an unknown one is logged and also leaves them unset.
    */
   private void loadParms(ResultSet rs, ProcessTask task) throws SQLException {
      String implColumnName = "node_impl_cd";
      String impl = rs.getString(implColumnName);
      if (impl != null && impl.length() > 0) {
         impl = impl.toLowerCase();
         BaseParm.ParmType parmType = BaseParm.ParmType
               .valueOfCode(impl);
         if (parmType == null)
            log.error("Unrecognized value found in " + implColumnName + " : "
                  + impl);
         if (parmType != null) {
            task.setImpl(parmType.getCode() );
            String nodeParmTxt = null;
            String parmColumnName = "node_parm_txt";
            try {

               nodeParmTxt = rs.getString(parmColumnName);
               if (nodeParmTxt != null && nodeParmTxt.length() > 0) {
                  // The syntax of the text in the node_parm_txt field doesn't
                  // include
                  // the enclosing braces that the JSON parser requires
                  nodeParmTxt = "{\"objectType\":\"" + parmType + "\", "
                        + nodeParmTxt + "}";
                  BaseParm parm = objectMapper.readValue(nodeParmTxt,
                        BaseParm.class);
                  parm.setParmType(parmType);
                  task.setParms(parm);
               }
            } catch (Exception e) {
               if (nodeParmTxt == null)
                  nodeParmTxt = "<NULL>";
               log.error("Encountered invalid JSON while parsing text from the "
                     + parmColumnName + " column: " + nodeParmTxt, e);
               throw new StressException(e);
            }
         }
      }
   }
}

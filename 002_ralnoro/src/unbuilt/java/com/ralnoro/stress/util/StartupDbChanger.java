package com.ralnoro.stress.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.bean.RollingSchemaManagerBean;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.services.IModelMgmtService;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * On each mid-tier start-up, flips the status of any model group runs that had not finished
 * to TerminatedByShutdown, and the status of any executing report runs and process
 * orchestration script runs to Error, since they never completed because the mid-tier
 * terminated during that job.
 */
public class StartupDbChanger {
	
	private static final Log log = LogFactory.getLog(StartupDbChanger.class);	
	private JdbcTemplate jdbcTemplate;
	private IModelMgmtService modelMgmtService;

	/**
	 * @param dataSource
	 * Datasource on which the status updates are run
	 */
	@Autowired
	public StartupDbChanger(AtomikosNonXADataSourceBean dataSource, RollingSchemaManagerBean schemaBean, IModelMgmtService modelMgmtService) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.modelMgmtService = modelMgmtService;
	}
	
	/**
	 * This runs once, after construction and injection and before the bean is put into use, so the
	 * status cleanup happens at every startup.
	 */
	@PostConstruct
	public void doit() {
		// Every model group run that is not Completed or Error is set to TerminatedByShutdown.
		// Runs that are already TerminatedByShutdown are matched too and are simply rewritten with
		// the same value.
		int rowCount = jdbcTemplate.update(
				"update model_group_run set run_status_cd=? where run_status_cd not in (?,?)",
				ModelGroupRun.Status.TerminatedByShutdown.name(),
				ModelGroupRun.Status.Completed.name(),
				ModelGroupRun.Status.Error.name()
				
		);
		if (rowCount > 0) {
			log.debug("Changed status of " + rowCount 
            	+ " model group runs to ERROR because they were running when mid-tier last terminated.");
		}
		
		// Only rows still marked Executing are changed here, so report runs that finished keep
		// their recorded status.
		rowCount = jdbcTemplate.update(
				"update out_gen_history set report_status_cd=? where report_status_cd = ?",
				JobStatus.Error.getCode(),
				JobStatus.Executing.getCode()
				
		);
		if (rowCount > 0) {
			log.debug("Changed status of " + rowCount 
            	+ " report runs to ERROR because they were running when mid-tier last terminated.");
		}
		
		// Process orchestration script runs get the same treatment: only Executing rows become
		// Error.
		rowCount = jdbcTemplate.update(
				"update process_node set script_run_status_cd=? where script_run_status_cd = ?",
				JobStatus.Error.getCode(),
				JobStatus.Executing.getCode()
				
		);
		if (rowCount > 0) {
			log.debug("Changed status of " + rowCount 
            	+ " process orchestration script runs to ERROR because they were running when mid-tier last terminated.");
		}
		
	}
}

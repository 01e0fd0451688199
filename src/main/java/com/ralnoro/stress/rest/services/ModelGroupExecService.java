package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.util.Utils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the runs of model groups and scripts in model_group_run; a run's parameter overrides are
 * in model_group_business_assumptn and its output files in model_group_run_output_file.
 */
public class ModelGroupExecService extends BaseService implements IModelGroupExecService {
	private static final Log log = LogFactory.getLog(ModelGroupExecService.class);

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public ModelGroupExecService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	@Transactional
	public void deleteRunsForProjects(List<Integer> projectKeys) {
		String runKeys = "select model_group_run_sk from model_group_run where " + Utils.toLists("project_definition_sk", projectKeys);
		jdbcTemplate.update("delete from model_group_business_assumptn where model_group_run_sk in (" + runKeys + ")");
		jdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk in (" + runKeys + ")");
		int count = jdbcTemplate.update("delete from model_group_run where " + Utils.toLists("project_definition_sk", projectKeys));
		log.debug("Deleted " + count + " runs of projects " + projectKeys);
	}
}

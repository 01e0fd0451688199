/*
 * Lists and runs stress-testing models: model metadata and code come from an inventory REST
 * service, while run status, mappings and scenario data live in the database reached through
 * jdbcTemplate. The five-argument runModels drops models already Running or Scheduled and replaces
 * their model_run rows with Scheduled ones. It then starts a thread whose ModelRunnable calls the
 * eight-argument runModels on the "modelService" bean. That method walks line-item mappings per
 * model and builds SAS input datasets through IdsQueryBuilder. It submits macro code through
 * SASCodeExecutorCapture, writes forecasts back with SQL, records status and log in model_run, and
 * finally asks dataEngine to roll up the touched hierarchies.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedSasCodeExecutor;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.StressBatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ModelRun;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.engine.IDataEngine;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.ModelRunMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.AppSpringContext;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ModelService extends BaseService implements IModelService {
	/**
	 * Public key passed to urlGenerator to find the root external URL of the inventory service
	 * that getMELRestUrl builds on.
	 */
	public static final String MODEL_EXE_LIBRARY_MID_TIER = "Risk Mod Exec Lib Mid-Tier";
	private static final String MODEL_INVENTORY_REST = "/models";
	private static final String MODEL_INVENTORY_CUSTOM_ATTRS = "fields=customAttributes";
    /**
     * Query string for listing: custom attributes plus a formCd filter of the five ModelFormType
     * values joined with "|".
     */
    private static final String MODEL_INVENTORY_LIST_PARAMS = MODEL_INVENTORY_CUSTOM_ATTRS + "&formCd="+
    		ModelFormType.linear + "|" + ModelFormType.timeSeries + "|" + ModelFormType.logit + "|" +
    		ModelFormType.fractionalLogit + "|" + ModelFormType.external;
    /**
     * Settings property that can override the inventory API path; when it is absent,
     * MODEL_INVENTORY_REST is used.
     */
    public static final String MODEL_INVENTORY_API_PROPERTY = "modelInventoryAPI";
    private static final String MODEL_INVENTORY_IMPORT_LOCATIONS_REST = "/imports";
    /**
     * Ends with "baseDir=" so loadModels can append the directory as the parameter value.
     */
    private static final String MODEL_INVENTORY_LOAD_MODELS_REST = "/load?baseDir=";

	private static final Log log = LogFactory.getLog(ModelService.class);

	/**
	 * Built in the constructor over the same dataSource that later supplies SAS connection and
	 * libname details, so SQL and SAS reach the same database.
	 */
	private JdbcTemplate jdbcTemplate;
	private WorkspaceServiceBasedSasCodeExecutor sasCodeExecutor;
	private AtomikosNonXADataSourceBean dataSource;
	private JdbcUtil jdbcUtil;
	private ConfigurationServiceInterface configurationService;
	private IConfigService configService;
	private IDataEngine dataEngine;
	private UrlGeneratorInterface urlGenerator;

	@Autowired
	public ModelService(AtomikosNonXADataSourceBean dataSource, WorkspaceServiceBasedSasCodeExecutor sasCodeExecutor,
			JdbcUtil jdbcUtil, ConfigurationServiceInterface configurationService, IConfigService configService,
			IDataEngine dataEngine,	UrlGeneratorInterface urlGenerator) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.sasCodeExecutor = sasCodeExecutor;
		this.jdbcUtil = jdbcUtil;
		this.configurationService = configurationService;
		this.configService = configService;
		this.dataEngine = dataEngine;
		this.urlGenerator = urlGenerator;
	}
    /**
     * Rebuilds the base URL on every call from the root URL, "/rest" and the API path read from
     * settings, so a changed setting takes effect without restart. With no override, a root R
     * gives R + "/rest/models".
     */
    private String getMELRestUrl() {
       	String url = urlGenerator.getRootExternalUrl(MODEL_EXE_LIBRARY_MID_TIER);
    	Properties properties = configurationService.getSettings("Stress Test Wkbh Svr Cfg");
		String api = properties.getProperty(MODEL_INVENTORY_API_PROPERTY, MODEL_INVENTORY_REST);
		url += "/rest" + api;
    	return url;
    }
	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<StressModelRep> listInventoryModels() throws Exception {
		log.debug("listInventoryModels");
		List<StressModelRep> inventoryModels = null;
        ResponseEntity<String> resp = getTemplate().getForEntity(getMELRestUrl()+"?"+MODEL_INVENTORY_LIST_PARAMS, String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        ResourceCollection<StressModelRep> inventoryModelsCollection = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<StressModelRep>>() {});
        inventoryModels = inventoryModelsCollection.getItems();
        // keep only models that run as SAS models or SAS scripts
        Iterator<StressModelRep> it = inventoryModels.iterator();
    	// A single Model serves as a wrapper that derives the execution type of each
    	// representation in turn; it is never returned.
    	Model m = new Model();
        while (it.hasNext()) {
        	StressModelRep modelRep = it.next();
        	m.setModelRep(modelRep);
			ExecutionType execType = m.getExecutionType();
			if (execType != ExecutionType.sasModel && execType != ExecutionType.sasScript) {
				// Removing through the iterator keeps the loop valid while the list shrinks.
				it.remove();
			}
        }
		log.debug("Got " + inventoryModels.size() + " models from inventory");
		return inventoryModels;
	}	

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public List<Model> listModels(int projectKey) throws Exception {
		log.debug("listModels(" + projectKey + ")");

		final String sql =
				"select distinct mhm.model_fk from MODEL_HIERARCHY_MAPPING mhm "
						+ " join SHEET_TEMPLATE_AXIS st on mhm.hierarchy_definition_sk = st.hierarchy_definition_sk "
						+ "join SHEET_DEFINITION s on s.project_definition_sk = " + projectKey + " and st.sheet_template_sk = s.sheet_template_sk";
		// Collected into a set because the helper below calls contains once per inventory model.
		Set<Integer> modelKeys = new HashSet<>();
		for (Integer modelKey : jdbcTemplate.queryForList(sql, Integer.class)) {
			modelKeys.add(modelKey);
		}

		List<Model> models = listModels(projectKey, modelKeys);

		log.debug("Got " + models.size() + " models");
		return models;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public Model getModel(int projectKey, int modelKey) throws Exception {
		log.debug("getModel(" + projectKey + "," + modelKey + ")");
		Model model = getModelWithoutCode(modelKey);

		model.setModelCode(getModelCode(model));

		List<ModelRun> modelRun = jdbcTemplate.query("select * from MODEL_RUN where project_definition_sk = " +
				projectKey + " and MODEL_FK = " + modelKey, new ModelRunMapper());
		// Only the first row is used; the five-argument runModels deletes a model's rows for the
		// project before inserting one, so there is normally at most one.
		if (modelRun.size() > 0) model.setModelRun(modelRun.get(0));

		if (model.getExecutionType() == ExecutionType.sasModel) {
			// A sasModel always forecasts one variable named VALUE, matching the "solve VALUE"
			// step and the "value" column read back in runModels.
			model.getModelRep().setOutputVars(Arrays.asList("VALUE"));
		} else if (model.getExecutionType() == ExecutionType.sasScript) {
			// Output variables are the line item keys mapped to this model
			List<String> keys = jdbcTemplate.queryForList("select li_key from model_hierarchy_mapping where model_fk = " +
					model.getModelRep().getId(), String.class);

			// For scripts the output variables are the mapped line item keys; runModels reads each
			// key as a column of the script's output dataset.
			model.getModelRep().setOutputVars(keys);

			// Input root variables are the variables with scenario values in this project
			List<String> inputRootVars = jdbcTemplate.queryForList(
					"select v.variable_nm from variable_definition v where variable_definition_sk in " +
							" (select distinct(variable_definition_sk) from scenario_value sv, scenario_definition s " +
							" where sv.scenario_definition_sk=s.scenario_definition_sk and s.project_definition_sk=?)"
							, String.class, projectKey);

			// These names drive the scenario and history data checks and the input dataset queries
			// in runModels.
			for (String varName : inputRootVars) {
				model.getModelCode().getRootVarNames().add(varName);
			}
		}
		return model;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public ModelCodeRep getModelCode(int modelKey) throws Exception {
		Model model = getModelWithoutCode(modelKey);
		return getModelCode(model);
	}

	/**
	 * Fetches one inventory record with custom attributes and wraps it in a Model; the code is not
	 * loaded here.
	 */
	private  Model getModelWithoutCode(int modelKey) throws Exception {
        ResponseEntity<String> resp  = getTemplate().getForEntity(getMELRestUrl()+"/"+modelKey+"?"+MODEL_INVENTORY_CUSTOM_ATTRS, String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        StressModelRep modelRep = objectMapper.readValue(resp.getBody(), new TypeReference<StressModelRep>() {});
        Model model = new Model();
        model.setModelRep(modelRep);
		return model;
	}

    /**
     * SAS models get their code from the inventory's "/code" endpoint. Other types get a
     * representation built from the model metadata, with code read from the file named by the
     * codeLocation attribute after it is copied from the server tier to the mid tier.
     */
    private ModelCodeRep getModelCode(Model model) throws Exception {
    	if(model.getExecutionType() == ExecutionType.sasModel) {
    		return getModelCodeFromMEL(model.getId());
    	}
        ModelCodeRep modelCode = new ModelCodeRep();
        modelCode.setId(model.getId());
        modelCode.setName(model.getModelRep().getName());
        modelCode.setDescription(model.getModelRep().getDescription());
        modelCode.setInterval(model.getModelRep().getDateInterval());

        String codeLocation = model.getAttrValue(Model.ModelAttribute.codeLocation);
        // With no code location the representation is returned without code.
        if (codeLocation != null && codeLocation.length() > 0) {
            File file = new File(codeLocation);
    		ServerFileAccessor accessor = new ServerFileAccessor(file.getParent());
    		file = accessor.copyServerTierFileToMidTier(file.getName());
            // The "\\A" delimiter makes the whole file one token, so next() returns the full file
            // text; an empty file has no token and next() throws.
            String code = new Scanner(file).useDelimiter("\\A").next();
            modelCode.setCode(code);
        }
        return modelCode;
    }
    private ModelCodeRep getModelCodeFromMEL(int modelKey) throws Exception {
        // Inventory endpoint for the code of one model, parsed straight into a ModelCodeRep.
        ResponseEntity<String> resp  = getTemplate().getForEntity(getMELRestUrl()+"/"+modelKey+"/code", String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        ModelCodeRep modelCode = objectMapper.readValue(resp.getBody(), new TypeReference<ModelCodeRep>() {});
        return modelCode;
    }

	/**
	 * An empty key collection returns an empty list without any query. Otherwise run records are
	 * mapped by ModelRun.getKey and matched to inventory models by id. Keys absent from the
	 * filtered inventory list yield no Model.
	 */
	private List<Model> listModels(int projectKey, Collection<Integer> modelKeys) throws Exception {
		List<Model> models = new ArrayList<>();
		if (modelKeys.size() > 0) {

			Map<Integer,ModelRun> modelRunMap = new HashMap<>();
			List<ModelRun> modelRuns = jdbcTemplate.query("select * from MODEL_RUN where project_definition_sk = " +
					projectKey + " and MODEL_FK in " + JdbcUtil.toList(modelKeys, JdbcUtil.VM.Parens), new
					ModelRunMapper());
			for (ModelRun mr : modelRuns) {
				modelRunMap.put(mr.getKey(), mr);
			}
	        for (StressModelRep modelRep : listInventoryModels()) {
	            if (modelKeys.contains(modelRep.getId())) {
	            	Model m = new Model();
	            	m.setModelRep(modelRep);
	            	ModelRun mr = modelRunMap.get(modelRep.getId());
	            	if (mr != null) m.setModelRun(mr);
	            	models.add(m);
	            }
	        }

		}
		return models;
	}

	@Override
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRED)
	public void runModels(int projectKey, List<Integer> modelKeys, List<Entity> entities, List<Scenario> scenarios) throws Exception {
		List<Integer> runningKeys = jdbcTemplate.queryForList("select mr.model_fk" +
				" from model_run mr" +
				" where mr.model_fk in " + JdbcUtil.toList(modelKeys, JdbcUtil.VM.Parens) +
				" and project_definition_sk = " + projectKey +
				" and (mr.run_status in (" + ModelStatus.Running._dbValue + "," + ModelStatus.Scheduled._dbValue + "))", Integer.class);
		// Integer elements make this call remove(Object), removing the matching key value rather
		// than a position.
		for (Integer key : runningKeys) modelKeys.remove(key);
		if (modelKeys.size() > 0) {
			int iterationKey = configService.getCurrentProjectIteration(projectKey).getIterationKey();

			// Old run rows are deleted before the inserts so each remaining model ends up with
			// exactly one Scheduled row for this project.
			jdbcTemplate.update("delete from model_run where model_fk in " + JdbcUtil.toList(modelKeys, JdbcUtil.VM.Parens) +
					" and project_definition_sk = " + projectKey);

			String[] sqls = new String[modelKeys.size()];
			for (int i = 0; i < modelKeys.size(); i++) {
				// Single quotes in the user's display name are doubled to form a valid SQL
				// literal; String.valueOf turns a null name into the text "null".
				sqls[i] = "insert into model_run (model_fk, project_definition_sk, iteration_sk, run_dttm, run_user, run_status)" +
						" values (" + modelKeys.get(i) + "," + projectKey + "," + iterationKey + "," + "CURRENT_TIMESTAMP," + "'" + String.valueOf(RiskSessionHolder.getSession()
						.getUser().getDisplayName()).replace("'", "''") + "'," + ModelStatus.Scheduled._dbValue + ")";
			}
			jdbcTemplate.batchUpdate(sqls);

            // Session, authentication and base URL are captured now because the worker thread
            // would not otherwise see them; it sets them again on its own thread before running.
            ModelRunnable run = new ModelRunnable(projectKey, modelKeys, entities, scenarios, iterationKey, RiskSessionHolder.getSession(), SecurityContextHolder.getContext().getAuthentication(), ApplicationBaseUrl.getUrl());
            new Thread(run).start();
		}
	}

    /**
     * Carries everything the background run needs and hands it to the eight-argument runModels on
     * another thread.
     */
    private static class ModelRunnable implements Runnable {
    	private int projectKey;
    	private List<Integer> modelKeys;
    	private List<Entity> entities;
    	private List<Scenario> scenarios;
    	private int iterationKey;
    	private RiskSession session;
    	private Authentication auth;
    	private String baseUrl;
    	public ModelRunnable(int projectKey, List<Integer> modelKeys, List<Entity> entities, List<Scenario> scenarios, int iterationKey, RiskSession session, Authentication auth, String baseUrl ) {
    		this.projectKey = projectKey;
    		this.modelKeys = modelKeys;
    		this.entities = entities;
    		this.scenarios = scenarios;
    		this.iterationKey = iterationKey;
    		this.session = session;
    		this.auth = auth;
    		this.baseUrl = baseUrl;
    	}
        @Override
        public void run() {

            // Obtained from the Spring context by bean name because this static nested class holds
            // no reference to the enclosing service.
            IModelService modelService = (IModelService)AppSpringContext.getApplicationContext().getBean("modelService");
	        modelService.runModels(projectKey, modelKeys, entities, scenarios, iterationKey, session, auth, baseUrl);

        }
    }

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public void runModels(int projectKey, List<Integer> modelKeys, List<Entity> entities, List<Scenario> scenarios, int iterationKey, RiskSession session, Authentication auth, String baseUrl) {
		try {
			Set<Integer> hierarchyKeys = new HashSet<>();
			Set<Integer> historyHierarchyKeys = new HashSet<>();
			// One row per mapped line item of each requested model on this project's sheets.
			// Ordering by model keeps a model's rows adjacent, which the grouping logic of the
			// main loop depends on.
			String sql = new StringBuilder()
					.append("select mhm.LI_KEY, mhm.hierarchy_definition_sk, mhm.model_fk, p.project_nm")
					.append(" from SHEET_TEMPLATE_AXIS st")
					.append(" join SHEET_DEFINITION s on s.sheet_template_sk = st.sheet_template_sk")
					.append(" join MODEL_HIERARCHY_MAPPING mhm on mhm.hierarchy_definition_sk = st.hierarchy_definition_sk and mhm.MODEL_FK in ").append(JdbcUtil.toList(modelKeys, JdbcUtil.VM.Parens))
					.append(" join PROJECT_DEFINITION p on p.project_definition_sk = s.project_definition_sk")
					.append(" where s.project_definition_sk = ?")
					.append(" order by mhm.model_fk, mhm.hierarchy_definition_sk")
					.toString();

			List<ModelRunInfo> modelRunInfos = jdbcTemplate.query(sql, new ModelRunInfoMapper(), projectKey);

			//updating first modelKey to show we're running
			jdbcTemplate.update("update model_run set run_status = " + ModelStatus.Running._dbValue +" where project_definition_sk = " +
					projectKey + " and model_fk = " + modelRunInfos.get(0).modelKey);

            // Restores on this worker thread the session and authentication captured by the
            // scheduling call.
            RiskSessionHolder.setSession(session);
            SecurityContextHolder.getContext().setAuthentication(auth);


			// Matches "ERROR" with an optional colon at the start of a log line; it decides
			// whether a scenario's results get loaded.
			Pattern errorPattern = Pattern.compile("\nERROR:?");

			SASCodeExecutorCapture sasCodeExecutorCapture = new SASCodeExecutorCapture(sasCodeExecutor, RiskSessionHolder.getSession());

			ApplicationBaseUrl.setUrl(baseUrl);

			// Assigns the SAS library "pg" to the application schema; later steps read and write
			// pg.project_definition, pg.line_item_scenario and pg.time_period through it.
			String libnameDefinition = JdbcHelper.getLibnameDefinitionToAccess(dataSource, jdbcUtil.getSchemaName());
			sasCodeExecutorCapture.execute("libname pg " + libnameDefinition + ";");
			// Total configured entities, used below to decide which entities a model runs for.
			int entityCount = configService.listEntities().size();

			ObjectMapper objectMapper = new ObjectMapper();

			// Line items gathered for the current model run; cleared only at wrap-up.
			List<ModelRunInfo> combinedModelRunInfos = new ArrayList<>();
			// Caches each model so getModel, with its REST and SQL calls, runs once per model key.
			Map<Integer, Model> runModels = new HashMap<>();
			ModelStatus modelRunStatus = ModelStatus.Completed;

			// Example rows (7,L1),(7,L2),(9,L3) with model 7 a sasScript: at idx 0 the next row is
			// also model 7, so it continues; at idx 1 the script runs once for [L1,L2] and wraps
			// up; model 9 then runs for [L3]. For a sasModel each row runs, but wrap-up waits for
			// its last row.
			for (int idx = 0; idx < modelRunInfos.size(); idx++) {
				ModelRunInfo modelRunInfo = modelRunInfos.get(idx);
				combinedModelRunInfos.add(modelRunInfo);

				Model m = runModels.get(modelRunInfo.modelKey);
				if (m == null) {
					m = getModel(projectKey, modelRunInfo.modelKey);
					runModels.put(modelRunInfo.modelKey, m);
				}
				ExecutionType execType = m.getExecutionType();

				boolean wrapUpAtEnd = true;
				if (idx+1 < modelRunInfos.size()) {
					ModelRunInfo nextMRI = modelRunInfos.get(idx+1);
					if (nextMRI.modelKey == modelRunInfo.modelKey) {
						if (execType == ExecutionType.sasScript) {
							continue;
						} else {
							// Further rows of this model follow, so status and log are written
							// only after the last one, and the collected line items are kept.
							wrapUpAtEnd = false;
						}
					}
				}
				ModelRunInfo prevMRI = idx == 0 ? null : modelRunInfos.get(idx-1);
				// A fresh capture and Running update start on the first row, on each script run
				// and whenever the model changes; the status is reset to Completed until a
				// scenario fails.
				if (prevMRI == null || execType == ExecutionType.sasScript || prevMRI.modelKey != modelRunInfo.modelKey) {
					sasCodeExecutorCapture.startModel();

					jdbcTemplate.update("update model_run set run_status = " + ModelStatus.Running._dbValue + "," +
							"model_version = '" + m.getAttrValue(Model.ModelAttribute.version) + "'" +
							" where model_fk = " + modelRunInfo.modelKey +
							" and project_definition_sk = " + projectKey);

					modelRunStatus = ModelStatus.Completed;
				}

				String period_type_cd = m.getInterval();
				// The model interval becomes a quoted, trimmed, upper-case SQL literal, for
				// example " quarter " becomes "'QUARTER'". An empty or null interval leaves null
				// for the scenario loop to fill.
				period_type_cd = period_type_cd != null && period_type_cd.length() > 0 ? "'" + m.getInterval().trim().toUpperCase() + "'" : null;

				// scenario name mapped to input dataset name
				Map<String,String> inputDataSetNames = new HashMap<>();

				for (Scenario scenario : scenarios) {
					// Only the first scenario can supply the period type, since the value is
					// non-null afterwards.
					if(period_type_cd == null) period_type_cd = "'" + scenario.getPeriodType() + "'";
					String inputDataSetName = Utils.validName(scenario.getName().toLowerCase(), 27);
					// On a name clash the last character is replaced by 'a', then 'b' and so on
					// until unique: if "base" is taken, "basa" is tried, then "basb".
					for (char c = 'a'; inputDataSetNames.values().contains(inputDataSetName); c++) {
						inputDataSetName = new StringBuilder().append(inputDataSetName.substring(0,inputDataSetName.length()-1)).append(c).toString();
					}
					// Keyed by the original scenario name so the run loop below can find the
					// dataset built for each scenario.
					inputDataSetNames.put(scenario.getName(), inputDataSetName);

					// Make sure all inputs have values
					sql = new StringBuilder()
							.append("select v.variable_nm from scenario_value sv")
							.append(" join variable_definition v on v.variable_definition_sk = sv.variable_definition_sk" +
									" and v.variable_nm in ").append(JdbcUtil.toList(m.getModelCode().getRootVarNames(), JdbcUtil.VM.Parens, JdbcUtil.VM.Quote))
							.append(" join scenario_definition s on s.scenario_definition_sk = sv.scenario_definition_sk")
							.append(" join time_period tp on tp.period_type_cd = s.period_type_cd and tp.period_id = sv.period_id")
							.append(" where s.scenario_definition_sk = ").append(scenario.getScenarioKey())
							.append(" group by v.variable_nm")
							.toString();

					List<String> varsWithData = jdbcTemplate.queryForList(sql, String.class);
					if (varsWithData.size() != m.getModelCode().getRootVarNames().size()) {
						for (String varName : m.getModelCode().getRootVarNames()) {
							if (!varsWithData.contains(varName)) {
								sasCodeExecutorCapture.addToLog(I18NResolver.getText(
										"services.model.running.no.future.data.fmt.txt", varName, scenario.getName(),
										inputDataSetName), true);
							}
						}
					}

					// Only the body of a CTE; IdsQueryBuilder prefixes the variable name, appends
					// the variable-name filter and closes the parenthesis.
					sql = new StringBuilder()
							.append(" as (select scenario_value as value, tp.start_dt\n")
							.append(" from scenario_value sv, variable_definition v, time_period tp, scenario_definition s\n")
							.append(" where sv.scenario_definition_sk = ")
									.append(scenario.getScenarioKey())
									.append("\n")
							.append(" and v.variable_definition_sk = sv.variable_definition_sk\n")
							.append(" and sv.scenario_definition_sk = s.scenario_definition_sk\n")
							.append(" and s.period_type_cd = tp.period_type_cd")
							.append(" and sv.period_id = tp.period_id")
							.toString();

					// Produces work.<inputDataSetName> with one column per variable that has data,
					// plus a date column.
					generateInputDataSet(varsWithData, sql, inputDataSetName, null, null, " order by date asc", sasCodeExecutorCapture);

				}

				// Builds work.line_items through a pass-through postgres connection, with one
				// union branch per collected line item.
				String code = new StringBuilder()
						.append("proc sql noerrorstop; connect to postgres as x1 (").append(JdbcHelper.getConnectionInfo(dataSource)).append(");\n")
						.append("create table work.line_items as select * from connection to x1 (\n")
						.toString();

				code += "set search_path to " + jdbcUtil.getSchemaName() + ";\n";

				boolean addUnion = false;
				for (ModelRunInfo mri : combinedModelRunInfos) {
					if (addUnion)
						code += "union\n"; //using "union" (without "all") to make sure we don't have duplicate line item keys
					else
						addUnion = true;
					code += "select hli.li_key, h.hierarchy_nm, hli.level_1, hli.level_2, hli.level_3, hli.level_4, hli.level_5,\n" +
							" coalesce(level_5, coalesce(level_4, coalesce(level_3, coalesce(level_2, level_1)))) as leaf_level" +
							" from hierarchy_line_item hli, hierarchy_definition h\n" +
							" where hli.li_Key='" + mri.liKey + "' and hli.hierarchy_definition_sk = " +
							mri.hierarchyKey + " and hli.hierarchy_definition_sk = h.hierarchy_definition_sk\n";
				}
				code += ");\ndisconnect from x1; quit;";
				sasCodeExecutorCapture.execute(code);

				/*
				 * Run model with each scenario and save results
				 */

				for (Entity entity : entities) {
					// When more than one entity is configured, only entities with a non-zero
					// parent id are run; with zero or one entity every listed entity runs.
					if (entityCount <= 1 || entity.getParentId() != 0) {
						sasCodeExecutorCapture.addToLogBoxed("Running model=" + m.getModelRep().getName() +
										", scenario=" + JdbcUtil.toList(scenarios, "Name", JdbcUtil.VM.Parens, JdbcUtil.VM.Quote) +
										", project=" + modelRunInfo.projectName +
										", liKey=" + JdbcUtil.toList(combinedModelRunInfos, "LiKey", JdbcUtil.VM.Parens, JdbcUtil.VM.Quote) +
										", entity=" + entity.getName(),
								true);

						// Puts the project's as-of date into the AS_OF_DT macro variable, which
						// the model macro and the result-loading SQL use as the split between
						// history and forecast.
						sasCodeExecutorCapture.execute("proc sql noprint; select as_of_dt into :AS_OF_DT from pg.project_definition where project_definition_sk = " +
								projectKey + "; quit;\n");

						String submitStr = "";

						// With the history flag set to "y" in any case, no history dataset is
						// built here, and the model output is also written to line_item_history.
						boolean loadHistory = m.getAttrValue(Model.ModelAttribute.loadHistoryFlag).equalsIgnoreCase("y");
						// Builds work.history from variable history plus each collected line
						// item's history for this entity and period type.
						if (!loadHistory) {

							/*
							 * Create the incoming hist dataset we will pass to run the model
							 */

							sql = new StringBuilder()
									.append("select v.variable_nm from variable_history vh")
									.append(" join variable_definition v on v.variable_definition_sk = vh.variable_definition_sk" +
											" and v.variable_nm in ").append(JdbcUtil.toList(m.getModelCode().getRootVarNames(), JdbcUtil.VM.Parens, JdbcUtil.VM.Quote))
									.append(" join time_period tp on tp.period_type_cd = ").append(period_type_cd).append(" and tp.period_id = vh.period_id")
									.append(" group by v.variable_nm")
									.toString();

							// Root variables with any history for the period type; missing ones
							// are logged, and only these become history columns.
							List<String> varsWithData = jdbcTemplate.queryForList(sql, String.class);
							if (varsWithData.size() != m.getModelCode().getRootVarNames().size()) {
								for (String varName : m.getModelCode().getRootVarNames()) {
									if (!varsWithData.contains(varName)) {
										sasCodeExecutorCapture.addToLog(I18NResolver.getText(
												"services.model.running.no.history.data.fmt.txt", varName, "history"),
												true);
									}
								}
							}

							sql =
									" as (select historic_value as value, tp.start_dt\n" +
											" from variable_history vh, variable_definition v, time_period tp\n" +
											" where v.variable_definition_sk = vh.variable_definition_sk\n" +
											" and vh.period_id = tp.period_id\n" +
											" and tp.period_type_cd = " + period_type_cd + "\n";

							// The %LIKEY% placeholder is replaced per line item in
							// generateInputDataSet; these CTEs join on date without a
							// variable-name filter.
							String modelVarSql =
									" as (select measure_val as value, tp.start_dt\n" +
											" from line_item_history lih, time_period tp\n" +
											" where lih.li_key = '%LIKEY%'\n" +
											" and lih.period_id = tp.period_id\n" +
											" and tp.period_type_cd = " + period_type_cd + "\n" +
											" and lih.entity_definition_sk = " + entity.getId() + "\n" +
											" and lih.hierarchy_definition_sk in " + JdbcUtil.toList(combinedModelRunInfos, "HierarchyKey", JdbcUtil.VM.Parens);

							generateInputDataSet(varsWithData, sql, "history", combinedModelRunInfos, modelVarSql, " order by date asc", sasCodeExecutorCapture);
						}

						// A sasModel's code runs inside proc model over history followed by
						// scenario data. Rows with a null value dated before the as-of date are
						// deleted first, and VALUE is solved as a forecast into the output
						// dataset.
						if (execType == ExecutionType.sasModel) {
							submitStr = new StringBuilder()
									.append("%macro runmodel(_entityName, _forecastStartDate, _inputData, _historyData, _outputData);\n")
									.append("data hist_plus_scen;\n")
									.append("set &_historyData ").append("&_inputData;\n")
									.append("id = _N_;\n")
									.append("rename id=_N_;\n")
									.append("run;\n")
									.append("proc sql noprint; delete from hist_plus_scen where value is null and date < \"&AS_OF_DT\"d; quit;\n")
									.append("proc model data=hist_plus_scen noprint;\n")
									.append(m.getModelCode().getCode())
									.append("solve VALUE / forecast out=&_outputData;\n")
									.append("id date;\n")
									.append("run; quit;\n")
									.append("%mend;")
									.toString();
						} else if (execType == ExecutionType.sasScript) {
							// A script's code becomes the macro body as is, receiving the same
							// five parameters.
							submitStr = new StringBuilder()
									.append("%macro runmodel(_entityName, _forecastStartDate, _inputData, _historyData, _outputData);\n")
									.append(m.getModelCode().getCode()).append("\n")
									.append("%mend;")
									.toString();
						} else {
							// only SAS models and SAS scripts can be run
							break;
						}
						// The macro is compiled once per entity and called once per scenario
						// below.
						sasCodeExecutorCapture.execute(submitStr, true);

						/*
						 * Run the model
						 */

						for (Scenario scenario : scenarios) {
							sasCodeExecutorCapture.addToLogBoxed("Running scenario = " + scenario.getName(), true);

							String inputDataSetName = inputDataSetNames.get(scenario.getName());
							String outputName = inputDataSetName + "_fcst";

							// Scenario and entity names go through symputx with escaped literals
							// and come back masked with %superq and %bquote, so quotes or special
							// characters in names do not break the macro call.
							submitStr = new StringBuilder()
									.append("data _null_;\n")
									.append("call symputx('_scenario_name', ").append(sasStringLiteral(scenario.getName())).append(", 'G');\n")
									.append("call symputx('_entity_name', ").append(sasStringLiteral(entity.getName())).append(", 'G');\n")
									.append("run;\n")
									.append("%runmodel(%bquote(%superq(_entity_name)), \"&AS_OF_DT\"d, ")
									.append("work.").append(inputDataSetName)
									.append(", work.history, ")
									.append(outputName).append(");")
									.toString();
							String saslog = sasCodeExecutorCapture.execute(submitStr, true);
							// Results load only when this scenario's log has no ERROR line;
							// otherwise the model's final status becomes Error.
							if (!errorPattern.matcher(saslog).find()) {
								//No errors so far, lets load the results
								submitStr = "proc sql noprint;\n";
								// Each line item's hierarchy is recorded for the later rollup, and
								// its old forecast rows after the as-of date, sheet values and
								// comments for this entity, scenario and iteration are deleted
								// before the insert.
								for (ModelRunInfo mri : combinedModelRunInfos) {
									hierarchyKeys.add(mri.hierarchyKey);
									if (loadHistory)
										historyHierarchyKeys.add(mri.hierarchyKey);

									submitStr = new StringBuilder()
											.append(submitStr)
											.append("delete from pg.line_item_scenario\n")
											.append(" where li_key = '").append(mri.liKey).append("'\n")
											.append(" and iteration_sk = ").append(iterationKey).append("\n")
											.append(" and entity_definition_sk = ").append(entity.getId()).append("\n")
											.append(" and hierarchy_definition_sk = ").append(mri.hierarchyKey).append("\n")
											.append(" and scenario_definition_sk = ").append(scenario.getScenarioKey()).append("\n")
											.append(" and period_id in (select tp.period_id\n")
											.append(" from pg.time_period tp\n")
											.append(" where start_dt > \"&as_of_dt\"d\n")
											.append(" and period_type_cd = ").append(period_type_cd).append(");\n")
											.toString();

									submitStr = new StringBuilder()
											.append(submitStr)
											.append("delete from pg.sheet_cell_value\n")
											.append(" where li_key = '").append(mri.liKey).append("'\n")
											.append(" and entity_definition_sk = ").append(entity.getId()).append("\n")
											.append(" and scenario_definition_sk = ").append(scenario.getScenarioKey()).append("\n")
											.append(" and iteration_sk = ").append(iterationKey).append(";\n")
											.toString();

									submitStr = new StringBuilder()
											.append(submitStr)
											.append("delete from pg.sheet_comment\n")
											.append(" where li_key = '").append(mri.liKey).append("'\n")
											.append(" and entity_definition_sk = ").append(entity.getId()).append("\n")
											.append(" and scenario_definition_sk = ").append(scenario.getScenarioKey()).append("\n")
											.append(" and iteration_sk = ").append(iterationKey).append(";\n")
											.toString();

									if (loadHistory) {
										submitStr = new StringBuilder()
												.append(submitStr)
												.append("delete from pg.line_item_history\n")
												.append(" where li_key = '").append(mri.liKey).append("'\n")
												.append(" and entity_definition_sk = ").append(entity.getId()).append("\n")
												.append(" and hierarchy_definition_sk = ").append(mri.hierarchyKey).append("\n")
												.append(" and period_id in (select tp.period_id\n")
												.append(" from pg.time_period tp\n")
												.append(" where start_dt <= \"&as_of_dt\"d\n")
												.append(" and period_type_cd = ").append(period_type_cd).append(");\n")
												.toString();

									}

									// A sasModel writes its forecast to column "value"; a script
									// writes one column per line item, named by the line item key.
									String fcstValueCol = execType == ExecutionType.sasModel ? "value" : mri.liKey;

									submitStr = new StringBuilder()
											.append(submitStr)
											.append(" insert into pg.line_item_scenario (entity_definition_sk, hierarchy_definition_sk, li_key, iteration_sk, scenario_definition_sk, period_id, measure_val)\n")
											.append(" select ").append(entity.getId()).append(", ").append(mri.hierarchyKey).append(", '").append(mri.liKey).append("', ")
											.append(iterationKey).append(", ").append(scenario.getScenarioKey()).append(", TP.period_id, FCST.").append(fcstValueCol).append("\n")
											.append(" from WORK.").append(outputName).append(" FCST\n")
											.append(" join PG.TIME_PERIOD TP on TP.start_dt <= FCST.date and TP.end_dt >= FCST.DATE and TP.START_DT > \"&AS_OF_DT\"d")
											.append(" and period_type_cd = ").append(period_type_cd).append(";\n")
											.toString();
									if (loadHistory) {
										submitStr = new StringBuilder()
												.append(submitStr)
												.append(" insert into pg.line_item_history (entity_definition_sk, hierarchy_definition_sk, li_key, period_id, measure_val)\n")
												.append(" select ").append(entity.getId()).append(", ").append(mri.hierarchyKey).append(", '").append(mri.liKey).append("',")
												.append(" TP.period_id, FCST.").append(fcstValueCol).append("\n")
												.append(" from WORK.").append(outputName).append(" FCST\n")
												.append(" join PG.TIME_PERIOD TP on TP.start_dt <= FCST.date and TP.end_dt >= FCST.DATE and TP.START_DT <= \"&AS_OF_DT\"d")
												.append(" and period_type_cd = ").append(period_type_cd).append(";\n")
												.toString();

									}
								}
								submitStr += "quit;";
								sasCodeExecutorCapture.execute(submitStr);
							} else {
								modelRunStatus = ModelStatus.Error;
							}
							// History is written with the first scenario only, so later scenarios
							// of this entity insert forecasts alone.
							loadHistory = false;
						}
					}
				}
				// Appends the model description as pretty JSON, then stores status, collected
				// errors, log and timestamp for the model.
				if (wrapUpAtEnd) {
					sasCodeExecutorCapture.addToLogBoxed("Model Description", true);
					sasCodeExecutorCapture.addToLog(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(m.getModelRep()), true);

					String log = sasCodeExecutorCapture.getLog(false);
					jdbcTemplate.update("update model_run set run_status = ?, run_errors = ?, run_log = ?, run_dttm = CURRENT_TIMESTAMP" +
									" where model_fk = ? and project_definition_sk = ?"
							, new Object[]{modelRunStatus._dbValue, sasCodeExecutorCapture.getErrors(), log, modelRunInfo.modelKey, projectKey});
					// Clearing here starts the next model's line item list empty.
					combinedModelRunInfos.clear();
				}
			}
			// Rollups run once after all models, only for hierarchies that actually received
			// results.
			if (hierarchyKeys.size() > 0) {
				dataEngine.rollupEntitiesScenarioData(hierarchyKeys, iterationKey);
			}
			if (historyHierarchyKeys.size() > 0) {
				dataEngine.rollupEntitiesHistoryData(historyHierarchyKeys);
			}
		}catch (Exception e) {
			// The update targets only rows still Running or Scheduled, so models already finished
			// keep their own status and log.
			log.error(e);
			jdbcTemplate.update(
					"update model_run set run_status = ?, run_errors = ?, run_log = ?, run_dttm = CURRENT_TIMESTAMP" +
			" where run_status in (" + ModelStatus.Running._dbValue + "," + ModelStatus.Scheduled._dbValue + ")" +
					" and model_fk in " + JdbcUtil.toList(modelKeys, JdbcUtil.VM.Parens) +
					" and project_definition_sk = " + projectKey
					,ModelStatus.Error._dbValue,
					"Execution error.  Please see mid-tier log.", "Not available.");
		}
	}

	/**
	 * Wraps the SAS executor and gathers code, log and errors in two phases: common text before
	 * the first startModel, model text after it. Text is kept when the fullModelLog system
	 * property is true, when the caller passes true, or, for executed code, when its log contains
	 * an error.
	 */
	private class SASCodeExecutorCapture {
		final WorkspaceServiceBasedSasCodeExecutor sasCodeExecutor;
		final RiskSession session;
		String commonLog;
		String commonCode;
		String commonErrors;
		String modelLog;
		String modelCode;
		boolean fullModelLog;

		public SASCodeExecutorCapture(WorkspaceServiceBasedSasCodeExecutor sasCodeExecutor, RiskSession session) {
			this.sasCodeExecutor = sasCodeExecutor;
			this.session = session;
			commonCode = "";
			commonErrors = "";
			commonLog = "";
			fullModelLog = Boolean.valueOf(System.getProperty("fullModelLog", "false"));
		}
		public void startModel() {
			// Common errors are snapshotted only on the first startModel, while modelCode is still
			// null; later models reuse that snapshot.
			if (modelCode == null) commonErrors = collectErrors(commonLog);
			modelCode = "";
			modelLog = "";
		}

		public String execute(String code, boolean ...executingModel) throws Exception {
			boolean capture = fullModelLog || (executingModel.length > 0 && executingModel[0]);
			if (capture) {
				if (modelCode != null) {
					modelCode += "\n\n" + code;
				} else {
					commonCode += "\n\n" + code;
				}
			}
			// The returned log starts with two newlines, so an ERROR at the very start still
			// matches the "\nERROR" pattern.
			String log = "\n\n" + cleanUp(sasCodeExecutor.execute(session, code));
			Pattern errorPattern = Pattern.compile("\nERROR:?");
			boolean foundError = errorPattern.matcher(log).find();
			addToLog(log, capture || foundError);

			return log;
		}

		/**
		 * Concatenates common and current model log; with addCode true the captured code follows a
		 * separator line.
		 */
		public String getLog(boolean addCode) {
			String log = commonLog + modelLog;
			if (addCode) {
				log += "===================\n" + commonCode + modelCode;
			}
			return log;
		}

		/**
		 * Common errors gathered before the first model plus errors found in the current model's
		 * log.
		 */
		public String getErrors() {
			return commonErrors + collectErrors(modelLog);
		}

		/**
		 * Each "ERROR:" segment runs to the next NOTE:, WARNING:, ERROR: or the end and is
		 * flattened to one line. Example: "ERROR: bad x\n  y\nNOTE: ok" yields "ERROR: bad x y".
		 * Multiple errors are separated by newlines.
		 */
		private String collectErrors(String log) {
			String errors = "";
			for (int fromIndex = 0, foundIndex; (foundIndex = log.indexOf("ERROR:", fromIndex)) != -1; ) {
				// Starting one past the match lets both the next search and the end lookup skip
				// the ERROR just found.
				fromIndex = foundIndex+1;
				int minIndex = Integer.MAX_VALUE;
				for (int idx : new int[]{
						log.indexOf("NOTE:", fromIndex),
						log.indexOf("WARNING:", fromIndex),
						log.indexOf("ERROR:", fromIndex),
						log.length()}) {
					if (idx != -1 && idx < minIndex) minIndex = idx;
				}

				String err = log.substring(foundIndex,minIndex).trim().replaceAll("\n" ," ").replaceAll(" +", " ");
				if (errors.length() > 0) errors += "\n";
				errors += err;
			}
			return errors;
		}

		private String cleanUp (String log) {
			log = log.replaceAll("'", "''");
			log = log.replaceAll("\f", "");
			return log;
		}

		/**
		 * Appends to the model log once startModel has been called, otherwise to the common log,
		 * and only when capture applies.
		 */
		public void addToLog(String s, boolean ...forceCapture) {
			boolean capture = fullModelLog || (forceCapture.length > 0 && forceCapture[0]);
			if (capture) {
				if (modelLog != null) {
					modelLog += "\n\n" + s;
				} else {
					commonLog += "\n\n" + s;
				}
			}
		}
		public void addToLogBoxed(String s, boolean ...forceCapture) {
			if (capture(forceCapture)) {
				String line = "\n";
				int lineLen = s.length() + 6;

				line += "/*";
				for (int i = 0; i < lineLen-4; i++) {
					line += "=";
				}
				line += "*/"; line += "\n";

				addToLog(line + "/* " + s + " */" + line, forceCapture);
			}
		}
		private boolean capture(boolean ...forceCapture) {
			return fullModelLog || (forceCapture.length > 0 && forceCapture[0]);
		}
	}

	/**
	 * Builds a pass-through postgres query with one CTE per variable. Every CTE after the first is
	 * full-outer-joined on start_dt to the first one, and each CTE's value is selected as a column
	 * named after the variable.
	 */
	private static class IdsQueryBuilder {
		private String withClauses = null;
		private String selectClause = "";
		private String joinClauses = "\n";
		private String primaryWith = "";

		private JdbcUtil jdbcUtil;

		public IdsQueryBuilder(JdbcUtil jdbcUtil) {
			this.jdbcUtil = jdbcUtil;
		}

		public void add(String varName, String sql, boolean addVarNameWith) {
			// The first added variable becomes the primary CTE that supplies the join key and the
			// date column.
			if (withClauses == null) {
				withClauses = "with ";
				primaryWith = varName;
			} else {
				withClauses += ",\n";
				joinClauses += " full outer join " + varName + " on " + varName + ".start_dt = " + primaryWith + ".start_dt\n";
			}
			withClauses += varName +
					sql;
			// Restricts a generic variable CTE to rows of that variable name; line item CTEs pass
			// false because their SQL already filters by key.
			if (addVarNameWith) withClauses += " and v.variable_nm = '" + varName + "'";
			withClauses += ")";

			if (selectClause.length() > 0) selectClause += ",\n";
			selectClause += varName + ".value as " + varName;
		}
		/**
		 * Appends the date column to selectClause, so it is meant to be called once per builder;
		 * the result creates work.<tableName>.
		 */
		public String getCode(String tableName, String orderBy, AtomikosNonXADataSourceBean dataSource) {
			selectClause += ", " + primaryWith + ".start_dt as date";
			String searchPath = "set search_path to " + jdbcUtil.getSchemaName() + ";\n";
			String code = new StringBuilder()
					.append("proc sql noerrorstop; connect to postgres as x1 (").append(JdbcHelper.getConnectionInfo(dataSource)).append(");\n")
					.append("create table work.").append(tableName).append(" as select * from connection to x1 (\n")
					.append(searchPath)
					.append(withClauses)
					.append("\n")
					.append("select ").append(selectClause)
					.append(" from ").append(primaryWith)
					.append(joinClauses)
					.append(orderBy != null ? orderBy : "")
					.append(");\n")
					.append("disconnect from x1; quit;")
					.toString();
			return code;
		}
	}

	/**
	 * Wraps a value in single quotes with embedded quotes doubled; a null value becomes 'null'.
	 */
	private static String sasStringLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Adds one CTE per variable except any named "value" in any case, then one per line item when
	 * modelRunInfos is given, and submits the code that creates work.<tableName>.
	 */
	private void generateInputDataSet(List<String> vars, String sql, String tableName, List<ModelRunInfo> modelRunInfos,
			String modelSql, String orderBy, SASCodeExecutorCapture sasCodeExecutorCapture) throws Exception {
		IdsQueryBuilder iqb = new IdsQueryBuilder(jdbcUtil);

		for (String var : vars) {
			if (!var.equalsIgnoreCase("value")) {
				iqb.add(var, sql, true);
			}
		}
		if (modelRunInfos != null) {
			for (ModelRunInfo modelRunInfo : modelRunInfos) {
				iqb.add(modelRunInfo.liKey, modelSql.replace("%LIKEY%", modelRunInfo.getLiKey()), false);
			}
		}
		String code = iqb.getCode(tableName, orderBy, dataSource);
		sasCodeExecutorCapture.execute(code);
	}


	/**
	 * One mapped line item of a model; the getters match the property names "LiKey" and
	 * "HierarchyKey" passed to JdbcUtil.toList.
	 */
	public static class ModelRunInfo {
		public String projectName;
		public int modelKey;
		public int hierarchyKey;
		public String liKey;
		public String getLiKey() { return liKey;}
		public int getHierarchyKey() {return hierarchyKey;}
	}

	/**
	 * Run states stored as integers in model_run.run_status.
	 */
	public enum ModelStatus {
		NotRun(-1), Scheduled(0), Running(1), Completed(2), Error(3);
		private final int _dbValue;

		ModelStatus(int dbValue) {
			_dbValue = dbValue;
		}

		/**
		 * Maps a stored integer back to a state; any unknown value yields NotRun.
		 */
		public static ModelStatus valueOf(int dbValue) {
			ModelStatus modelStatus = NotRun;
			for (ModelStatus ms : ModelStatus.values()) {
				if (ms._dbValue == dbValue) {
					modelStatus = ms;
					break;
				}
			}
			return modelStatus;
		}

		/**
		 * True for every state in which no run is pending or in progress.
		 */
		public boolean isCompleted() {
			return this == Completed || this == Error || this == NotRun;
		}

		public int getDBValue() {
			return _dbValue;
		}
	}

	/**
	 * Maps rows of the runModels mapping query; the column names must match that query's select
	 * list.
	 */
	private class ModelRunInfoMapper implements RowMapper<ModelRunInfo> {
		@Override
		public ModelRunInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			ModelRunInfo modelRunInfo = new ModelRunInfo();

			modelRunInfo.modelKey = rs.getInt("model_fk");
			modelRunInfo.hierarchyKey = rs.getInt("hierarchy_definition_sk");
			modelRunInfo.liKey = rs.getString("li_key");
			modelRunInfo.projectName=rs.getString("project_nm");

			return modelRunInfo;
		}
	}

	@Override
	public String getModelLog(int projectKey, int modelKey) {
		String log = jdbcTemplate.queryForObject("select run_log from model_run mr where project_definition_sk = " +
				projectKey + " and mr.model_fk = ?", String.class, modelKey);
		return log;
	}

	@Override
	public List<String> getImportLocations() throws Exception {
		log.debug("getImportLocations");
        ResponseEntity<String> resp = getTemplate().getForEntity(getMELRestUrl()+MODEL_INVENTORY_IMPORT_LOCATIONS_REST, String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        ResourceCollection<String> inventoryLocations = objectMapper.readValue(resp.getBody(), new TypeReference<ResourceCollection<String>>() {});
		return inventoryLocations.getItems();
	}

	@Override
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public StressBatchLoadResultRep loadModels(String inputRootDirectory) throws Exception {
		log.debug("loadModels");
        ResponseEntity<StressBatchLoadResultRep> resp = getTemplate().postForEntity(getMELRestUrl()+MODEL_INVENTORY_LOAD_MODELS_REST+inputRootDirectory, null, StressBatchLoadResultRep.class);
        resp.getBody().setHeaders(resp.getHeaders());
        return resp.getBody();

	}

	 @Override
	 @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	 public void deleteModels(List<Integer> modelIds) throws Exception {
		 log.debug("deleteModels");
		 // The ids are joined by JdbcUtil.toList into one path segment, so a single DELETE request
		 // covers all of them.
		 String modelIdsAsString = JdbcUtil.toList(modelIds);
		 String melDeleteModelAPI = getMELRestUrl()  + "/" + modelIdsAsString;
		 log.debug("deleteModels (MEL Delete Model API)::" + melDeleteModelAPI);
		 getTemplate().delete(melDeleteModelAPI);
	 }
}

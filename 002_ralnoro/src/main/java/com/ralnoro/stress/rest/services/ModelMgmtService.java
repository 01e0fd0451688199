package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.codegen.ModelCodeGen;
import com.ralnoro.risk.codegen.ModelCodeGenInputs;
import com.ralnoro.risk.codegen.ModelCodeGenOutputs;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.modelimport.Importer;
import com.ralnoro.risk.codegen.modelimport.ImporterInput;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.jdbc.mapper.ModelDefinitionMapper;
import com.ralnoro.stress.jdbc.mapper.ModelPersistor;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.LoadStatus;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.util.RestUrlHelper;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ServerDirsHelper;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ModelMgmtService extends BaseService implements IModelMgmtService {

	private static final Log log = LogFactory.getLog(ModelMgmtService.class);

	private JdbcTemplate jdbcTemplate;
	private IEventService eventService;
	private SessionCachedMvaConnectionFactory sasConnectionFactory;
	private SessionCachedJdbcConnectionFactory sasJDBCFactory;
	private IDirectoryService directoryService;
	private IAccessControlService accessControlService;
	private ServerDirsHelper serverDirsHelper;
	
	private final static String PUBLIC = "public";

	@Autowired
	public ModelMgmtService(AtomikosNonXADataSourceBean dataSource,
			IEventService eventService,
			IProcessOrchestrationService taskService,
			SessionCachedJdbcConnectionFactory sasJDBCFactory,
			SessionCachedMvaConnectionFactory sasConnectionFactory,
			IDirectoryService directoryService, RestUrlHelper restUrlHelper,
			ServerDirsHelper serverDirsHelper,
			IAccessControlService accessControlService) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		this.eventService = eventService;

		this.sasConnectionFactory = sasConnectionFactory;
		this.sasJDBCFactory = sasJDBCFactory;
		this.directoryService = directoryService;
		this.accessControlService = accessControlService;
		this.serverDirsHelper = serverDirsHelper;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<ModelDefinition> listMdefs() throws Exception {
		return listMdefs((List<Integer>) null);
	}

	@Override
	public List<ModelDefinition> listMdefs(List<Integer> modelKeys)
			throws Exception {
		// An empty key list is treated like null, so the query returns every visible model instead
		// of none.
		if (modelKeys != null && modelKeys.size() == 0)
			modelKeys = null;

		if (modelKeys != null) {
			// eliminate dups
			modelKeys = new ArrayList<Integer>(new HashSet<Integer>(modelKeys));
		}

		String visFilter = accessControlService
				.getUserWorkgroupMembershipSubClause();
		List<ModelDefinition> mdefs = jdbcTemplate.query(
				ModelPersistor.getQuerySql(modelKeys, visFilter),
				new ModelDefinitionMapper());

		// The duplicates were removed above, so a found list shorter than the key list means at
		// least one key did not match a visible row.
		if (modelKeys != null && modelKeys.size() > mdefs.size()) {
			// at least one of the supplied model keys was not found or not
			// visible
			for (ModelDefinition mdef : mdefs) {
				// The keys left in the list after this loop are the ones that were missing or not
				// visible. Only the first of them is named in the message.
				modelKeys.remove(mdef.getId());
			}

			throw new StressObjectNotFoundException(
					"services.model.model.with.key.does.not.exist.fmt.txt",
					new Object[] { modelKeys.iterator().next(), getUserName() });
		}

		return mdefs;
	}

	/**
	 * Returns null when the key does not exist and also when the caller's workgroups cannot see
	 * it. Callers cannot tell these two cases apart.
	 */
	private ModelDefinition getOptionalVisibleMdef(int modelKey) {
		String visFilter = accessControlService
				.getUserWorkgroupMembershipSubClause();
		List<ModelDefinition> mdefs = jdbcTemplate.query(ModelPersistor
				.getQuerySql(Arrays.asList(modelKey), visFilter),
				new ModelDefinitionMapper());
		if (mdefs.size() == 0)
			return null;
		return mdefs.get(0);
	}

	@Override
	public ModelDefinition getMdef(int modelKey) throws Exception {
		ModelDefinition mdef = getOptionalVisibleMdef(modelKey);
		if (mdef == null) {
			throw new StressObjectNotFoundException(
					"services.model.model.with.key.does.not.exist.fmt.txt",
					new Object[] { modelKey, getUserName() });
		}
		return mdef;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public Model getModel(int modelKey) throws Exception {
		Model model = new Model();
		ModelDefinition mdef = getMdef(modelKey);

		model.setModelRep(mdef);

		model.setDetailedModel(ModelPersistor.readFullModel(modelKey,
				jdbcTemplate, accessControlService));

		// This also stores the generated or stored code on the model. It returns null unless the
		// execution type is sasModel.
		List<String> knownRootInputVars = calcModelCode(model);

		// Set RootInputVars. If model code was not
		// generated, then use the variable names from
		// the Model itself.
		
		if (knownRootInputVars == null) {
			knownRootInputVars = new ArrayList<String>();
			for (AbstractVar var : model.getDetailedModel().getInputVars()) {
				knownRootInputVars.add(var.getName());
			}
		}
		model.getModelRep().setRootInputVars(knownRootInputVars);

		// set the output var
		// sasModel models have "Value" as their only output var.

		List<String> outputVars = new ArrayList<String>(1);
		// For any execution type other than sasModel, the output variable list stays empty.
		if (model.getModelRep().getExecutionType() == ExecutionType.sasModel)
			outputVars.add("Value");		
		model.getModelRep().setOutputVars(outputVars);
		
		// Inject the model's workgroup name into the ModelDefinition.
		
		Collection<String> wgs = accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Model, modelKey);
		// With zero workgroups, or with two or more, the workgroup name on the definition is left
		// unset.
		if (wgs.size() == 1) {
			// we are only accommodating models with 0 or 1 workgroups
			// Any additional workgroups should be ignored:
			mdef.setWorkgroupName(wgs.iterator().next());
		}
		
		return model;
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
	public ModelCode getModelCode(int modelKey) throws Exception {
		return getModel(modelKey).getModelCode();
	}

	/**
	 * Generate model code for the supplied detailed model and store it in the
	 * model.
	 * 
	 * @param model
	 * @return the root input variable names if code was generated, otherwise null
	 * @throws Exception
	 */
	private List<String> calcModelCode(Model model) throws Exception {
		
		List<String> knownRootInputVars = null;
		
		ModelDefinition mdef = model.getModelRep();
		ModelCode modelCode = new ModelCode();

		if (mdef.getExecutionType() == ExecutionType.sasModel) {
			ModelCodeGenOutputs codegenResults = genDetailedModelCode(model
					.getDetailedModel());
			modelCode.setCode(codegenResults.getCode());
			knownRootInputVars = new ArrayList<String>();
			for(AbstractVar var : codegenResults.getRootVars()) {
				knownRootInputVars.add(var.getName());
			}
		} else if (mdef.getExecutionType() == ExecutionType.sasScript) {
			modelCode.setCode(mdef.getStoredCode());
		}
		model.setModelCode(modelCode);
		
		return knownRootInputVars;
	}

	/**
	 * Retrieve the contents of a text file on the server tier
	 * 
	 * @param codeLocation
	 * @param scriptRelativeDir
	 * @return
	 * @throws StressException
	 */
	public String fetchModelCode(String codeLocation, String scriptRelativeDir)
			throws StressException {
		try {
			String code = retrieveServerFileContents(codeLocation);
			return code;
		} catch (StressException e) {
			if (scriptRelativeDir == null)
				throw e;
		}

		// Retry in case we were given a relative or poorly-formatted path
		scriptRelativeDir = scriptRelativeDir.trim();
		// remove terminating slash
		scriptRelativeDir = Utils.noEndSlash(scriptRelativeDir);
		
		// For example, codeLocation "\\score.sas" with scriptRelativeDir "m1/Scripts/ " gives
		// "m1/Scripts/score.sas".
		String subpath = codeLocation;

		// trim leading slashes so we won't have two when we add them back
		while (subpath.startsWith("/") || subpath.startsWith("\\"))
			subpath = subpath.substring(1);
		
		subpath = scriptRelativeDir + "/" + subpath;
		return retrieveServerFileContents(subpath);
	}

	/**
	 * Copies the file from the server tier to a temporary local file, reads it as text, and then
	 * deletes the copy. Any failure is reported as a StressException that carries only the path.
	 */
	private String retrieveServerFileContents(String fullPath)
			throws StressException {
		File file = new File(fullPath);
		File tempFile = null;
		try {
			ServerFileAccessor accessor = new ServerFileAccessor(
					file.getParent());
			tempFile = accessor.copyServerTierFileToMidTier(file.getName());
			String code = Utils.readTextFile(new FileInputStream(tempFile));
			return code;
		} catch (Exception e) {
			throw new StressException(
					"services.model.codegen.error.accessing.script.file.fmt.txt",
					new Object[] { fullPath });
		} finally {
			// If the temporary copy cannot be deleted, that failure is ignored so it does not hide
			// the result or the original error.
			if (tempFile != null) {
				try {
					tempFile.delete();
				} catch (Exception e3) {
				}
			}
		}
	}

	private ModelCodeGenOutputs genDetailedModelCode(AbstractModel model)
			throws Exception {
		ModelCodeGenInputs genInputs = new ModelCodeGenInputs();
		genInputs.setModel(model);
		// Code is generated without an enclosing method wrapper.
		genInputs.setGenWithinMethod(false);
		ModelCodeGen codegen = new ModelCodeGen();
		ModelCodeGenOutputs results = codegen.genModelCode(genInputs);

		String code = results.getCode();

		log.debug("\n\n   Code generation completed for model "
				+ model.getName() + " content:" + code + "\n");

		if (results.getRootVars().size() == 0) {
			log.warn("Model " + model.getName() + " has no root variables");
		}
		return results;
	}

	/**
	 * Returns the sorted sub folder names of the public model loading
	 * directory, such as:
	 * 
	 * <pre>
	 * [Mortgage, Derivatives]
	 * </pre>
	 * 
	 * @return
	 * @throws Exception
	 */
	@Override
	@Deprecated
	public List<String> getImportLocations() throws Exception {
		String baseDir = AppSettings.getPublicModelLoadingDir();
		return directoryService.getSortedSubDirNames(baseDir);
	}
	/*
	 * Return a ServerDir for each import location.
	 * 
	 */
	@Override
	public List<ServerDir> listImportLocations() throws Exception {
		
		List<ServerDirsHelper.ServerPath> importableParentModelPaths = serverDirsHelper.listServerDirs(AppSettings.AppDir.models);	
		List<ServerDir> out = new ArrayList<ServerDir>();
		
		for(ServerDirsHelper.ServerPath sp : importableParentModelPaths) {
			List<String> subDirNames = directoryService.getSortedSubDirNames(sp.getPath());

			// The location is the first surrogate path element followed by the sub directory name
			String dirSurPath = sp.getSurrogatePath();
			// Only the first surrogate path element is kept. For example "wg1/models" with sub
			// folder "Mortgage" gives the location "wg1/Mortgage".
			String[] surPathParts = Utils.splitFirstPathElement(dirSurPath);
			
			for(String subDirName : subDirNames) {
				ServerDir d = new ServerDir();
				d.setLocation(surPathParts[0] + "/" + subDirName);
				out.add(d);
			}
		}

		return out;
	}

	/**
	 * importLocation - may be one of the values given by getImportLocations() or
	 * one of the locations given by listImportLocations(). scriptRelativeDir - path
	 * of scripts directory relative to model (e.g. "modelName/Scripts"). Models
	 * with embedded SAS code have this embedded in the modelXML, but others need
	 * supporting file access via the SAS Workspace server.
	 * 
	 */
	@Override
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public BatchLoadResult importModels(String importLocation,
			String scriptRelativeDir) throws Exception {
		
		String modelBaseDir = null;
		String workgroupName = null;

		// A value containing a slash is taken as a surrogate location from listImportLocations. A
		// bare name is taken as a sub folder of the public loading directory.
		if (importLocation.contains("/") || importLocation.contains("\\")) {
			// surrogate path location
			importLocation = importLocation.replace('\\', '/');
			List<ServerDir> locs = listImportLocations();
			boolean found = false;
			for (ServerDir loc : locs) {
				if (loc.getLocation().equals(importLocation)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new StressObjectNotFoundException(
						"services.modelimport.invalid.location.given.fmt.txt",
						new Object[] { getUserName(), importLocation });
			}
			
			// Example: _stressTemplates_/Derivatives/Models200
			// This is not a server path, convert it into one.
			String[] split = Utils.splitFirstPathElement(importLocation);
			
			// set the surrogate path
			String surrogatePath = split[0] + "/" + "models" + "/" + split[1];
			// This can then be converted to a server path
			modelBaseDir = serverDirsHelper.pathForSurrogatePath(surrogatePath);
			
			// the parent dir name is used as the workgroup name, unless it is public
			workgroupName = importLocation.substring(0, importLocation.indexOf("/"));
			if(workgroupName.equalsIgnoreCase(PUBLIC)) {
				workgroupName = null;
			}
			
		} else {
			// location under public
			if (!getImportLocations().contains(importLocation)) {
				throw new StressObjectNotFoundException(
						"services.modelimport.invalid.location.given.fmt.txt",
						new Object[] { getUserName(), importLocation });
			}
			// The directory path prefix will be the model dir for the "public" area.
			modelBaseDir = AppSettings.getPublicModelLoadingDir() + "/" + importLocation;
		}

		List<SASFile> modelDirs = directoryService.getSubDirs(modelBaseDir);
		// An import location with no model folders counts as an error, not as an empty result.
		if (modelDirs.isEmpty()) {
			throw new StressException(
					"services.model.no.model.folders.found.fmt.txt",
					new Object[] { importLocation });
		}
		ArrayList<LoadStatus> successes = new ArrayList<LoadStatus>();
		ArrayList<LoadStatus> failures = new ArrayList<LoadStatus>();

		for (SASFile modelDir : modelDirs) {
			String modelDirFullPath = directoryService.getSubDirPath(modelBaseDir,
					modelDir.getFileName());

			try {
				// Each model is imported through the container bean, not through this, so the
				// Spring proxy applies the transactional settings of importModel to every model.
				// One failing model then lands in failures while the rest of the batch carries on.
				IModelMgmtService modelMgmtSvc = (IModelMgmtService) getBean("modelMgmtService");
				AbstractModel model = modelMgmtSvc.importModel(
						modelDirFullPath, scriptRelativeDir, workgroupName);

				successes.add(new LoadStatus(model.getDBKey().intValue(), model
						.getModelId(), model.getName(), model.getModelVersion()));
			} catch (ImportException e) {
				failures.add(new LoadStatus(modelDir.getFileName(), e
						.getMessage()));
			} catch (StressException e) {
				failures.add(new LoadStatus(modelDir.getFileName(), e
						.getMessage()));
			} catch (Exception e) {
				// Only unexpected exceptions are logged with a stack trace. Import and stress
				// errors are just recorded as failures.
				log.error(e, e);
				failures.add(new LoadStatus(modelDir.getFileName(), e
						.getMessage()));
			}
		}

		BatchLoadResult loadResultRep = new BatchLoadResult();
		loadResultRep.setSuccessfulLoadStatuses(successes);
		loadResultRep.setFailedLoadStatuses(failures);

		return loadResultRep;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public AbstractModel importModel(String serverPath,
			String scriptRelativeDir, String workgroupName) throws Exception {
		ImporterInput in = new ImporterInput();

		in.serverTierDir = serverPath;
		in.sasJDBCFactory = sasJDBCFactory;
		in.workspaceFactory = sasConnectionFactory;
		// Imported models must declare an interval, and only these four interval types are
		// accepted.
		in.requireInterval = true;
		in.validIntervalTypes = Arrays.asList("WEEK", "MONTH", "QUARTER",
				"YEAR");

		ImporterOutput importOutput = Importer.importModelIntoMemory(in);
		AbstractModel model = importOutput.model;

		// Import relates specific liKeys to vars only so far
		// Create association of liKeys to hierarchies.
		// This completes the liKey mapping that will be persisted.
		Map<AbstractVar, List<String>> invarToHierLiKeys = validateModelIsUsableByStress(importOutput);

		String storedCode = null;
		if (model.getExecutionType() == ExecutionType.sasScript) {
			// Fetch the model code.
			storedCode = fetchModelCode(model.getCodeLocation(),
					scriptRelativeDir);
		}

		// This can delete the earlier model with the same name and version before the new one is
		// written. It is also where the import stops if replacing versions is not allowed.
		handleVersioning(importOutput.model);
		
		int modelKey = ModelPersistor.writeToDB(model, invarToHierLiKeys,
				jdbcTemplate, storedCode);

		// A null workgroup name leaves the model with no workgroups, which is the case for public
		// imports.
		setWorkGroupNames(workgroupName, modelKey);
		
		eventService.addEvent(EventCode.ImportModel, "Imported model with name='"
				+ model.getName() + "', id='" + model.getModelId()
				+ "', model form='" + model.getModelForm()
				+ "' from server directory='" + serverPath + "'");

		return model;
	}

	
	/**
	 * If the model has already been imported and version updates are allowed, delete the previous version.
	 * 
	 * @param mod
	 * @throws Exception
	 */
	private void handleVersioning(AbstractModel mod) throws Exception {
		// A missing version is matched as an empty string after conversion to the persisted form.
		String version = mod.getModelVersion() == null ? "" : mod.getModelVersion();
		
		// Handle model with the same name and version as a previously-imported model:
		Integer id = getModelKey(mod.getName(), version);
		if(id != null) {
			
			if(!AppSettings.areVersionUpdatesAllowed()) {
				throw new StressException("services.model.cannot.replace.same.versioned.model.fmt.txt",
						new Object[] { mod.getName(), version});
			}
			
			// A matching model that the user cannot see is neither replaced nor deleted, and the
			// import fails instead.
			ModelDefinition mdef = getOptionalVisibleMdef(id);
			if(mdef == null) {
				throw new StressException("services.model.cannot.replace.model.you.have.no.access.to.fmt.txt",
						new Object[] {getUserName(), mod.getName(), version});
			}
			
			deleteModels(Arrays.asList(id));
		}
	}
	private Integer getModelKey(String name, String version) {
		version = Utils.toPersistedVersion(version);
		// Name and version are matched without regard to case. If several rows match, only the
		// first key is returned.
		List<Integer> ids = jdbcTemplate.queryForList(
				"select model_definition_sk from model_definition where upper(model_nm)=upper(?) and upper(model_version_txt)=upper(?)", 
				Integer.class, name, version);
		if(ids.size() == 0)
			return null;
		return ids.get(0);	
	}
	
	private void setWorkGroupNames(String wgName, int modelKey) {
		
		if(wgName == null) {
			accessControlService.setWorkgroupNames(ObjectType.Model, modelKey);
		} else {
			accessControlService.setWorkgroupNames(ObjectType.Model, modelKey, wgName);		
		}
	}
	

	@Override
	public Map<AbstractVar, List<String>> validateModelIsUsableByStress(
			ImporterOutput importOutput) throws Exception {

		AbstractModel model = importOutput.model;

		// Only some model forms are supported
		ModelFormType form = model.getModelForm();

		// Every case below falls through to one shared block. Any other form is rejected by
		// default.
		switch (form) {
		case linear:
		case timeSeries:
		case logit:
		case fractionalLogit:
		case external:

			Map<AbstractVar, List<String>> invarToHierLiKeys = new HashMap<AbstractVar, List<String>>();

			List<AbstractVar> vars = importOutput.vars;

			// confirm that no variable uses the AgeIndexed calcType
			for (AbstractVar var : vars) {
				if (var.getCalcType() == CalcType.ageIndexed)
					throw new StressException(
							"services.model.importing.unsupported.variable.calculation.type.fmt.txt",
							new Object[] { model.getModelId(), var.getName() });
			}

			// confirm that each liKey used is present in the table of valid
			// line Items:
			// Collect per-var line items from importer again so this service
			// does not
			// need to store them:
			HashSet<String> liKeys = new HashSet<String>();
			for (AbstractVar var : vars) {
				List<String> varLiKeys = new ArrayList<String>();
				// Every variable gets an entry, even one with no line items, so the lookup in the
				// loop below never returns null.
				invarToHierLiKeys.put(var, varLiKeys);
				for (String likey : var.getLiKeys()) {
					liKeys.add(likey);
				}
			}

			// Some models don't have line items
			if (liKeys.size() > 0) {

				List<String> foundLiKeys = getLiKeys(liKeys);

				// Both sets are distinct, so a difference in size means some keys were not found.
				// This assumes the database returns keys in the same case as the model.
				if (foundLiKeys.size() != liKeys.size()) {
					// eliminate the lis found to support user message
					for (String liKey : foundLiKeys) {
						liKeys.remove(liKey);
					}
					throw new StressException(
							"services.model.references.non.existing.likeys.fmt.txt",
							new Object[] { model.getModelId(),
									liKeys.toString() });
				}

				// Populate invarToHierLiKeys with the per-var line items
				// from importOutput.vars.
				for (AbstractVar var : vars) {
					for (String likey : var.getLiKeys()) {
						invarToHierLiKeys.get(var).add(likey);
					}
				}
			}

			return invarToHierLiKeys;

		default:
			throw new StressException(
					"services.model.importing.unsupported.model.form.fmt.txt",
					new Object[] { model.getModelId(), form });
		}
	}

	/**
	 * Builds one placeholder per key, for example "(upper(?), upper(?))" for two keys. The keys
	 * are bound as parameters and are never inlined into the SQL. An empty or null input returns
	 * an empty list without running a query.
	 */
	private List<String> getLiKeys(Collection<String> likeys) {
		if (likeys == null || likeys.size() == 0) {
			return new ArrayList<String>();
		}
		StringBuilder inList = new StringBuilder("(");
		List<Object> args = new ArrayList<Object>(likeys.size());
		for (String likey : likeys) {
			if (args.size() > 0)
				inList.append(", ");
			inList.append("upper(?)");
			args.add(likey);
		}
		inList.append(")");
		String sql = "select distinct li_key from hierarchy_line_item hli where upper(li_key) IN "
				+ inList.toString();

		List<String> items = jdbcTemplate.queryForList(sql, String.class, args.toArray());

		return items;
	}

/**
 * Delete one or more previously-imported models.
 * Models not visible to the user are skipped.
 * This only deletes the persisted data in the Stress schema.
 * 
 */
	@Override
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	@Transactional(propagation = Propagation.SUPPORTS)
	public void deleteModels(List<Integer> modelKeys) throws Exception {

		// Keys for models that are missing or not visible are skipped silently, with no error.
		for(int mkey : modelKeys) {
			
			ModelDefinition mdef = getOptionalVisibleMdef(mkey);
			
			if(mdef != null) {
				// Throw an error if model is in any model group
				assertNotUsedByModelGroup(mkey, mdef);

				jdbcTemplate.update("delete from model_definition where model_definition_sk = ?",mkey);
				
				// Calling this with no workgroup names clears the model's workgroup assignments.
				accessControlService.setWorkgroupNames(ObjectType.Model, mkey);
				
				eventService.addEvent(EventCode.DeleteModel,
						"Deleted model with name='" + mdef.getName()
								+ "', id='" + mdef.getModelId()
								+ "', model form='" + mdef.getFormType() + "'");
			}
		}
	}

	private void assertNotUsedByModelGroup(int mkey, ModelDefinition mdef) {
		List<NameVersion> nvs = jdbcTemplate.query("select mg.model_group_nm as name, mg.model_group_version_txt as version from model_group_definition mg join model_group_model mgm on mg.model_group_definition_sk=mgm.model_group_definition_sk where mgm.model_definition_sk=?", 
				new NameVersionMapper(), mkey);
		if(nvs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(NameVersion nv : nvs) {
				if(sb.length() > 0)
					sb.append(", ");
				// add (name-version)
				sb.append("(" + nv.name + "-" + Utils.fromPersistedVersion(nv.version) + ")");
			}
			throw new StressException("services.model.delete.failed.model.used.by.mg.fmt.txt", new Object[]{
					mdef.getName(), mdef.getVersion(), sb.toString()});
		}		
	}

	private static class NameVersion {
		String name;
		String version;
	}
	
	public class NameVersionMapper implements RowMapper<NameVersion> {

		@Override
		public NameVersion mapRow(ResultSet rs, int rowNum) throws SQLException {
			NameVersion nv = new NameVersion();
			nv.name = rs.getString("name");
			nv.version = rs.getString("version");
			return nv;
		}		
	}

}

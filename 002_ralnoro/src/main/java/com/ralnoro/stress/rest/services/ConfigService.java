/*
 * Manages the configuration data for stress-testing projects: projects and their iterations, sheet
 * categories, sheet templates with their axes and refine members, and the sheet definitions that
 * tie a template to a project over a date range. It also reads sheet configs, entities, time
 * periods and data-load history. Writes run through two Spring JDBC templates over one data
 * source. Validation helpers run before a change (lock state, package ownership, workgroup
 * visibility, template rules) and after it (hierarchy version conflicts, workgroup checks that
 * need the new rows), and they throw to stop the call. Project reads go through loadProjects and
 * template reads go through loadSheetTemplates. Both add the access-control visibility SQL and
 * then fill child data in bulk queries.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetDefinition;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxisMember;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DataLoadHistoryItemMapper;
import com.ralnoro.stress.jdbc.mapper.EntityMapper;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.LockHistoryMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectIterationMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectMapper;
import com.ralnoro.stress.jdbc.mapper.SheetCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.SheetColumnMapper;
import com.ralnoro.stress.jdbc.mapper.SheetConfigMapper;
import com.ralnoro.stress.jdbc.mapper.SheetDefinitionMapper;
import com.ralnoro.stress.jdbc.mapper.SheetRowMapper;
import com.ralnoro.stress.jdbc.mapper.SheetScenarioConfigMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMemberMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateMapper;
import com.ralnoro.stress.jdbc.mapper.TimePeriodMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.event.IEventDetail;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds the JDBC templates and the services that the methods here share. Visibility SQL comes from
 * the access-control service. The package, run, scenario, report and event services are looked up
 * by bean name at the point of use.
 */
public class ConfigService extends BaseService implements IConfigService {
    private final static Log log = LogFactory.getLog(ConfigService.class);
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private IProcessOrchestrationService processOrchestrationService;
    /**
     * Used only by getOrCreateTimePeriod, where it puts a named lock around the lookup-then-insert
     * of a time period.
     */
    private MidtierLocker locker;
    private IHierarchyService hierarchyService;
    private IAccessControlService accessControlService;
    
    /**
     * Upper bound for both the history and the future period counts of a sheet template.
     * validateSheetTemplate accepts 0 through 240 inclusive.
     */
    public static final int MAX_NUM_PERIODS = 240;

    /**
     * The ConfigService last built, for components that are not given one (SlamService).
     */
    public static ConfigService configService;
    
    /**
     * Both templates are built over the one data source passed in. The last step publishes this
     * instance in the static field, so a later construction replaces what readers of that field
     * get.
     */
    @Autowired 
    public ConfigService(AtomikosNonXADataSourceBean dataSource, IProcessOrchestrationService processOrchestrationService,
    		MidtierLocker locker, IHierarchyService hierarchyService, IAccessControlService accessControlService) {
    	jdbcTemplate = new JdbcTemplate(dataSource);
    	namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    	this.processOrchestrationService = processOrchestrationService;
    	this.locker = locker;
    	this.hierarchyService = hierarchyService;
    	this.accessControlService = accessControlService;
    	configService = this;
    }
    
    
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteProject(int projectKey) throws Exception {
    	// Delegates with a one-element list, so a single delete gets the same validation and
    	// cascade as a bulk delete.
    	deleteProjects(Utils.toList(projectKey));
	}
    
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteProjects(List<Integer> projectKeys) throws Exception {
        // Runs before anything is removed. No new project is passed, so a locked project is always
        // rejected here, and the workgroup check must find every sheet template of these projects
        // visible.
        validateProjectUpdate(projectKeys, null, null, "services.project.not.allow.delete.on.locked.txt", "services.project.not.allow.delete.workgroup.membership.txt");

        // Dependent data goes first, in this order: packages, model-group runs, scenarios,
        // processes, report categories and workgroup links. The project rows are deleted last.
        IPackageService packageService = (IPackageService) getBean("packageService");
        packageService.deleteTaxonomyPackagesByProject(projectKeys);

        IModelGroupExecService mgeService = (IModelGroupExecService) getBean("modelGroupExecService");
        mgeService.deleteRunsForProjects(projectKeys);

        IScenarioService scenarioService = (IScenarioService) getBean("scenarioService");
        scenarioService.removeScenarios(projectKeys);
        
        processOrchestrationService.deleteProcesses(projectKeys);

        IReportConfigService reportConfigService = (IReportConfigService) getBean("reportConfigService");
        reportConfigService.deleteReportConfigCategories(projectKeys);

        accessControlService.deleteObjectWorkgroups(ObjectType.Project, projectKeys);

        // The row count is compared with the number of keys requested. Fewer deleted rows means at
        // least one key matched no project, and the call throws after the cascade calls above have
        // already run.
        String deleteSql = "delete from project_definition where "+Utils.toLists("project_definition_sk ",projectKeys,Utils.VM.Parens);
        int count = jdbcTemplate.update(deleteSql);
        if (count < projectKeys.size()) {
            throw new StressException("services.project.delete.id.not.exist.multiple.txt");
        }
        log.debug("Deleted "+count+" projects.");
    }
    

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project createProject(Project project) {
    	// Validation runs before the insert. The duplicate-name check excludes the project's own
    	// key, which lets the same helper serve both create and update.
    	validateProject(project);
    	String user = RiskSessionHolder.getSession().getUser().getName();
    	project.setCreatedByUser(user);
    	project.setUpdatedByUser(user);
    	// One timestamp is used for both created and updated, so a new project shows identical
    	// values in the two columns.
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		project.setCreatedTimestamp(timestamp);
		project.setUpdatedTimestamp(timestamp);
		// A new project starts at iteration 1. That number is stored on the project row and in the
		// first project_iteration row created below.
		int initialIterationNum = 1;
		project.setCurrentIterationNum(initialIterationNum);

    	
        String sql = "INSERT INTO project_definition " +
                "(project_nm, project_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, as_of_dt, process_start_dt, process_notification_cd, current_iteration_no, locked_flg) " +
                "VALUES (:projectName, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :asOfDate, :processStartDate, :processNotificationType, :currentIterationNum, :lockedFlag)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The generated key is read back by the column name given here. The iteration, process and
        // sheets created next all need this key.
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"project_definition_sk"});
        project.setProjectKey(((Number)keyHolder.getKeys().get("project_definition_sk")).intValue());
        createProjectIteration(project, initialIterationNum);
        // A process is created only when a process definition was chosen. A key of 0 means none,
        // and validateProject has already tied that choice to the start date.
        if (project.getProcessDefinitionKey() != 0) {
        	project.setProcessKey(processOrchestrationService.createProcess(project));
        }
        
        // No deletion is needed first, because a project that was just inserted has no sheet
        // definitions yet.
        createSheets(project, false);
        
        // Must run after createSheets, because its query finds templates through the
        // sheet_definition rows of this project.
        validateAllSameVersionOfHiersInSheetTemplates(project);

        // Also depends on the new sheet_definition rows. Any sheet whose template is not visible
        // through the user's workgroups makes the create fail.
        validateWorkgroupRestrictionsAllowProjectUpdate(Utils.toList(project.getKey()), "services.project.not.allow.create.workgroup.membership.txt");

        // Reloaded through getProject so the result carries the joined fields (current iteration
        // key, process definition name, sheet definitions, lock history). getProject throws if the
        // new project is not visible to the caller.
        Project createdProject = getProject(project.getKey());
        
		return createdProject;
	}
    

	private void validateProject(Project p) {
		// A name that is null or only whitespace is rejected before any query runs.
		if (p.getProjectName() == null || p.getProjectName().trim().isEmpty()) {
			throw new StressValidationException("services.project.name.required.txt");
		}
		// The uniqueness check is case-insensitive. Renaming to "base" while another project is
		// called "BASE" gives a count of 1 and fails. The project's own key is excluded, so
		// keeping one's own name passes.
		int projNameCount = jdbcTemplate.queryForObject("select count(*) from project_definition where upper(project_nm)=? and not project_definition_sk = ?", Integer.class, new Object[]{p.getProjectName().toUpperCase(), p.getProjectKey()});
		if (projNameCount != 0) {
			throw new StressValidationException("services.project.duplicate.name.fmt.txt", new Object[]{p.getProjectName()});
		}

		if (p.getAsOfDate() == null) {
			throw new StressValidationException("services.project.as.of.date.required.txt");
		}

		// A non-zero process definition key must exist in the orchestration service.
		int processDefKey = p.getProcessDefinitionKey();
		if (processDefKey != 0 && !processOrchestrationService.doesProcessDefinitionExist(processDefKey)) {
			throw new StressValidationException("services.project.process.def.invalid.fmt.txt", new Object[]{processDefKey});
		}
		// The && operators bind tighter than ||. The test therefore rejects a definition without a
		// start date, or a start date without a definition. Key 7 with no date fails, key 0 with a
		// date fails, and key 0 with no date passes.
		if (processDefKey != 0 && p.getProcessStartDateStr() == null || processDefKey == 0 && p.getProcessStartDateStr() != null) {
			throw new StressValidationException("services.project.process.def.and.date.required.txt");
		}

		// Applies only when sheet templates are listed. Keys that match no template are not loaded
		// by the query and are not reported here.
		if (p.getSheetDefinitions() != null && !p.getSheetDefinitions().isEmpty()) {
			Set<String> templateNames = new HashSet<>();
			List<SheetTemplate> sts = jdbcTemplate.query("select * from sheet_template st where "+Utils.toLists("st.sheet_template_sk", p.getSheetDefinitions(), "SheetTemplateKey"), new SheetTemplateMapper());
			List<I18NMessage> errorMsgs = new ArrayList<>();
			Set<String> foundDups = new HashSet<>();
			List<Integer> sheetTemplateKeys = new ArrayList<>();
			for (SheetTemplate st : sts) {
				// Detects two selected templates that share a name, that is, two versions of one
				// template. Only the first repeat of a name adds a message, so versions v1, v2 and
				// v3 of "A" produce one message for "A".
				if (templateNames.contains(st.getName())) {
					if (!foundDups.contains(st.getName())) {
						errorMsgs.add(new I18NMessage("services.project.sheet.template.dup.version.fmt.txt", new Object[]{st.getName()}));
						foundDups.add(st.getName());
					}
				} else {
					templateNames.add(st.getName());
				}
				sheetTemplateKeys.add(st.getKey());
			}

			// All duplicate names are collected first and then reported together as details of one
			// validation exception.
			if (!errorMsgs.isEmpty()) {
				throw new StressValidationException("services.project.sheet.template.one.version.txt", new Object[]{}, errorMsgs);
			}
		}
	}

	private void validateAllSameVersionOfHiersInSheetTemplates(Project p) {
		// Self-joins hierarchy_definition on name with h1's version text greater than h2's. This
		// finds two templates in this project that use different versions of the same named
		// hierarchy. The greater version lands in the st1/h1 columns, so each conflicting pair
		// gives a single row. Templates owned by a package are excluded through the two left joins
		// and the owner_sk null tests.
		String sql = new StringBuilder()
				.append("select h2.hierarchy_nm, st1.sheet_template_nm, h1.hierarchy_version_txt, st2.sheet_template_nm, h2.hierarchy_version_txt from hierarchy_definition h1 join hierarchy_definition h2 on h1.hierarchy_nm = h2.hierarchy_nm and h1.hierarchy_version_txt > h2.hierarchy_version_txt")
				.append(" join sheet_template_axis sta1 on sta1.hierarchy_definition_sk = h1.hierarchy_definition_sk join sheet_template st1 on st1.sheet_template_sk = sta1.sheet_template_sk")
				.append(" join sheet_template_axis sta2 on sta2.hierarchy_definition_sk = h2.hierarchy_definition_sk join sheet_template st2 on st2.sheet_template_sk = sta2.sheet_template_sk")
				.append(" left join owner_x_object oxo1 on oxo1.owner_cd = '")
				.append(ObjectType.Package.getCode()).append("' and oxo1.object_cd = '")
				.append(ObjectType.SheetTemplate.getCode()).append("' and oxo1.object_sk = st1.sheet_template_sk")
				.append(" left join owner_x_object oxo2 on oxo2.owner_cd = '")
				.append(ObjectType.Package.getCode()).append("' and oxo2.object_cd = '")
				.append(ObjectType.SheetTemplate.getCode()).append("' and oxo2.object_sk = st2.sheet_template_sk")
				.append(" join sheet_definition sd1 on sd1.project_definition_sk = ").append(p.getProjectKey())
				.append(" and sd1.sheet_template_sk   = sta1.sheet_template_sk")
				.append(" join sheet_definition sd2 on sd2.project_definition_sk = ").append(p.getProjectKey())
				.append(" and sd2.sheet_template_sk   = sta2.sheet_template_sk")
				.append(" where oxo1.owner_sk is null and oxo2.owner_sk is null").toString();
		List<String[]> errors = new ArrayList<>();
		jdbcTemplate.query(sql, new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Each row becomes the argument array of one detail message: hierarchy name, first
				// template, its version, second template, its version.
				errors.add(new String[]{
						rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)
				});
			}
		});
		if (!errors.isEmpty()) {
			List<I18NMessage> errorMsgs = new ArrayList<>();
			for (String[] error : errors) {
				errorMsgs.add(new I18NMessage("services.project.hierarchy.version.conflict.details.fmt.txt", error));
			}
			throw new StressValidationException("services.project.hierarchy.version.conflict.fmt.txt", new Object[]{p.getProjectName()}, errorMsgs);
		}
	}

	@Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public ProjectIteration createNextProjectIteration(int projectKey, String nodeId) {
    	// Loading the project first makes a missing or invisible project fail before any write.
    	Project project = getProject(projectKey);
        // No new project is passed, so a locked project never gets a new iteration.
        validateProjectUpdate(Utils.toList(projectKey), null, null, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");
        // The next number is the project's current number plus one. A project at iteration 3 gets
        // a new project_iteration row numbered 4.
        ProjectIteration newIteration = createProjectIteration(project, project.getCurrentIterationNum()+1);
        // The project's current iteration is moved forward after the row exists. Both parameters
        // are read from the new iteration bean (iterationNum, projectKey).
        String sql = "UPDATE project_definition set current_iteration_no=:iterationNum " +
                "where project_definition_sk=:projectKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(newIteration);
        namedParameterJdbcTemplate.update(sql, fileParameters);
        // The process is moved only when the caller names a node and the project has a process.
        if (nodeId != null && project.getProcessKey() != 0) {
        	processOrchestrationService.iterateToTask(project.getProcessKey(), newIteration.getIterationNum(), nodeId);
        }
        return newIteration;
    }


    /**
     * Inserts the iteration row stamped with the session user and the current time, and returns it
     * with its generated key. It does not change current_iteration_no on the project.
     */
    private ProjectIteration createProjectIteration(Project project, int iterationNum) {
    	ProjectIteration iteration = new ProjectIteration();
    	iteration.setProjectKey(project.getProjectKey());
    	iteration.setIterationNum(iterationNum);
    	String user = RiskSessionHolder.getSession().getUser().getName();
    	iteration.setCreatedByUser(user);
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		iteration.setCreatedTime(timestamp);
        String sql = "INSERT INTO project_iteration " +
                "(project_definition_sk, iteration_no, created_user_id, created_dttm) " +
                "VALUES (:projectKey, :iterationNum, :createdByUser, :createdTime)";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(iteration);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"iteration_sk"});
        iteration.setIterationKey(((Number)keyHolder.getKeys().get("iteration_sk")).intValue());
		return iteration;
	}


	@Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project updateProject(Project project) {
		// The stored project is loaded before any change, both for the lock comparison and for the
		// process and as-of-date comparisons below.
		Project currentProject = getProject(project.getProjectKey());
        // When the project is locked, the update goes through only if isSubstantiallyDifferent
        // reports no difference from the stored project.
        validateProjectUpdate(Utils.toList(project.getProjectKey()), project, currentProject, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");
        validateProject(project);

        if (currentProject.getProcessDefinitionKey() != project.getProcessDefinitionKey()) {
        	// Process def key is changing.  Destroy the current process and start a new one.
        	processOrchestrationService.deleteProcesses(Utils.toList(project.getProjectKey()));
        	if (project.getProcessDefinitionKey() != 0) {
        		// The new process is built from the incoming object, which may not carry iteration
        		// data, so the stored iteration key and number are copied onto it first.
        		project.setCurrentIterationKey(currentProject.getCurrentIterationKey());
        		project.setCurrentIterationNum(currentProject.getCurrentIterationNum());
        		project.setProcessKey(processOrchestrationService.createProcess(project));
        	} else {
        		// A definition key of 0 means the project now runs without a process, so the
        		// process key is cleared.
        		project.setProcessKey(0);
        	}
        }

		// Kept aside because saveProject returns a fresh copy loaded from the database, whose
		// sheet definitions are the ones stored before this update.
		List<SheetDefinition> updatedSheetDefinitions = project.getSheetDefinitions();
		
		project = saveProject(project);
		
		// Sheets are rebuilt when the as-of date changes, since sheet date ranges derive from it,
		// or when the set of templates changes. The rebuild deletes the project's sheets, except
		// package-owned ones, and inserts one per selected template.
		if (!currentProject.getAsOfDate().equals(project.getAsOfDate()) || !currentProject.areSheetDefinitionsEqual(updatedSheetDefinitions)) {
			project.setSheetDefinitions(updatedSheetDefinitions);
			createSheets(project, true);
		}
	
		// Runs after the rebuild, so it checks the sheet definitions as they now stand.
		validateAllSameVersionOfHiersInSheetTemplates(project);

		return project;
	}
	
	/**
	 * Event detail that carries the free-text reason from a lock or unlock request into the stored
	 * event.
	 */
	public static class LockEventDetail implements IEventDetail {
		private String detail;
		
		public LockEventDetail() {}
		public LockEventDetail(String detail) {
			setDetail(detail);
		}
		public String getDetail() {
			return detail;
		}
		public void setDetail(String detail) {
			this.detail = detail;
		}
	}
	
	@Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateProjectLock(int projectKey, ProjectLockRequest lockRequest) {
		// This path does not call validateProjectUpdate, so a locked project can still be unlocked
		// here.
		Project project = getProject(projectKey);

		// Nothing is written and no event is raised when the project is already in the requested
		// state.
		if (project.isLocked() != lockRequest.isLocked()) {
			project.setLocked(lockRequest.isLocked());
			// The locked state reaches the database through the lockedFlag property in
			// saveProject's update.
			saveProject(project);

	        Event evt = new Event();
	        // The same code decides the event code and, through its string form, the description.
	        evt.setCode(project.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked);
	        evt.setObjectKey(project.getProjectKey());
	        evt.setDescription((project.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked).toString());
	        evt.setEventDetail(new LockEventDetail(lockRequest.getReason()));
	        ((IEventService) getBean("eventService")).addEvent(evt);
		}
	}

	@Override
    @Transactional
	public Project saveProject(Project project) {
		// Only the updated user and timestamp are stamped. Created fields, the current iteration
		// number and process links are not among the columns this update writes.
		project.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        project.setUpdatedTimestamp(timestamp);
    	
		String sql = "UPDATE project_definition set project_nm=:projectName, project_desc=:description, updated_user_id=:updatedByUser, as_of_dt=:asOfDate, locked_flg=:lockedFlag, process_start_dt=:processStartDate, process_notification_cd=:processNotificationType, updated_dttm=:updatedTimestamp where project_definition_sk=:projectKey";

    	SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		namedParameterJdbcTemplate.update(sql,fileParameters);

		// Returns a reloaded project, so callers see joined data and visibility applies to the
		// result.
		return getProject(project.getProjectKey());
	}

    
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
    public List<Project> listProjects()
    {
        // The empty where clause is handed to the visibility SQL builder, so the result is every
        // project the user may see.
        List<Project> projects = loadProjects("", true);
        return projects;
    }
        
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public Project getProject(int projectKey) {
        // The int key is appended directly into the filter, and visibility is checked. A project
        // that exists but is hidden from the user therefore also gives an empty list.
        List<Project> projects = loadProjects("p.project_definition_sk="+projectKey, true);
        if (projects.isEmpty()) {
        	// An empty result is turned into a not-found exception with a localized message that
        	// names the key and object type, with an expected size of 1.
        	throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), new Object[]{projectKey, ObjectType.Project.toString()}), 1);
       	}

        return projects.get(0);
    }    
    
	
    @Override
    public List<Project> loadProjects(String whereClause, boolean checkSecurity)
    {
    	// The iteration join matches on current_iteration_no, so only the current iteration's key
    	// and number are selected. The left joins keep projects that have no process link or
    	// iteration row.
    	String sql = "    SELECT p.*, ps.process_def_x_project_sk, ps.process_def_sk, pi.iteration_sk, pi.iteration_no, pd.process_def_nm " +
    				 "     FROM project_definition p" +
    				 " LEFT JOIN project_iteration pi ON pi.project_definition_sk = p.project_definition_sk " +
    				 "                               AND pi.iteration_no = p.current_iteration_no" +
    				 " LEFT JOIN process_def_x_project ps ON ps.project_definition_sk = p.project_definition_sk" +
    				 " LEFT JOIN process_def pd ON pd.process_def_sk = ps.process_def_sk";
        
        // With security on, the access-control service combines the visibility rules with the
        // caller's clause. Without it, the clause is appended as given, and a null clause adds
        // nothing.
        if (checkSecurity) {
            sql = accessControlService.addProjectVisibilitySQL(sql, whereClause, false);
        } else if (whereClause != null) {
            sql = sql + " WHERE "+whereClause;
        }
        
        List<Project> projects = jdbcTemplate.query(sql, new ProjectMapper());
        
        // Returning early avoids building child queries from an empty project list.
        if (projects.isEmpty()) {
        	return projects;
        }

        // The query results are not kept here. Each mapper is given the project list when it
        // builds its SQL, and the projects are what this method returns.
        SheetDefinitionMapper sdMapper = new SheetDefinitionMapper();
        jdbcTemplate.query(sdMapper.getSql(projects), sdMapper);

        LockHistoryMapper lhMapper = new LockHistoryMapper();
        jdbcTemplate.query(lhMapper.getSql(projects), lhMapper);

        return projects;
    }

    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public ProjectIteration getCurrentProjectIteration(int projectKey) {
        // Picks the row with the highest iteration number for the project. queryForObject throws
        // when the project has no iteration row.
        String sql = "select * from project_iteration where project_definition_sk=? and iteration_no=(select max(iteration_no) from project_iteration where project_definition_sk=?)";
        ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), new Object[]{projectKey, projectKey});
		return iteration;
	}

    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public ProjectIteration getProjectIteration(int projectKey, Integer iterationNum) {
    	// A null iteration number means "current" and is answered by the max-number query.
    	if (iterationNum == null) {
    		return getCurrentProjectIteration(projectKey);
    	}
    	
        String sql = "select * from project_iteration where project_definition_sk=? and iteration_no=?";
        // Throws when no iteration has that number for the project.
        ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), new Object[]{projectKey, iterationNum});
		return iteration;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetCategory> listSheetCategories() {
        // category_definition holds categories for other object types too, so the object code
        // restricts the list to sheet template categories.
        String sql = "select * from category_definition where object_cd = ?";
        List<SheetCategory> scs = jdbcTemplate.query(sql, new SheetCategoryMapper(), new Object[]{ObjectType.SheetTemplateCategory.getCode()});
        return scs;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetCategory> listSheetCategories(int projectKey) {
        // Only categories referenced by this project's sheet definitions are listed, each once.
        String sql =
                "select * from category_definition c "+
                "where category_definition_sk in "+
                        "(select distinct category_definition_sk from sheet_definition where project_definition_sk=? and object_cd = ?)";
        List<SheetCategory> scs = jdbcTemplate.query(sql, new Object[]{projectKey, ObjectType.SheetTemplateCategory.getCode()}, new SheetCategoryMapper());
        return scs;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetCategory getSheetCategory(int categoryKey) {
        String sql = "select * from category_definition where category_definition_sk=?";
        // Looks up by key alone, without the object-code filter. It throws when no row has that
        // key.
        SheetCategory category = jdbcTemplate.queryForObject(sql, new Object[]{categoryKey}, new SheetCategoryMapper());
        return category;
	}
	


    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public SheetCategory createSheetCategory(SheetCategory category) {
        // The object code is written into the statement as a literal, and only the name is bound
        // from the bean.
        String sql = "INSERT INTO category_definition (category_definition_nm, object_cd) VALUES (:name, '"+ObjectType.SheetTemplateCategory.getCode()+"')";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try {
        	namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"category_definition_sk"});
        } catch (DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[]{category.getName()});
        }
        int key = ((Number)keyHolder.getKeys().get("category_definition_sk")).intValue();
        category.setCategoryKey(key);
        return category;
    }
    
    
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateSheetCategory(SheetCategory category) {
        // A category owned by a package cannot be renamed. The owner type is not filtered, so any
        // owner_x_object row for this category blocks the change.
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '"+ObjectType.SheetTemplateCategory.getCode()+"' and object_sk = " + category.getId(), Integer.class);
        if (ownedCount > 0) {
            throw new StressException("services.delete.owned.by.package.txt");
        }

    	String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:categoryKey";
    	SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
    	try {
    		namedParameterJdbcTemplate.update(sql,fileParameters);
    	} catch (DuplicateKeyException e) {
    		throw new StressException("rest.category.duplicate.fmt.txt", new Object[]{category.getName()});
    	}
    }

    
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteSheetCategory(int categoryKey) {
    	// Every template in the category must pass the lock, package-ownership and workgroup
    	// checks before anything is deleted.
    	List<Integer> sheetTemplateKeys = jdbcTemplate.queryForList("select sheet_template_sk from sheet_template where category_definition_sk = "+categoryKey, Integer.class);
    	validateSheetTemplateUpdate(sheetTemplateKeys, null, "services.sheet.template.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", "services.sheet.template.not.allow.delete.workgroup.membership.txt", false);
    	// The template keys are given as a subquery string, which deleteSheetTemplates places
    	// inside its IN (...). The templates are removed before the category row.
    	deleteSheetTemplates("(select sheet_template_sk from sheet_template where category_definition_sk="+categoryKey+")");

        String sql = "delete from category_definition where category_definition_sk=?";
        jdbcTemplate.update(sql, new Object[]{categoryKey});
    }
    

    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetTemplate> listSheetTemplates(boolean excludePackageCreated) {
    	String where;
    	// When asked, templates owned by a package through owner_x_object are left out.
    	if (excludePackageCreated) {
    		where = "not sheet_template_sk in (select object_sk from owner_x_object where owner_cd = '"+ObjectType.Package.getCode()+"' and object_cd = '"+ObjectType.SheetTemplate.getCode()+"')";
    	} else {
    		where = null;
    	}
		return loadSheetTemplates(where);
	}

    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public SheetTemplate getSheetTemplate(int id) {
		List<SheetTemplate> list = loadSheetTemplates("sheet_template_sk="+id);
		// Covers both a missing template and one hidden by visibility rules.
		if (list.isEmpty()) throw new EmptyResultDataAccessException(1);
		return list.get(0);
	}

    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public SheetTemplate getSheetTemplateByNameCaseInsensitive(String name) {
		// Single quotes are doubled so the name fits inside the SQL literal. String.valueOf turns
		// a null name into the text "null". Several versions share a name, so the first row
		// returned is used, and when none match the result is null.
		List<SheetTemplate> list = loadSheetTemplates("upper(sheet_template_nm)=upper('"+String.valueOf(name).replace("'", "''")+"')");
		return list.isEmpty() ? null : list.get(0);
	}
	
    private List<SheetTemplate> loadSheetTemplates(String whereClause) {
    	// Wraps the base query in the sheet template visibility rules, then init fills the child
    	// data of the loaded templates.
    	String sql = accessControlService.addSheetTemplateVisibilitySQL("select * from sheet_template st",whereClause,false);
		List<SheetTemplate> list = jdbcTemplate.query(sql, new SheetTemplateMapper());
		init(list);
		return list;
    }
	
	// ONLY USE THIS IF YOU HAVE A LEGIT CASE-INSENSITIVE USE-CASE THAT NEEDS TO HAVE BYPASSED VISIBILITY RULES!
    @Override
    @Transactional(propagation=Propagation.SUPPORTS)
	public int getSheetCategoryKeyByNameCaseInsensitive(String name) {
    	String sql = "select category_definition_sk from category_definition where upper(category_definition_nm)=upper(?) and object_cd = ?";

		int key;
    	try {
    		// Any data access failure, including no match or more than one match, is reported as
    		// key 0. Callers cannot tell "not found" from other errors.
    		key = jdbcTemplate.queryForObject(sql, new Object[]{name, ObjectType.SheetTemplateCategory.getCode()}, Integer.class);
    	} catch (DataAccessException e) {
    		key = 0;
    	}
    	return key;
	}
	
	/**
	 * Fills a loaded template list in bulk, with one query per kind of data: axes, then axis
	 * members, then package owners, then project owners. Finally it maps the stored no-version
	 * marker back to an empty string.
	 */
	private void init(List<SheetTemplate> list) {
		if (list.size() > 0) {
	    	Map<Integer, SheetTemplate> keyToTemplate = new HashMap<>();
	    	for (SheetTemplate st : list) {
	    		keyToTemplate.put(st.getId(), st);
	    	}

	    	SheetTemplateAxisMapper mapper = new SheetTemplateAxisMapper();
	    	List<SheetTemplateAxis> axisList = jdbcTemplate.query(mapper.getSql(list), mapper);
	    	Map<Integer, SheetTemplateAxis> keyToAxis = new HashMap<>();
	    	// Each axis row is attached to its template by template key and indexed by its own
	    	// key, so the member query and the member loop can reach it.
	    	for (SheetTemplateAxis axis : axisList) {
	    		SheetTemplate st = keyToTemplate.get(axis.getSheetTemplateKey());
	    		st.addAxis(axis);
	    		keyToAxis.put(axis.getSheetTemplateAxisKey(), axis);
	    	}

            // Skipped when no template has axes, since the member query needs at least one axis
            // key.
            if (keyToAxis.size() > 0) {
                String sql = "select * from sheet_template_axis_member where "+Utils.toLists("sheet_template_axis_sk", keyToAxis.values(), "SheetTemplateAxisKey", Utils.VM.Parens);
                List<SheetTemplateAxisMember> memberList = jdbcTemplate.query(sql, new SheetTemplateAxisMemberMapper());
                for (SheetTemplateAxisMember member : memberList) {
                    SheetTemplateAxis sta = keyToAxis.get(member.getSheetTemplateAxisKey());
                    sta.addMember(member.getMember());
                }
            }
            
            // Package-owned templates get a label built from the owning package's project and the
            // package, for example "Q2 Plan - Macro Pack".
            String sql =
            		"select st.sheet_template_sk, p.project_nm, tp.taxonomy_package_nm from sheet_template st " +
                   			"join owner_x_object oxo on oxo.object_cd = '"+ObjectType.SheetTemplate.getCode()+"' and oxo.object_sk = st.sheet_template_sk and oxo.owner_cd = '"+ObjectType.Package.getCode()+"' " +
                   			"join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk " +
                   			"join project_definition p on p.project_definition_sk = tp.project_definition_sk " +
            		" where "+Utils.toLists("st.sheet_template_sk", list, "Id");
            Map<Integer, SheetTemplate> idToSheetTemplate = new HashMap<>();
            for (SheetTemplate st : list) {
            	idToSheetTemplate.put(st.getId(), st);
            }
            jdbcTemplate.query(sql, new RowCallbackHandler(){
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					int id = rs.getInt(1);
					String projectName = rs.getString(2);
					String taxPackName = rs.getString(3);
					idToSheetTemplate.get(id).addTaxonomyPackageOwner(projectName+" - "+taxPackName);
				}
            });

            // Project owners are listed only where the visibility clause for sheet templates
            // holds.
            sql =
            		"select st.sheet_template_sk, p.project_nm, p.project_definition_sk from sheet_template st " +
                   			"join owner_x_object oxo on oxo.object_cd = '"+ObjectType.SheetTemplate.getCode()+"' and oxo.object_sk = st.sheet_template_sk and oxo.owner_cd = '"+ObjectType.Project.getCode()+"' " +
                   			"join project_definition p on p.project_definition_sk = oxo.owner_sk " +
            		" where "+Utils.toLists("st.sheet_template_sk", list, "Id")+" and "+accessControlService.getVisibilityWhereClause("st.sheet_template_sk", ObjectType.SheetTemplate);
            jdbcTemplate.query(sql, new RowCallbackHandler(){
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					int id = rs.getInt(1);
					String projectName = rs.getString(2);
					int projectKey = rs.getInt(3);
					idToSheetTemplate.get(id).addProjectOwner(new Artifact(projectName, projectKey));
				}
            });
            
            // A template stored without a version carries this marker in the database. Callers of
            // the load methods see an empty string instead.
            for (SheetTemplate st : list) {
            	if ("__NO__VERSION__".equals(st.getVersion())) {
            		st.setVersion("");
            	}
            }
		}
	}

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public SheetTemplate createSheetTemplate(SheetTemplate st) {
    	// A blank or null version is stored as the marker, so the name-and-version uniqueness
    	// checks always compare two non-null texts.
    	if (st.getVersion() == null || st.getVersion().trim().isEmpty()) {
    		st.setVersion("__NO__VERSION__");
    	}
    	validateSheetTemplate(st, false);
    	String user = RiskSessionHolder.getSession().getUser().getName();
    	st.setCreatedByUser(user);
    	st.setUpdatedByUser(user);
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setCreatedTimestamp(timestamp);
		st.setUpdatedTimestamp(timestamp);
		// Replaces each of ' [ ] * / \ ? : with an underscore. For example, "Q1/Q2 [draft]"
		// becomes "Q1_Q2 _draft_".
		st.setName(safeStringSheetTemplateName(st.getName()));

        String sql = "INSERT INTO sheet_template " +
                "(sheet_template_nm, sheet_template_version_txt, category_definition_sk,  history_period_no, future_period_no, sheet_template_desc, created_user_id, updated_user_id, created_dttm, updated_dttm) " +
                "VALUES (:name, :version, :categoryKey, :numHistoryPeriods, :numFuturePeriods, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The generated key is set on the template before the axes are written, because each axis
        // row references it.
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"sheet_template_sk"});
        int id = ((Number)keyHolder.getKeys().get("sheet_template_sk")).intValue();
        st.setId(id);

        persistSheetAxes(st);

        // Project owners are recorded so that createSheet only builds sheets from this template
        // inside the owning projects.
        for (Artifact projectOwner : st.getProjectOwners()) {
            jdbcTemplate.update("insert into owner_x_object (owner_cd, owner_sk, object_cd, object_sk) values (?,?,?,?)",
            		ObjectType.Project.getCode(), projectOwner.getKey(), ObjectType.SheetTemplate.getCode(), st.getKey());
        }

    	// Gives every version whose name matches case-insensitively this template's exact
    	// spelling. With "Capital Plan" v1 stored, creating "CAPITAL PLAN" v2 renames v1 to
    	// "CAPITAL PLAN". The sanitizer has already replaced single quotes, so the name can sit
    	// inside the literal.
    	jdbcTemplate.update("update sheet_template set sheet_template_nm = '"+st.getName()+"' where UPPER(sheet_template_nm)='"+st.getName().toUpperCase()+"'");
		// Runs after the insert, because the check counts the template as the user's workgroups
		// see it.
		validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");
		
    	return getSheetTemplate(id);
    }


    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateSheetTemplate(SheetTemplate st) {
    	// Checks the version-update setting and package ownership. For a template used by a locked
    	// project, the change is allowed only when it is not substantially different from the
    	// stored one.
    	validateSheetTemplateUpdate(Utils.toList(st.getKey()), st, "services.sheet.template.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", "services.sheet.template.not.allow.updates.workgroup.membership.txt", true);
    	if (st.getVersion() == null || st.getVersion().trim().isEmpty()) {
    		st.setVersion("__NO__VERSION__");
    	}
		// The name is sanitized before validation here, so the uniqueness queries see the name
		// that will be stored.
		st.setName(safeStringSheetTemplateName(st.getName()));
    	validateSheetTemplate(st, true);
    	// Applies the new spelling to all versions of the same name before the row itself is
    	// updated.
    	jdbcTemplate.update("update sheet_template set sheet_template_nm = '"+st.getName()+"' where UPPER(sheet_template_nm)='"+st.getName().toUpperCase()+"'");
    	st.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setUpdatedTimestamp(timestamp);

        // Writes every editable column and restamps the updated user and time. The key column is
        // set to its own value.
        String sql = "UPDATE sheet_template set sheet_template_nm=:name, sheet_template_version_txt=:version, sheet_template_sk=:id, category_definition_sk=:categoryKey, history_period_no=:numHistoryPeriods, future_period_no=:numFuturePeriods, sheet_template_desc=:description, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp where sheet_template_sk=:id";
    	SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
    	namedParameterJdbcTemplate.update(sql, fileParameters);

        // The axes are replaced rather than merged. Every axis gets a new key, and members are
        // reinserted against the new keys.
        jdbcTemplate.update("delete from sheet_template_axis where sheet_template_sk = ?", st.getId());
        persistSheetAxes(st);
        
        // The affected projects are loaded without visibility checks, so every project using this
        // template gets its sheet dates recomputed.
        List<Project> projects = loadProjects("p.project_definition_sk in (select project_definition_sk from sheet_definition where sheet_template_sk = "+st.getKey()+")", false);
        // The period type depends only on the template, so it is computed once for all projects.
        String periodType = getPeriodType(st);
        for (Project project : projects) {
        	updateSheet(project, st, periodType);
    		// Each affected project is checked again, since the new axes may now use a different
    		// hierarchy version than its other templates.
    		validateAllSameVersionOfHiersInSheetTemplates(project);
        }

    	// On the caller's object the marker becomes null, whereas templates read through init show
    	// an empty string.
    	if (st.getVersion().equals("__NO__VERSION__")) {
    		st.setVersion(null);
    	}
		validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");
    }


    private void validateSheetTemplate(SheetTemplate st, boolean update) {
        // Validates axes, period counts, name and version uniqueness, refine members and level
        // ranges, in that order. As a side effect it fills in end levels that were not set.
        List<Integer> hierarchies = new ArrayList<>();
        Map<SheetTemplateAxis.Axis, List<SheetTemplateAxis>> axesMap = new HashMap<>();
        axesMap.put(SheetTemplateAxis.Axis.X, new ArrayList<SheetTemplateAxis>());
        axesMap.put(SheetTemplateAxis.Axis.Y, new ArrayList<SheetTemplateAxis>());
        axesMap.put(SheetTemplateAxis.Axis.Slicer, new ArrayList<SheetTemplateAxis>());
        // Axes are grouped by axis (X, Y, Slicer). A hierarchy may appear on at most one axis, and
        // a repeat fails with the hierarchy's name.
        for (SheetTemplateAxis a : st.getAxes()) {
        	axesMap.get(a.getAxis()).add(a);
        	int hierKey = a.getHierarchyKey();
        	if (hierarchies.contains(hierKey)) {
        		String hierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition where hierarchy_definition_sk = ?", new Object[]{hierKey}, String.class);
        		throw new StressValidationException("services.sheet.template.fail.duplicate.hierarchy.fmt.txt", new Object[]{hierName});
        	}
        	hierarchies.add(a.getHierarchyKey());
        }
        // After sorting, the k-th axis on X and on Y must have order k. Y orders {1, 3} fail at
        // the second axis, where 2 was expected. Slicer orders are not checked.
        for (SheetTemplateAxis.Axis axis : new SheetTemplateAxis.Axis[]{SheetTemplateAxis.Axis.X, SheetTemplateAxis.Axis.Y}) {
        	Collections.sort(axesMap.get(axis));
        	int expectedOrder = 0;
        	for (SheetTemplateAxis a : axesMap.get(axis)) {
        		expectedOrder++;
        		if (a.getOrder() != expectedOrder) {
        			throw new StressValidationException("services.sheet.template.fail.invalid.order.fmt.txt", new Object[]{a.getAxis()});
        		}
        	}
        }
        
        // Exactly one hierarchy of the Time category must be used. Zero or two fail, with the
        // category's name in the message.
        int timeCount = jdbcTemplate.queryForObject("select count(*) from category_definition hc join hierarchy_definition hd on hd.category_definition_sk = hc.category_definition_sk and "+Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", Utils.VM.Parens)+" where hc.category_cd = "+HierarchyCategory.HierarchyCategoryCode.TIME.getCode(), Integer.class);
        if (timeCount != 1) {
            HierarchyCategory timeHierarchyCategory = hierarchyService.getTimeHierarchyCategory();
            throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", new Object[]{timeHierarchyCategory.getName()});
        }
        // The same rule applies to the Entity category.
        int entityCount = jdbcTemplate.queryForObject("select count(*) from category_definition hc join hierarchy_definition hd on hd.category_definition_sk = hc.category_definition_sk and "+Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", Utils.VM.Parens)+" where hc.category_cd = "+HierarchyCategory.HierarchyCategoryCode.ENTITY.getCode(), Integer.class);
        if (entityCount != 1) {
            HierarchyCategory entityHierarchyCategory = hierarchyService.getEntityHierarchyCategory();
            throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", new Object[]{entityHierarchyCategory.getName()});
        }
        
        if (st.getName().trim().isEmpty()) {
        	throw new StressValidationException("services.sheet.template.fail.require.name.txt");
        }
        
        // Both period counts must lie in 0 to MAX_NUM_PERIODS inclusive. 241 future periods fail
        // with the values 241 and 240 in the message.
        if (st.getNumFuturePeriods() < 0  || st.getNumFuturePeriods() > MAX_NUM_PERIODS) {
        	throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", new Object[]{st.getNumFuturePeriods(), MAX_NUM_PERIODS});
        }
        if (st.getNumHistoryPeriods() < 0  || st.getNumHistoryPeriods() > MAX_NUM_PERIODS) {
        	throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", new Object[]{st.getNumHistoryPeriods(), MAX_NUM_PERIODS});
        }
        
        // The first query counts template pairs where a template sharing this template's stored
        // name has the same version text as a different template under the new name
        // (case-insensitive). The second counts another template that already has the new name and
        // version, case-insensitively. Either count above zero blocks the rename.
        if (update) {
        	String sql = new StringBuilder()
        			.append("select count(*) from sheet_template st1 join sheet_template st2 on st2.sheet_template_nm = st1.sheet_template_nm join sheet_template st3 on upper(st3.sheet_template_nm) = '")
        			.append(st.getName().toUpperCase()).append("'")
        			.append(" and st2.sheet_template_version_txt = st3.sheet_template_version_txt")
        			.append(" and st2.sheet_template_sk <> st3.sheet_template_sk")
        			.append(" where st1.sheet_template_sk = ").append(st.getKey())
        			.toString();
        	int conflictCount = jdbcTemplate.queryForObject(sql, Integer.class);
        	sql = new StringBuilder()
        			.append("select count(*) from sheet_template where upper(sheet_template_nm) = '")
        			.append(st.getName().toUpperCase()).append("'")
        			.append(" and upper(sheet_template_version_txt) = '")
        			.append(st.getVersion().replace("'", "''").toUpperCase()).append("'")
        			.append(" and not sheet_template_sk = ").append(st.getKey())
        			.toString();
        	conflictCount += jdbcTemplate.queryForObject(sql, Integer.class);
        	if (conflictCount > 0) {
        		throw new StressException("services.sheet.template.rename.already.exists.txt");
        	}
        } else {
            // On create, a row found with the same name and version, ignoring case, means a
            // duplicate. The message key depends on whether the version is the no-version marker.
            // An empty result, which is the normal case, is swallowed.
            try {
                jdbcTemplate.queryForObject("select sheet_template_nm from sheet_template where upper(sheet_template_nm) = ? and upper(sheet_template_version_txt) = ?", new Object[]{st.getName().toUpperCase(), st.getVersion().toUpperCase()}, String.class);
                throw new StressException(st.getVersion().equals("__NO__VERSION__") ? "services.sheet.template.already.exists.fmt.txt" : "services.sheet.template.version.already.exists.fmt.txt", new Object[]{st.getName(), st.getVersion()});
            } catch (EmptyResultDataAccessException e) {}
        }

        
        // Check that the refine values are all valid members of the specified category
        Set<String> specifiedLiKeys = new HashSet<>();
        Set<String> foundLiKeys = new HashSet<>();
        Set<String> missingLiKeys = new HashSet<>();
        Map<Integer, SheetTemplateAxis> hierKeysToSTA = new HashMap<>();
        // Only axes with refine members take part. Their member keys are compared in upper case.
        for (SheetTemplateAxis sta : st.getAxes()) {
        	if (!sta.getMembers().isEmpty()) {
            	hierKeysToSTA.put(sta.getHierarchyKey(), sta);
        		for (String liKey : sta.getMembers()) {
        			specifiedLiKeys.add(liKey.toUpperCase());
        		}
        	}
        }
        if (!specifiedLiKeys.isEmpty()) {
            LikeyLevelMapper mapper = new LikeyLevelMapper(specifiedLiKeys);
            jdbcTemplate.query(mapper.getSql(hierKeysToSTA.keySet(), accessControlService), mapper);
            // A cell whose last level is neither the axis end level nor a leaf is skipped. For the
            // others, each level between the axis start and end levels is examined.
            for (Cell cell : mapper.getCells()) {
            	SheetTemplateAxis sta = hierKeysToSTA.get(cell.getHierarchyKey());
            	List<Level> levels = cell.getLevels();
            	Level leafLevel = levels.get(levels.size()-1);
            	if (leafLevel.levelNum != sta.getEndLevel() && !leafLevel.isLeaf) {
            		continue;
            	}
            	for (Level level : levels) {
            		if (level.levelNum >= sta.getStartLevel() && level.levelNum <= sta.getEndLevel()) {
                		String likey = level.liKey.toUpperCase();
                		// A specified key moves from specified to found. A key in range that was
                		// never specified is recorded as missing. The found set keeps a later cell
                		// that passes through an already matched key from counting it as missing.
                		if (specifiedLiKeys.contains(likey)) {
                			specifiedLiKeys.remove(likey);
                			foundLiKeys.add(likey);
                		} else if (!foundLiKeys.contains(likey)) {
                			missingLiKeys.add(likey);
                		}
            		}
            	}
            }
            if (!specifiedLiKeys.isEmpty() || !missingLiKeys.isEmpty()) {                    			
            	// Refine values are not all valid members of the category in the specified levels.
            	throw new StressException("services.sheet.template.bad.refine.fmt.txt", new Object[]{st.getName()});
            }
        }

        
        // Reads the deepest level of each hierarchy used by the template. A hierarchy with no line
        // items is treated as having one level.
        String sql = "select hierarchy_definition_sk, max(level_no) from hierarchy_line_item where "+Utils.toLists("hierarchy_definition_sk", hierarchies)+" group by hierarchy_definition_sk";
        final Map<Integer, Integer> hierKeyToMaxLevel = new HashMap<>();
        jdbcTemplate.query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				int hierKey = rs.getInt(1);
				int maxLevelNum = rs.getInt(2);
				hierKeyToMaxLevel.put(hierKey, maxLevelNum);
			}
        });
        int scenarioKey = hierarchyService.getScenarioHierarchyKey();
        for (SheetTemplateAxis a : st.getAxes()) {
        	Integer maxLevel = hierKeyToMaxLevel.get(a.getHierarchyKey());
        	if (maxLevel == null) maxLevel = 1;
        	// An unset end level defaults to 1 for the scenario hierarchy and to the deepest level
        	// for the others.
        	if (!a.isEndLevelSet()) {
        		if (a.getHierarchyKey() == scenarioKey) {
        			a.setEndLevel(1);
        		} else {
        			a.setEndLevel(maxLevel);
        		}
        	}
        	// The rule is 1 <= start <= end <= max. With max 4, start 2 and no end set, end
        	// becomes 4 and the axis passes. Start 5 fails.
        	if (a.getStartLevel() < 1  || a.getStartLevel() > maxLevel  || !a.isEndLevelSet() || a.getEndLevel() > maxLevel || a.getStartLevel() > a.getEndLevel()) {
        		throw new StressValidationException("services.sheet.template.fail.invalid.levels.txt");
        	}
        }
    }
    

	/**
	 * Inserts each axis with its template key, records its generated key on the axis, and totals
	 * the refine members. The members are then inserted in one batch.
	 */
	private void persistSheetAxes(SheetTemplate st) {
        final MutableInt memberCount = new MutableInt(0);
        
        String insertSql = "insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk, axis_cd, order_no, start_level_no, end_level_no) values (:sheetTemplateKey,:hierarchyKey,:axisCode,:order,:startLevel,:endLevel)";
        for (SheetTemplateAxis axis : st.getAxes()) {
        	axis.setSheetTemplateKey(st.getId());
            SqlParameterSource parmSource = new BeanPropertySqlParameterSource(axis);
            KeyHolder keyHolder = new GeneratedKeyHolder();
    		namedParameterJdbcTemplate.update(insertSql, parmSource, keyHolder, new String[]{"sheet_template_axis_sk"});
    		int key = ((Number)keyHolder.getKeys().get("sheet_template_axis_sk")).intValue();
    		axis.setSheetTemplateAxisKey(key);
    		memberCount.add(axis.getMembers().size());
        }
        // The iterator walks the members of all axes in order and tags each with its axis key.
        // Axis keys must already be set by the loop above.
        final MemberIterator it = new MemberIterator(st.getAxes());
        
        insertSql = "insert into sheet_template_axis_member (sheet_template_axis_sk, li_key) values (?,?)";
        jdbcTemplate.batchUpdate(insertSql,new BatchPreparedStatementSetter(){
            @Override
            public void setValues(PreparedStatement pstmt,int i) throws SQLException {
                if (it.hasNext()) {
                    SheetTemplateAxisMember member = it.next();
                    pstmt.setInt(1, member.getSheetTemplateAxisKey());
                    pstmt.setString(2, member.getMember());
                }
            }
            @Override
            public int getBatchSize() {
                // The total number of members across all axes. With zero members the batch has no
                // statements.
                return memberCount.intValue();
            }
        });
	}

	
	/**
	 * Finds the template's Time hierarchy and returns the period type of that hierarchy's line
	 * items at the time axis's end level. The optional argument receives the time hierarchy key,
	 * and the callers here pass none.
	 */
	private String getPeriodType(SheetTemplate st, MutableInt...timeSk) {
		int timeKey;
		try {
			timeKey = jdbcTemplate.queryForObject("select hd.hierarchy_definition_sk from hierarchy_definition hd join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "+HierarchyCategory.HierarchyCategoryCode.TIME.getCode()+" where "+Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", Utils.VM.Parens), Integer.class);
		} catch (EmptyResultDataAccessException e) {
			// The template has no Time hierarchy, so there is no period type. Sheet dates are then
			// stored as null.
			return null;  // they do not have time in their sheet template
		}
		if (timeSk != null && timeSk.length > 0) {
			timeSk[0].setValue(timeKey);
		}

		SheetTemplateAxis timeAxis = null;
		for (SheetTemplateAxis sta : st.getAxes()) {
			if (sta.getHierarchyKey() == timeKey) {
				timeAxis = sta;
				break;
			}
		}
		if (timeAxis == null) {
			return null;
		}

		String sql = "select distinct tp.period_type_cd from time_period tp join hierarchy_line_item hli on hli.hierarchy_definition_sk = ? and hli.level_no = ? and hli.period_id = tp.period_id";
		// The distinct query must give exactly one period type. queryForObject throws when the end
		// level has no periods or mixes types.
		String periodType = jdbcTemplate.queryForObject(sql, String.class, new Object[]{timeKey, timeAxis.getEndLevel()});
		
		return periodType;
	}
	
	
    
    /**
     * Flattens the members of a list of axes into one sequence of (axis key, member) pairs. Axes
     * [a, b], [] and [c] yield a, b, c tagged with the keys of the first, first and third axes.
     */
    private static class MemberIterator implements Iterator<SheetTemplateAxisMember> {
        private List<SheetTemplateAxis> axes;
        private int axisIdx = 0;
        private int memberIdx = 0;
        
        public MemberIterator(List<SheetTemplateAxis> axes) {
            this.axes = axes;
        }

        @Override
        public boolean hasNext() {
            // Advances past exhausted and empty axes before answering. next relies on hasNext
            // having been called first to position it on the right axis.
            if (axisIdx >= axes.size()) {
                return false;
            }
            if (memberIdx >= axes.get(axisIdx).getMembers().size()) {
                memberIdx = 0;
                axisIdx++;
                return hasNext();
            }
            return true;
        }

        @Override
        public SheetTemplateAxisMember next() {
            SheetTemplateAxis axis = axes.get(axisIdx);
            String member = axis.getMembers().get(memberIdx++);
            return new SheetTemplateAxisMember(axis.getSheetTemplateAxisKey(), member);
        }

        @Override
        public void remove() {
        }
    }

    
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteSheetTemplates(List<Integer> ids) {
    	// All checks run before the shared delete. The key list is turned into the text placed
    	// inside IN (...).
    	validateSheetTemplateUpdate(ids, null, "services.sheet.template.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", "services.sheet.template.not.allow.delete.workgroup.membership.txt", false);
    	deleteSheetTemplates(Utils.toLists(ids));		
	}

    @Override
	public void deleteSheetTemplates(String ids) {
		// Runs no lock, package or workgroup checks of its own. The argument is placed inside IN
		// (...), so it may be a key list or a subquery. Project ownership links and workgroup
		// links are removed before the template rows.
		jdbcTemplate.update("delete from owner_x_object where owner_cd=? and object_cd=? and object_sk in ("+ids+")", ObjectType.Project.getCode(), ObjectType.SheetTemplate.getCode());
		accessControlService.deleteObjectWorkgroups(ObjectType.SheetTemplate, ids);
    	String deleteSql = "delete from sheet_template where sheet_template_sk in ("+ids+")";
        int count = jdbcTemplate.update(deleteSql);
        log.debug("Deleted "+count+" sheet templates.");
    }

	private void createSheets(Project project, boolean deleteFirst) {
		// When rebuilding, the project's sheets are deleted except those whose template is owned
		// by a package, so package-created sheets survive.
		if (deleteFirst) {
			jdbcTemplate.update("delete from sheet_definition where project_definition_sk=? and not sheet_template_sk in(select object_sk from owner_x_object where owner_cd = ? and object_cd = ?)", project.getProjectKey(), ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode());
		}
		
		if (project.getSheetDefinitions() != null && !project.getSheetDefinitions().isEmpty()) {
			// Templates are loaded with visibility rules, so a selected template the user cannot
			// see gets no sheet.
			List<SheetTemplate> templates = loadSheetTemplates(Utils.toLists("sheet_template_sk", project.getSheetDefinitions(), "SheetTemplateKey"));
			for (SheetTemplate template : templates) {
				createSheet(project, template, null, false);
			}
		}
	}

    @Override
	public void createSheet(Project project, SheetTemplate st, String pt, boolean deleteFirst) {
		// A template with project owners builds a sheet only in an owning project. A template
		// without owners builds one in any project.
		if (!st.getProjectOwners().isEmpty()) {
			boolean create = false;
			for (Artifact projectOwner : st.getProjectOwners()) {
				if (project.getProjectKey() == projectOwner.getKey()) {
					create = true;
					break;
				}
			}
			if (!create) {
				return;
			}
		}

    	final int projectId = project.getKey();
    	final int sheetTemplateId = st.getId();
    	if (deleteFirst) {
	        String sql = "delete from sheet_definition where project_definition_sk=? and sheet_template_sk=?";
	        jdbcTemplate.update(sql, projectId, sheetTemplateId);
    	}
    	
    	// A period type passed in skips the lookup. Otherwise it is derived from the template's
    	// time axis and may be null.
    	final String periodType = (pt != null) ? pt : getPeriodType(st);
    	// The range is derived from the period type, the project's as-of date and the template's
    	// history and future counts. It is stored only when a period type exists, and otherwise
    	// both dates are null.
    	final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
    	PreparedStatementCreator psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement("insert into sheet_definition (sheet_template_sk, project_definition_sk, start_dt, end_dt) values(?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, sheetTemplateId);
				ps.setInt(2, projectId);
				if (periodType != null) {
					ps.setDate(3, new java.sql.Date(dateRange[0].getTime()));
					ps.setDate(4, new java.sql.Date(dateRange[1].getTime()));
				} else {
					ps.setNull(3, Types.DATE);
					ps.setNull(4, Types.DATE);
				}
				return ps;
			}
		};
    	jdbcTemplate.update(psc);
	}

	/**
	 * Recomputes the dates of the existing sheet for this project and template. Unlike
	 * createSheet, it does not consult project owners.
	 */
	private void updateSheet(Project project, SheetTemplate st, String periodType) {
		final int projectId = project.getKey();
		final int sheetTemplateId = st.getId();		
		final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
		PreparedStatementCreator psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement("update sheet_definition set start_dt = ?, end_dt = ? where project_definition_sk = ? and sheet_template_sk = ?", Statement.RETURN_GENERATED_KEYS);
	    		if (periodType != null) {
		    		ps.setDate(1, new java.sql.Date(dateRange[0].getTime()));
		    		ps.setDate(2, new java.sql.Date(dateRange[1].getTime()));
	    		} else {
	    			ps.setNull(1, Types.DATE);
	    			ps.setNull(2, Types.DATE);
	    		} 
				ps.setInt(3, projectId);
				ps.setInt(4, sheetTemplateId);
				return ps;
			}
		};
		jdbcTemplate.update(psc);		
	}

    private TimePeriod getTimePeriod(String periodType, Date startDate) {
    	String querySql = "select * from time_period where period_type_cd=? AND start_dt=?";
    	// The first period with this type and start date, or null when none exists.
    	List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper(), periodType, startDate);
    	return periods.isEmpty() ? null : periods.get(0);
    }

    private void createTimePeriod(TimePeriod tp) {
        String sql = "INSERT INTO time_period (period_id, period_type_cd, year_no, quarter_no, month_no, start_dt, end_dt) VALUES (:id, :type, :year, :quarter, :month, :startDate, :endDate)";
    	SqlParameterSource parmSource = new BeanPropertySqlParameterSource(tp);
    	namedParameterJdbcTemplate.update(sql, parmSource);
    }

    @Override
    @Transactional
    public TimePeriod getOrCreateTimePeriod(TimePeriod tp) {
    	TimePeriod out = null;
    	// The named lock surrounds the lookup and the insert, so concurrent callers take turns at
    	// the check-then-create step. The lock is released in finally, even when the insert fails.
    	String lockName = "stress.time.period.creator";
    	locker.lock(lockName);
    	try {
    		out = getTimePeriod(tp.getType(), tp.getStartDate());
    		if (out == null) {
    			createTimePeriod(tp);
    			// When nothing was found, the argument itself is returned after it is inserted.
    			// Otherwise the stored row is returned.
    			out = tp;
    		}
    	} finally {
    		locker.unlock(lockName);
    	}
    	return out;
    }

    @Override
    @Transactional
    public TimePeriod getTimePeriodById(String timePeriodId) {
    	String querySql = "select * from time_period where period_id=?";
    	// Ids are matched in upper case, so "2024q1" finds a period stored as "2024Q1".
    	List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper(), timePeriodId.toUpperCase());
    	return periods.isEmpty() ? null : periods.get(0);
    }
    
    private String safeStringSheetTemplateName(String incoming) {
    	return incoming.replaceAll("['\\[\\]*/\\\\?:]", "_");
    }


	@Override
	public void validateExists(ObjectType type, int id) {
		validateExists(type, Utils.toList(id));
	}


	@Override
	public void validateExists(ObjectType type, List<Integer> ids) {
		// Counts rows in the object type's table whose key is in the list, with the type's extra
		// condition when it has one. Ids [3, 4, 9] where only 3 and 9 exist give a count of 2, and
		// the call fails with "2 of 3" in the message.
		String sql = "select count("+type.getTableColumn()+") from "+type.getTable()+" where "+Utils.toLists(type.getTableColumn(), ids);
		if (type.getExtraWhere() != null) {
			sql = sql + " and " + type.getExtraWhere();
		}
		int count = jdbcTemplate.queryForObject(sql, Integer.class);
		if (count != ids.size()) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), new Object[]{count, ids.size(), type, Utils.toLists(ids, Utils.VM.Parens)}), 1);
		}		
	}

	/**
	 * A static cache of column lengths, keyed by lower-case table and then column, shared by all
	 * instances. Each column is looked up in the database once.
	 */
	private static Map<String, Map<String, Integer>> tableToColumnToColLen = new HashMap<>();
	@Override
	public synchronized void validateColumnLength(String table, String column, String value) {
		table = table.trim().toLowerCase();
		Map<String, Integer> columnToColLen = tableToColumnToColLen.get(table);
		if (columnToColLen == null) {
			columnToColLen = new HashMap<>();
			tableToColumnToColLen.put(table, columnToColLen);
		}
		column = column.trim().toLowerCase();
		Integer colLen = columnToColLen.get(column);
		if (colLen == null) {
	        JdbcUtil jdbcUtil = (JdbcUtil) BeanGetter.getBean("jdbcUtil");
	        // Oracle's dictionary stores names in upper case, while information_schema is queried
	        // with the lower-case names.
	        if (jdbcUtil.isOracle()) {
	        	colLen = jdbcTemplate.queryForObject("select data_length from user_tab_cols where table_name = ? and column_name = ?", Integer.class, table.toUpperCase(), column.toUpperCase());
	        } else {
	        	colLen = jdbcTemplate.queryForObject("select character_maximum_length from information_schema.columns where table_name = ? and column_name = ?", Integer.class, table, column);
	        }
	        // A null length (a column with no character limit) is cached as Integer.MAX_VALUE, so
	        // any value passes.
	        if (colLen == null) {
	        	colLen = Integer.MAX_VALUE;
	        }
	        columnToColLen.put(column, colLen);
		}
		// A null value always passes. A 70-character value for a 64-character column fails, with
		// both values in the message.
		if (value != null && value.length() > colLen) {
			throw new DataIntegrityViolationException(I18NResolver.getText("services.general.validation.value.too.long.fmt.txt", new Object[]{colLen, value}));
		}
	}

	/**
	 * The maximum number of characters a column holds, or Integer.MAX_VALUE for a column of unlimited length.
	 */
	public int getMaxLengthForColumn(String table, String column) {
		// Queries information_schema on every call, without the cache or the Oracle branch used by
		// validateColumnLength.
		Integer colLen = jdbcTemplate.queryForObject("select character_maximum_length from information_schema.columns where table_name = ? and column_name = ?",
				Integer.class, table.trim().toLowerCase(), column.trim().toLowerCase());
		return colLen != null ? colLen : Integer.MAX_VALUE;
	}



	@Override
	public void validateIterationNumExists(int projectKey, int iterationNum) {
		String sql = "select CURRENT_ITERATION_NO from PROJECT_DEFINITION where PROJECT_DEFINITION_SK = "+projectKey;
		int currentIterationNum = jdbcTemplate.queryForObject(sql, Integer.class);
		// Valid numbers run from 0 through the project's current iteration. With current 3, the
		// numbers 0 to 3 pass, while 4 and -1 fail.
		if (iterationNum >= 0 && currentIterationNum >= iterationNum) return;
		throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.invalid.iteration.num.fmt.txt", RiskSessionHolder.getSession().getLocale(), new Object[]{iterationNum, currentIterationNum}), 1);
	}


	@Override
	public String getLockedProjects(String subQuery) {
		// Returns the names of locked projects among the subquery's results, separated by comma
		// and space, for example "Alpha, Beta". An empty string means none is locked.
		List<String> lockedProjectNames = jdbcTemplate.queryForList("select project_nm from project_definition where locked_flg = '1' and project_definition_sk in ("+subQuery+")", String.class);
		String lockedProjectNamesList = "";
		for (String lockedProjectName : lockedProjectNames) {
			if (! lockedProjectNamesList.isEmpty()) {
				lockedProjectNamesList += ", ";
			}
			lockedProjectNamesList += lockedProjectName;
		}
		return lockedProjectNamesList;
	}

	private void validateSheetTemplateUpdate(List<Integer> sheetTemplateKeys, SheetTemplate st, String lockedMsgKey, String packageMsgKey, String workgroupMsgKey, boolean checkVersionUpdatesAllowed) {
		// The version-update setting is checked only when asked, which updateSheetTemplate does.
		// An empty key list skips all other checks.
		if (checkVersionUpdatesAllowed && ! AppSettings.areVersionUpdatesAllowed()) {
			throw new StressException("services.sheet.template.not.allow.version.updates.txt");
		}
		if (! sheetTemplateKeys.isEmpty()) {
			String lockedProjects = getLockedProjects("select project_definition_sk from sheet_definition where "+Utils.toLists("sheet_template_sk", sheetTemplateKeys));
			if (! lockedProjects.isEmpty()) {
				// With no template (a delete), use by a locked project always blocks. An update is
				// blocked only when it differs substantially from the stored template.
				if (st == null || st.isSubstantiallyDifferent(getSheetTemplate(st.getKey()))) {
					throw new StressException(lockedMsgKey, new Object[] {lockedProjects});
				}
			}

			// Any package ownership of any of the templates blocks the change.
			int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where owner_cd = ? and object_cd = ?  and "+Utils.toLists("object_sk", sheetTemplateKeys), Integer.class, ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode());
			if (ownedCount > 0) {
				throw new StressException(packageMsgKey);
			}

			validateWorkgroupRestrictionsAllowSheetTemplateUpdate(sheetTemplateKeys, workgroupMsgKey);
		}
	}

	@Override
	public void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(List<Integer> sheetTemplateKeys, String workgroupMsgKey) throws StressException {
		if (sheetTemplateKeys.size() > 0) {
			// The count of these templates visible for update must equal the number of keys given.
			// Any template hidden by workgroup rules makes it fall short.
			String sql = accessControlService.addSheetTemplateVisibilitySQL("select count(*) from sheet_template st", Utils.toLists("st.sheet_template_sk", sheetTemplateKeys), true);
			int count = jdbcTemplate.queryForObject(sql, Integer.class);
			if (count != sheetTemplateKeys.size()) {
				throw new StressException(workgroupMsgKey);
			}
		}
	}
	

	private void validateProjectUpdate(List<Integer> projectKeys, Project newProject, Project currentProject, String lockedMsgKey, String workgroupMsgKey) {
		// An empty key list passes. A locked project blocks the change unless the new project is
		// given and does not differ substantially from the stored one. Workgroup rules are checked
		// after that.
		if (! projectKeys.isEmpty()) {
			String lockedProjects = getLockedProjects(Utils.toLists(projectKeys));
			if (! lockedProjects.isEmpty()) {
				if (newProject == null || newProject.isSubstantiallyDifferent(currentProject)) {
					throw new StressException(lockedMsgKey, new Object[] {lockedProjects});
				}
			}

			validateWorkgroupRestrictionsAllowProjectUpdate(projectKeys, workgroupMsgKey);
		}
	}

	@Override
	public void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer> projectKeys, String workgroupMsgKey) throws StressException {
		if (! projectKeys.isEmpty()) {
			// Builds the valid-hierarchy clause, then allowedST, the templates of these projects
			// that pass the sheet template clause. It then counts sheet definitions of the
			// projects whose template is not in allowedST. Any such sheet rejects the change.
			String sql = new StringBuilder()
				.append(accessControlService.getValidHiersClause())
				.append(",")
				.append(" allowedST as (select st.sheet_template_sk")
				.append(" from sheet_template st")
				.append(" where ").append(accessControlService.getSheetTemplateClause("sheet_template_sk in (select distinct sheet_template_sk from sheet_definition where "+Utils.toLists("project_definition_sk", projectKeys)+")", true)).append(")")
	
				.append("select count(*)")
				.append(" from sheet_definition sd")
				.append(" left join allowedST ast on ast.sheet_template_sk = sd.sheet_template_sk")
	
				.append(" where ").append(Utils.toLists("sd.project_definition_sk", projectKeys))
				.append(" and ast.sheet_template_sk is null")
				
				.toString();
			int count = jdbcTemplate.queryForObject(sql, Integer.class);
			if (count > 0) {
				throw new StressException(workgroupMsgKey);
			}
		}
	}

	/**
	 * NOT_SUPPORTED suspends a surrounding transaction, so this read runs outside it with the same
	 * query as getCurrentProjectIteration.
	 */
	@Override
	@Transactional(propagation=Propagation.NOT_SUPPORTED)
	public ProjectIteration getCurrentProjectIterationNoTX(int projectKey) {
		log.debug("getCurrentProjectIterationNoTX for projectKey=" + projectKey);
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "and iteration_no=(select max(iteration_no) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(),
				projectKey, projectKey);
		return iteration;
	}
	
	@Transactional
	@Override
	public ProjectIteration getPreviousProjectIteration(int projectKey) {
		log.debug("getPreviousProjectIteration for projectKey=" + projectKey);
		// The previous iteration is the one numbered max - 1. A project with only iteration 1
		// looks for 0, finds nothing and returns null.
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "and iteration_no=(select (max(iteration_no) - 1) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = null;
		try {
			iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, projectKey);
		} catch (EmptyResultDataAccessException erdae) {
			log.debug("No previous iteration found for project: " + projectKey);
		}
		return iteration;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetConfig> listSheetConfigs(int projectKey) {
		log.debug("listSheetConfigs for projectKey=" + projectKey);
		// The mapper's SQL already has a where clause, which is why the filter begins with " and".
		List<SheetConfig> scs = listSheetConfigsOnly(" and s.project_definition_sk="+projectKey);
		if (scs.size() <= 0) {
			return scs;
		}

		// do it in bulk
		Map<Integer, SheetConfig> sheetKeyToSheetConfig = new HashMap<Integer, SheetConfig>();
		Map<Integer, SheetConfig> hierKeyToSheetConfig = new HashMap<Integer, SheetConfig>();
		for (SheetConfig sheetConfig : scs) {
			sheetKeyToSheetConfig.put(sheetConfig.getSheetKey(), sheetConfig);
			hierKeyToSheetConfig.put(sheetConfig.getHierarchyKey(), sheetConfig);
			sheetConfig.setSheetColumns(new ArrayList<SheetColumn>());
		}
		SheetColumnMapper columnMapper = new SheetColumnMapper();
		// One column query covers all sheets, and each column is attached to its sheet by sheet
		// key.
		String whereClause = "sheet_definition_sk in " + JdbcUtil.toList(scs, "SheetKey", JdbcUtil.VM.Parens);
		List<SheetColumn> sheetColumns = jdbcTemplate.query(columnMapper.getSql(whereClause), columnMapper);
		for (SheetColumn sheetColumn : sheetColumns) {
			sheetKeyToSheetConfig.get(sheetColumn.getSheetKey()).addSheetColumn(sheetColumn);
		}

		// the row mapper collects the rows per hierarchy while the query runs
		SheetRowMapper rowMapper = new SheetRowMapper();
		// Rows are read once for all hierarchies of the sheets and handed out per hierarchy key,
		// so sheets sharing a hierarchy get the same row lists.
		whereClause = "li.hierarchy_definition_sk in " + JdbcUtil.toList(scs, "HierarchyKey", JdbcUtil.VM.Parens);
		jdbcTemplate.query(rowMapper.getSql(whereClause), rowMapper);
		for (SheetConfig sheetConfig : scs) {
			sheetConfig.setRows(rowMapper.getRows(sheetConfig.getHierarchyKey()));
			sheetConfig.setRowsByLiKey(rowMapper.getRowsByLiKey(sheetConfig.getHierarchyKey()));
		}
		
		// tack all project scenarios onto all sheets
		String sql = "select * from scenario_definition where project_definition_sk=?";
		List<SheetScenarioConfig> sscs = jdbcTemplate.query(sql, new Object[]{projectKey}, new SheetScenarioConfigMapper());
		for (SheetScenarioConfig ssc : sscs) {
			for (SheetConfig sheetConfig : scs) {
				if (sheetConfig.getSheetScenarios() == null) {
					sheetConfig.setSheetScenarios(new ArrayList<SheetScenarioConfig>());
				}
				// Every sheet gets its own copy of each project scenario, carrying its own sheet
				// key. Two scenarios and three sheets give six objects. No order is requested
				// here, unlike in getSheetConfig.
				SheetScenarioConfig ssc2 = new SheetScenarioConfig();
				ssc2.setSheetKey(sheetConfig.getSheetKey());
				ssc2.setScenarioKey(ssc.getScenarioKey());
				ssc2.setScenarioName(ssc.getScenarioName());
				ssc2.setProjectKey(ssc.getProjectKey());
				sheetConfig.getSheetScenarios().add(ssc2);
			}
		}

		return scs;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetConfig> listSheetConfigsOnly(String clause) {
		SheetConfigMapper mapper = new SheetConfigMapper();
		// The clause is appended verbatim. The callers shown here pass clauses that begin with "
		// and".
		String sql = mapper.getSql() + clause;
		List<SheetConfig> scs = jdbcTemplate.query(sql, mapper);
		
		return scs;
	}

	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetColumn> getSheetColumns(int sheetKey) {
		SheetColumnMapper mapper = new SheetColumnMapper();
		return jdbcTemplate.query(mapper.getSql("sheet_definition_sk=?"), new Object[]{sheetKey}, mapper);
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetRowMapper getSheetRows(int hierarchyKey) {
		// The mapper is returned as the holder of the collected rows, both as a list and keyed by
		// line item.
		SheetRowMapper mapper = new SheetRowMapper();
		jdbcTemplate.query(mapper.getSql("li.hierarchy_definition_sk="+hierarchyKey), mapper);
		return mapper;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetConfig getSheetConfig(int sheetKey) {
		log.debug("getSheetConfig for sheetKey=" + sheetKey);
		SheetConfigMapper mapper = new SheetConfigMapper();
		String sql = mapper.getSql() + " and s.sheet_definition_sk=?";
		// Throws unless exactly one sheet has this key.
		SheetConfig sc = jdbcTemplate.queryForObject(sql, new Object[]{ sheetKey }, mapper);
		
		// Scenarios are ordered by key and each is stamped with this sheet's key.
		sql = "select * from scenario_definition where project_definition_sk=? order by scenario_definition_sk";
		List<SheetScenarioConfig> sscs = jdbcTemplate.query(sql, new SheetScenarioConfigMapper(), sc.getProjectKey());
		for (SheetScenarioConfig ssc : sscs) {
			ssc.setSheetKey(sheetKey);
		}
		sc.setSheetScenarios(sscs);
		
		sc.setSheetColumns(getSheetColumns(sheetKey));
		
		SheetRowMapper rowMapper = getSheetRows(sc.getHierarchyKey());
		sc.setRows(rowMapper.getRows());
		sc.setRowsByLiKey(rowMapper.getRowsByLiKey());
		
		return sc;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Entity> listEntities() {
		log.debug("listEntities");
		String sql = "select * from entity_definition order by entity_definition_sk";
		List<Entity> entities = jdbcTemplate.query(sql, new EntityMapper());
		return entities;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Entity> getEntities(List<Integer> entityKeys) {
		log.debug("getEntity entityKeys=" + entityKeys);
		// The keys are written into an IN list built by JdbcUtil.
		String sql = "select * from entity_definition where entity_definition_sk in " + JdbcUtil.toList(entityKeys, JdbcUtil.VM.Parens);
		List<Entity> entities = jdbcTemplate.query(sql, new EntityMapper());
		return entities;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public Entity getRootEntity() {
		log.debug("getRootEntity");
		// The root is the entity with no parent. queryForObject fails unless exactly one such row
		// exists.
		String sql = "select * from entity_definition where parent_entity_definition_sk is null";
		Entity entity = jdbcTemplate.queryForObject(sql, new EntityMapper());
		return entity;
	}

	@Override
	@Transactional
	public List<TimePeriod> listTimePeriods() {
		String querySql = "select * from time_period order by period_id";
		List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper());
		return periods;
	}

	@Override
	@Transactional
	public List<DataLoadHistoryItem> listDataLoadHistory() {
		// Entries are returned oldest first, by creation time.
		String querySql = "select * from data_load_log order by created_dttm";
		List<DataLoadHistoryItem> result = jdbcTemplate.query(querySql, new DataLoadHistoryItemMapper());

		return augmentWithNames(result);
	}

	@Override
	@Transactional
	public List<DataLoadHistoryItem> listDataLoadHistoryForProject(int projectKey) {
		String querySql = "select * from data_load_log where project_definition_sk=? order by created_dttm";
		List<DataLoadHistoryItem> result = jdbcTemplate.query(querySql, new Object[]{projectKey}, new DataLoadHistoryItemMapper());
		
		return augmentWithNames(result);
	}
	
	private List<DataLoadHistoryItem> augmentWithNames(List<DataLoadHistoryItem> items) {
		List<DataLoadHistoryItem> results = new ArrayList<DataLoadHistoryItem>();
		// Runs one name lookup per non-null project or hierarchy id; a log entry goes with its project
		// and its hierarchy.
		for (DataLoadHistoryItem item : items) {
			Integer projId = item.getProjectId();
			Integer hierId = item.getHierarchyId();
			if (projId != null) {
				// A referenced project that no longer exists makes queryForObject throw, which
				// fails the whole listing.
				String projName = jdbcTemplate.queryForObject("select project_nm from project_definition where project_definition_sk=?", new Object[]{projId}, String.class);
				item.setProjectName(projName);
			}
			if (hierId != null) {
				// The same applies to a hierarchy that no longer exists.
				String hierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition where hierarchy_definition_sk=?", new Object[]{hierId}, String.class);
				item.setHierarchyName(hierName);
			}
			results.add(item);
		}
		return results;
	}
}

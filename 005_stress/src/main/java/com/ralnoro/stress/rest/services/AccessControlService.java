/*
 * Works out which workgroups the current user belongs to, keeps the list on the risk session, and
 * stores and reads links between objects and workgroups in the workgroup_membership table through
 * Spring JDBC. The user's workgroups are found by asking a metadata server for user groups that
 * carry either of two application actions, followed through nested groups. Rows with the READ
 * permission code control visibility: getAccessControls builds editable workgroup lists for an
 * object, and several methods return SQL fragments that other queries splice in to filter objects
 * by those rows. Rows with the WRITE permission code, scoped to a project and a parameters text,
 * control data updates: applyAccessDirectives adds and removes them, and getWriteDataPermission
 * and getPermissionResolver fold them into Granted or Denied values for the user's workgroups.
 * Capability checks ask the user context taken from the current RiskSession.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MetadataServerHelper;
import com.ralnoro.stress.util.PeriodIdHolder;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring builds this bean with one data source, is handed the application context afterward, and
 * also publishes the instance in a static field for callers that are not wired by Spring.
 */
public class AccessControlService extends BaseService implements IAccessControlService, ApplicationContextAware {
	private static final Log log = LogFactory.getLog(AccessControlService.class);

	public static final String ACTION_ID_USER = "ManageStressTesting";
	public static final String ACTION_ID_ADMIN = "StressTestingAdmin";
	/**
	 * Both action identifiers, user first; getUserCapabilities tests them in this order, so when
	 * the user holds both the user capability comes first in its result.
	 */
	public static final String[] CAPABILITIES = new String[] { ACTION_ID_USER, ACTION_ID_ADMIN };

	/**
	 * Built on the same data source as the named-parameter template; it runs the statements whose
	 * values are all concatenated into the SQL text.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Runs the statements that use :name placeholders, binding values from a
	 * MapSqlParameterSource.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Set by setApplicationContext after construction; read only when trace logging writes the
	 * application name.
	 */
	private ApplicationContext appCtx;

	/**
	 * Session attribute under which getUserWorkgroups keeps the user's workgroup names; nothing in
	 * this class removes it, so later lookups in the same session reuse the first result.
	 */
	public static final String SESSIONATTR_CACHED_WORKGROUP_NAMES = "cached.workgroup.names";

	/**
	 * Value of parameters_txt for write rows that apply to an object as a whole, not to a
	 * parameter suffix; getResolvedPermission looks up this entry and getPartialDataKeyPermissions
	 * skips it.
	 */
	private static final String NO_PARAMETERS = "@";

	/**
	 * The service, for code that Spring does not create; set when the bean is created.
	 */
	public static IAccessControlService accessControlService;

	@Autowired
	public AccessControlService(AtomikosNonXADataSourceBean dataSource) {
		// Both templates share the data source, so they work on the same database and take part in
		// the same transactions the data source joins.
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		// Each construction overwrites the static field, so it holds the most recently built
		// instance.
		accessControlService = this;
	}

	/**
	 * Diagnostic dump that runs only when trace logging is on; the user and role lines are written
	 * at info level but still only appear under that guard, and the three metadata queries are
	 * submitted with their results thrown away here.
	 */
	private void ifTraceLogMetadataServerInfo() {
		if (!log.isTraceEnabled()) return;

		try {
			log.info("Application Name = " + appCtx.getApplicationName());
			
			// Reads the session again instead of taking it from the caller, so the dump always
			// describes the user bound to the current thread.
			RiskSession session = RiskSessionHolder.getSession();
			log.info("RiskSession = " + session);
			UserContextInterface localUser = FoundationHelper.getUserContext(session);
			log.info("localUser = " + (localUser == null ? "NULL" : localUser.getPerson().getName()));

			if (localUser != null) {
				List<String> roles = localUser.getRoles();
				if (roles != null && roles.size() > 0) {
					log.info("Roles:");
					for (String r : roles) {
						log.info("\t" + r);
					}
				}
			}
			
			MetadataServerHelper mdServer = new MetadataServerHelper();

			log.trace("The two Risk and Finance capabilities:");
			// Lists the two application actions themselves, so the metadata server is asked
			// whether they exist.
			String testQuery = "<XMLSelect search=\"ApplicationAction[@ActionIdentifier='" + ACTION_ID_ADMIN + "' or @ActionIdentifier='" + ACTION_ID_USER + "']\"/>";
			mdServer.submitQuery(testQuery);

			log.trace("The Groups and Roles for the current user, '" + (localUser == null ? "<null>" : (localUser.getName() + "'  (searching by ID)")));
			String currentUserID = "";
			if (localUser != null) {
				IdentityInterface currentPerson = localUser.getPerson();
				currentUserID = currentPerson.getIdentifier();
			}
			// Looks up the identity groups whose member identities include the current person,
			// matched by the person's identifier.
			testQuery = "<XMLSelect search=\"IdentityGroup[MemberIdentities/Person[@Id='" + currentUserID + "']]\"/>";
			mdServer.submitQuery(testQuery);

			log.trace("The Groups and Roles associated with the Risk and Finance capabilities");
			// Looks up groups that sit one level below a group holding an access control entry for
			// either action, the same shape getUserGroupObjects uses at depth one.
			testQuery =  "<XMLSelect search=\"IdentityGroup[IdentityGroups/*/AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[";
			testQuery += "@ActionIdentifier='" + ACTION_ID_ADMIN + "' or @ActionIdentifier='" + ACTION_ID_USER + "']\"/>";
			mdServer.submitQuery(testQuery);

		} catch (Exception e) {
			// Do not allow a logging problem to crash the server. If anything goes wrong, just log it,
			// and return normally to the caller.
			log.error("\n\nFailed while trying to log application context info", e);
			log.error("\n\n\n");
		}
	}
	
	public void setApplicationContext(ApplicationContext appCtx) throws BeansException {
		this.appCtx = appCtx;
	}

	@Override
	public List<String> getUserRoles() {
		// Logs metadata diagnostics first when trace logging is on; this never throws because the
		// dump catches everything.
		ifTraceLogMetadataServerInfo();
		
		RiskSession session = RiskSessionHolder.getSession();
		UserContextInterface localUser = FoundationHelper.getUserContext(session);

		// With no user context the method returns an empty list instead of failing, so callers see
		// a user without roles.
		if (localUser == null) {
			log.error("FoundationHelper.getUserContext() returned NULL");
			return Collections.emptyList();
		}
		
		try {
			List<String> roles = localUser.getRoles();
			return roles;
		} catch (Exception e) {
			log.error("Failure in getUserRoles()", e);
			throw new StressException(e);
		}
	}

	@Override
	public Collection<String> getUserWorkgroupsUpperCase() {

		// Goes through getUserWorkgroups, so the session cache is used; the result holds the names
		// upper-cased, ready to compare with UPPER(workgroup_nm) in SQL.
		return toUpperCase(getUserWorkgroups());
	}
	
	@Override
	public Collection<String> getUserWorkgroupDisplayNames() {
		// A case-insensitive set, so two groups whose display names differ only in case show up
		// once; unlike getUserWorkgroups this queries the metadata server on every call.
		CaseInsensitiveSet userWorkgroupDisplayNames = new CaseInsensitiveSet();
		
		Collection<IdentityInterface> rfwIdentityGroups = getUserGroupObjects();
		
		try {
			for (IdentityInterface identityGroup: rfwIdentityGroups) {
				String displayName = identityGroup.getDisplayName();
				// Groups without a display name are listed under their name, so each group
				// contributes a non-empty entry when its name is set.
				if (displayName == null || displayName.length() == 0) {
					displayName = identityGroup.getName();
				}
				userWorkgroupDisplayNames.add(displayName);
			}
			return userWorkgroupDisplayNames;
		} catch (Exception e) {
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}
	}

	private Collection<IdentityInterface> getUserGroupObjects() {

		try {
			MetadataServerHelper mdServer = new MetadataServerHelper();

			UserContextInterface localUser = mdServer.getLocalUser();
			List<String> userGroupList = localUser.getGroups();
			// Membership is tested case-insensitively against the group names the user context
			// reports.
			CaseInsensitiveSet allGroupsForUser = new CaseInsensitiveSet(userGroupList);

			String xmlSelectPrefix = "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup'][";
			String identityGroupClause = "IdentityGroups/*/";
			String rfwCapabilityClauseAndSuffix = "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='" + ACTION_ID_ADMIN + "' or @ActionIdentifier='" + ACTION_ID_USER + "']]\"/>";
			
			StringBuilder firstPartOfQuery = new StringBuilder();
			firstPartOfQuery.append(xmlSelectPrefix);
			
			Collection<IdentityInterface> rfwGroupsForUser = new ArrayList<IdentityInterface>();

			int depth = 0;
			boolean rowsReturned = false;
			do {
				// Reset on each pass so the loop goes on only while the current depth found
				// something.
				rowsReturned = false;
				
				firstPartOfQuery.append(identityGroupClause);    // "IdentityGroups/*/"
				
				depth++;
				StringBuilder metadataQuery = new StringBuilder();
				metadataQuery.append(firstPartOfQuery);
				metadataQuery.append(rfwCapabilityClauseAndSuffix);    // "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']]\"/>"
				
				List<MetadataInterface> results = mdServer.submitQuery(metadataQuery.toString());
				for (MetadataInterface mdObj: results) {
					// Any returned group counts, even one the user is not in, because deeper
					// levels can still hold the user's groups.
					rowsReturned = true;

					// check each RFW group to see if it's one that the current user is a member of
					if (allGroupsForUser.contains(mdObj.getName())) {
						// The search is over IdentityGroup objects, and the code relies on each
						// result being an IdentityInterface.
						IdentityInterface identityGroup = (IdentityInterface) mdObj; 
						rfwGroupsForUser.add(identityGroup);
					}
				}
			} while (rowsReturned && depth < 10);   // drill down at most 10 levels of nested groups
			
			return rfwGroupsForUser;
			
		} catch (Exception e) {
			// Metadata failures and cast failures alike reach the caller as StressException.
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}
	}

	@Override
	public Collection<String> getUserWorkgroups() {
	
		@SuppressWarnings("unchecked")
		Collection<String> cachedWgs = (Collection<String>)RiskSessionHolder.getSession().getAttribute(SESSIONATTR_CACHED_WORKGROUP_NAMES);
		if (cachedWgs != null) return new CaseInsensitiveSet(cachedWgs);
		
		// The diagnostic dump runs only on a cache miss, that is once per session in the usual
		// case.
		ifTraceLogMetadataServerInfo();
		
		CaseInsensitiveSet userWorkgroupNames = new CaseInsensitiveSet();
		
		Collection<IdentityInterface> rfwIdentityGroups = getUserGroupObjects();
		
		try {
			for (MetadataInterface identityGroup: rfwIdentityGroups) {
				userWorkgroupNames.add(identityGroup.getName());
			}
			// The session keeps this set, and the caller gets a separate copy, so the cached set
			// is never handed out.
			RiskSessionHolder.getSession().setAttribute(SESSIONATTR_CACHED_WORKGROUP_NAMES, userWorkgroupNames);			
			return new CaseInsensitiveSet(userWorkgroupNames);
		} catch (Exception e) {
			log.error("Failure in getUserWorkgroups()", e);
			throw new StressException(e);
		}
	}

	/**
	 * Requires the PRIV_StressTestingAdmin authority through Spring Security before the body runs,
	 * and runs in a transaction so the delete and the inserts done by setWorkgroupNames commit or
	 * roll back together.
	 */
	@Override
	@PreAuthorize("hasAuthority('PRIV_" + ACTION_ID_ADMIN + "')")
	@Transactional
	public void saveAccessControls(ObjectType objectType, int objectKey, AccessControls controls, AccessControls previousControls) {
		saveObjectWorkgroups(objectType, objectKey, controls, previousControls);
	}

	@Override
	@PreAuthorize("hasAuthority('PRIV_" + ACTION_ID_ADMIN + "')")
	@Transactional
	public void saveAccessControls(ObjectType objectType, int objectKey, AccessControls controls) {
		// The previous state is read from the database for the current user, so the submitted
		// controls must line up, entry by entry, with what getAccessControls returns right now.
		AccessControls previousControls = getAccessControls(objectType, objectKey);
		saveAccessControls(objectType, objectKey, controls, previousControls);
	}

	@Override
	public AccessControls getAccessControls(ObjectType objectType, int objectKey) {
		// Passes no inherited names; for ModelGroup this leaves the inherited list as null, while
		// the other cases either set their own list or an empty one.
		return getAccessControls(objectType, objectKey, null);
	}

	@Override
	public AccessControls getAccessControls(ObjectType objectType, int objectKey, Collection<String> inheritedWorkgroupNames) {
		// Builds the workgroup view for one object; the object type decides whether inherited
		// names come from line items, from the caller or from nowhere, and whether the entries can
		// be edited.
		AccessControls ac = new AccessControls();
		List<Workgroup> userSpecifiedWorkgroups;
		
		switch(objectType) {		
			case Model:
			case ModelGroupRun:
			case HierarchyLineItem:
				// no inherited workgroups; the stored workgroup associations are shown read-only
				
				ac.setInheritedWorkgroupNames(Collections.<String>emptyList());

				// display user-specified workgroup associations, but make the list read-only (will not be able to add, delete, modify)
				Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
				// Every stored name becomes a selected, locked entry, so saveObjectWorkgroups
				// rejects any change to these types through this view.
				userSpecifiedWorkgroups = new ArrayList<Workgroup>();
				for (String userSpecifiedWorkgroupName: userSpecifiedWorkgroupNames) {
					Workgroup w = new Workgroup(userSpecifiedWorkgroupName);
					w.setSelected(true);
					w.setEditable(false); // restrict user from adding or removing workgroups
					userSpecifiedWorkgroups.add(w);
				}
				ac.setWorkgroups(userSpecifiedWorkgroups);
				
				break;
			case Hierarchy:
				
				// read-only. A hierarchy gets its security from the security on the line items.
				ac.setWorkgroups(Collections.<Workgroup>emptyList());
				// The caller's argument is ignored here; the inherited names are the READ
				// workgroups of all line items in the hierarchy.
				inheritedWorkgroupNames = getLineItemWorkgroupsForHierarchy(objectKey);
				ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
				break;
			case Project:
				
				// read-write. Inherited workgroups come from the hierarchy line items used by the project's sheets.
				inheritedWorkgroupNames = getLineItemWorkgroupsForProject(objectKey);
				
				ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
				ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.Project, objectKey, inheritedWorkgroupNames));
				break;
			case ModelGroup:

				// read-write. Inherited workgroup names are supplied by the caller.
				ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
				// Uses the caller's names as given; stored names and user workgroups that appear
				// in them are dropped from the editable list.
				ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.ModelGroup, objectKey, ac.getInheritedWorkgroupNames()));
				break;
			case SheetTemplate:
				// use the workgroups from the underlying hierarchy line items as the inherited workgroups of the sheet
				inheritedWorkgroupNames = getLineItemWorkgroupsForSheetTemplate(objectKey);
				ac.setInheritedWorkgroupNames(inheritedWorkgroupNames);
				ac.setWorkgroups(getUserSpecifiedWorkgroups(ObjectType.SheetTemplate, objectKey, inheritedWorkgroupNames));
				break;
			default:
				// Any other type gets the user's workgroups plus any stored names, with nothing
				// inherited, and a warning is logged on every call.
				userSpecifiedWorkgroups = getObjectWorkgroups(objectType, objectKey);
				ac.setWorkgroups(userSpecifiedWorkgroups);
				ac.setInheritedWorkgroupNames(Collections.<String>emptyList());
				log.warn("Default 2.2 workgroup behavior for " + objectType);
				break;
		}
		
		// Runs for every branch, so both the entries and the inherited list carry display names
		// when the metadata server has them.
		addDisplayNames(ac);

		return ac;
	}
	
	private Map<String,String> getGroupNameToDisplayNameMap(Collection<String> namesToResolve) {
		Map<String,String> nameToDisplayNameMap = new HashMap<String,String>();

		if (namesToResolve.size() > 0) {
			// select a bunch of display names
			StringBuilder sb = new StringBuilder();
			sb.append("<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup' and ( ");

			Iterator<String> itor = namesToResolve.iterator();
			while (itor.hasNext()) {
				String name = itor.next();
				sb.append("@Name='").append(name).append("'");
				if (itor.hasNext())
					sb.append(" or ");
			}

			sb.append(" ) ]\"/>");

			MetadataServerHelper mdServer = new MetadataServerHelper();
			try {
				List<MetadataInterface> results = mdServer.submitQuery(sb.toString());
				for (MetadataInterface item : results) {
					IdentityInterface group = (IdentityInterface) item;
					// A group without a display name maps to null or empty, and
					// getDisplayNameIfAvailable then falls back to the name.
					nameToDisplayNameMap.put(group.getName(), group.getDisplayName());
				}
			} catch (Exception e) {
				log.error("Failed while attempting to retrieve workgroup display names", e);
				throw new StressException(e);
			}
		}
		
		return nameToDisplayNameMap;
	}
	
	private void addDisplayNames(AccessControls accessControls) {
		CaseInsensitiveSet namesToResolve = new CaseInsensitiveSet();
		// Entry names and inherited names are resolved together so only one metadata query runs.
		namesToResolve.addAll(accessControls.getWorkgroupNames());
		namesToResolve.addAll(accessControls.getInheritedWorkgroupNames());
		
		// Nothing to resolve means no metadata query at all.
		if (namesToResolve.size() == 0) return;

		Map<String, String> nameToDisplayNameMap = getGroupNameToDisplayNameMap(namesToResolve);
		
		for (Workgroup w: accessControls.getWorkgroups()) {
			String name = w.getName();
			// Each Workgroup keeps its name and gains a display name, so saves still compare and
			// store group names.
			w.setDisplayName(getDisplayNameIfAvailable(name, nameToDisplayNameMap));
		}
		
		// The inherited list is replaced by display names; two groups that share a display name,
		// ignoring case, collapse into one entry.
		CaseInsensitiveSet inheritedDisplayNames = new CaseInsensitiveSet();
		for (String name: accessControls.getInheritedWorkgroupNames()) {
			inheritedDisplayNames.add(getDisplayNameIfAvailable(name, nameToDisplayNameMap));
		}
		accessControls.setInheritedWorkgroupNames(inheritedDisplayNames);
	}

	/**
	 * Falls back to the group name when the map has no entry or an empty one. Example: a map of
	 * {"G1": ""} turns "G1" into "G1".
	 */
	private String getDisplayNameIfAvailable(String name, Map<String, String> nameToDisplayNameMap) {
		String displayName = nameToDisplayNameMap.get(name);
		if (displayName == null || displayName.length() == 0) {
			displayName = name;
		}
		return displayName;
	}
	
	/**
	 * all hierarchy line items used by a Sheet Template
	 */
	private Collection<String> getLineItemWorkgroupsForSheetTemplate(int sheetTemplateKey) {

		// The union covers both axis forms: an axis without members uses every line item of its
		// hierarchy, and an axis with members uses only line items whose li_key matches a member.
		// The key is an int, so it is concatenated without quotes.
		String inClause = 
				   " SELECT hil.hierarchy_line_item_sk "
				+ "  FROM sheet_template_axis sta "
				+ "  JOIN hierarchy_line_item hil ON hil.hierarchy_definition_sk = sta.hierarchy_definition_sk "
				+ " WHERE sta.sheet_template_sk = " + sheetTemplateKey
				+ "    AND NOT EXISTS ( SELECT 1"
				+ "                       FROM sheet_template_axis_member stam"
				+ "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk"
				+ "                   )"
				+ " UNION"
				+ " SELECT hil.hierarchy_line_item_sk"
				+ "   FROM sheet_template_axis sta"
				+ "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk"
				+ "   JOIN hierarchy_line_item hil ON hil.li_key = stam.li_key"
				+ "  WHERE sta.sheet_template_sk = " + sheetTemplateKey;

		return getLineItemWorkgroups(inClause);
	}
	

	/**
	 * all hierarchy line items used by a Project
	 */
	private Collection<String> getLineItemWorkgroupsForProject(int projectKey) {

		// The same two axis forms as for a sheet template, reached through every sheet_definition
		// of the project.
		String inClause = 
				   " SELECT hil.hierarchy_line_item_sk "
				+ "  FROM sheet_definition sd "
				+ "  JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk "
				+ "  JOIN hierarchy_line_item hil ON hil.hierarchy_definition_sk = sta.hierarchy_definition_sk "
				+ " WHERE sd.project_definition_sk = " + projectKey
				+ "    AND NOT EXISTS ( SELECT 1"
				+ "                       FROM sheet_template_axis_member stam"
				+ "                      WHERE stam.sheet_template_axis_sk = sta.sheet_template_axis_sk"
				+ "                   )"
				+ " UNION"
				+ " SELECT hil.hierarchy_line_item_sk"
				+ "   FROM sheet_definition sd"
				+ "   JOIN sheet_template_axis sta ON sta.sheet_template_sk = sd.sheet_template_sk"
				+ "   JOIN sheet_template_axis_member stam ON stam.sheet_template_axis_sk = sta.sheet_template_axis_sk"
				+ "   JOIN hierarchy_line_item hil ON hil.li_key = stam.li_key"
				+ "  WHERE sd.project_definition_sk = " + projectKey;

		return getLineItemWorkgroups(inClause);
	}
	
	/**
	 * all hierarchy line items in a Hierarchy
	 */
	private Collection<String> getLineItemWorkgroupsForHierarchy(int hierarchyKey) {
		
		// Every line item of the hierarchy, whatever its position in the tree.
		String inClause = " SELECT hierarchy_line_item_sk   FROM hierarchy_line_item  WHERE hierarchy_definition_sk = " + hierarchyKey;
		
		return getLineItemWorkgroups(inClause);
	}
	
	private Collection<String> getLineItemWorkgroups(String inClause) {

		// Only READ rows of HierarchyLineItem objects count; the caller's query supplies the line
		// item keys placed inside IN ( ... ).
		String sql = "SELECT DISTINCT w.workgroup_nm     FROM workgroup_membership w    WHERE object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'"
				+ " AND permission_cd = '"+AccessPermission.READ.getCode()+"'"
				+ "      AND object_sk IN ( " + inClause + " )";

		// DISTINCT removes exact repeats and the case-insensitive set also merges names that
		// differ only in case.
		final Collection<String> objectWorkgroupNames = new CaseInsensitiveSet();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				String workgroupName = rs.getString(1);
				objectWorkgroupNames.add(workgroupName);
			}
		});
		log.debug("retrieved " + objectWorkgroupNames.size() + " unique workgroups");

		return objectWorkgroupNames;
	}

	@Override
	public void verifyAdminAuthority() throws StressException {
    	// Throws with the message key when the user lacks the admin action; any failure while
    	// checking also arrives as StressException through hasCapability.
    	if (!hasCapability(ACTION_ID_ADMIN)) {
    		throw new StressException("services.must.be.admin.txt");
    	}
    }

	@Override
	public boolean hasCapability(String capability) throws StressException {
		// Asks the user context whether it holds the action within the application named by
		// AppSettings.
		RiskSession session = RiskSessionHolder.getSession();
		try {
			UserContextInterface localUser = FoundationHelper.getUserContext(session);
			String metadataAppName = AppSettings.getApplicationName();
			boolean hasCapability = localUser.hasCapability(metadataAppName, capability);
			if (log.isDebugEnabled()) {
				String name = localUser.getPerson().getName();
				String s = hasCapability ? "has" : "does not have";
				log.debug("User '" + name + " " + s + " capability '" + capability + "'");
			}
			return hasCapability;
		} catch (Exception e) {
			throw new StressException(e);
		}
	}

	/**
	 * Admin and SlamConfig need the administrator capability, UpdateData the user capability.
	 */
	@Override
	public void assertCapability(AccessCapability capability) throws StressException {
		// Only UpdateData is checked against the user action; every other capability value needs
		// the admin action.
		if (capability == AccessCapability.UpdateData) {
			if (!hasCapability(ACTION_ID_USER)) {
				throw new StressException("services.access.denied.txt");
			}
		} else {
			verifyAdminAuthority();
		}
	}

	/**
	 * UpdateData is refused where the object's write permission is denied to all the user's
	 * workgroups; a project's own write permission rows are stored under the project.
	 */
	@Override
	public void assertCapability(AccessCapability capability, ObjectType objectType, int objectKey) throws StressException {
		// The capability check runs first, so a user without the capability is refused before any
		// rows are read.
		assertCapability(capability);
		if (capability == AccessCapability.UpdateData) {
			// A project's write rows are stored under its own key; for any other type only rows
			// stored with project key 0 are consulted.
			int projectKey = (objectType == ObjectType.Project ? objectKey : 0);
			Map<Integer, AccessPermissionValue> perms = getWriteDataPermission(projectKey, objectType, Collections.singleton(objectKey));
			// No write rows leaves the key out of the map, which is allowed, as is Granted; only
			// Denied, meaning rows exist and none names one of the user's workgroups, is refused.
			if (perms.get(objectKey) == AccessPermissionValue.Denied) {
				throw new StressException("services.access.denied.txt");
			}
		}
	}

	/**
	 * @return a list of capabilities that the current user possesses
	 */
	@Override
	public List<String> getUserCapabilities() throws StressException {
		List<String> userCapabilities = new ArrayList<String>();
		
		// Each check fetches the user context again, so two lookups happen per call.
		for (String capability: CAPABILITIES) {
			if (hasCapability(capability))
				userCapabilities.add(capability);
		}
		
		return userCapabilities;
	}

	/**
	 * Accepts a save only if the submitted list matches the previous one entry by entry under
	 * Workgroup.equals, with the same count and with no change to the selection of a locked entry;
	 * then it rewrites the object's rows from the selected entries. Example: previous [A editable
	 * unselected, B locked selected] and submitted [A selected, B selected] stores A and B, while
	 * submitting B unselected throws the read-only message.
	 */
	@Transactional
	private void saveObjectWorkgroups(ObjectType objectType, int objectKey, AccessControls controls, AccessControls previousControls) {

		Collection<Workgroup> workgroups = controls.getWorkgroups();
		Collection<Workgroup> originalWorkgroups = previousControls.getWorkgroups();
		
		int count = workgroups.size();
		int origCount = originalWorkgroups.size();
		
		// Equal counts together with the membership test below keep a client from adding or
		// dropping entries; the message receives the old count, then the new one.
		if (count != origCount)
			throw new StressException("services.workgroups.invalid.item.count.fmt.txt", new Integer[] { origCount, count });
		
		for (Workgroup w : workgroups) {

			boolean found = false;
			
			for (Workgroup origW : originalWorkgroups) {

				if (w.equals(origW)) {
					found = true;

					// Editable entries may change selection freely; a locked entry may only come
					// back with the same selection it had.
					if (origW.isSelected() != w.isSelected() && !origW.isEditable()) {
						throw new StressException("services.workgroups.readonly.item.altered.fmt.txt", new String[] { w.getName() });
					}
					break;
				}
			}

			// A submitted entry with no equal in the previous list is rejected by name.
			if (!found) throw new StressException("services.workgroups.unexpected.item.fmt.txt", new String[] { w.getName() });		
		}
		
		// build a list of workgroup names 
		Collection<String> workgroupNames = new CaseInsensitiveSet();
		if (workgroups != null && workgroups.size() > 0) {
			for (Workgroup w : workgroups) {
				// Unselected entries are left out, so their rows disappear when setWorkgroupNames
				// rewrites the object.
				if (w.isSelected())
					workgroupNames.add(w.getName());
			}
		}
		
		// Names that differ only in case were merged by the set, so each workgroup is written
		// once.
		setWorkgroupNames(objectType, objectKey, workgroupNames.toArray(new String[workgroupNames.size()]));
	}

	@Override
	public void setWorkgroupNames(ObjectType objectType, int objectKey, String... workgroupNames) {

		// Delete existing workgroups for this object
		deleteObjectWorkgroups(objectType, objectKey);

		// Add the new workgroups
		if (workgroupNames != null && workgroupNames.length > 0 && workgroupNames[0].length() > 0) {

			String sql =  "INSERT INTO workgroup_membership" +
						  "            ( object_type, object_sk, project_definition_sk, workgroup_nm, permission_cd ) " +
						  "    VALUES ( :objectType, :objectKey, 0, :workgroup, '" + AccessPermission.READ.getCode() + "')";
			
			// One parameter source is reused; only the workgroup value changes between inserts.
			MapSqlParameterSource namedParams = new MapSqlParameterSource();
			namedParams.addValue("objectType", objectType.getCode());
			namedParams.addValue("objectKey", objectKey);
			
			for (String workgroupName: workgroupNames) {
				namedParams.addValue("workgroup", workgroupName);
				namedParameterJdbcTemplate.update(sql, namedParams);
			}
		}
	}
	
	/**
	 * A null collection gives null; otherwise each name is upper-cased with the default locale and
	 * collected into a case-insensitive set.
	 */
	private Collection<String> toUpperCase(Collection<String> list) {
		if (list == null) return null;
		Collection<String> upcased = new CaseInsensitiveSet();
		for (String s: list) {
			upcased.add(s.toUpperCase());
		}
		return upcased;
	}

	@Override
	public Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType, int objectKey) {
		return toUpperCase(getUserSpecifiedWorkgroupNames(objectType, objectKey));
	}
	
	@Override
	public Collection<String> getUserSpecifiedWorkgroupNames(ObjectType objectType, int objectKey) {
		// Only READ rows are read; the project key is not filtered, and the result is a new
		// mutable set that callers remove from.
		String sql = "SELECT workgroup_nm"
					 + "  FROM workgroup_membership"
					 + " WHERE object_type = :objectType"
					 + " AND permission_cd = '"+AccessPermission.READ.getCode()+"'"
					 + "   AND object_sk = :objectKey";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		namedParams.addValue("objectKey", objectKey);
		List<String> objectWorkgroupNames = namedParameterJdbcTemplate.queryForList(sql, namedParams, String.class);
		log.debug("retrieved " + objectWorkgroupNames.size() + " workgroups");
		return new CaseInsensitiveSet(objectWorkgroupNames);
	}

	/**
	 * Builds the editable list for an object, leaving out names that are already inherited.
	 * Example: stored {A, C}, user workgroups {A, B}, inherited {B} give an editable, selected A
	 * and a selected leftover C, while B is not listed.
	 */
	private Collection<Workgroup> getUserSpecifiedWorkgroups(ObjectType objectType, int objectKey, Collection<String> workgroupNamesToCull) {
		
		Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
		// A fresh copy from getUserWorkgroups, so the culling below never touches the session
		// cache.
		Collection<String> userWorkgroupNames = getUserWorkgroups();

		// inherited workgroups are not listed again as user-specified workgroups
		userSpecifiedWorkgroupNames.removeAll(workgroupNamesToCull);
		userWorkgroupNames.removeAll(workgroupNamesToCull);
		
		List<Workgroup> workgroups = new ArrayList<Workgroup>();

		// add an editable Workgroup entry for each user workgroup, selected if the object is associated with it
		for (String userWorkgroupName: userWorkgroupNames) {
			Workgroup w = new Workgroup(userWorkgroupName);
			w.setEditable(true);
			// remove returns whether the name was stored, which makes it the selection flag, and
			// it leaves in the set only stored names the user is not in.
			w.setSelected(userSpecifiedWorkgroupNames.remove(userWorkgroupName));
			workgroups.add(w);
		}
		
		// add a selected, read-only Workgroup entry for each leftover object workgroup name (indicating the user has been removed from a workgroup)
		for (String objectWorkgroupName: userSpecifiedWorkgroupNames) {
			Workgroup w = new Workgroup(objectWorkgroupName);

			w.setSelected(true); 
		
			workgroups.add(w);
		}

		return workgroups;
	}

	private List<Workgroup> getObjectWorkgroups( ObjectType objectType, int objectKey) {

		// Same steps as getUserSpecifiedWorkgroups without culling inherited names.
		Collection<String> objectWorkgroupNames = getUserSpecifiedWorkgroupNames(objectType, objectKey);
		Collection<String> userWorkgroupNames = getUserWorkgroups();

		List<Workgroup> workgroups = new ArrayList<Workgroup>();

		// add an editable Workgroup entry for each user workgroup, selected if the object is associated with it
		for (String userWorkgroupName: userWorkgroupNames) {
			Workgroup w = new Workgroup(userWorkgroupName);
			w.setEditable(true);
			// As above, remove both tests membership and leaves the stored names the user is not a
			// member of for the next loop.
			w.setSelected(objectWorkgroupNames.remove(userWorkgroupName));
			workgroups.add(w);
		}
		
		// add a selected, read-only Workgroup entry for each leftover object workgroup name (indicating the user has been removed from a workgroup)
		for (String objectWorkgroupName: objectWorkgroupNames) {
			Workgroup w = new Workgroup(objectWorkgroupName);

			w.setSelected(true); 
		
			workgroups.add(w);
		}
		return workgroups;
	}

	@Override
	public Map<Integer, Collection<String>> getWorkgroupNames(ObjectType objectType, Set<Integer> objectKeys) {
		// Utils.toLists turns the keys into the object_sk condition that is placed in the WHERE
		// clause.
		String subQuery = Utils.toLists("object_sk", objectKeys);
		return getWorkgroupNames(objectType, subQuery);
	}

	private Map<Integer, Collection<String>> getWorkgroupNames( ObjectType objectType, final String subQuery) {

		// No permission filter here, so READ and WRITE rows of every project are returned
		// together.
		String sql = "SELECT object_sk, workgroup_nm     FROM workgroup_membership    WHERE object_type = :objectType      AND " + subQuery + " ORDER BY object_sk, workgroup_nm";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());

		// Objects without rows get no map entry; each present key maps to a case-insensitive set
		// of its names.
		final Map<Integer, Collection<String>> workgroupMap = new HashMap<Integer, Collection<String>>();

		namedParameterJdbcTemplate.query(sql, namedParams,
			new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					Integer key = rs.getInt("object_sk");
					String workgroupName = rs.getString("workgroup_nm");
					Collection<String> workgroupList = workgroupMap.get(key);
					if (workgroupList == null) {
						workgroupList = new CaseInsensitiveSet();
						workgroupMap.put(key, workgroupList);
					}
					workgroupList.add(workgroupName);
				}
			}
		);

		log.debug("retrieved workgroups for " + workgroupMap.size() + " objects");

		return workgroupMap;
	}

	/**
	 * Removes every row for the object, whatever its permission code or project key;
	 * setWorkgroupNames relies on this before inserting.
	 */
	private int deleteObjectWorkgroups(ObjectType objectType, int objectKey) {
		String sql = "DELETE FROM workgroup_membership           WHERE object_type = :objectType             AND object_sk = :objectKey";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		namedParams.addValue("objectKey", objectKey);
		int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
		log.debug("deleted " + rowsDeleted + " rows");
		return rowsDeleted;
	}

	@Override
	@Transactional
	public int deleteObjectWorkgroups(ObjectType objectType, String commaSeparatedObjectKeys) {
		// The key string is placed inside IN ( ... ) as given, so it must already be a
		// comma-separated list of keys.
		String sql = "DELETE FROM workgroup_membership           WHERE object_type = :objectType             AND object_sk IN ( " + commaSeparatedObjectKeys + ")";
		MapSqlParameterSource namedParams = new MapSqlParameterSource();
		namedParams.addValue("objectType", objectType.getCode());
		int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
		log.debug("deleted " + rowsDeleted + " rows");
		return rowsDeleted;
	}

	@Override
	public int deleteObjectWorkgroups(ObjectType objectType, Collection<Integer> objectKeys) {
		// An empty key collection returns 0 without touching the database.
		if (objectKeys.size() > 0) {
			String sql = "DELETE FROM workgroup_membership           WHERE object_type = :objectType             AND " + Utils.toLists("object_sk", objectKeys, Utils.VM.Parens);
			MapSqlParameterSource namedParams = new MapSqlParameterSource();
			namedParams.addValue("objectType", objectType.getCode());
			int rowsDeleted = namedParameterJdbcTemplate.update(sql, namedParams);
			log.debug("deleted " + rowsDeleted + " rows");
			return rowsDeleted;
		} else {
			return 0;
		}
	}

	@Override
	public String getVisibilityWhereClause(String keyColumnName, ObjectType objectType) {
		// Same clause without leading conditions.
		return getVisibilityWhereClause(null, keyColumnName, objectType);
	}

	@Override
	public String getVisibilityWhereClause(String prefixWhereClause, String keyColumnName, ObjectType objectType) {
		
		StringBuilder sb = new StringBuilder();

		if (prefixWhereClause != null && prefixWhereClause.length() > 0) {
			sb.append(" ");
			sb.append(prefixWhereClause);
			sb.append(" AND ");
		}
		
		// Names are upper-cased on both sides, so matching ignores case.
		Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

		//	basic visibility — this type of object does not have any workgroups defined (everyone is allowed access to this object).
		//	basic visibility — some workgroups defined and some workgroup is of a type that the user is associated with.

		sb.append(" (");
		sb.append("   ( NOT EXISTS ( SELECT 1");
		sb.append("                    FROM workgroup_membership wrkgrp");
		sb.append("                   WHERE wrkgrp.object_sk = ").append(keyColumnName);
		sb.append("                     AND wrkgrp.object_type = '").append(objectType.getCode()).append("'");
		sb.append("                     AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'");
		sb.append("                )");
		// The OR branch is emitted only with at least one workgroup, since an empty IN list would
		// not be valid SQL.
		if (userWorkgroups.size() > 0) {
			sb.append("   ) OR (");
			sb.append("     EXISTS ( SELECT 1");
			sb.append("                FROM workgroup_membership wrkgrp");
			sb.append("               WHERE wrkgrp.object_sk = ").append(keyColumnName);
			sb.append("                 AND wrkgrp.object_type = '").append(objectType.getCode()).append("'");
			sb.append("                 AND ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
			sb.append("                 AND wrkgrp.permission_cd = '").append(AccessPermission.READ.getCode()).append("'");
			sb.append("            )");
		}
		sb.append("   )");
		sb.append(" )");

		return sb.toString();	
	}


	@Override
	public String getUserWorkgroupMembershipSubClause() {

		Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

		StringBuilder sb = new StringBuilder();
		sb.append(" ( wrkgrp.object_sk IS NULL");
		if (userWorkgroups.size() > 0) {
		sb.append("   OR ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
		}
		sb.append(" )");

		return sb.toString();	
	}
	
	@Override
	public String getFullVisibilityWhereClause(String keyColumnName, ObjectType objectType) {

		StringBuilder sb = new StringBuilder();
		Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

		// full visibility - this type of object does not have any workgroups defined (everyone is allowed access to this object).
		// full visibility - all workgroups defined are a type that the user is associated with.
 
		sb.append(" (");
		sb.append("   (NOT EXISTS (SELECT 1");
		sb.append("                  FROM workgroup_membership wrkgrp");
		sb.append("                 WHERE wrkgrp.object_sk = ").append(keyColumnName);
		sb.append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode()+"'");
		sb.append("                   AND wrkgrp.object_type = '").append(objectType.getCode()).append("'");
		sb.append("                )"); 
		if (userWorkgroups.size() > 0) {
			sb.append("   ) OR (");
			sb.append("     NOT EXISTS (SELECT 1");
			sb.append("               FROM workgroup_membership wrkgrp");
			sb.append("              WHERE wrkgrp.object_sk = ").append(keyColumnName);
			sb.append(" AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode()+"'");
			sb.append("                AND wrkgrp.object_type = '").append(objectType.getCode()).append("'");
			// NOT IN the user's workgroups finds any foreign row; NOT EXISTS of such a row means
			// all rows are the user's.
			sb.append("                AND NOT ").append(Utils.toLists("UPPER(wrkgrp.workgroup_nm)", userWorkgroups, Utils.VM.Parens, Utils.VM.Quote));
			sb.append("            )");
		}
		sb.append("   )");
		sb.append(" )");

		return sb.toString();
	}
	
	@Override
	public String addProjectVisibilitySQL(String sql, String whereClause, boolean update) {

		// Supplies valid_hiers, which the template clause inside valid_st refers to.
		String hiersWith = getValidHiersClause();
		// get the valid (security-approved) sheet templates
		String sheetWith = ", valid_st as (select st.sheet_template_sk from sheet_template st where "  + getSheetTemplateClause(null, update) + ")";
				
		// add security: user must have access to read the projects's underlying template
		sql = hiersWith + sheetWith + sql + " where ";
		
		final String keyColumnName = "p.project_definition_sk";
		StringBuilder sb = new StringBuilder();
		// AccessControlService.this is the same object here, since this is not an inner class.
		sb.append(AccessControlService.this.getVisibilityWhereClause(whereClause, keyColumnName, ObjectType.Project));
		sb.append(		" AND (");
		sb.append("  (EXISTS (SELECT 1");
		sb.append("             from sheet_definition sd");		
		sb.append("    join valid_st vs on vs.sheet_template_sk = sd.sheet_template_sk");
		sb.append("    where sd.project_definition_sk = " + keyColumnName + "");
		sb.append("   ))"); // end Exists
		sb.append(" OR "); // OR NO SHEETS
		sb.append("( NOT EXISTS");
		sb.append(" (SELECT 1");
		sb.append(" FROM sheet_definition sd");
		sb.append(" WHERE sd.project_definition_sk = p.project_definition_sk");
		sb.append(") ))"); // end "OR NO SHEETS"

		String securityClause = sb.toString();

		return sql + securityClause;
	}
	
	
	@Override
	public String addSheetTemplateVisibilitySQL(String sql, String whereClause, boolean update) {
		// The given sql must alias sheet_template as st, because the security clause refers to
		// st.sheet_template_sk, valid_hiers and valid_hier_line_items.
		String withClause = getValidHiersClause();
		String securityClause = getSheetTemplateClause(whereClause, update);
		return withClause + sql + " WHERE " + securityClause;
	}
	
	@Override
	public String getValidHiersClause() {
		// valid_hier_line_items keeps, for every hierarchy, each line item that has no READ row or
		// a READ row naming one of the user's workgroups; a line item with several rows appears
		// once per passing row. A hierarchy without line items still yields one row with a null
		// li_key, since both joins are outer. valid_hiers is then every hierarchy with at least
		// one surviving row.
		String withClause =
				"WITH valid_hier_line_items AS " +	
				" ( SELECT h.hierarchy_definition_sk, hli.li_key " + 
				"                    FROM hierarchy_definition h " + 
				"                    LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h.hierarchy_definition_sk " +
				"                    LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk " +
				" AND wrkgrp.permission_cd = '"+ AccessPermission.READ.getCode()+"'"+
				"                                                                AND wrkgrp.object_type = '" + ObjectType.HierarchyLineItem.getCode()+ "'" + 
				"                    WHERE " + 
			getUserWorkgroupMembershipSubClause() + 
			
			"), valid_hiers AS " +
			" ( SELECT distinct hierarchy_definition_sk from valid_hier_line_items )";
		
		return withClause;	

	}

	@Override
public String getSheetTemplateClause(String whereClause, boolean update) {
		
		StringBuilder sb = new StringBuilder();
		// The template must be visible itself, and none of its axes may use a hierarchy missing
		// from valid_hiers.
		sb.append(AccessControlService.this.getVisibilityWhereClause(whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate));
		
		// test hier visibility
		sb.append(" AND ( NOT EXISTS ");
		sb.append("             ( SELECT 1"); 
		sb.append("                 FROM sheet_template_axis sta"); 
		sb.append("                 LEFT OUTER JOIN valid_hiers vh ON vh.hierarchy_definition_sk = sta.hierarchy_definition_sk");
		sb.append("                WHERE sta.sheet_template_sk = st.sheet_template_sk"); 
		sb.append("                  AND vh.hierarchy_definition_sk is null");
		sb.append("             )");
		sb.append("     )");
		
		String s;
		// For updates every axis member must match a valid line item; for viewing a template
		// passes when it has no axis members or at least one member matches. Members are matched
		// on li_key alone, not on the hierarchy.
		if (update) {
			// ADDproject; fail project uses invalid li
			s = " AND ( NOT EXISTS  " + 
					"(SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk " + 
					"LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key " + 				
					"WHERE vhli.li_key is NULL AND sta.sheet_template_sk = st.sheet_template_sk))";
																																							
		} else {
			// SHEETS; fail sheet does not use valid li and exists with valide li
			s = " AND (( NOT EXISTS (SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk WHERE sta.sheet_template_sk = st.sheet_template_sk)) OR " + 
											"( EXISTS ( SELECT 1 FROM sheet_template_axis_member stam JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk " + 
											"LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key " + 				
											"WHERE not vhli.li_key is NULL AND sta.sheet_template_sk = st.sheet_template_sk)))";
			
					}
		String securityClause = sb.toString();
		return securityClause + s;
	}
		
	@Override
	public Map<Integer, AccessPermissionValue> getWriteDataPermission(int projectKey, ObjectType type, Collection<Integer> keys) {

		final Map<Integer, AccessPermissionValue> permissions = new HashMap<Integer, AccessPermissionValue>();

		if (keys != null && keys.size() > 0) {

			final Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();

			// Names are upper-cased in SQL to line up with the upper-cased user workgroups.
			String sql = "select object_sk, UPPER(workgroup_nm) from workgroup_membership where " + 
					Utils.toLists("object_sk", keys) + " AND object_type = '"+type.getCode()+"'" + " and project_definition_sk = " + projectKey + " and permission_cd = '"
					+ AccessPermission.WRITE.getCode() + "'";
			
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					Integer key = rs.getInt(1);
					// Rows of one key fold together through calcPermission, so their order does
					// not change the result.
					permissions.put(key, HierarchyNodePermission.calcPermission(userWorkgroups, rs.getString(2), permissions.get(key)));
				}
			});
		}

		return permissions;
	}

	/**
	 * Holds the write permission trees built by getPermissionResolver, one map for line items
	 * keyed by upper-cased li_key and one for periods keyed by upper-cased period_id.
	 */
	public static class PermissionResolver {
		private Map<String,HierarchyNodePermission> liKeyToHierPerm = new HashMap<String,HierarchyNodePermission>();
		private Map<String,HierarchyNodePermission> periodIdToHierPerm = new HashMap<String,HierarchyNodePermission>();

		public AccessPermissionValue getResolvedPermission(String key, ObjectType type) {
			AccessPermissionValue perm = null;
			// HierarchyLineItem reads the line item map; every other type reads the period map.
			Map<String,HierarchyNodePermission> keyToHierPerm = (type == ObjectType.HierarchyLineItem ? liKeyToHierPerm : periodIdToHierPerm);
			// The key is upper-cased here; a missing node gives null, which callers receive as no
			// restriction.
			HierarchyNodePermission hierPerm = keyToHierPerm.get(key.toUpperCase());
			if (hierPerm != null) perm = hierPerm.getResolvedPermission();
			return perm;
		}

		/**
		 * Walks from the node to the root and keeps, for each parameter text other than the
		 * whole-object marker, the value of the nearest node that has one. Example: a child with
		 * {X: Denied} under a parent with {X: Granted, Y: Granted} gives {X: Denied, Y: Granted}.
		 * The key is used as given, so it matches only in upper case; null comes back when nothing
		 * is found.
		 */
		public Map<String, AccessPermissionValue> getPartialDataKeyPermissions(String key, ObjectType type) {
			Map<String,HierarchyNodePermission> keyToHierPerm = (type == ObjectType.HierarchyLineItem ? liKeyToHierPerm : periodIdToHierPerm);
			Map<String, AccessPermissionValue> paramsToPerm = null;
			for (HierarchyNodePermission hierPerm = keyToHierPerm.get(key); hierPerm != null; hierPerm = hierPerm.parent) {
				Map<String, AccessPermissionValue> hierParamsToPerm = hierPerm.partialDataKeyToPerm;
				if (hierParamsToPerm != null) {
					for (String param : hierParamsToPerm.keySet()) {
						if (!param.equals(NO_PARAMETERS)) {
							if (paramsToPerm == null) paramsToPerm = new HashMap<String, AccessPermissionValue>();
							if (!paramsToPerm.containsKey(param)) {
								paramsToPerm.put(param, hierParamsToPerm.get(param));
							}
						}
					}
				}
			}
			return paramsToPerm;
		}
	}

	/**
	 * One node per line item or period, linked to its parent and holding write permissions per
	 * parameter text; the map is created on first put.
	 */
	public static class HierarchyNodePermission {
		public String liKey;
		public HierarchyNodePermission parent;
		private Map<String, AccessPermissionValue> partialDataKeyToPerm;

		public HierarchyNodePermission(String liKey) {
			this.liKey = liKey;
		}
		
		public AccessPermissionValue getPermission(String partialDataKey) {
			AccessPermissionValue perm = null;
			if (partialDataKeyToPerm != null) perm = partialDataKeyToPerm.get(partialDataKey);
			return perm;
		}
		
		public void putPermission(String partialDataKey, AccessPermissionValue perm) {
			if (partialDataKeyToPerm == null) partialDataKeyToPerm = new HashMap<String, AccessPermissionValue>();
			partialDataKeyToPerm.put(partialDataKey, perm);
		}
		
		/**
		 * Returns the whole-object value of this node or, failing that, of the nearest ancestor
		 * that has one; a node whose map lacks that entry is passed over, and null means no
		 * ancestor has one.
		 */
		public AccessPermissionValue getResolvedPermission() {
			AccessPermissionValue perm = null;
			for (HierarchyNodePermission hierPerm = this; hierPerm != null && perm == null; hierPerm = hierPerm.parent) {
				if (hierPerm.partialDataKeyToPerm != null) perm = hierPerm.getPermission(NO_PARAMETERS);
			}
			return perm;
		}
		
		/**
		 * A null workgroup name, as from a row where the left join found no membership, leaves
		 * curPerm unchanged; otherwise the row grants when the name is in the user's workgroups
		 * and denies when it is not.
		 */
		public static AccessPermissionValue calcPermission(Collection<String> userWorkgroups, String workgroupName, AccessPermissionValue curPerm) {
			if (workgroupName != null) {
				AccessPermissionValue perm = (userWorkgroups.contains(workgroupName) ? AccessPermissionValue.Granted : AccessPermissionValue.Denied);
				curPerm = calcPermission(perm, curPerm);
			}
			return curPerm;
		}
		

		/**
		 * The first value is taken as is, and after that Granted wins over Denied: null with
		 * Denied gives Denied, Denied then Granted gives Granted, and Granted then Denied stays
		 * Granted.
		 */
		public static AccessPermissionValue calcPermission(AccessPermissionValue newPerm, AccessPermissionValue curPerm) {
			if (curPerm == null || (newPerm != curPerm && newPerm == AccessPermissionValue.Granted)) curPerm = newPerm;
			return curPerm;
		  }
		
		/**
		 * Prints this node and then each ancestor on its own line; the boolean shows whether a
		 * parent exists.
		 */
		@Override
		public String toString() {
			String perms = "";
			if (partialDataKeyToPerm != null) {
				for (Map.Entry<String, AccessPermissionValue> es : partialDataKeyToPerm.entrySet()) {
					perms += "(" +es.getKey()+" : "+es.getValue()+") ";
				}
			}
			return "liKey = " + liKey+" : "+perms + (parent != null) +"\n" + (parent != null ? parent.toString() : "");
		}
	}

	@Override
	public PermissionResolver getPermissionResolver(int projectKey, Collection<Integer> hierKeys, Collection<Integer> periodKeys) {

		// Upper-cased names, compared with the UPPER(wm.workgroup_nm) values the query returns.
		final Collection<String> userWorkgroups = getUserWorkgroupsUpperCase();
		final PermissionResolver hierPermMappings = new PermissionResolver();

		// NOTE: the union clause gets the periods and line items at the same time
		String sql = 
	        "select hli.hierarchy_definition_sk, UPPER(hli.li_key), UPPER(hli.parent_li_key), UPPER(wm.workgroup_nm), wm.parameters_txt, hli.li_order_no" +
			" from hierarchy_line_item hli" +
			" left join workgroup_membership wm on wm.object_sk = hli.hierarchy_line_item_sk" +
			" and wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'" +
			" and wm.project_definition_sk = " + projectKey +
			" and wm.permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
			" where hli.hierarchy_definition_sk in (select distinct hierarchy_definition_sk" +
			" from hierarchy_line_item" +
			" where " + Utils.toLists("hierarchy_line_item_sk", hierKeys) + ")" +
			" union " +
			"select 0 as hierarchy_definition_sk, UPPER(tp.period_id), null as parent_li_key, UPPER(wm.workgroup_nm), wm.parameters_txt, tp.time_period_sk as li_order_no" +
			" from time_period tp" +
			" left join workgroup_membership wm on wm.object_sk = tp.time_period_sk" +
			" and wm.object_type = '" + ObjectType.TimePeriod.getCode() + "'" +
			" and wm.project_definition_sk = " + projectKey +
			" and wm.permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
			" where " + Utils.toLists("tp.time_period_sk", periodKeys)+
			" order by hierarchy_definition_sk, li_order_no"; // hierarchy_definition_sk = 0 means this row is a period

		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				int hierKey = rs.getInt(1);
				String key = rs.getString(2);
				String parentLiKey = rs.getString(3);
				String workgroupName = rs.getString(4);
				String params = rs.getString(5);
				// A hierarchy key of 0 marks a period row, so it goes into the period map.
				Map<String,HierarchyNodePermission> keyToHierPerm = (hierKey != 0 ? hierPermMappings.liKeyToHierPerm : hierPermMappings.periodIdToHierPerm);
				HierarchyNodePermission hierPerm = keyToHierPerm.get(key);
				// The node is made on its first row and linked to its parent only if the parent
				// node already exists, so a parent must come before its children in li_order_no
				// order. Line items of different hierarchies that share an li_key share one node.
				if (hierPerm == null) {
					keyToHierPerm.put(key, hierPerm = new HierarchyNodePermission(key));
					if (parentLiKey != null) hierPerm.parent = keyToHierPerm.get(parentLiKey);
				}
				// Rows without a membership only create the node; rows with one fold into the
				// entry for their parameters text.
				if (workgroupName != null) {
					AccessPermissionValue curPerm = hierPerm.getPermission(params);
					hierPerm.putPermission(params, HierarchyNodePermission.calcPermission(userWorkgroups, workgroupName, curPerm));
				}
			}
		});

		return hierPermMappings;
	}

	/**
	 * Adds and removes workgroup_membership write-permission rows of a project
	 * as described by the given access directives.
	 */
	@Override
	public void applyAccessDirectives(int projectKey, AccessDirective[] directives) {

		// A null array means nothing to apply.
		if (directives == null) return;
		
		// Period ids from the hierarchy service let DataKeyBuilder tell period keys apart from
		// line item keys.
		PeriodIdHolder periodIdHolder = new PeriodIdHolder((IHierarchyService)getBean("hierarchyService"));
		
		for (AccessDirective directive : directives) {

			log.debug("Applying directive " + directive);
			
			AccessDirective.Permission permission = directive.getPermission();
			
			// Each directive expands into one or more target sets; a directive whose permission is
			// not updateData is warned about once per target set and otherwise ignored.
			List<ParameterCombination> parmCombos = getParameterCombinations(projectKey, directive, periodIdHolder);
			
			for (ParameterCombination parmCombo : parmCombos) {
				
				if (permission == AccessDirective.Permission.updateData) {
	
					AccessDirective.Action action = directive.getAction();
	
					// Line items are keyed by hierarchy_line_item_sk; every other type uses the
					// key column reported by its ObjectType.
					String objectTableKeyColumn = (parmCombo.type == ObjectType.HierarchyLineItem ?
							"hierarchy_line_item_sk" :
							parmCombo.type.getTableColumn());
					
					if (action == AccessDirective.Action.grant) {
	
						// Inserts one WRITE row per object of the type's table matched by the
						// where clause, unless an equal row already exists with the workgroup
						// compared ignoring case. The workgroup is bound under two names because
						// it appears twice, and keyValue feeds any :keyValue in the where clause.
						String sql =
							"INSERT INTO workgroup_membership"
							+ " ( object_type , object_sk , workgroup_nm , project_definition_sk , permission_cd , parameters_txt )"
							+ " SELECT "
							+ " '" + parmCombo.type.getCode() + "'"
							+ " , " + objectTableKeyColumn
							+ " , :workgroup1"
							+ " , " + projectKey
							+ " , '" + AccessPermission.WRITE.getCode() + "'"
							+ " , :parameters"
							+ " FROM " + parmCombo.type.getTable()
							+ " WHERE " + parmCombo.whereClause
							+ " AND NOT EXISTS "
							+ "       ( SELECT 1"
							+ "           FROM workgroup_membership wrkgrp"
							+ "          WHERE wrkgrp.object_type = '" + parmCombo.type.getCode() + "'"
							+ "            AND wrkgrp.object_sk = " + objectTableKeyColumn
							+ "            AND UPPER(wrkgrp.workgroup_nm) = UPPER(:workgroup2)"
							+ "            AND wrkgrp.project_definition_sk = " + projectKey
							+ "            AND wrkgrp.permission_cd = '" + AccessPermission.WRITE.getCode() +"'"
							+ "            AND wrkgrp.parameters_txt = :parameters"
							+ "       )";
						
						// One parameter set per directive group, run as a single batch.
						List<SqlParameterSource> paramsList = new ArrayList<SqlParameterSource>();
						
						for (String workgroup: directive.getGroups()) {
							MapSqlParameterSource params = new MapSqlParameterSource();
							params.addValue("workgroup1", workgroup);
							params.addValue("workgroup2", workgroup);
							params.addValue("parameters", parmCombo.parameters);
							params.addValue("keyValue", parmCombo.keyValue);
							paramsList.add(params);
						}
						
						int[] rows = namedParameterJdbcTemplate.batchUpdate(sql, paramsList.toArray(new SqlParameterSource[0]));
						int totalRows = 0;
						for (int r: rows)
							totalRows += r;
						log.debug("WORKGROUP_MEMBERSHIP: Inserted " + totalRows + " rows");
						
						// Zero inserted rows is logged as a warning and does not fail the
						// directive.
						if (totalRows == 0) {
							log.warn("GRANT UpdateData Directive applied, but no applicable objects found to update. Permissions unchanged.");
						}
		
					} else {
		
						// action == revoke
						String sql =
							"DELETE FROM workgroup_membership" +
							"      WHERE object_type = '" + parmCombo.type.getCode() + "'" +
							"        AND object_sk in (select " + objectTableKeyColumn + " FROM " + parmCombo.type.getTable() + " WHERE " + parmCombo.whereClause + ")" +
							"        AND " + Utils.toLists("UPPER(workgroup_nm)", directive.getGroups(), Utils.VM.Upper, Utils.VM.Quote) +
							"        AND project_definition_sk = " + projectKey +
							"        AND permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
							"        AND parameters_txt = :parameters";
		
						MapSqlParameterSource params = new MapSqlParameterSource();
						params.addValue("parameters", parmCombo.parameters);
						params.addValue("keyValue", parmCombo.keyValue);
						int rowsDeleted = namedParameterJdbcTemplate.update(sql, params);
						log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");
		
						if (rowsDeleted == 0) {
							log.warn("UNGRANT UpdateData Directive applied, but no applicable objects found to update. Permissions unchanged.");
						}
					}
		
				} else {
					// Unsupported permissions are skipped with a warning instead of stopping the
					// remaining directives.
					log.warn("Access Directive specifies unsupported permission '" + permission + "'; access directive ignored.");
				}
			}
		}
	}

	/**
	 * One target set of a directive: a where clause on the type's table, the parameters text
	 * stored in parameters_txt, and an optional key bound to :keyValue.
	 */
	private static class ParameterCombination {
		String whereClause;
		String parameters;
		ObjectType type;
		String keyValue;
		
		public ParameterCombination(String whereClause, String parameters, ObjectType type) {
			this.whereClause = whereClause;
			this.parameters = parameters;
			this.type = type;
		}
	}

	/**
	 * Turns a directive into target sets. Line item names are parsed by DataKeyBuilder, and a name
	 * with a time key targets periods instead. Single-level names are grouped into one IN list per
	 * kind with the whole-object marker; longer names each get their own set, matched on the first
	 * ordered key with the rest stored as parameters.
	 */
	private List<ParameterCombination> getParameterCombinations(int projectKey, AccessDirective directive, PeriodIdHolder periodIdHolder) {

		List<ParameterCombination> paramCombos = new ArrayList<ParameterCombination>();
		ObjectType type = directive.getType();
		DataKeyBuilder dkb = new DataKeyBuilder();

		switch(type) {
			case HierarchyLineItem:

				List<String> timeSingles = new ArrayList<String>();
				List<String> nonTimeSingles = new ArrayList<String>();

				for (String name: directive.getNames()) {

					// One builder is reused and re-initialised for each name.
					dkb.init(name, periodIdHolder.getPeriodIds());
					String dataKeyStr = dkb.generate(DataKeyBuilder.ALL_HIER_CODES);
					// Only the combination's type changes; the switch has already been decided by
					// the directive's type.
					type = (dkb.getTimeKey() != null ? ObjectType.TimePeriod : ObjectType.HierarchyLineItem);

					String mainKey = dkb.getOrderedKey(0);
					if (dkb.getLevel() == 1) {
						if (type == ObjectType.TimePeriod)
							timeSingles.add(mainKey);
						else
							nonTimeSingles.add(mainKey);
					} else {
						String whereClause = "UPPER(" + (type == ObjectType.HierarchyLineItem ? "li_key" : "period_id") + ") = :keyValue";
						// "parameters" follows first key, if k1.k2.k3.k4 then params = k2.k3.k4
						String params = dataKeyStr.substring(mainKey.length()+1);
						ParameterCombination paramCombo = new ParameterCombination(whereClause, params, type);
						paramCombo.keyValue = mainKey;
						paramCombos.add(paramCombo);
					}
				}
					
				if (timeSingles.size() > 0) {
					// All single period names share one combination, matched ignoring case.
					paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(period_id)", timeSingles, Utils.VM.Upper, Utils.VM.Quote), NO_PARAMETERS, ObjectType.TimePeriod));
				}
				if (nonTimeSingles.size() > 0) {
					paramCombos.add(new ParameterCombination(Utils.toLists("UPPER(li_key)", nonTimeSingles, Utils.VM.Upper, Utils.VM.Quote), NO_PARAMETERS, ObjectType.HierarchyLineItem));
				}

				break;
	
			case Project:
				// Targets the project row itself.
				paramCombos.add(new ParameterCombination("project_definition_sk = " + projectKey, NO_PARAMETERS, ObjectType.Project));
				break;
				
			case Sheet:
				
				// Targets the project's sheets whose template names match the directive's names
				// ignoring case.
				paramCombos.add(new ParameterCombination(
						"project_definition_sk = " + projectKey +
						" AND sheet_template_sk IN " +
						"         ( SELECT st.sheet_template_sk" +
						"             FROM sheet_template st" +
						"            WHERE " + Utils.toLists("UPPER(sheet_template_nm)", directive.getNames(), Utils.VM.Upper, Utils.VM.Quote) +
						"         )",
						NO_PARAMETERS,
						ObjectType.Sheet));

				break;
				
			default:
				// Any other type aborts the whole call with IllegalArgumentException, so later
				// directives are not applied.
				throw new IllegalArgumentException("GRANT access directive specifies unsupported object type '" + type + "'");
		}
		
		return paramCombos;
	}

	/**
	 * Removes all write-permission workgroup_membership rows of the given projects.
	 */
	@Override
	public void deleteProjectSpecificDataUpdateRestrictions(List<Integer> projectKeys) {

		// Only WRITE rows are removed; READ rows, which setWorkgroupNames stores under project key
		// 0, stay in place.
		String sql =
				"DELETE FROM workgroup_membership" +
				"      WHERE permission_cd = '" + AccessPermission.WRITE.getCode() + "'" +
				"        AND " + Utils.toLists("project_definition_sk", projectKeys);

		int rowsDeleted = jdbcTemplate.update(sql);
		log.debug("WORKGROUP_MEMBERSHIP: Deleted " + rowsDeleted + " rows");
	}
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.services.AccessControlService.PermissionResolver;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for managing access to various objects.
 *
 */
public interface IAccessControlService {

	/**
	 * Returns list of roles that user is assigned.
	 *
	 * @return
	 */
	public List<String> getUserRoles();

	/**
	 * Returns the workgroups the current user belongs to. Callers that match these against stored
	 * object workgroups should use the same form on both sides, since a separate upper-case
	 * variant and a display-name variant are also offered.
	 */
	public Collection<String> getUserWorkgroups();

	/**
	 * Returns the display names of the user's workgroups, as opposed to the identifying names from
	 * getUserWorkgroups. Use it for presentation, not for matching against stored workgroup names.
	 */
	public Collection<String> getUserWorkgroupDisplayNames();

	/**
	 * Returns the user's workgroups in upper case, for comparisons against values such as those
	 * from getWorkgroupNamesUpperCase. Mixing this with the unconverted form can make a matching
	 * workgroup look absent.
	 */
	public Collection<String> getUserWorkgroupsUpperCase();

	/**
	 * Returns the capability names granted to the current user. hasCapability answers the same
	 * question for a single name.
	 */
	public List<String> getUserCapabilities();

	/**
	 * Reports whether the current user holds the named capability. The name must match the form
	 * used by getUserCapabilities.
	 */
	public boolean hasCapability(String capability);

	/**
	 * verifies that user is part of SES Capability Admin role
	 * @throws StressException
	 */
	public void verifyAdminAuthority() throws StressException;

	/**
	 * Persists object workgroups based on the access controls provided.
	 *
	 * @param objectType
	 *            - type of object
	 * @param objectId
	 *            - id of object
	 * @param accessControls
	 *            - access control specifying the capabilities and workgroups
	 *            associated with the object.
	 */
	public void saveAccessControls(ObjectType objectType, int objectId,
			AccessControls accessControls);

	/**
	 * Persists object workgroups based on the access controls provided.
	 * Validates that access controls are populated correctly based on what is
	 * currently in the DB.
	 *
	 * @param objectType
	 *            - type of object
	 * @param objectId
	 *            - id of object
	 * @param accessControls
	 *            - access control specifying the capabilities and workgroups
	 *            associated with the object.
	 * @param previousAccessControls
	 *            - the original access controls prior to update (used mainly
	 *            for validation of changes)
	 */
	public void saveAccessControls(ObjectType objectType, int objectId,
			AccessControls accessControls,
			AccessControls previousAccessControls);

	/**
	 * Returns access controls for a given object.
	 *
	 * @param objectType
	 *            - type of object
	 * @param objectId
	 *            - id of object
	 * @return - access controls specifying the capability names and role names
	 *         with any object specific overrides specified as
	 *         UserGroupRepWithOverrides objects for specific workgroups.
	 */
	public AccessControls getAccessControls(ObjectType objectType, int objectId);

	/**
	 * Returns access controls for a given object restricted to referenced
	 * workgroup names.
	 *
	 * @param objectType
	 *            - type of object
	 * @param objectId
	 *            - id of object
	 * @param workgroupNames
	 *            - list of workgroups to include
	 * @return - access controls specifying the capability names and override
	 *         info for one or more workgroups (no role info).
	 */
	public AccessControls getAccessControls(ObjectType objectType, int objectId,
			Collection<String> workgroupNames);

	/**
	 * Returns the workgroup names associated with the given object id.
	 *
	 * @param objectType
	 * @param objectId
	 *
	 * @return collection of workgroup names
	 */
	public Collection<String> getUserSpecifiedWorkgroupNames(ObjectType objectType,
			int objectId);

	/**
	 * Returns the workgroup names associated with the given object id in upper case.
	 *
	 * @param objectType
	 * @param objectId
	 *
	 * @return collection of workgroup names
	 */
	public Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType,
			int objectId);

	/**
	 * Persists object workgroups restricted to referenced workgroup names.
	 * Validates than only specified workgroup names are manaaged.
	 *
	 * @param objectType
	 *            - type of object
	 * @param objectId
	 *            - id of object
	 * @param workgroupNames
	 *            - list of workgroups to include
	 */
	public void setWorkgroupNames(ObjectType objectType, int objectId,
			String... workgroupNames);

	/**
	 * Returns a mapping of object id to workgroup names that are allowed to see
	 * the object. NOTE: if a given object does not have any workgroups
	 * specified, then it is known to all workgroups.
	 *
	 * @param objectType
	 * @param objectIds
	 * @return mapping of object id to workgroup names
	 */
	public Map<Integer, Collection<String>> getWorkgroupNames(
			ObjectType objectType, Set<Integer> objectIds);

	/**
	 * Returns a subclause that will be to restrict results to user based on
	 * workgroup membership. The optional workgroup table alias of "wg" can be
	 * provided for clauses that require joins to workgroups. The optional
	 * object table column is provided to check to see if the object table row
	 * is associated with a workgroup. If it is associated, then the user must
	 * be associated with the workgroup. If no workgroups were associated with
	 * the object table row, then the object is known to all.
	 *
	 * @return
	 */
	public String getUserWorkgroupMembershipSubClause();

	/**
	 * Wrapper method for getFullVisibilityWhereClause(). Currently allows for
	 * project filtering for visibility, but that could be changed at some
	 * point.
	 *
	 * Returns a subclause that will be to restrict results to relevant projects
	 * based on workgroup membership.
	 *
	 * @param tableAlias
	 * @param objectType
	 * @return
	 */
	public String getVisibilityWhereClause(String tableAlias,
			ObjectType objectType);

	/**
	 * Wrapper method for getFullVisibilityWhereClause(). Currently allows for
	 * project filtering for visibility, but that could be changed at some
	 * point.
	 *
	 * Returns a subclause that will be to restrict results to relevant projects
	 * based on workgroup membership.
	 *
	 * @param tableAlias
	 * @param objectTableColumn
	 * @param objectType
	 * @return
	 */
	public String getVisibilityWhereClause(String tableAlias,
			String objectTableColumn, ObjectType objectType);

	/**
	 * Returns a where clause that will be used to filter results for users who have an "Active" role and associated workgroups.
	 * Capability "Add Project" allocates role that is included in list.
	 *
	 * @param tableAlias
	 *            - for table being filtered
	 *
	 * @return
	 */
	public String getFullVisibilityWhereClause(String tableAlias,
			ObjectType objectType);

	/**
	 * appends the necessary columns and a clause referencing the hiers used
	 * for a given sheet to the passed SQL. Passed SQL must have an existing where clause and a table alias.
	 *
	 * @param sql
	 * @param tableAlias
	 * @param isCountQuery
	 * @return
	 */
	public String addSheetTemplateVisibilitySQL(String sql, String tableAlias,
			boolean isCountQuery);

	/**
	 * appends the necessary columns and a clause referencing the projects that
	 * user has visibility. Passed SQL must have an existing where clause.
	 *
	 * @param sql
	 * @return
	 */
	public String addProjectVisibilitySQL(String sql, String tableAlias, boolean isCountQuery);

	/**
	 * Returns where clause that needs to be added to queries performed for the
	 * purpose of listing valid hiers for user. If user has authority to see all
	 * projects, then null is returned. The generated clause is based on the
	 * user's associated workgroups and the hiers associated with those
	 * workgroups.
	 *
	 * @return
	 */
	public String getValidHiersClause();

	/**
	 * Returns clause to go after sheet template table w/o a where for using
	 * alias to only show sheet templates user has visibility.
	 *
	 * @param tableAlias
	 * @param isCountQuery
	 * @return
	 */
	public String getSheetTemplateClause(String tableAlias, boolean isCountQuery);

	/**
	 * Delete access controls for objects and workgroup.
	 *
	 *
	 * @param objectType
	 * @param workgroupName
	 *
	 * @return
	 */
	int deleteObjectWorkgroups(ObjectType objecType, String workgroupName);

	/**
	 * Delete objects access controls for specified object ids.
	 *
	 *
	 * @param objectType
	 * @param objectIds
	 *
	 * @return
	 */
	int deleteObjectWorkgroups(ObjectType objecType, Collection<Integer> objectIds);

	/**
	 * Returns the current user's write permission on each of the given objects of a project;
	 * objects without write restrictions are not in the map.
	 */
	public Map<Integer, AccessPermissionValue> getWriteDataPermission(int projectKey, ObjectType type, Collection<Integer> keys);

	/**
	 * Returns the current user's write permissions on the line items of the given hierarchies
	 * and on the given periods of a project, resolved along the line item parents.
	 */
	public PermissionResolver getPermissionResolver(int projectKey, Collection<Integer> hierKeys, Collection<Integer> periodKeys);

	/**
	 * Grants or revokes the data update permissions of a project as the directives say.
	 */
	public void applyAccessDirectives(int projectKey, AccessDirective[] directives);

	/**
	 * Removes the data update restrictions of the given projects.
	 */
	public void deleteProjectSpecificDataUpdateRestrictions(List<Integer> projectKeys);

	/**
	 * Throws a StressException unless the current user has the capability.
	 */
	public void assertCapability(AccessCapability capability);

	/**
	 * Throws a StressException unless the current user has the capability on the given object.
	 */
	public void assertCapability(AccessCapability capability, ObjectType objectType, int objectKey);

}

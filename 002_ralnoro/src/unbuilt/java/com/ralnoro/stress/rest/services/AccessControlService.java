/*
 * Manages workgroup-based access control for stress testing objects. It finds which metadata user
 * groups give the current user the two stress testing capabilities, and reads and writes
 * object-to-workgroup assignments in the workgroup_membership table. It also builds SQL fragments
 * that filter other queries by those assignments. Group membership comes from XMLSelect queries
 * sent through MetadataServerHelper and is cached in the RiskSession, while assignments go through
 * two Spring JDBC templates over one data source. saveAccessControls checks an edited
 * AccessControls against the stored one before setWorkgroupNames replaces the rows, and the
 * visibility builders depend on the WITH clauses from getValidHiersClause.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.stress.config.bean.EActionControl;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.MetadataServerHelper;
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
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring wires this service with the data source and, through ApplicationContextAware, with its
 * application context. All user-dependent answers are worked out from the RiskSession bound to the
 * current thread by RiskSessionHolder.
 */
public class AccessControlService extends BaseService
    implements IAccessControlService, ApplicationContextAware
{

    /**
     * Shared class logger. Its trace level also switches on the metadata diagnostics in
     * ifTraceLogMetadataServerInfo.
     */
    private static final Log log =
        LogFactory.getLog( AccessControlService.class );

    /**
     * Action identifiers checked through hasCapability. The same two literals are written directly
     * into the XMLSelect strings below, so renaming a constant does not change those queries.
     */
    public static final String ACTION_ID_USER = "ManageStressTesting";
    public static final String ACTION_ID_ADMIN = "StressTestingAdmin";
    /**
     * getUserCapabilities walks this array in order, so its result lists the user action before
     * the admin action.
     */
    public static final String[] CAPABILITIES = new String[] { ACTION_ID_USER,
        ACTION_ID_ADMIN };

    /**
     * Runs the plain-SQL line item workgroup query, where every value is already part of the SQL
     * string.
     */
    private JdbcTemplate jdbcTemplate;

    @Autowired
    public AccessControlService( AtomikosNonXADataSourceBean dataSource )
    {
        super();
        // Both templates are built over the same data source, so reads and writes through either
        // one reach the same workgroup_membership table.
        jdbcTemplate = new JdbcTemplate( dataSource );
        namedParameterJdbcTemplate =
            new NamedParameterJdbcTemplate( dataSource );
    }

    /**
     * Runs the statements that take :objectType, :objectKey and :workgroup bind parameters. It is
     * assigned only in the constructor.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Set by setApplicationContext and read only for the application name in the trace
     * diagnostics.
     */
    private ApplicationContext appCtx;


    /**
     * Writes diagnostics about the current user and the capability metadata. Nothing is returned
     * or cached, and the results of the three metadata queries are not kept here.
     */
    private void ifTraceLogMetadataServerInfo()
    {
        // The whole dump is skipped unless trace logging is on, even though several lines below
        // are written at info level.
        if ( !log.isTraceEnabled() )
        {
            return;
        }

        // Any failure in this block is logged and swallowed, including one from a null appCtx or
        // user context, so the diagnostics can never stop getUserRoles or getUserWorkgoups.
        try
        {
            log.info( "Application Name = " + appCtx.getApplicationName() );

            RiskSession session = RiskSessionHolder.getSession();
            log.info( "RiskSession = " + session );

            UserContextInterface localUser =
                FoundationHelper.getUserContext( session );
            log.info( "localUser = " + ( localUser == null ? "NULL"
                : localUser.getPerson()
                    .getName() ) );

            if ( localUser != null )
            {
                List<String> roles = localUser.getRoles();
                if ( roles != null && roles.size() > 0 )
                {
                    log.info( "Roles:" );
                    for ( String r : roles )
                    {
                        log.info( "\t" + r );
                    }
                }
            }

            MetadataServerHelper mdServer = new MetadataServerHelper();

            log.trace( "The two Risk and Finance capabilities:" );// all these comments are safe for i18n - IGNORE
                                                                  // NLS
            String testQuery =
                "<XMLSelect search=\"ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']\"/>";
            mdServer.submitQuery( testQuery );
            log.trace( "The Groups and Roles for the current user, '"
                + ( localUser == null ? "<null>" : localUser.getName() )
                + "'  (searching by ID)" );// all these comments and log messages are
                                            // safe for i18n - IGNORE NLS
            String currentUserID = "";
            if ( localUser != null )
            {
                currentUserID = localUser.getPerson()
                    .getIdentifier();
            }
            testQuery =
                "<XMLSelect search=\"IdentityGroup[MemberIdentities/Person[@Id='"
                    + currentUserID + "']]\"/>";
            mdServer.submitQuery( testQuery );
            log.trace( "The Groups and Roles associated with the Risk and Finance capabilities" );
            testQuery =
                "<XMLSelect search=\"IdentityGroup[IdentityGroups/*/AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']\"/>";
            mdServer.submitQuery( testQuery );
        } catch ( Exception e )
        {
            log.error(
                "\n\nFailed while trying to log application context info", e );  // IGNORE NLS
            log.error( "\n\n\n" ); // IGNORE NLS
        }
    }

    public void setApplicationContext( ApplicationContext appCtx )
        throws BeansException
    {
        this.appCtx = appCtx;
    }

    /**
     * Returns the role list from the user context as it is. A missing user context gives an empty
     * list instead of an error, while a failure reading the roles is wrapped in StressException.
     */
    @Override
    public List<String> getUserRoles()
    {
        // The trace diagnostics run first, so with trace logging on every call sends three extra
        // metadata queries.
        ifTraceLogMetadataServerInfo();
        RiskSession session = RiskSessionHolder.getSession();
        UserContextInterface localUser =
            FoundationHelper.getUserContext( session );
        if ( localUser == null )
        {
            log.error( "FoundationHelper.getUserContext() returned NULL" ); // IGNORE NLS
            return Collections.emptyList();
        }
        try
        {
            List<String> roles = localUser.getRoles();
            return roles;
        } catch ( Exception e )
        {
            log.error( "Failure in getUserRoles()", e );
            throw new StressException( e );
        }
    }

    /**
     * Upper-cases the cached or freshly computed group names, so SQL comparisons against
     * UPPER(workgroup_nm) match whatever case the names were stored in.
     */
    @Override
    public Collection<String> getUserWorkgoupsUpperCase()
    {
        return toUpperCase( getUserWorkgoups() );
    }

    /**
     * Gives a label for each capability-bearing group of the user. The group's display name is
     * used, or its name when the display name is null or empty, and every lookup runs the metadata
     * walk again without using the session cache.
     */
    @Override
    public Collection<String> getUserWorkgoupDisplayNames()
    {
        Collection<String> userWorkgroupDisplayNames =
            new CaseInsensitiveSet();
        Collection<IdentityInterface> rfwIdentityGroups =
            getUserGroupObjects();

        try
        {
            for ( IdentityInterface identityGroup : rfwIdentityGroups )
            {
                String displayName = identityGroup.getDisplayName();
                if ( displayName == null || displayName.length() == 0 )
                {
                    displayName = identityGroup.getName();
                }
                userWorkgroupDisplayNames.add( displayName );
            }
        } catch ( Exception e )
        {
            log.error( "Failure in getUserWorkgoups()", e ); // IGNORE NLS
            throw new StressException( e );
        }
        return userWorkgroupDisplayNames;
    }

    /**
     * Walks the metadata to collect the groups of the current user that have either stress testing
     * capability. The grant may be direct or reached through chains of IdentityGroups links. Each
     * pass adds one more link to the search path, and only groups that also appear in the user's
     * own group list are kept.
     */
    private Collection<IdentityInterface> getUserGroupObjects()
    {

        // Queries the metadata to find the user's groups that are assigned the Risk and Finance capabilities
        try
        {
            MetadataServerHelper mdServer = new MetadataServerHelper();
            UserContextInterface localUser = mdServer.getLocalUser();

            // The user's group names are the filter for every pass, so a group that carries the
            // capability but does not contain the user is never returned.
            List<String> userGroupList = localUser.getGroups();
            Collection<String> allGroupsForUser =
                new CaseInsensitiveSet( userGroupList );

            // The prefix leaves a predicate bracket open; the suffix closes both the
            // ActionIdentifier bracket and this one.
            String xmlSelectPrefix =
                "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup'][";
            String identityGroupClause = "IdentityGroups/*/";
            String rfwCapabilityClauseAndSuffix =
                "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='StressTestingAdmin' or @ActionIdentifier='ManageStressTesting']]\"/>";

            StringBuilder firstPartOfQuery = new StringBuilder();
            firstPartOfQuery.append( xmlSelectPrefix );
            Collection<IdentityInterface> rfwGroupsForUser =
                new ArrayList<IdentityInterface>();

            // The current user is assigned the Risk and Finance capability if
            // the assignment occurs directly for the current user, or if the
            // assignment occurs to an internal group to which the current user belongs,
            // or if the assignment occurs to an internal group to which the current user's
            // containing group belongs (and so on).

            boolean rowsReturned;
            int depth = 0;
            do
            {
                rowsReturned = false;
                firstPartOfQuery.append( identityGroupClause );
                depth++;
                StringBuilder metadataQuery = new StringBuilder();
                metadataQuery.append( firstPartOfQuery );
                metadataQuery.append( rfwCapabilityClauseAndSuffix );
                List<MetadataInterface> results =
                    mdServer.submitQuery( metadataQuery.toString() );

                // Evaluate what, if anything, was returned
                for ( MetadataInterface mdObj : results )
                {
                    // Any returned object keeps the loop going, even one that is not among the
                    // user's groups, because a deeper link may still lead to one of them.
                    rowsReturned = true;

                    if ( allGroupsForUser.contains( mdObj.getName() ) )
                    {
                        IdentityInterface identityGroup =
                            (IdentityInterface) mdObj;
                        rfwGroupsForUser.add( identityGroup );
                    }
                }
            } while ( rowsReturned && depth < 10 );

            return rfwGroupsForUser;
        } catch ( Exception e )
        {
            log.error( "Failure in getUserWorkgoups()", e ); // IGNORE NLS
            throw new StressException( e );
        }

    }

    /**
     * Returns the names of the user's capability-bearing groups. The set is computed once per
     * RiskSession and then served from the session attribute.
     */
    @Override
    public Collection<String> getUserWorkgoups()
    {
        @SuppressWarnings( "unchecked" )
        Collection<String> cachedWgs =
            (Collection<String>) RiskSessionHolder.getSession()
                .getAttribute( SESSIONATTR_CACHED_WORKGROUP_NAMES );

        // A copy is returned so that callers such as getUserSpecifiedWorkgroups, which call
        // removeAll on the result, cannot change the cached set.
        if ( cachedWgs != null )
        {
            return new CaseInsensitiveSet( cachedWgs );
        }

        ifTraceLogMetadataServerInfo();
        // An empty result is still cached, because the stored collection is non-null, so users
        // without qualifying groups do not repeat the metadata walk.
        Collection<String> userWorkgroupNames = new CaseInsensitiveSet();
        Collection<IdentityInterface> rfwIdentityGroups =
            getUserGroupObjects();

        try
        {
            for ( Iterator<IdentityInterface> iterator =
                rfwIdentityGroups.iterator(); iterator.hasNext(); )
            {
                MetadataInterface identityGroup = iterator.next();
                userWorkgroupNames.add( identityGroup.getName() );
            }
            RiskSessionHolder.getSession()
                .setAttribute( SESSIONATTR_CACHED_WORKGROUP_NAMES,
                    userWorkgroupNames );
        } catch ( Exception e )
        {
            log.error( "Failure in getUserWorkgoups()", e ); // IGNORE NLS
            throw new StressException( e );
        }
        return new CaseInsensitiveSet( userWorkgroupNames );
    }

    /**
     * Admin-only entry point that runs in a transaction and validates controls against the given
     * previous state before it rewrites the object's rows.
     */
    @Override
    @Transactional
    @PreAuthorize( "hasAuthority('PRIV_StressTestingAdmin')" )
    public void saveAccessControls( ObjectType objectType, int objectKey,
        AccessControls controls, AccessControls previousControls )
    {
        saveObjectWorkgroups( objectType, objectKey, controls, previousControls );
    }

    /**
     * Admin-only variant that reads the stored access controls first and uses them as the previous
     * state. An edit built from an older read therefore fails the count or membership checks when
     * the stored set has changed since.
     */
    @Override
    @Transactional
    @PreAuthorize( "hasAuthority('PRIV_StressTestingAdmin')" )
    public void saveAccessControls( ObjectType objectType, int objectKey,
        AccessControls controls )
    {
        AccessControls previousControls =
            getAccessControls( objectType, objectKey );
        saveAccessControls( objectType, objectKey, controls,
            previousControls );
    }

    /**
     * Same as the three-argument form with no inherited names. For ModelGroup this means an empty
     * inherited list; the other types set or ignore the inherited names on their own.
     */
    @Override
    public AccessControls getAccessControls( ObjectType objectType,
        int objectKey )
    {
        return getAccessControls( objectType, objectKey, null );
    }

    /**
     * Builds the view used to edit an object's workgroups. The workgroups list holds selectable
     * Workgroup entries with selected and editable flags, and the inherited list holds read-only
     * names. Both are turned into display labels at the end.
     */
    @Override
    public AccessControls getAccessControls( ObjectType objectType,
        int objectKey, Collection<String> inheritedWorkgroupNames )
    {
        AccessControls ac = new AccessControls();

        List<Workgroup> userSpecifiedWorkgroups;

        switch ( objectType )
        {
            // For these types every stored workgroup is shown selected and locked, whatever groups
            // the current user belongs to, and nothing is inherited.
            case Model:
            case ModelGroupRun:
            case HierarchyLineItem:
                // Explicit workgroup editing not allowed
                ac.setInheritedWorkgroupNames( Collections.<String> emptyList() );
                Collection<String> userSpecifiedWorkgroupNames =
                    getUserSpecifiedWorkgroupNames( objectType, objectKey );
                userSpecifiedWorkgroups = new ArrayList<Workgroup>();
                for ( String userSpecifiedWorkgroupName : userSpecifiedWorkgroupNames )
                {
                    Workgroup w = new Workgroup( userSpecifiedWorkgroupName );
                    w.setSelected( true );
                    w.setEditable( false );
                    userSpecifiedWorkgroups.add( w );
                }
                ac.setWorkgroups( userSpecifiedWorkgroups );
                break;
            // The passed inheritedWorkgroupNames is replaced here by the workgroups on line items
            // of the hierarchies on this template's axes. Those names are then removed from the
            // selectable list, so a group is never both inherited and selectable.
            case SheetTemplate:
                // For Sheet Templates, All explicit workgroups dealt with here. Inherited workgroups always come from line
                // items.
                // Set all line item workgroups as inherited - visible but not editable
                inheritedWorkgroupNames =
                    getLineItemWorkgroupsForSheetTemplate( objectKey );
                ac.setInheritedWorkgroupNames( inheritedWorkgroupNames );
                // Add user selectable workgroups to the list of available workgroups for user with visible, selectable,
                // editable fields - but first ensure that they are not in the existing inherited workgroups.
                ac.setWorkgroups( getUserSpecifiedWorkgroups( ObjectType.SheetTemplate,
                    objectKey, inheritedWorkgroupNames ) );

                break;
            // Inherited names come from line items of the hierarchies on the axes of every sheet
            // template that this project's sheet definitions use.
            case Project:
                // Set all line item workgroups as inherited - visible but not editable
                inheritedWorkgroupNames =
                    getLineItemWorkgroupsForProject( objectKey );
                ac.setInheritedWorkgroupNames( inheritedWorkgroupNames );
                // Add user selectable workgroups to the list of available workgroups for user with visible, selectable,
                // editable fields - but first ensure that they are not in the existing inherited workgroups.
                ac.setWorkgroups( getUserSpecifiedWorkgroups( ObjectType.Project, objectKey,
                    inheritedWorkgroupNames ) );

                break;
            // Hierarchies expose no selectable workgroups at all; only the workgroups of their own
            // line items appear, and only as inherited names.
            case Hierarchy:
                // Only inherited workgroups come from line items - none can be explicitly specified.
                ac.setWorkgroups( Collections.<Workgroup> emptyList() );

                // Set all line item workgroups as inherited - visible but not editable
                inheritedWorkgroupNames =
                    getLineItemWorkgroupsForHierarchy( objectKey );
                ac.setInheritedWorkgroupNames( inheritedWorkgroupNames );

                break;
            // The only case that uses the caller's inherited names, with null treated as empty.
            // Those names are culled from the selectable list the same way as the sheet template's
            // line item names.
            case ModelGroup:
                // Only explicit workgroups - both selected and available workgroups are handled here.
                ac.setInheritedWorkgroupNames( inheritedWorkgroupNames == null
                    ? Collections.<String> emptyList() : inheritedWorkgroupNames );
                ac.setWorkgroups( getUserSpecifiedWorkgroups( ObjectType.ModelGroup,
                    objectKey, ac.getInheritedWorkgroupNames() ) );

                break;
            // Other object types get every user group as an editable entry plus the stored
            // workgroups, with no culling and no inherited names, and a warning is logged.
            default:
                userSpecifiedWorkgroups =
                    getObjectWorkgroups( objectType, objectKey );
                ac.setWorkgroups( userSpecifiedWorkgroups );
                ac.setInheritedWorkgroupNames( Collections.<String> emptyList() );

                log.warn( "Default 2.2 workgroup behavior for " + objectType ); // IGNORE
                                                                                // NLS
                break;
        }
        // Runs after the switch, so every branch gets display names. Inherited names are replaced
        // by display labels, while each Workgroup keeps its name and gets a separate display name.
        addDisplayNames( ac );
        return ac;
    }

    private Map<String, String> getGroupNameToDisplayNameMap(
        Collection<String> namesToResolve )
    {
        Map<String, String> nameToDisplayNameMap = new HashMap<String, String>();
        if ( namesToResolve.size() > 0 )
        {
            StringBuilder sb = new StringBuilder();

            sb.append( "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup' and ( " );
            Iterator<String> itor = namesToResolve.iterator();
            while ( itor.hasNext() )
            {
                sb.append( "@Name='" ).append( itor.next() )
                    .append( "'" );
                if ( itor.hasNext() )
                {
                    sb.append( " or " );
                }
            }

            sb.append( " ) ]\"/>" );

            MetadataServerHelper mdServer = new MetadataServerHelper();
            try
            {
                List<MetadataInterface> results =
                    mdServer.submitQuery( sb.toString() );
                for ( MetadataInterface item : results )
                {
                    // Each result is keyed by the exact name the metadata returns, in a plain
                    // HashMap, so later lookups are case-sensitive. Names with no matching group
                    // get no entry.
                    IdentityInterface group = (IdentityInterface) item;
                    nameToDisplayNameMap
                        .put( group.getName(), group.getDisplayName() );
                }
            } catch ( Exception e )
            {
                log.error( "Failed while attempting to retrieve workgroup display names", e ); // IGNORE NLS
                throw new StressException( e );
            }

        }
        return nameToDisplayNameMap;
    }


    /**
     * Sets a display name on each selectable Workgroup and replaces the inherited names with their
     * display labels. The names from both lists are resolved together in one metadata query.
     */
    private void addDisplayNames( AccessControls accessControls )
    {
        Collection<String> namesToResolve = new CaseInsensitiveSet();
        namesToResolve.addAll( accessControls.getWorkgroupNames() );
        namesToResolve.addAll( accessControls.getInheritedWorkgroupNames() );
        // With nothing to resolve the method returns before any metadata query, and the inherited
        // list keeps the collection the caller set.
        if ( namesToResolve.size() == 0 )
        {
            return;
        }

        Map<String, String> nameToDisplayNameMap =
            getGroupNameToDisplayNameMap( namesToResolve );

        for ( Workgroup w : accessControls.getWorkgroups() )
        {
            String name = w.getName();
            // if display name not available - use logon name
            w.setDisplayName( getDisplayNameIfAvailable( name,
                nameToDisplayNameMap ) );
        }

        Collection<String> inheritedDisplayNames = new CaseInsensitiveSet();
        for ( String name : accessControls.getInheritedWorkgroupNames() )
        {
            // if display name not available - use logon name
            String displayName = getDisplayNameIfAvailable( name,
                nameToDisplayNameMap );
            inheritedDisplayNames.add( displayName );
        }
        // The inherited list now holds labels, not names. Code that reads it back from a returned
        // AccessControls is comparing display text.
        accessControls.setInheritedWorkgroupNames( inheritedDisplayNames );
    }


    /**
     * Returns the mapped display name only when it is non-null and non-empty. For example, a map
     * holding grp1 to an empty string still gives grp1.
     */
    private String getDisplayNameIfAvailable( String name,
        Map<String, String> nameToDisplayNameMap )
    {
        String displayName = nameToDisplayNameMap.get( name );
        if ( displayName != null && displayName.length() != 0 )
        {
            name = displayName;
        }
        return name;
    }

    /**
     * Restricts the line item query to hierarchies used on any axis of the given sheet template.
     */
    private Collection<String> getLineItemWorkgroupsForSheetTemplate(
        int sheetTemplateKey )
    {
        return getLineItemWorkgroups( "hierarchy_definition_sk IN "
            + "( SELECT hierarchy_definition_sk     FROM sheet_template_axis"
            + "   WHERE sheet_template_sk = " + sheetTemplateKey + ")" );
    }

    /**
     * Restricts to hierarchies on the axes of sheet templates that are referenced by sheet
     * definitions of the given project, two subqueries deep.
     */
    private Collection<String> getLineItemWorkgroupsForProject(
        int projectKey )
    {
        return getLineItemWorkgroups( "hierarchy_definition_sk IN ( SELECT hierarchy_definition_sk    FROM sheet_template_axis"
            + "   WHERE sheet_template_sk IN          ( SELECT sheet_template_sk              FROM sheet_definition             WHERE project_definition_sk = "
            + projectKey + "          )" + ")" );
    }

    private Collection<String> getLineItemWorkgroupsForHierarchy(
        int hierarchyKey )
    {
        return getLineItemWorkgroups( "hierarchy_definition_sk = "
            + hierarchyKey );
    }

    /**
     * Collects the distinct workgroup names assigned to HierarchyLineItem objects whose line item
     * rows match whereClause. The clause is written into the SQL text as given, with the integer
     * key already concatenated in by the callers above.
     */
    private Collection<String> getLineItemWorkgroups( String whereClause )
    {
        String sql =
            "SELECT DISTINCT w.workgroup_nm" + "     FROM workgroup_membership w"
                + "    WHERE object_type = '" + ObjectType.HierarchyLineItem.getCode() + "'"
                + "      AND object_sk in ( SELECT hierarchy_line_item_sk"
                + "                           FROM hierarchy_line_item"
                + "                          WHERE " + whereClause +
                "                       )";

        final Collection<String> objectWorkgroupNames =
            new CaseInsensitiveSet();

        // The row handler adds the first column of each row to the final set captured by the
        // anonymous class, so the method returns after the query has streamed every row.
        jdbcTemplate.query( sql, new RowCallbackHandler() {
            @Override
            public void processRow( ResultSet rs ) throws SQLException
            {
                String workgroupName = rs.getString( 1 );
                objectWorkgroupNames.add( workgroupName );
            }
        } );

        log.debug( "retrieved " + objectWorkgroupNames.size()
            + " unique workgroups" );

        return objectWorkgroupNames;
    }

    /**
     * Session attribute key under which getUserWorkgoups stores its computed group-name set.
     */
    public static final String SESSIONATTR_CACHED_WORKGROUP_NAMES =
        "cached.workgroup.names";

    /**
     * Throws StressException with the must-be-admin message key when the current user lacks the
     * admin action.
     */
    @Override
    public void verifyAdminAuthority() throws StressException
    {
        if ( !hasCapability( ACTION_ID_ADMIN ) )
        {
            throw new StressException( "services.must.be.admin.txt" );
        }
    }

    /**
     * Asks the user context whether the user holds the action for the application name from
     * AppSettings. Any failure, including a null user context turning into a NullPointerException,
     * comes out as StressException.
     */
    @Override
    public boolean hasCapability( String capability ) throws StressException
    {
        RiskSession session = RiskSessionHolder.getSession();
        try
        {
            UserContextInterface localUser =
                FoundationHelper.getUserContext( session );
            String metadataAppName = AppSettings.getApplicationName();
            boolean hasCapability =
                localUser.hasCapability( metadataAppName, capability );

            if ( log.isDebugEnabled() )
            {
                String name = localUser.getPerson()
                    .getName();
                String s = hasCapability ? "has" : "does not have"; // IGNORE NLS
                log.debug( "User '" + name + " " + s + " capability '"
                    + capability + "'" );
            }

            return hasCapability;
        } catch ( Exception e )
        {
            throw new StressException( e );
        }
    }

    /**
     * Calls hasCapability once per entry in CAPABILITIES, so a user with both actions gets
     * [ManageStressTesting, StressTestingAdmin].
     */
    @Override
    public List<String> getUserCapabilities() throws StressException
    {
        List<String> userCapabilities = new ArrayList<String>();
        for ( String capability : CAPABILITIES )
        {
            if ( hasCapability( capability ) )
            {
                userCapabilities.add( capability );
            }
        }
        return userCapabilities;
    }

    /**
     * Maps every EActionControl constant to true, whatever the project, object or action passed
     * in.
     */
    @Override
    public Map<EActionControl, Boolean> getActionControls( int projectKey,
        String objectName, ObjectType objectType, EActionControl action )
    {
        Map<EActionControl, Boolean> actionControls =
            new HashMap<EActionControl, Boolean>();
        for ( EActionControl control : EActionControl.values() )
        {
            actionControls.put( control, true );
        }
        return actionControls;
    }

    /**
     * Checks the submitted workgroups against the previous state, then stores only the selected
     * names. It is reached from the public saveAccessControls methods, which carry the
     * transaction.
     */
    @Transactional
    private void saveObjectWorkgroups( ObjectType objectType,
        int objectKey, AccessControls controls, AccessControls previousControls )
    {
        // Validate all items in controls to ensure that:
        //  (1) We have the same number of items as in previousControls
        //  (2) Every workgroup is present in previousControls
        //  (3) No non-editable workgroup has had its selection altered
        // If any of those checks fail - throw an exception.
        Collection<Workgroup> workgroups = controls.getWorkgroups();
        Collection<Workgroup> originalWorkgroups =
            previousControls.getWorkgroups();

        // For example, previous controls with 3 entries and a submission with 2 fail with the
        // count message and arguments {3, 2}.
        int count = workgroups.size();
        int origCount = originalWorkgroups.size();
        if ( count != origCount )
        {
            throw new StressException(
                "services.workgroups.invalid.item.count.fmt.txt", //$NON-NLS-1$
                new Integer[] { origCount, count } );
        }

        // Each submitted entry must match, by Workgroup.equals, one previous entry. Its selected
        // flag may differ only when that previous entry was editable, so locked assignments cannot
        // be added or dropped through this call.
        for ( Workgroup w : workgroups )
        {
            boolean found = false;
            for ( Workgroup origW : originalWorkgroups )
            {
                if ( w.equals( origW ) )
                {
                    found = true;
                    if ( origW.isSelected() != w.isSelected() &&
                        !origW.isEditable() )
                    {
                        throw new StressException(
                            "services.workgroups.readonly.item.altered.fmt.txt", //$NON-NLS-1$
                            new String[] { w.getName() } );
                    }
                    break;
                }
            }
            if ( !found )
            {
                throw new StressException(
                    "services.workgroups.unexpected.item.fmt.txt", //$NON-NLS-1$
                    new String[] { w.getName() } );
            }
        }

        // Only selected entries are written. A submission with every box cleared passes an empty
        // array, which leaves the object with no workgroup rows.
        Collection<String> workgroupNames = new CaseInsensitiveSet();
        if ( workgroups != null && workgroups.size() > 0 )
        {
            for ( Workgroup w : workgroups )
            {
                if ( w.isSelected() )
                {
                    workgroupNames.add( w.getName() );
                }
            }
        }
        setWorkgroupNames( objectType, objectKey,
            workgroupNames.toArray( new String[workgroupNames.size()] ) );
    }

    /**
     * Replaces an object's assignments: all its rows are deleted first, then one row is inserted
     * per name. An empty or null list therefore clears the object.
     */
    @Override
    public void setWorkgroupNames( ObjectType objectType, int objectKey,
        String... workgroupNames )
    {
        deleteObjectWorkgroups( objectType, objectKey );

        // Insertion is skipped when the first name is empty, which is how an array of one empty
        // string clears the assignments.
        if ( workgroupNames != null && workgroupNames.length > 0
            && workgroupNames[0].length() > 0 )
        {
            String sql =
                "INSERT INTO workgroup_membership          "
                    + "   ( object_type, object_sk , workgroup_nm  )   "
                    + "   VALUES ( :objectType, :objectKey, :workgroup )";

            MapSqlParameterSource namedParams = new MapSqlParameterSource();
            namedParams.addValue( "objectType", objectType.getCode() );
            namedParams.addValue( "objectKey", objectKey );


            // The same parameter source is reused for every insert; only the workgroup value is
            // overwritten on each pass.
            for ( String workgroupName : workgroupNames )
            {
                namedParams.addValue( "workgroup", workgroupName );
                namedParameterJdbcTemplate.update( sql, namedParams );
            }
        }
    }

    /**
     * Returns null for null input. Each string is upper-cased with String.toUpperCase, which uses
     * the default locale.
     */
    private Collection<String> toUpperCase( Collection<String> list )
    {
        if ( list == null )
        {
            return null;
        }
        Collection<String> upcased = new CaseInsensitiveSet();
        for ( String s : list )
        {
            upcased.add( s.toUpperCase() );
        }
        return upcased;

    }

    /**
     * Upper-cases the stored workgroup names of one object, ready for comparison with the
     * upper-cased user groups.
     */
    @Override
    public Collection<String> getWorkgroupNamesUpperCase(
        ObjectType objectType, int objectKey )
    {
        return toUpperCase( getUserSpecifiedWorkgroupNames( objectType,
            objectKey ) );
    }

    /**
     * Reads every stored workgroup name for one object through bind parameters. It returns a new
     * CaseInsensitiveSet that callers are free to remove from.
     */
    @Override
    public Collection<String> getUserSpecifiedWorkgroupNames(
        ObjectType objectType, int objectKey )
    {
        String sql = "SELECT workgroup_nm " + " FROM workgroup_membership"
            + " WHERE object_type = :objectType" + "   AND object_sk = :objectKey";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue( "objectType", objectType.getCode() );
        namedParams.addValue( "objectKey", objectKey );

        List<String> objectWorkgroupNames =
            namedParameterJdbcTemplate.queryForList( sql, namedParams,
                String.class );
        log.debug( "retrieved "
            + objectWorkgroupNames.size() + " workgroups" );
        return new CaseInsensitiveSet( objectWorkgroupNames );
    }

    /**
     * Builds the selectable list for one object. Culled names are dropped from both the stored and
     * the user sets. Each remaining user group becomes an editable entry, selected when it is also
     * stored. Stored names left over become selected entries whose editable flag is not set here.
     */
    private Collection<Workgroup> getUserSpecifiedWorkgroups( ObjectType objectType,
        int objectKey, Collection<String> workgroupNamesToCull )
    {
        Collection<String> userSpecifiedWorkgroupNames = getUserSpecifiedWorkgroupNames( objectType,
            objectKey );

        Collection<String> userWorkgroupNames = getUserWorkgoups();
        userSpecifiedWorkgroupNames.removeAll( workgroupNamesToCull );
        userWorkgroupNames.removeAll( workgroupNamesToCull );

        List<Workgroup> workgroups = new ArrayList<Workgroup>();

        for ( String userWorkgroupName : userWorkgroupNames )
        {
            Workgroup w = new Workgroup( userWorkgroupName );
            w.setEditable( true );
            // Collection.remove returns true only when the name was stored, so one call both sets
            // the flag and takes the name out of the leftovers. Example: stored {A, X}, user {A,
            // B}, cull {} gives A selected, B unselected, and X as a leftover.
            w.setSelected( userSpecifiedWorkgroupNames.remove( userWorkgroupName ) );
            workgroups.add( w );
        }

        // If there are any assigned workgroups that aren't also assigned to the user,
        // then they are not editable, but they need to displayed so that the user doesn't
        // accidentally cause them to be removed.
        for ( String objectWorkgroupName : userSpecifiedWorkgroupNames )
        {
            Workgroup w = new Workgroup( objectWorkgroupName );
            w.setSelected( true );
            workgroups.add( w );
        }

        return workgroups;
    }

    /**
     * Same as getUserSpecifiedWorkgroups without culling; used for object types that the switch in
     * getAccessControls does not name.
     */
    private List<Workgroup> getObjectWorkgroups( ObjectType objectType, int objectKey )
    {

        Collection<String> objectWorkgroupNames = getUserSpecifiedWorkgroupNames( objectType,
            objectKey );

        Collection<String> userWorkgroupNames = getUserWorkgoups();

        List<Workgroup> workgroups = new ArrayList<Workgroup>();

        for ( String userWorkgroupName : userWorkgroupNames )
        {
            Workgroup w = new Workgroup( userWorkgroupName );
            w.setEditable( true );
            w.setSelected( objectWorkgroupNames.remove( userWorkgroupName ) );
            workgroups.add( w );
        }

        // If there are any assigned workgroups that aren't also assigned to the user,
        // then they are not editable, but they need to displayed so that the user doesn't
        // accidentally cause them to be removed.
        for ( String objectWorkgroupName : objectWorkgroupNames )
        {
            Workgroup w = new Workgroup( objectWorkgroupName );
            w.setSelected( true );
            workgroups.add( w );
        }

        return workgroups;
    }

    /**
     * Fetches the stored workgroups of many objects of one type in one query. The object_sk filter
     * comes from Utils.toLists.
     */
    @Override
    public Map<Integer, Collection<String>> getWorkgroupNames(
        ObjectType objectType, Set<Integer> objectKeys )
    {
        String subQuery = Utils.toLists( "object_sk", objectKeys );

        return getWorkgroupNames( objectType, subQuery );
    }

    /**
     * Groups result rows by object_sk into a map of name sets. Objects with no rows get no map
     * entry, so callers must treat a missing key as no workgroups.
     */
    private Map<Integer, Collection<String>> getWorkgroupNames(
        ObjectType objectType, String subQuery )
    {
        String sql = "SELECT object_sk, workgroup_nm" + "     FROM workgroup_membership"
            + "    WHERE object_type = :objectType" + "      AND " + subQuery
            + " ORDER BY object_sk, workgroup_nm";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue( "objectType", objectType.getCode() );

        final Map<Integer, Collection<String>> workgroupMap =
            new HashMap<Integer, Collection<String>>();

        namedParameterJdbcTemplate.query( sql, namedParams,
            new RowCallbackHandler() {
                @Override
                public void processRow( ResultSet rs ) throws SQLException
                {
                    // The first row of each object creates that object's set, and later rows add
                    // to it.
                    Integer key = rs.getInt( "object_sk" );
                    String workgroupName = rs.getString( "workgroup_nm" );
                    Collection<String> workgroupList = workgroupMap.get( key );
                    if ( workgroupList == null )
                    {
                        workgroupList = new CaseInsensitiveSet();
                        workgroupMap.put( key, workgroupList );
                    }
                    workgroupList.add( workgroupName );
                }
            } );

        log.debug( "retrieved workgroups for "
            + workgroupMap.size() + " objects" );

        return workgroupMap;
    }

    /**
     * Removes every workgroup row of one object and returns the deleted count. setWorkgroupNames
     * calls it before inserting the new rows.
     */
    private int deleteObjectWorkgroups( ObjectType objectType, int objectKey )
    {
        String sql = "DELETE FROM workgroup_membership          "
            + "  WHERE object_type = :objectType            "
            + "    AND object_sk = :objectKey";

        MapSqlParameterSource namedParams = new MapSqlParameterSource();
        namedParams.addValue( "objectType", objectType.getCode() );
        namedParams.addValue( "objectKey", objectKey );

        int rowsDeleted = namedParameterJdbcTemplate.update( sql, namedParams );
        log.debug( "deleted " + rowsDeleted + " rows" );

        return rowsDeleted;
    }

    /**
     * Parses a comma-separated key list in one transaction. Blank parts are skipped, so "12, 7,,3"
     * becomes [12, 7, 3]. A part that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    @Override
    @Transactional
    public int deleteObjectWorkgroups( ObjectType objectType,
        String commaSeparatedObjectKeys )
    {
        List<Integer> objectKeys = new ArrayList<Integer>();
        for ( String key : commaSeparatedObjectKeys.split( "," ) )
        {
            String trimmedKey = key.trim();
            if ( trimmedKey.length() > 0 )
            {
                objectKeys.add( Integer.valueOf( trimmedKey ) );
            }
        }

        return deleteObjectWorkgroups( objectType, objectKeys );
    }

    /**
     * An empty key collection returns 0 without sending a statement. Otherwise one DELETE covers
     * all keys through the list fragment from Utils.toLists.
     */
    @Override
    public int deleteObjectWorkgroups( ObjectType objectType,
        Collection<Integer> objectKeys )
    {
        if ( objectKeys.size() > 0 )
        {
            String sql = "DELETE FROM workgroup_membership          "
                + "  WHERE object_type = :objectType            "
                + "    AND "
                + Utils.toLists( "object_sk", objectKeys, Utils.VM.Parens );

            MapSqlParameterSource namedParams = new MapSqlParameterSource();
            namedParams.addValue( "objectType", objectType.getCode() );

            int rowsDeleted = namedParameterJdbcTemplate.update( sql, namedParams );
            log.debug( "deleted " + rowsDeleted + " rows" );

            return rowsDeleted;

        }
        return 0;
    }

    /* convenience wrapper without the where clause */
    @Override
    public String getVisibilityWhereClause( String keyColumnName,
        ObjectType objectType )
    {
        return getVisibilityWhereClause( null, keyColumnName, objectType );
    }

    /**
     * Builds a parenthesised predicate that keeps rows whose key column has no workgroup rows of
     * this type, or has at least one row naming a group of the current user. A non-empty prefix is
     * joined in front with AND.
     */
    @Override
    public String getVisibilityWhereClause( String prefixWhereClause,
        String keyColumnName, ObjectType objectType )
    {
        StringBuilder sb = new StringBuilder();
        if ( prefixWhereClause != null && prefixWhereClause.length() > 0 )
        {
            sb.append( " " );
            sb.append( prefixWhereClause );
            sb.append( " AND " );
        }
        // Both sides are compared upper-cased, because the user's names are upper-cased here and
        // the column is wrapped in UPPER.
        Collection<String> userWorkgroups = getUserWorkgoupsUpperCase();

        sb.append( " (" );

        // Visible if no Workgroup exists for the object
        sb.append( "   ( NOT EXISTS ( SELECT 1" );
        sb.append( "                    FROM workgroup_membership wrkgrp" );
        sb.append( "                   WHERE wrkgrp.object_sk = " )
            .append( keyColumnName );
        sb.append( "                     AND wrkgrp.object_type = '" )
            .append( objectType.getCode() ).append( "'" );
        sb.append( "                )" );

        // Without any user groups the OR branch is left out, so only objects with no workgroup
        // assignments stay visible.
        if ( userWorkgroups.size() > 0 )
        {
            sb.append( "   ) OR (" );

            // Visible if a Workgroup exists for the object and one of those
            // workgroups matches one of the workgroups in which the user
            // belongs.
            sb.append( "     EXISTS ( SELECT 1" );
            sb.append( "                FROM workgroup_membership wrkgrp" );
            sb.append( "               WHERE wrkgrp.object_sk = " )
                .append( keyColumnName );
            sb.append( "                 AND wrkgrp.object_type = '" )
                .append( objectType.getCode() ).append( "'" );
            sb.append( "                 AND " )
                .append(
                    Utils.toLists( "UPPER(wrkgrp.workgroup_nm)",
                        userWorkgroups, Utils.VM.Parens, Utils.VM.Quote ) );
            sb.append( "            )" );
        }
        sb.append( "   )" );
        sb.append( " )" );

        return sb.toString();
    }

    /*
     * Shared by @see #getValidHiersClause
     * 
     * assumes that the outer join workgroup_membership as wrkgrp is done
     */
    @Override
    public String getUserWorkgroupMembershipSubClause()
    {
        Collection<String> userWorkgroups = getUserWorkgoupsUpperCase();
        StringBuilder sb = new StringBuilder();
        sb.append( " ( wrkgrp.object_sk IS NULL" );
        if ( userWorkgroups.size() > 0 )
        {
            sb.append( "   OR "
                + Utils.toLists( "UPPER(wrkgrp.workgroup_nm)",
                    userWorkgroups, Utils.VM.Parens, Utils.VM.Quote ) );
        }
        sb.append( " )" );
        return sb.toString();
    }

    /**
     * Selects objects visible by the current user only if the totality of workgroups of those objects is assigned to the user.
     */
    @Override
    public String getFullVisibilityWhereClause( String keyColumnName,
        ObjectType objectType )
    {
        StringBuilder sb = new StringBuilder();
        Collection<String> userWorkgroups = getUserWorkgoupsUpperCase();

        sb.append( " (" );
        // Visible if no Workgroup exists for the object
        // OR
        // all of the object's workgroups are matched to one of the workgroups in which the user belongs.
        sb.append( "   (NOT EXISTS (SELECT 1" );
        sb.append( "                  FROM workgroup_membership wrkgrp" );
        sb.append( "                 WHERE wrkgrp.object_sk = " )
            .append( keyColumnName );
        sb.append( "                   AND wrkgrp.object_type = '" )
            .append( objectType.getCode() ).append( "'" );
        sb.append( "                )" );

        // With no user groups only the first NOT EXISTS remains, so every assigned object is
        // hidden.
        if ( userWorkgroups.size() > 0 )
        {
            sb.append( "   ) OR (" );

            sb.append( "     NOT EXISTS (SELECT 1" );
            sb.append( "               FROM workgroup_membership wrkgrp" );
            sb.append( "              WHERE wrkgrp.object_sk = " )
                .append( keyColumnName );
            sb.append( "                AND wrkgrp.object_type = '" )
                .append( objectType.getCode() ).append( "'" );
            sb.append( "                AND NOT " )
                .append(
                    Utils.toLists( "UPPER(wrkgrp.workgroup_nm)",
                        userWorkgroups, Utils.VM.Parens, Utils.VM.Quote ) );
            sb.append( "            )" );
        }
        sb.append( "   )" );
        sb.append( " )" );

        return sb.toString();
    }

    /**
     * When listing Projects from Sheet data - we only want to show the projects where the current user is a member of any of the
     * Sheet Templates workgroups
     * 
     * @param sql
     *            - starting query
     * @param whereClause
     *            - any additional where clause parameters
     * @param update
     *            - boolean that determines whether or not to use strict matching logic for sheet templates
     * 
     * @return sql + appended visibility checks for projects and underlying sheet templates
     */
    @Override
    public String addProjectVisibilitySQL( String sql, String whereClause, boolean update )
    {
        String hiersWith = getValidHiersClause();
        // The valid_st CTE reuses the sheet template clause, which needs valid_hiers and
        // valid_hier_line_items, so it must follow getValidHiersClause as it does here.
        String sheetWith = ", valid_st as (select st.sheet_template_sk from sheet_template st where "
            + getSheetTemplateClause( null, update ) + ")";
        sql = hiersWith + sheetWith + sql + " where ";
        String keyColumnName = "p.project_definition_sk"; //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        sb.append( getVisibilityWhereClause( whereClause, keyColumnName, ObjectType.Project ) );
        // Beyond the project's own workgroups, the project needs at least one sheet definition on
        // a valid sheet template, or no sheet definitions at all.
        sb.append( " AND (" );
        sb.append( "  (EXISTS (SELECT 1" );
        sb.append( "             from sheet_definition sd" );
        sb.append( "    join valid_st vs on vs.sheet_template_sk = sd.sheet_template_sk" );
        sb.append( "    where sd.project_definition_sk = " + keyColumnName ); //$NON-NLS-1$
        sb.append( "   ))" ); //$NON-NLS-1$
        sb.append( " OR " ); //$NON-NLS-1$
        sb.append( "( NOT EXISTS" ); //$NON-NLS-1$
        sb.append( " (SELECT 1" ); //$NON-NLS-1$
        sb.append( " FROM sheet_definition sd" ); //$NON-NLS-1$
        sb.append( " WHERE sd.project_definition_sk = p.project_definition_sk" ); //$NON-NLS-1$
        sb.append( ") ))" ); //$NON-NLS-1$

        return sql + sb.toString();
    }

    /**
     * Precondition: sql must be a SELECT with the sheet_template table aliased as st and without
     * its own WITH or WHERE, since both are added around it here.
     */
    @Override
    public String addSheetTemplateVisibilitySQL( String sql, String whereClause, boolean update )
    {
        String withClause = getValidHiersClause();
        String securityClause = getSheetTemplateClause( whereClause, update );
        return withClause + sql + " WHERE " + securityClause; //$NON-NLS-1$
    }

    @Override
    public String getValidHiersClause()
    {
        String withClause =
            "WITH valid_hier_line_items AS  " //$NON-NLS-1$
                + "( SELECT h.hierarchy_definition_sk, hli.li_key" //$NON-NLS-1$
                + "                     FROM hierarchy_definition h " //$NON-NLS-1$
                + "                     LEFT OUTER JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = h.hierarchy_definition_sk " //$NON-NLS-1$
                + "                     LEFT OUTER JOIN workgroup_membership wrkgrp ON wrkgrp.object_sk = hli.hierarchy_line_item_sk " //$NON-NLS-1$
                + "                                                                 AND wrkgrp.object_type = '" + ObjectType.HierarchyLineItem.getCode() //$NON-NLS-1$
                + "'" //$NON-NLS-1$
                + "                    WHERE " + getUserWorkgroupMembershipSubClause() + //$NON-NLS-1$
                ")," //$NON-NLS-1$
                + " valid_hiers AS " //$NON-NLS-1$
                + " ( SELECT distinct hierarchy_definition_sk from valid_hier_line_items )"; //$NON-NLS-1$
        
        return withClause;
    }

    /**
     * @param update
     *            true to use strict matching of sheet template axis line item workgroup membership,
     *            false to use non-strict matching
     */
    @Override
    public String getSheetTemplateClause( String whereClause, boolean update )
    {
        StringBuilder sb = new StringBuilder();

        sb.append( getVisibilityWhereClause( whereClause, "st.sheet_template_sk", ObjectType.SheetTemplate ) ); //$NON-NLS-1$

        // The left join leaves vh null for an axis hierarchy outside valid_hiers, and any such
        // axis hides the template.
        sb.append( " AND ( NOT EXISTS " ); //$NON-NLS-1$
        sb.append( "             ( SELECT 1" ); //$NON-NLS-1$
        sb.append( "                 FROM sheet_template_axis sta" ); //$NON-NLS-1$
        sb.append( "                 LEFT OUTER JOIN valid_hiers vh ON vh.hierarchy_definition_sk = sta.hierarchy_definition_sk" ); //$NON-NLS-1$
        sb.append( "                WHERE sta.sheet_template_sk = st.sheet_template_sk" ); //$NON-NLS-1$
        sb.append( "                  AND vh.hierarchy_definition_sk is null" ); //$NON-NLS-1$
        sb.append( "             )" ); //$NON-NLS-1$
        sb.append( "     )" ); //$NON-NLS-1$

        // if update = true we want use the strict behavior for checking row, column and page membership
        // --- this means that there can't be any mixing of valid/invalid line items
        // if update = false we want to use the non strict version of the behavior - which allows for mixed but no all invalid

        String s;
        // Strict mode rejects a template when any axis member's li_key is missing from
        // valid_hier_line_items. Non-strict mode accepts it when it has no axis members, or when
        // at least one member is valid.
        if ( update )
        {
            // strict behavior
            s = " AND ( NOT EXISTS " + " (SELECT 1 FROM sheet_template_axis_member stam" + //$NON-NLS-1$ //$NON-NLS-2$
                " JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" + //$NON-NLS-1$
                " LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key" + //$NON-NLS-1$
                " WHERE vhli.li_key is NULL" + //$NON-NLS-1$
                " AND sta.sheet_template_sk = st.sheet_template_sk))"; //$NON-NLS-1$ 
        }
        else
        {
            // non- strict selection behavior for visibility
            s = " AND ((" + //$NON-NLS-1$ 
                " NOT EXISTS (SELECT 1" + " FROM sheet_template_axis_member stam" + //$NON-NLS-1$ //$NON-NLS-2$ 
                " JOIN sheet_template_axis sta on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" + //$NON-NLS-1$
                " WHERE sta.sheet_template_sk = st.sheet_template_sk)" + //$NON-NLS-1$ 
                ") OR (" + //$NON-NLS-1$ 
                " EXISTS ( SELECT 1" + " FROM sheet_template_axis_member stam" + //$NON-NLS-1$ //$NON-NLS-2$
                " JOIN sheet_template_axis sta ON sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" + //$NON-NLS-1$
                " LEFT JOIN valid_hier_line_items vhli ON vhli.li_key = stam.li_key" + //$NON-NLS-1$ 
                " WHERE not vhli.li_key is NULL" + //$NON-NLS-1$ 
                " AND sta.sheet_template_sk = st.sheet_template_sk)" + //$NON-NLS-1$ 
                ")" + //$NON-NLS-1$ 
                ")";
        }

        sb.append( s );
        return sb.toString();
    }


}

/*
 * Supplies the current user's workgroups and each workgroup's data directory by calling a remote
 * workgroup service through the riskWorkGroupTemplate bean and parsing its JSON with Jackson. Both
 * results are cached as attributes of the current RiskSession. getUserWorkGroups stores the
 * summary list, and getWgNameToWgDetails stores a case-insensitive map from workgroup name to
 * solution details. Each cache is filled on first use while holding a lock on the session object,
 * so it lasts as long as the session. Remote failures are logged and rethrown as StressException,
 * and nothing is cached for that call.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.rest.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class WorkGroupService
    implements IWorkGroupService
{

    /**
     * Session attribute keys, prefixed with the class's toString text so that they are specific to
     * this class.
     */
    private static final String
        SESSIONCACHED_USER_WORKGROUPS =WorkGroupService.class +".userWorkGroups",
        SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS =WorkGroupService.class +".rfwWorkGroupNameToDetails";
    
    /**
     * Collection media type with its charset set to UTF-8, sent in the Accept header when listing
     * workgroups.
     */
    public static final MediaType COLLECTION_JSON_UTF8 =
                    new MediaType("application", "vnd.sas.collection+json", Charset.forName("utf-8"));    
	      
    private Log logger =LogFactory.getLog( getClass() );
    /**
     * One mapper is shared by all parsing in this instance.
     */
    private ObjectMapper objectMapper =new ObjectMapper();
    public static WorkGroupService workGroupService;
    public boolean riskWorkGroupsUrlInitialized;
    public String riskWorkGroupRootUrl;
     
	public WorkGroupService(){
        // Gives static access to the most recently constructed instance.
        workGroupService =this;
	}

	/**
	 * Obtain all workgroups (by invoking getUserWorkGroups()) associated with the
	 * current RiskSession and return a list of the names of those 
	 * workgroups. Note that the names are not cached in the RiskSession: getUserWorkGroups()
	 * will return the session-cached value.
	 */
	@Override
    public CaseInsensitiveSet getUserWorkGroupNames()
    {    
        // Uses the session-cached list; an empty or missing list yields an empty set, never null.
        List<WorkGroupSummary> summaries =getUserWorkGroups();
        CaseInsensitiveSet names =new CaseInsensitiveSet();
        
        if ((summaries == null) || (summaries.size() == 0))
        {
            return names;
        }
        
        for ( WorkGroupSummary wgs: summaries )
        {
            names.add( wgs.getName() );                 
        }
                
        return names;
        
    }
	
    @Override
    public List<WorkGroupSummary> getUserWorkGroups()
    {
        RiskSession session =RiskSessionHolder.getSession();
        List<WorkGroupSummary> workGroups;
        
        // Locking on the session lets only one request per session do the fetch, while others wait
        // and then find the cached list. If the fetch throws, nothing is stored and the next call
        // tries again.
        synchronized( session )
        {
            Object obj =session.getAttribute( SESSIONCACHED_USER_WORKGROUPS );
            // The cached list object itself is returned, so every caller in the session shares it.
            if ( obj instanceof List )
                workGroups =(List<WorkGroupSummary>)obj;
            else
            {
            	workGroups =doGetUserWorkGroups();
                session.setAttribute( SESSIONCACHED_USER_WORKGROUPS, workGroups );
            }
        }
        return workGroups;
        
    }
    
    private List<WorkGroupSummary> doGetUserWorkGroups()
    {
        // Read before the try so that the user name is available for the error message.
        String userNm =RiskSessionHolder.getSession().getUser().getName();
        
        try
        {
            ServiceTemplate template =getServiceTemplateForRWG();
            // The URL is not fixed: it is the href of the root link whose relation and media type
            // both match.
            Link link =LinkUtils.findLink( template.getRootLinks(), "workGroupCurrentUserGroups", "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8" );
            String url =link.getHref();
            HttpHeaders rHeaders =template.makeLocaleHeaders();
            rHeaders.setAccept( Arrays.asList( COLLECTION_JSON_UTF8) );
            
            // Accept asks for the collection format, and Accept-Item names the type of its items.
            rHeaders.add("Accept-Item","application/vnd.sas.risk.workgroup.summary+json;charset=utf-8");
            HttpEntity<String> entity =new HttpEntity<String>("parameters", rHeaders);
            ResponseEntity<String> resp =template.exchange( 
                                                            url,
                                                            HttpMethod.GET,
                                                            entity,
                                                            String.class
                                                          );                      
            
            ResourceCollection<WorkGroupSummary> resource =objectMapper.readValue(
                        resp.getBody(),
                        new TypeReference< ResourceCollection<WorkGroupSummary> >() {}
                       );
            
            List<WorkGroupSummary> resourceList =resource.getItems();
            List<WorkGroupSummary> workGroups =new ArrayList<>();

            // A collection without items gives an empty list rather than null.
            if ( resourceList!=null )
               workGroups.addAll( resourceList );
            
            return workGroups;
        }
        catch ( Exception e )
        {
            logger.error(e.getMessage(), e);
            throw new StressException( 
                            "services.workgroups.retrieval.failed.fmt.txt",
                            new Object[]{ userNm,
                                          e.getMessage() },
                            e
                                     ); 
        }
    }
    
    private ServiceTemplate getServiceTemplateForRWG(){
        // Fetched from the bean registry on every call, with no caching.
        return (ServiceTemplate)BeanGetter.getBean("riskWorkGroupTemplate");
    }
    
    /**
     * What is the Data directory for a given workgroup?
     * 
     * @param wgName is a workgroup which is available to the user who made the
     * web request.
     */
    @Override
    public String getWorkGroupDataDir(
        String wgName )
    {
        CaseInsensitiveMap wgNameToWgDetails =getWgNameToWgDetails();
        // The lookup ignores case, so "finance" finds a group stored as "Finance"; an unknown name
        // returns null.
        SolutionDetailsGroup dets =(SolutionDetailsGroup )wgNameToWgDetails.get( wgName );
        
        if ( dets!=null )
            return dets.getSolutionLocation();
        
        return null;
    }
    
    private CaseInsensitiveMap getWgNameToWgDetails()
    {
        RiskSession session =RiskSessionHolder.getSession();
        CaseInsensitiveMap wgNameToDets;
        
        synchronized( session )
        {
            Object obj =session.getAttribute( SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS );

            if ( obj instanceof CaseInsensitiveMap )
                wgNameToDets =(CaseInsensitiveMap )obj;
            else
            {
                List<SolutionDetailsGroup> dets =doListRFWWorkGroupDetails();
                wgNameToDets =new CaseInsensitiveMap();
                
                // Groups whose names differ only in case share one key, and the later group
                // replaces the earlier one.
                for ( SolutionDetailsGroup det: dets )
                {
                	wgNameToDets.put( det.getName(), det );
                }
                
                session.setAttribute( SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS, wgNameToDets );
            }
        }
        
        return wgNameToDets;        
    }

    private List<SolutionDetailsGroup> doListRFWWorkGroupDetails()
    {
        
        try
        {
            ServiceTemplate template =getServiceTemplateForRWG();
            Link link =LinkUtils.findLink( 
                                           template.getRootLinks(), 
                                           "workGroupSolution", 
                                           "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"
                                         );
            String url =link.getHref();
            // GET with no request entity, so no extra headers or body are sent.
            ResponseEntity<String> resp =template.exchange( url,
                                                            HttpMethod.GET,
                                                            null,
                                                            String.class,
                                                            "stresssvrc"
                                                          );
            
            SolutionDetails solutionDetails =objectMapper.readValue(
                                                                    resp.getBody(),
                                                                    new TypeReference<SolutionDetails>() {}
            );            
            
            // The groups list is returned as parsed, and getWgNameToWgDetails iterates over it
            // directly.
            return solutionDetails.getGroups();                                      
        }
        catch ( Exception e )
        {
            logger.error(e.getMessage(), e);
            throw new StressException( 
                            "services.workgroups.for.rfw.retrieval.failed.fmt.txt",
                            new Object[]{ e.getMessage() },
                            e
                                     ); 
        }
    }
    
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.rest.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Implementation of IWorkGroupService via REST calls to risk foundation.
 */
public class WorkGroupService implements IWorkGroupService {

	// session attribute key of the cached workgroup name to details map.
	private static final String SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS = WorkGroupService.class
			+ ".rfwWorkGroupNameToDetails";
	public static final MediaType COLLECTION_JSON_UTF8 = new MediaType("application", "vnd.sas.collection+json", Charset
			.forName("utf-8"));

	private Log logger = LogFactory.getLog(getClass());
	private ObjectMapper objectMapper = new ObjectMapper();

	public static IWorkGroupService workGroupService;
	public boolean riskWorkGroupsUrlInitialized;
	public String riskWorkGroupRootUrl;

	/**
	 * Default constructor.
	 */
	public WorkGroupService() {
		// Every construction replaces the static reference, so the most recently created instance
		// is the one other classes reach through workGroupService.
		workGroupService = this;
	}

	private ServiceTemplate getServiceTemplateForRWG() {
		return (ServiceTemplate) BeanGetter.getBean("riskWorkGroupTemplate");
	}

	@Override
	public String getWorkGroupDataDir(String wgName) {
		// Returns null both when the name is not an integrated workgroup and when its details have
		// no location.
		LinkedCaseInsensitiveMap<SolutionDetailsGroup> wgNameToWgDetails = getWgNameToWgDetails();
		SolutionDetailsGroup dets = wgNameToWgDetails.get(wgName);
		if (dets != null)
			return dets.getSolutionLocation();
		return null;
	}

	@Override
	public CaseInsensitiveSet getRFWRiskWorkGroups() {
		return new CaseInsensitiveSet(getWgNameToWgDetails().keySet());
	}

	/**
	 * Retrieve the work groups to which the logged in user belongs AND which are integrated with Stress Testing.
	 * 
	 * @return the work groups to which the logged in user belongs.
	 */
	@Override
	public CaseInsensitiveSet getThisUsersRiskWorkGroups() {
		// we want to intersect the set of those integrated with stress and those the user belongs to.
		CaseInsensitiveSet rwgs = getRFWRiskWorkGroups();
		CaseInsensitiveSet mywgs = AccessControlService.accessControlService.getUserWorkgroups();
		return CaseInsensitiveSet.intersect(rwgs, mywgs);
	}

	private LinkedCaseInsensitiveMap<SolutionDetailsGroup> getWgNameToWgDetails() {
		RiskSession session = RiskSessionHolder.getSession();
		LinkedCaseInsensitiveMap<SolutionDetailsGroup> wgNameToDets;
		// The map is built once per session and cached as a session attribute; locking on the
		// session keeps two concurrent requests from both calling the remote service and
		// overwriting each other's map. Any other value under the key (or none) causes a rebuild.
		synchronized (session) {
			Object obj = session.getAttribute(SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS);
			if (obj instanceof LinkedCaseInsensitiveMap)
				wgNameToDets = (LinkedCaseInsensitiveMap<SolutionDetailsGroup>) obj;
			else {
				List<SolutionDetailsGroup> dets = doListRFWWorkGroupDetails();
				wgNameToDets = new LinkedCaseInsensitiveMap<SolutionDetailsGroup>();
				for (SolutionDetailsGroup det : dets) {
					// Keys are matched case-insensitively, so two groups whose names differ only
					// in case leave just the later one in the map.
					wgNameToDets.put(det.getName(), det);
				}
				session.setAttribute(SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS, wgNameToDets);
			}
		}
		return wgNameToDets;
	}

	/**
	 * List all work groups which contain Risk Foundation data for Stress Testing.
	 * 
	 * @return a list of work groups.
	 */
	private List<SolutionDetailsGroup> doListRFWWorkGroupDetails() {
		try {
			ServiceTemplate template = getServiceTemplateForRWG();
			// get the link into risk foundation.
			Link link = LinkUtils.findLink(template.getRootLinks(), "workGroupSolution",
					"application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8");
			String url = link.getHref();
			HttpHeaders rHeaders = template.makeLocaleHeaders();
			rHeaders.setAccept(MediaType.parseMediaTypes(link.getType()));
			HttpEntity<String> entity = new HttpEntity<String>("parameters", rHeaders);
			ResponseEntity<String> resp = (ResponseEntity<String>) template.exchange(url, HttpMethod.GET, entity,
					String.class, "stresssvrc");
			// Set on every call because the mapper is shared by this instance; ignoring unknown
			// properties lets the response carry fields SolutionDetails does not declare.
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			SolutionDetails solutionDetails = objectMapper.readValue((String) resp.getBody(),
					new TypeReference<SolutionDetails>() {
					});
			return solutionDetails.getGroups();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new StressException("services.workgroups.for.rfw.retrieval.failed.fmt.txt",
					new Object[] { e.getMessage() }, e);
		}
	}

	@Override
	public String validateRiskWorkGroup(String wg) {
		// A null workgroup defaults to "Public", which must then pass both checks below like any
		// other name.
		if (wg == null)
			wg = "Public";

		// validate the user can see this workgroup
		if (!AccessControlService.accessControlService.getUserWorkgroups().contains(wg))
			throw new StressException("services.general.user.has.no.access.to.workgroup.fmt.txt", new Object[] {
					BaseService.getUserName(), wg });

		// validate this is an RFW integrated workgroup
		if (!getRFWRiskWorkGroups().contains(wg))
			throw new StressException("services.general.not.a.risk.workgroup.fmt.txt", new Object[] { wg });
		return wg;
	}

}

/*
 * Stand-in for the risk work-group server, which can't be had here: a request factory that answers the requests of
 * a RestTemplate itself. The work groups are the user groups the metadata stand-in knows (those of users.properties);
 * the current user's work groups are the groups of the session's user, and each work group's folder for a solution is the folder of its name in the work
 * groups folder. The root lists the links workGroupCurrentUserGroups and workGroupSolution.
 */
package com.ralnoro.risk.workgroups;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.AbstractClientHttpRequest;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;

public class LocalWorkGroupServer implements ClientHttpRequestFactory
{
	private static final String CURRENT_USER_GROUPS = "/workGroups/currentUser";
	private static final String SOLUTION = "/solutions/";

	private final String workGroupsDir;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public LocalWorkGroupServer(String workGroupsDir)
	{
		this.workGroupsDir = workGroupsDir;
	}

	public ClientHttpRequest createRequest(final URI uri, final HttpMethod method)
	{
		return new AbstractClientHttpRequest()
		{
			public HttpMethod getMethod() { return method; }
			public URI getURI() { return uri; }

			protected OutputStream getBodyInternal(HttpHeaders headers)
			{
				return new OutputStream()
				{
					// Every byte written as the request body is dropped, unlike the requests of
					// Spring's own request factories, which send the body to the server.
					public void write(int b) {}
				};
			}

			// The method and the request headers are ignored, so any method to a path gets the
			// same answer, and every answer has status 200: a path ending in
			// /workGroups/currentUser gets the user's groups, a path containing /solutions/ gets
			// every group, and any other path gets the root links.
			protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException
			{
				String path = uri.getPath();
				if (path.endsWith(CURRENT_USER_GROUPS))
				{
					List<WorkGroupSummary> items = new ArrayList<WorkGroupSummary>();
					for (String group : FoundationHelper.getUserContext(RiskSessionHolder.getSession()).getGroups())
					{
						WorkGroupSummary summary = new WorkGroupSummary();
						summary.setName(group);
						items.add(summary);
					}
					return answer(HttpStatus.OK, new ResourceCollection<WorkGroupSummary>(items, 0, null, items.size(), null, null, null));
				}
				if (path.contains(SOLUTION))
				{
					List<SolutionDetailsGroup> groups = new ArrayList<SolutionDetailsGroup>();
					for (String group : allGroups())
					{
						SolutionDetailsGroup details = new SolutionDetailsGroup();
						details.setName(group);
						details.setSolutionLocation(new File(workGroupsDir, group).getPath());
						groups.add(details);
					}
					SolutionDetails solution = new SolutionDetails();
					solution.setGroups(groups);
					return answer(HttpStatus.OK, solution);
				}
				String root = uri.toString();
				Links links = new Links();
				links.add(link("workGroupCurrentUserGroups", root + CURRENT_USER_GROUPS, "application/vnd.sas.risk.workgroup.summary+json"));
				links.add(link("workGroupSolution", root + SOLUTION + "{solution}/details", "application/vnd.sas.risk.workgroup.solution.details+json"));
				return answer(HttpStatus.OK, links);
			}
		};
	}

	/** The groups of all users. */
	private static List<String> allGroups()
	{
		List<String> groups = new ArrayList<String>();
		String search = "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup']\"/>";
		for (MetadataInterface group : FoundationHelper.getMetadataService(RiskSessionHolder.getSession()).submitQuery(search))
		{
			groups.add(group.getName());
		}
		return groups;
	}

	private static Link link(String rel, String href, String type)
	{
		Link link = new Link("GET", rel, href);
		link.setType(type);
		return link;
	}

	private ClientHttpResponse answer(final HttpStatus status, Object body) throws IOException
	{
		final byte[] bytes = objectMapper.writeValueAsBytes(body);
		return new ClientHttpResponse()
		{
			public HttpStatus getStatusCode() { return status; }
			public int getRawStatusCode() { return status.value(); }
			public String getStatusText() { return status.getReasonPhrase(); }
			public void close() {}
			public InputStream getBody() { return new ByteArrayInputStream(bytes); }

			public HttpHeaders getHeaders()
			{
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				return headers;
			}
		};
	}
}

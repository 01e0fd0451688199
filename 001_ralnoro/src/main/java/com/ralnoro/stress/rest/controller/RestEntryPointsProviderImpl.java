/*
 * Publishes this library's top-level REST entry points. populateEntryPoints ignores the request
 * and appends four GET links, for projects, config, models and tasks, each with a fixed relative
 * path, to the caller's Links. getType marks the provider as a library type.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.html.rest.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component("SASStressTestingWorkbench")
public class RestEntryPointsProviderImpl
  implements RestEntryPointsProvider
{
  public void populateEntryPoints(Links links, HttpServletRequest request)
  {
    Link link = new Link("GET", "projects", "/rest/projects");
    // Links are appended to the existing list rather than replacing it, so any entries already
    // present stay ahead of these four.
    links.getLinks().add(link);
    link = new Link("GET", "config", "/rest/config");
    links.getLinks().add(link);
    link = new Link("GET", "models", "/rest/models");
    links.getLinks().add(link);
    link = new Link("GET", "tasks", "/rest/tasks");
    links.getLinks().add(link);
  }
  
  public RestEntryPointsProvider.Type getType()
  {
    return RestEntryPointsProvider.Type.LIB;
  }
}

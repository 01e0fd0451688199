/*
 * Holds a named process definition together with its processes, nodes and REST links. The links
 * are built up as the object is filled: the keyed constructor adds a self link, and setProcesses
 * and setNodes each add one link per element. getLinks adds a fallback self link only when nothing
 * else was added.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ProcessDefinition extends NameItem implements Serializable {
	private static final long serialVersionUID = -5126490140887144628L;
	public static final String TASK_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task";
	public static final String TASK_PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";
	public static final String TASK_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task.node";
	private List<Process> listProcesses;
	private List<ProcessDefnNode> nodes;
	private boolean transitoryCapabilitiesExist;
    
    @JsonIgnore
    private Links plinks = new Links();
	
	public ProcessDefinition() {}
	public ProcessDefinition(int processDefnKey, String name)
	{
		super(ObjectType.ProcessDefinition, processDefnKey, name);
		// The self link's media type gets the "+json" suffix. The fallback link in getLinks does
		// not.
		Link selfLink = new Link("GET","self", "/SASRiskandFinanceWorkbench/rest/tasks/definitions/"+processDefnKey);
		selfLink.setType(TASK_MEDIA_TYPE + "+json");
		plinks.add(selfLink);
	}

	public List<Process> getProcesses() {
		return listProcesses;
	}
	
	/**
	 * The list must be non-null, because it is walked to add one "process" link per element. Links
	 * build up over calls; nothing removes earlier ones.
	 */
	public void setProcesses(List<Process> listProcesses) {
		this.listProcesses = listProcesses;
		for (Process proc : listProcesses)
		{
			Link taskProcessLink = new Link("GET","process","/SASRiskandFinanceWorkbench/rest/tasks/definitions/"+getId()+"/processes/"+proc.getProcessKey());
			taskProcessLink.setType(TASK_PROCESS_MEDIA_TYPE + "+json");
			plinks.add(taskProcessLink);
		}
	}

	public List<ProcessDefnNode> getNodes() {
		return nodes;
	}

	/**
	 * Each node adds a "definitionNode" link titled with the node label. For a definition with id
	 * 7 and node "n1", the link path is .../rest/definitions/7/nodes/n1.
	 */
	public void setNodes(List<ProcessDefnNode> nodes) {
		this.nodes = nodes;
		for (ProcessDefnNode node : nodes)
		{
			Link nodeLink = new Link("GET","definitionNode","/SASRiskandFinanceWorkbench/rest/definitions/"+getId()+"/nodes/"+node.getProcessNodeId());
			nodeLink.setTitle(node.getNodeLabel());
			nodeLink.setType(ProcessDefnNode.PROCESS_DEFN_NODE_MEDIA_TYPE + "+json");
			plinks.add(nodeLink);
		}
	}
    
    public List<Link> getLinks() 
    {
        // The list is empty only when the no-arg constructor was used and neither setter has added
        // links. In that case a self link under /rest/definitions/{id} is added once and kept.
        if( plinks.size() == 0 )
        {
        	Link link = new Link("GET","self","/SASRiskandFinanceWorkbench/rest/definitions/"+getId());
            link.setTitle(this.getName());
            link.setType(TASK_MEDIA_TYPE);
            plinks.add(link);
        }

        return plinks.getLinks();
    }
    
    /**
     * Returns the same list as getNodes. Under NON_EMPTY, Jackson leaves the property out when the
     * list is null or empty.
     */
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
    public List<ProcessDefnNode> getProcessDefnNodes() {
    	return nodes;
    }
    
    public void setTransitoryCapabilitiesExist(boolean transitoryCapabilitiesExist) {
    	this.transitoryCapabilitiesExist = transitoryCapabilitiesExist;
    }
    
    public boolean getTransitoryCapabilitiesExist() {
    	return transitoryCapabilitiesExist;
    }
    
    /**
     * Gives the flag as "1" or "0"; JsonIgnore keeps it out of the JSON.
     */
    @JsonIgnore
    public String getTransitoryCapabilitiesExistAsChar() {
    	return this.transitoryCapabilitiesExist ? "1" : "0";
    }    
}

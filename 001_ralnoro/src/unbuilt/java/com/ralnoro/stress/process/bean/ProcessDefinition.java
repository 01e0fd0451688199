/*
 * Named process definition, whose id and name come from NameItem. It holds the definition's
 * processes and its definition nodes, along with hypermedia links. The setters for processes and
 * nodes each append one link per element to the shared plinks list, so links build up with every
 * call. Both setters require non-null lists. getLinks supplies a default self link only while the
 * list is still empty, which happens only for the no-argument constructor before any setter runs.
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

    /**
     * Exposed through getProcesses and setProcesses rather than under its own field name.
     */
    private List<Process> listProcesses;
    private List<ProcessDefnNode> nodes;
    @JsonIgnore
    private Links plinks = new Links();

    public ProcessDefinition() {

    }

    /**
     * Adds a self link at construction, so the default branch in getLinks is never taken for
     * objects built this way.
     */
    public ProcessDefinition(int processDefnKey, String name) {
        super(processDefnKey, name);
        Link selfLink = new Link("GET", "self", "/SASStressTestingWorkbench/rest/tasks/definitions/" + processDefnKey);
        selfLink.setType(ProcessDefinition.TASK_MEDIA_TYPE + "+json");
        plinks.add(selfLink);
    }

    public List<Process> getProcesses() {
        return listProcesses;
    }

    /**
     * Calling this twice with the same list adds each process link twice, because earlier links
     * are not removed. For example, process key 3 in definition 1 gives
     * ".../tasks/definitions/1/processes/3" with rel "process".
     */
    public void setProcesses(List<Process> listProcesses) {
        this.listProcesses = listProcesses;
        for (Process proc : listProcesses) {
            Link selfLink = new Link("GET", "process", "/SASStressTestingWorkbench/rest/tasks/definitions/" + this.getId()
                    + "/processes/" + proc.getProcessKey());
            selfLink.setType(ProcessDefinition.TASK_PROCESS_MEDIA_TYPE + "+json");
            plinks.add(selfLink);
        }
    }

    public List<ProcessDefnNode> getNodes() {
        return nodes;
    }

    /**
     * Each node link takes its title from the node label. For example, node "N1" of definition 2
     * gives ".../definitions/2/nodes/N1" with rel "definitionNode".
     */
    public void setNodes(List<ProcessDefnNode> nodes) {
        this.nodes = nodes;
        for (ProcessDefnNode node : nodes) {
            Link selfLink = new Link("GET", "definitionNode", "/SASStressTestingWorkbench/rest/definitions/" + this.getId()
                    + "/nodes/" + node.getProcessNodeId());
            selfLink.setTitle(node.getNodeLabel());
            selfLink.setType(ProcessDefnNode.PROCESS_DEFN_NODE_MEDIA_TYPE + "+json");
            plinks.add(selfLink);
        }
    }

    /**
     * The default link uses the media type without "+json", unlike the self link added by the
     * two-argument constructor.
     */
    public List<Link> getLinks() {
        if (plinks.size() == 0) {
            Link link = new Link("GET", "self", "/SASStressTestingWorkbench/rest/definitions/" + this.getId());
            link.setTitle(this.getName());
            link.setType(ProcessDefinition.TASK_MEDIA_TYPE);
            plinks.add(link);
        }
        return plinks.getLinks();
    }

    /**
     * Returns the same list as getNodes. NON_EMPTY leaves this property out of the JSON when the
     * list is null or empty.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public List<ProcessDefnNode> getProcessDefnNodes() {
        return nodes;
    }

}

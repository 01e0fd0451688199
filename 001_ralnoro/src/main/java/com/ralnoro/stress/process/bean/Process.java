/*
 * JSON bean for one process instance of a definition. It carries its keys, node states, start and
 * end node ids, transitions and tasks. Hypermedia links are held in a Links field that is hidden
 * from JSON and exposed through getLinks. On first call, getLinks adds a default self link if none
 * exist. The copy constructor shares the source's node list and builds its own self link.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class Process implements Serializable {

    private static final long serialVersionUID = -443013891536503961L;

    /**
     * Media type for process representations. The copy constructor appends "+json" to it, while
     * the default link in getLinks uses it without a suffix.
     */
    public static final String PROCESS_MEDIA_TYPE = "application/vnd.sas.stress.rest.process";

    private int processKey;
    private int processDefnKey;
    private int projectKey;
    /**
     * Kept out of JSON as a field; clients see links only through getLinks.
     */
    @JsonIgnore
    private Links plinks = new Links();

    private List<ProcessNode> nodes;
    private String startNodeId;
    private String endNodeId;
    private List<ProcessDefnNodeTrans> sequenceFlow;
    private List<ProcessTask> tasks;

    /**
     * No-argument constructor for reflective creation, for example by Jackson when deserializing.
     */
    @SuppressWarnings("unused")
    private Process() {
    }

    /**
     * nodes starts empty, but sequenceFlow, tasks and the start and end ids stay null until they
     * are set.
     */
    public Process(int processKey, int processDefnKey, int projectKey) {
        super();
        this.processKey = processKey;
        this.processDefnKey = processDefnKey;
        this.projectKey = projectKey;
        nodes = new ArrayList<ProcessNode>();
        plinks = new Links();
    }

    /**
     * Null nodes or links are replaced with empty ones, so objects built here never hold a null
     * node list or Links.
     */
    public Process(int processKey, int processDefnKey, int projectKey, List<ProcessNode> processNodes, Links plinks) {
        super();
        this.processKey = processKey;
        this.processDefnKey = processDefnKey;
        this.projectKey = projectKey;
        this.nodes = processNodes == null ? new ArrayList<ProcessNode>() : processNodes;
        this.plinks = plinks == null ? new Links() : plinks;
    }

    /**
     * The node list is the same list object as p's, so changes made through either Process appear
     * in both. sequenceFlow, tasks and the start and end ids are not carried over. The self link
     * is built here because the delegating call passes null links. For example, definition key 4
     * and process key 9 give ".../definitions/4/processes/9".
     */
    public Process(Process p) {
        this(p.getProcessKey(), p.getProcessDefnKey(), p.getProjectKey(), p.getNodes(), null);
        Link selfLink;
        selfLink = new Link("GET", "self", "/SASStressTestingWorkbench/rest/definitions/" + p.getProcessDefnKey()
                + "/processes/" + p.getProcessKey());
        selfLink.setType(Process.PROCESS_MEDIA_TYPE + "+json");
        this.plinks.add(selfLink);
    }

    public int getProcessKey() {
        return processKey;
    }

    public void setProcessKey(int processKey) {
        this.processKey = processKey;
    }

    public int getProcessDefnKey() {
        return processDefnKey;
    }

    public void setProcessDefnKey(int processDefnKey) {
        this.processDefnKey = processDefnKey;
    }

    public int getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }

    public List<ProcessNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<ProcessNode> nodes) {
        this.nodes = nodes;
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }

    public String getEndNodeId() {
        return endNodeId;
    }

    public void setEndNodeId(String endNodeId) {
        this.endNodeId = endNodeId;
    }

    public List<ProcessDefnNodeTrans> getSequenceFlow() {
        return sequenceFlow;
    }

    public void setSequenceFlow(List<ProcessDefnNodeTrans> sequenceFlow) {
        this.sequenceFlow = sequenceFlow;
    }

    public List<ProcessTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<ProcessTask> tasks) {
        this.tasks = tasks;
    }

    /**
     * Adds a self link only when the list is empty, so objects from the copy constructor skip this
     * branch. The call stores the link in plinks, so a second call returns that same single link
     * and does not add another.
     */
    public List<Link> getLinks() {
        if (plinks.size() == 0) {
            Link link = new Link("GET", "self", "/SASStressTestingWorkbench/rest/definitions/"
                    + this.getProcessDefnKey() + "/processes/" + this.getProcessKey());
            link.setType(Process.PROCESS_MEDIA_TYPE);
            plinks.add(link);
        }
        return plinks.getLinks();
    }

}

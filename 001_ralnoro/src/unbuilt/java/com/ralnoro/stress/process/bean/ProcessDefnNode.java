/*
 * Serializable bean for one node of a process definition. It records the role expected to act on
 * the node, its type code, label, task mode, notification and due-in-days settings, implementation
 * name and parameters, and its predecessor transitions. The full constructor records a self link
 * in the hidden plinks list, and the two-key constructor delegates to it. The no-argument
 * constructor leaves plinks empty, so getLinks adds its own default link instead. Node type and
 * notification type are raw ints; only the mode is typed.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProcessDefnNode implements Serializable {

    private static final long serialVersionUID = -2216838756285836876L;

    /**
     * Used only by the default link in getLinks. The constructor's self link uses the node media
     * type instead.
     */
    public static final String PROCESS_DEFN_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition";
    public static final String PROCESS_DEFN_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition.node";

    private int processDefnKey;
    private String processNodeId;
    private String userRole;
    /**
     * Raw integer code. ENodeType.valueOf can map such codes to START, END or MANUAL, but this
     * class stores and returns the int as is.
     */
    private int nodeType;
    private String nodeLabel;
    private String description;
    /**
     * The mode defaults to TaskMode.None through the two-key constructor, but stays null through
     * the no-argument one.
     */
    private ProcessTask.TaskMode mode;
    private int notificationType;
    private String notificationParms;
    private int dueInDays;
    private String nodeImpl;
    private String nodeParms;
    /**
     * A single predecessor id, kept separately from the predecessorNodes list. Neither setter
     * updates the other.
     */
    private String predecessorProcessNodeId;

    /**
     * Transitions that lead into this node. The list stays null until it is set.
     */
    private List<ProcessDefnNodeTrans> predecessorNodes;
    @JsonIgnore
    private Links plinks = new Links();

    public ProcessDefnNode() {
    }

    /**
     * Fills user role, label, implementation and parameters with null, and sets node type to 0.
     */
    public ProcessDefnNode(int processDefnKey, String processNodeId) {
        this(processDefnKey, processNodeId, null, 0, null, ProcessTask.TaskMode.None, null, null);
    }

    /**
     * Assigns the fields first, then builds the self link by reading the key and node id back
     * through their getters. Those two assignments must therefore come before the link is built.
     */
    public ProcessDefnNode(int processDefnKey, String processNodeId, String userRole, int nodeType, String nodeLabel,
            ProcessTask.TaskMode mode, String nodeImpl, String nodelParms) {
        this.processDefnKey = processDefnKey;
        this.processNodeId = processNodeId;
        this.userRole = userRole;
        this.nodeType = nodeType;
        this.nodeLabel = nodeLabel;
        this.mode = mode;
        this.nodeImpl = nodeImpl;
        this.nodeParms = nodelParms;
        // The path joins "rest" to the definition key with a slash, so a key of 5 gives
        // ".../rest/5/nodes/..".
        Link selfLink = new Link("GET", "self", "/SASStressTestingWorkbench/rest/"
                + this.getProcessDefnKey() + "/nodes/" + this.getProcessNodeId());
        selfLink.setType(ProcessDefnNode.PROCESS_DEFN_NODE_MEDIA_TYPE + "+json");
        plinks.add(selfLink);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProcessDefnKey() {
        return processDefnKey;
    }

    public void setProcessDefnKey(int processDefnKey) {
        this.processDefnKey = processDefnKey;
    }

    public String getProcessNodeId() {
        return processNodeId;
    }

    public void setProcessNodeId(String processNodeId) {
        this.processNodeId = processNodeId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeLabel() {
        return nodeLabel;
    }

    public void setNodeLabel(String nodeLabel) {
        this.nodeLabel = nodeLabel;
    }

    public ProcessTask.TaskMode getMode() {
        return mode;
    }

    /**
     * Ignored in JSON. Returns the stored code of mode through getDBValue, so it requires a
     * non-null mode.
     */
    @JsonIgnore
    public int getModeCode() {
        return this.mode.getDBValue();
    }

    public void setMode(ProcessTask.TaskMode mode) {
        this.mode = mode;
    }

    public String getNodeImpl() {
        return nodeImpl;
    }

    public void setNodeImpl(String nodeImpl) {
        this.nodeImpl = nodeImpl;
    }

    public String getNodeParms() {
        return nodeParms;
    }

    /**
     * Sets the same field as the last argument of the full constructor.
     */
    public void setNodeParms(String nodelParms) {
        this.nodeParms = nodelParms;
    }

    public String getPredecessorProcessNodeId() {
        return predecessorProcessNodeId;
    }

    public void setPredecessorProcessNodeId(String predecessorProcessNodeId) {
        this.predecessorProcessNodeId = predecessorProcessNodeId;
    }

    public List<ProcessDefnNodeTrans> getPredecessorNodes() {
        return predecessorNodes;
    }

    public void setPredecessorNodes(List<ProcessDefnNodeTrans> predecessorNodes) {
        this.predecessorNodes = predecessorNodes;
    }

    public int getDueInDays() {
        return dueInDays;
    }

    public void setDueInDays(int dueInDays) {
        this.dueInDays = dueInDays;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getNotificationType() {
        return this.notificationType;
    }

    public void setNotificationParms(String notificationParms) {
        this.notificationParms = notificationParms;
    }

    public String getNotificationParms() {
        return this.notificationParms;
    }

    /**
     * The default link is built only when no link exists, which is the case only for objects from
     * the no-argument constructor. It uses the ".../tasks/processes/" path and the definition
     * media type. For example, key 5 and node "A" give ".../tasks/processes/5/nodes/A". The link
     * is stored, so later calls return it unchanged.
     */
    public List<Link> getLinks() {
        if (plinks.size() == 0) {
            Link link = new Link("GET", "self", "/SASStressTestingWorkbench/rest/tasks/processes/"
                    + this.getProcessDefnKey() + "/nodes/" + this.getProcessNodeId());
            link.setType(ProcessDefnNode.PROCESS_DEFN_MEDIA_TYPE);
            plinks.add(link);
        }
        return plinks.getLinks();
    }

}

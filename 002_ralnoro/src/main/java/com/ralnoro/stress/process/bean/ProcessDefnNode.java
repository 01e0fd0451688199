/*
 * Describes one node of a process definition: its role, type, label, task mode, notification and
 * due settings, implementation and parameters, predecessor transitions and per-object capability
 * map. It also builds REST links for the node. The full constructor adds a self link. getLinks
 * adds a different fallback self link only when no link exists, which happens only after the
 * no-arg constructor. Description, implementation and parameter getters turn null into an empty
 * string. Capabilities are left out of JSON and are reached through hasCapabilities and the two
 * getCapabilities methods.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProcessDefnNode implements Serializable {
	private static final long serialVersionUID = -2216838756285836876L;
	public static final String PROCESS_DEFN_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition";
	public static final String PROCESS_DEFN_NODE_MEDIA_TYPE = "application/vnd.sas.stress.rest.task.process.definition.node";
	private int processDefnKey;
	private String processNodeId;
	private String userRole;
	private int nodeType;
	private String nodeLabel;
	private String description;
	private ProcessTask.TaskMode mode;
	private int notificationType;
	private String notificationParms;
	private int dueInDays;	
	private String nodeImpl;
	private String nodeParms;
	private int scriptKey;
	private String predecessorProcessNodeId;
	private List<ProcessDefnNodeTrans> predecessorNodes;
	
	/**
	 * Keyed first by object type, then by two string levels, with a set of strings at the bottom.
	 * It is set as a whole through setCapabilities.
	 */
	@JsonIgnore
	private Map<ObjectType,Map<String,Map<String,Set<String>>>> capabilities;

    @JsonIgnore
    private Links plinks = new Links();
	
	public ProcessDefnNode() {}
	
	public ProcessDefnNode(int processDefnKey, String processNodeId) {
		// Defaults: no role, type 0, no label, TaskMode.None, and no implementation or parameters.
		// The self link is still built.
		this(processDefnKey, processNodeId, null, 0, null, ProcessTask.TaskMode.None, null, null);
	}
	
	public ProcessDefnNode(int processDefnKey, String processNodeId, String userRole, int nodeType, String nodeLabel, ProcessTask.TaskMode mode, String nodeImpl, String nodelParms)
	{
		this.processDefnKey = processDefnKey;
		this.processNodeId = processNodeId;
		this.userRole = userRole;
		this.nodeType=nodeType;
		this.nodeLabel=nodeLabel;
		this.mode=mode;
		this.nodeImpl=nodeImpl;
		this.nodeParms=nodelParms;
		// This self link puts a slash between "rest" and the definition key, e.g. key 5 and node
		// "n1" give ".../rest/5/nodes/n1".
		Link selfLink = new Link("GET","self","/SASRiskandFinanceWorkbench/rest/"+getProcessDefnKey()+"/nodes/"+getProcessNodeId());
		selfLink.setType(ProcessDefnNode.PROCESS_DEFN_NODE_MEDIA_TYPE + "+json");
		plinks.add(selfLink);
	}
	
	/**
	 * Null becomes "", so callers never receive null here.
	 */
	public String getDescription() {
		return (description == null ? "" : description);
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
	 * Needs mode to be set. The no-arg constructor leaves it null.
	 */
	@JsonIgnore
	public int getModeCode() {
		return mode.getDBValue();
	}
	public void setMode(ProcessTask.TaskMode mode) {
		this.mode = mode;
	}
	public String getNodeImpl() {
		return nodeImpl == null ? "" : nodeImpl;
	}
	public void setNodeImpl(String nodeImpl) {
		this.nodeImpl = nodeImpl;
	}
	public String getNodeParms() {
		return nodeParms == null ? "" : nodeParms;
	}
	public void setNodeParms(String nodelParms) {
		this.nodeParms = nodelParms;
	}
	public int getScriptKey() {
		return scriptKey;
	}
	public void setScriptKey(int scriptKey) {
		this.scriptKey = scriptKey;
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
		return notificationType;
	}	

	public void setNotificationParms(String notificationParms) {
		this.notificationParms = notificationParms;
	}	
	
	public String getNotificationParms() {
		return notificationParms;
	}	
	
    public List<Link> getLinks() 
    {
        // Only a no-arg constructed node reaches this branch. The fallback link uses the
        // /rest/tasks/processes/{key}/nodes/{id} path and the definition media type without
        // "+json".
        if( plinks.size() == 0 )
        {
        	Link link = new Link("GET","self","/SASRiskandFinanceWorkbench/rest/tasks/processes/"+getProcessDefnKey()+"/nodes/"+getProcessNodeId());
            link.setType(ProcessDefnNode.PROCESS_DEFN_MEDIA_TYPE);
            plinks.add(link);
        }

        return plinks.getLinks();
    }
	
	/**
	 * False for both a null map and an empty map. True only when at least one object type has an
	 * entry.
	 */
	public boolean hasCapabilities() {
		return (this.capabilities == null || this.capabilities.size() <= 0) ? false : true;
	}
	
	/**
	 * Returns null both when no map is set and when the map has no entry for the given type.
	 */
	public Map<String,Map<String,Set<String>>> getCapabilities(ObjectType objectType) {
		return this.capabilities == null ? null : this.capabilities.get(objectType);
	}
	
	public Map<ObjectType,Map<String,Map<String,Set<String>>>> getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Stores the given map as is, so later changes to it by the caller show up here.
	 */
	public void setCapabilities(Map<ObjectType,Map<String, Map<String,Set<String>>>> accessControls) {
		this.capabilities = accessControls;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}

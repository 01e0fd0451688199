/*
 * Represents one transition between two nodes of a process definition: a source (predecessor) node
 * id, a target node id, an optional expression and a sync group. Jackson annotations rename and
 * hide fields for the REST form. Equality and hashing use only the source id, target id and action
 * key, so two transitions that differ only in key, definition, expression or sync group are equal.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessDefnNodeTrans implements Serializable {
	private static final long serialVersionUID = 698719097308792278L;
	/**
	 * Serialized as "id"; processDefnKey and actionKey are left out of the JSON.
	 */
	@JsonProperty(value="id")
	private int processDefnPredNode_sk;

	@JsonIgnore
	private int processDefnKey;
	
	@JsonProperty(value = "sourceId")
	private String processDefnPredNodeId;
	
	@JsonProperty(value = "targetId")
	private String processNodeId;	
	
	private String expression;
	
	private int syncGroup;
	
	@JsonIgnore
	private int actionKey;
	
	/**
	 * Private, so code outside this class must use the full constructor.
	 */
	private ProcessDefnNodeTrans() {}
	
	/**
	 * actionKey is not set here and stays 0 until setActionKey is called.
	 */
	public ProcessDefnNodeTrans(int processDefnPredNode_sk, int processDefnKey, String processNodeId, String processDefnPredNodeId, String expression, int syncGroup) {
		this.processDefnPredNode_sk = processDefnPredNode_sk;

		this.processDefnKey = processDefnKey;
		this.processNodeId = processNodeId;
		this.processDefnPredNodeId = processDefnPredNodeId;
		
		this.expression = expression;
		this.syncGroup = syncGroup;
	}
	
	public int getProcessDefnPredNode_sk() {
		return processDefnPredNode_sk;
	}
	public void setProcessDefnPredNode_sk(int processDefnPredNode_sk) {
		this.processDefnPredNode_sk = processDefnPredNode_sk;
	}
	public int getProcessDefnKey() {
		return processDefnKey;
	}
	public void setProcessDefnKey(int processDefnKey) {
		this.processDefnKey = processDefnKey;
	}
	
	public int getActionKey() {
		return actionKey;
	}
	
	public void setActionKey(int actionKey) {
		this.actionKey = actionKey;
	}
	
	public String getProcessNodeId() {
		return processNodeId;
	}
	public void setProcessNodeId(String processNodeId) {
		this.processNodeId = processNodeId;
	}
	public String getProcessDefnPredNodeId() {
		return processDefnPredNodeId;
	}
	public void setProcessDefnPredNodeId(String processDefnPredNodeId) {
		this.processDefnPredNodeId = processDefnPredNodeId;
	}

	/**
	 * Under NON_NULL, a transition with no expression is written without an "expression" property.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public int getSyncGroup() {
		return syncGroup;
	}

	public void setSyncGroup(int syncGroup) {
		this.syncGroup = syncGroup;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	/**
	 * Uses the same three fields as equals. Null strings add 0, so source null, target null and
	 * actionKey 0 give 31·(31·(31·1+0)+0)+0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((processDefnPredNodeId == null) ? 0 : processDefnPredNodeId.hashCode());
		result = prime * result + ((processNodeId == null) ? 0 : processNodeId.hashCode());
		result = prime * result + actionKey;
		return result;
	}
	
	/**
	 * Compares source id, target id and action key. processDefnPredNode_sk, processDefnKey,
	 * expression and syncGroup are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ProcessDefnNodeTrans)) {
			return false;
		}
		
		ProcessDefnNodeTrans that = (ProcessDefnNodeTrans)obj;
		return this.processDefnPredNodeId.equals(that.processDefnPredNodeId)
		&& this.processNodeId.equals(that.processNodeId)
		&& this.actionKey == that.actionKey;
	}
}

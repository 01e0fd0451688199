/*
 * Serializable transition between two definition nodes, running from a predecessor (sourceId) to a
 * target node (targetId), with an optional expression and a sync group number. JSON uses the
 * renamed properties id, sourceId and targetId. It hides the definition key and the action key,
 * and omits the expression when it is null.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessDefnNodeTrans implements Serializable {

    private static final long serialVersionUID = 698719097308792278L;

    /**
     * The surrogate key appears in JSON as "id".
     */
    @JsonProperty("id")
    private int processDefnPredNode_sk;
    @JsonIgnore
    private int processDefnKey;
    /**
     * Serialized as "sourceId", which is the node this transition comes from.
     */
    @JsonProperty("sourceId")
    private String processDefnPredNodeId;
    /**
     * Serialized as "targetId", which is the node this transition leads to.
     */
    @JsonProperty("targetId")
    private String processNodeId;
    private String expression;
    /**
     * Plain int group number that this class stores and returns without interpreting.
     */
    private int syncGroup;

    /**
     * No constructor sets this field. It stays 0 until setActionKey is called, and it never
     * appears in JSON.
     */
    @JsonIgnore
    private int actionKey;

    @SuppressWarnings("unused")
    private ProcessDefnNodeTrans() {
    }

    /**
     * The target node id comes before the predecessor id in this parameter list, the reverse of
     * the JSON order of source then target. Swapping the two arguments reverses the direction of
     * the transition.
     */
    public ProcessDefnNodeTrans(int processDefnPredNode_sk, int processDefnKey, String processNodeId,
            String processDefnPredNodeId, String expression, int syncGroup) {
        super();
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
     * NON_NULL drops the expression from JSON when it is null. An empty string is still written.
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

}

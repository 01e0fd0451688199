/*
 * Holds the state of one node within a process: its node id, the key of the process that owns it,
 * and an integer status.
 */
package com.ralnoro.stress.process.bean;

/**
 * 
 * Process node is the object with the ProcessNode state. The ProcessDefnNode
 * contains the selfLinks
 * 
 */
public class ProcessNode {

    private String processNodeId;
    private int processKey;
    /**
     * status is a raw int, and this class does not map it to any enum.
     */
    private int status;

    /**
     * Private no-argument constructor for reflective creation. It leaves the id null and the key
     * and status at 0.
     */
    @SuppressWarnings("unused")
    private ProcessNode() {
    }

    public ProcessNode(String processNodeId, int processKey, int status) {
        super();
        this.processNodeId = processNodeId;
        this.processKey = processKey;
        this.status = status;
    }

    public String getProcessNodeId() {
        return processNodeId;
    }

    public void setProcessNodeId(String processNodeId) {
        this.processNodeId = processNodeId;
    }

    public int getProcessKey() {
        return processKey;
    }

    public void setProcessKey(int processKey) {
        this.processKey = processKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}

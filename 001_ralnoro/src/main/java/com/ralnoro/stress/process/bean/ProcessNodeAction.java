/*
 * Serializable bean describing one action available at a process node. It records the definition
 * and node the action belongs to, the status it relates to (key, code, id and label), and how the
 * action is shown (label and icon name). It has only the implicit no-argument constructor, so each
 * field starts at 0 or null until its setter is called. No field is checked or derived from
 * another.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;

public class ProcessNodeAction implements Serializable {

    private static final long serialVersionUID = -2303712181417477723L;

    private int processDefnKey;
    private String processNodeId;
    /**
     * statusKey, statusCode and statusId are independent fields, and nothing in this class keeps
     * them consistent with one another.
     */
    private int statusKey;
    private int statusCode;
    private String statusId;
    private String statusLabel;
    private String actionLabel;
    private String iconName;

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

    public int getStatusKey() {
        return statusKey;
    }

    public void setStatusKey(int statusKey) {
        this.statusKey = statusKey;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

}

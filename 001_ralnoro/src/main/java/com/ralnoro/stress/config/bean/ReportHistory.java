/*
 * Holds one entry of report history: its key, the report configuration it came from, who made it
 * and when, the entity, project and as-of date, the job status, and export, publish and attachment
 * markers. Plain getters and setters carry every field, and Jackson builds the JSON from them.
 * Property names therefore come from the accessor names, such as key and reportConfigKey, not from
 * the field names.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ReportHistory implements Serializable {
    
    /**
     * Fixed so that serialized instances stay readable after recompiling; changing it makes
     * earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 8103595431993647626L;
    
    private int _reportHstSk;
    private Date _createdDTTM;
    private int _reportCfgSk;
    private String _userName;
    private String _comment;
    private int _iterationNum;
    private String _entityName;
    private String _projectName;
    private Date _asOfDate;
    private JobStatus _reportStatus;
    private boolean _exportedToRDMFlag;
    private int _attachmentKey;
    private boolean _publishedFlag;
    
    public ReportHistory() {
    }
    
    /**
     * Sets only the key; every other field keeps its default of 0, null or false until its setter
     * runs.
     */
    public ReportHistory( int historySk ) {
        _reportHstSk = historySk;
    }
    
    public int getKey() {
        return _reportHstSk;
    }

    public void setKey(int reportHstSk) {
        this._reportHstSk = reportHstSk;
    }

    public Date getCreatedDTTM() {
        return _createdDTTM;
    }

    public void setCreatedDTTM(Date createdDTTM) {
        this._createdDTTM = createdDTTM;
    }

    public int getReportConfigKey() {
        return _reportCfgSk;
    }

    public void setReportConfigKey(int reportCfgSk) {
        this._reportCfgSk = reportCfgSk;
    }

    public void setUserName(String userName) {
        // A null name is replaced by the literal text User Name, while an empty string is kept; a
        // bean that never passes through this setter still returns null.
        _userName = userName == null ? "User Name" : userName;
    }

    public String getUserName() {
        return _userName;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public String getComment() {
        return _comment;
    }

    public int getIterationNum() {
        return _iterationNum;
    }

    public void setIterationNum(int iterationNum) {
        _iterationNum = iterationNum;
    }

    /**
     * @return the entity name
     */
    public String getEntityName() {
        return _entityName;
    }

    /**
     * @param entityName the entity name to set
     */
    public void setEntityName(String entityName) {
        _entityName = entityName;
    }

    public Date getAsOfDate() {
        return _asOfDate;
    }

    public void setAsOfDate(Date asOfDate) {
        this._asOfDate = asOfDate;
    }

    /**
     * @return the project name
     */
    public String getProjectName() {
        return _projectName;
    }

    /**
     * @param projectName the project name to set
     */
    public void setProjectName(String projectName) {
        _projectName = projectName;
    }

    public JobStatus getReportStatus() {
        return _reportStatus;
    }

    public void setReportStatus(JobStatus reportStatus) {
        _reportStatus = reportStatus;
    }

    /**
     * @return the stored code of the report status; null when there is none
     */
    @JsonIgnore
    public String getReportStatusCode() {
        // The annotation leaves this derived code out of JSON, so the status is written once,
        // through getReportStatus.
        return _reportStatus != null ? _reportStatus.getCode() : null;
    }

    /**
     * Jackson names boolean properties from the is prefix, giving exportedToRDMFlag here and
     * publishedFlag below.
     */
    public boolean isExportedToRDMFlag() {
        return _exportedToRDMFlag;
    }

    public void setExportedToRDMFlag(boolean exportedToRDMFlag) {
        _exportedToRDMFlag = exportedToRDMFlag;
    }

    /**
     * @return the key of the attachment holding the generated report; 0 when there is none
     */
    public int getAttachmentKey() {
        return _attachmentKey;
    }

    public void setAttachmentKey(int attachmentKey) {
        _attachmentKey = attachmentKey;
    }

    public boolean isPublishedFlag() {
        return _publishedFlag;
    }

    public void setPublishedFlag(boolean publishedFlag) {
        _publishedFlag = publishedFlag;
    }

}

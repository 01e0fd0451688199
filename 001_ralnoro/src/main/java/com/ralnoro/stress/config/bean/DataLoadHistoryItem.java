/*
 * Serializable record of one data load: its kind, the project and hierarchy it targeted, the user
 * who uploaded it, when, and from which file. The shorter constructor passes null for both names
 * and delegates to the full one, which assigns every field; everything else is plain getting and
 * setting.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class DataLoadHistoryItem implements Serializable{
	/**
	 * Values for dataLoadTypeCode. The field is a bare int, and neither the constructors nor the
	 * setter check it against these two.
	 */
	public static final int DATA_LOAD_HISTORICAL = 0;
	public static final int DATA_LOAD_FUTURE = 1;
	
	/**
	 * Declared explicitly so that Java serialization does not compute a value from the class
	 * structure.
	 */
	private static final long serialVersionUID = -8343141290747862771L;
	private int dataLoadTypeCode;
    /**
     * The project id and iteration are boxed and may be null, unlike the primitive hierarchyId.
     */
    private Integer projectId;
    private String projectName;
    private Integer projectIteration;
    private int hierarchyId;
    private String hierarchyName;
    private String userName;
    /**
     * A java.sql.Timestamp: getUploadDate exposes it as its Date supertype, while the setter still
     * requires a Timestamp.
     */
    private Timestamp uploadDate;
    private String fileName;

    /**
     * @param dataLoadTypeCode
     * @param hierarchyId
     * @param projectId
     * @param projectIteration
     * @param userName
     * @param uploadDate
     * @param fileName
     */
    public DataLoadHistoryItem(int dataLoadTypeCode, int hierarchyId, Integer projectId, Integer projectIteration,
                               String userName, Timestamp uploadDate, String fileName) {
    	// Leaves hierarchyName and projectName null; the setters can fill them in afterwards.
    	this(dataLoadTypeCode, hierarchyId, null,projectId, null, projectIteration,userName,uploadDate,fileName);
    }
    
    /**
     * @param dataLoadTypeCode
     * @param hierarchyId
     * @param hierarchyName
     * @param projectId
     * @param projectName
     * @param projectIteration
     * @param userName
     * @param uploadDate
     * @param fileName
     */
    public DataLoadHistoryItem(int dataLoadTypeCode, int hierarchyId, String hierarchyName, Integer projectId,String projectName, Integer projectIteration,
                               String userName, Timestamp uploadDate, String fileName) {
        super();
        this.hierarchyId = hierarchyId;
        this.hierarchyName = hierarchyName;
        this.projectIteration = projectIteration;
        this.dataLoadTypeCode = dataLoadTypeCode;
        this.projectId = projectId;
        this.projectName = projectName;
        this.userName = userName;
        this.uploadDate = uploadDate;
        this.fileName = fileName;
    }

    public int getDataLoadTypeCode() {
        return dataLoadTypeCode;
    }

    public void setDataLoadTypeCode(int dataLoadTypeCode) {
        this.dataLoadTypeCode = dataLoadTypeCode;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Timestamp uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Prints ids rather than names, so projectName and hierarchyName do not appear.
        return "DataLoadHistoryItem [dataLoadTypeCode=" + dataLoadTypeCode + ", projectId=" + projectId +
               ", projectIteration=" + projectIteration + ", hierarchyId=" + hierarchyId + ", userName=" + userName +
               ", uploadDate=" + uploadDate + ", fileName=" + fileName + "]";
    }

    public Integer getProjectIteration() {
        return projectIteration;
    }

    public void setProjectIteration(Integer projectIteration) {
        this.projectIteration = projectIteration;
    }

    public int getHierarchyId() {
        return hierarchyId;
    }

    public void setHierarchyId(int hierarchyId) {
        this.hierarchyId = hierarchyId;
    }

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
}

/*
 * Carries the summary of a scenario: its project, key, repository id, name, audit users and times,
 * period type, dimension key, baseline and data source details. Jackson reads and writes it
 * through the named reader and writer classes instead of the default bean mapping, so the JSON
 * shape is set by those classes rather than by these accessors. Static finders pick one scenario
 * out of a list by repository id or by name, and several setters turn null into an empty string.
 */
package com.ralnoro.stress.config.bean;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

/**
 * Summary bean of a scenario.
 */
@JsonDeserialize(using=ScenarioMetaReader.class)
@JsonSerialize(using=ScenarioMetaWriter.class)
public class Scenario {

    /**
     * Both constants name the same media type: the String one is a compile-time constant, which
     * annotation attributes require, and the object one serves code that needs a MediaType, so
     * change them together.
     */
    public static final MediaType MEDIA_TYPE = new MediaType("application","vnd.sas.risk.scenario.summary+json",Charset.forName("utf-8") );
    public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
    
    /**
     * Matches on getScenarioId, which returns repositoryId rather than scenarioKey, and returns
     * the first hit or null; for a list with ids 3 and 7, asking for 7 gives the second element.
     */
    public static <T extends Scenario> T findById(List<T> list, int id) {
       for ( T scen : list ) {
           if ( scen.getScenarioId() == id ) return scen;
       }
       return null;
    }

    /**
     * Compares ignoring case and returns the first match or null; a null name argument never
     * matches, but an element whose name is null throws a NullPointerException.
     */
    public static <T extends Scenario> T findByName(List<T> list, String name) {
        for ( T scen : list ) {
            if ( scen.getName().equalsIgnoreCase(name) ) return scen;
        }
        return null;
     }

    private int projectKey;
    private int scenarioKey;
    private int repositoryId;
    private String name;
    private String description;
    private String userCreated;
    private Timestamp dateCreated;
    private String userModified;
    private Timestamp dateModified;
    private String period;
    private String liKey;

    /**
     * Subclasses holding all details override this to return true.
     * 
     * @return true if object has all details, false by default
     */
    public boolean hasDetails() {
        return false;
    }

    public int getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(int key) {
        projectKey = key;
    }

    public int getScenarioKey() {
        return scenarioKey;
    }

    public void setScenarioKey(int key) {
        scenarioKey = key;
    }

    public int getScenarioId() {
        return repositoryId;
    }

    public void setScenarioId(int key) {
        repositoryId = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String nm) {
        name = nm;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        description = desc;
    }
    
    public String getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(String user) {
        // Null is stored as an empty string here, while setUserModified keeps null as given.
        userCreated = ((user==null) ? "" : user);
    }
    
    public Timestamp getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Timestamp dttm) {
        dateCreated = dttm;
    }
    
    public String getUserModified() {
        return userModified;
    }

    public void setUserModified(String user) {
        userModified = user;
    }
    
    public Timestamp getDateModified() {
        return dateModified;
    }

    public void setDateModified(Timestamp dttm) {
        dateModified = dttm;
    }

    public String getPeriodType() {
        return period;
    }

    /**
     * The scenario's key as a member of the scenario dimension, which data keys hold.
     */
    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }
    
    public void setPeriodType(String type) {
        period = type;
    }
    
    @Transient
    @JsonIgnore    
    public boolean isImplicit() {
        // Implicit when no period type is set, or it is empty or only whitespace: null and three
        // spaces both give true, and any non-blank type gives false.
        return period == null || period.trim().isEmpty();
    }
    
    
    
    /**
     * Starts at -1, so a scenario never given a baseline reports -1 from getBaselineId rather than
     * 0.
     */
    private int baselineKey = -1;
    private String label;
    private String filename;
    private boolean readOnly;
    private boolean deprecated;
    private String dataSourceName;

    public int getBaselineId() {
        return baselineKey;
    }

    public void setBaselineId(int base) {
        baselineKey = base;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String lbl) {
        label = (lbl==null ? "" : lbl);
    }

    private String version;

    /**
     * The version the scenario repository gives the scenario, or null.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String name) {
        filename = (name==null ? "" : name);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean b) {
        readOnly = b;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean b) {
        deprecated = b;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dsname) {
        // Null becomes an empty string and any other name is trimmed, so surrounding spaces are
        // never stored.
        dataSourceName = (dsname==null ? "" : dsname.trim());
    }
    
    private String dataSourceType = "";
    private String reason;
    public String getDataSourceType() {
        return dataSourceType;
    }
    /**
     * Unlike the neighbouring setters, this one keeps null, so the initial empty string can be
     * replaced by null.
     */
    public void setDataSourceType(String dstype) {
        dataSourceType = dstype;
    }
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = (reason==null ? "" : reason);
    }
   
}

/*
 * Describes one report configuration: its name and key through NameItem, with the key stored as
 * the NameItem id, plus template, generator and data names, parameters, category, an optional
 * dependent configuration and a newest-first run history. Runtime collaborators (owning project,
 * input stream, sheet data cache, identity service) are set by callers and excluded from JSON. The
 * optional string getters return "" in place of null, and the collection getters create their
 * collections on first use, so callers can use the results without null checks.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * JSON output starts with key, reportName and template, followed by the remaining properties.
 */
@JsonSerialize()
@JsonPropertyOrder({"key", "reportName", "template" })
public class ReportConfig extends NameItem implements Serializable, Cloneable {

    // Default dependentConfigKey, meaning this configuration depends on no other.
    public static final int NO_DEPENDENT_CONFIG_KEY = 0;
    
    private static final long serialVersionUID = -3552395863160469166L;

    private int projectKey;   
    private int entityKey;
    private int reportMapKey;
    // The owning project is kept for runtime use only and is not serialized, to avoid embedding
    // the whole project in each report configuration.
    @JsonIgnore
    private Project project;
    private int reportConfigCategoryKey; 
    private String reportConfigCategory;    
    private String template;
    private String outputName;
    private String parms;
    private List<ReportHistory> history;
    private String generatorName;
    private String dataName;
    private String dependentTemplate;   
    private int dependentConfigKey = NO_DEPENDENT_CONFIG_KEY;
    @JsonIgnore
    private InputStream inputStream;
    private int hidden;
    @JsonIgnore
    private SheetDataCache dataCache;
    @JsonIgnore
    private IdentityInformationService idInfoService;
    private Map<EActionControl,Boolean> actionControls;
    private Set<String> taxPackOwners;
    private boolean exportable;
    private boolean templateSynthesized;
    
    // Created eagerly so addUsedLiKey never meets a null set; duplicate keys collapse.
    private Set<String> usedLiKeys = new HashSet<String>();

    // This constructor makes a configuration exportable. The full constructor does not set the
    // flag, so a configuration built with it starts with exportable false.
    public ReportConfig() {
        super(ObjectType.ReportConfig);
        this.exportable = true;
    }

    // cat must not be null. Only its key is copied; reportConfigCategory, the category name, stays
    // unset.
    public ReportConfig(String reportName,
                        String template,
                        String generatorName,                        
                        String dataName,
                        int projectKey,
                        int dependentConfigKey,
                        int hidden,
                        ReportConfigCategory cat) {
        super(ObjectType.ReportConfig);
        setName(reportName);
        this.template = template;        
        this.generatorName = generatorName;        
        this.dataName = dataName;
        this.projectKey = projectKey;
        this.dependentConfigKey = dependentConfigKey;
        this.hidden = hidden;
        this.reportConfigCategoryKey = cat.getKey();
    }

    // Key and id are one value: both accessors go through NameItem's id, so setKey(7) makes
    // getId() return 7.
    @Override
    public int getKey() {
        return getId();
    }

    @Override
    public void setKey(int key) {
        setId(key);
    }

    public int getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    
    public int getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(int entityKey) {
        this.entityKey = entityKey;
    }

    public int getReportMapKey() {
        return reportMapKey;
    }

    public void setReportMapKey(int reportMapKey) {
        this.reportMapKey = reportMapKey;
    }

    @JsonIgnore
    public Project getProject() {
        return project;
    }

    @JsonIgnore
    public void setProject(Project project) {
        this.project = project;
    }

    public String getReportName() {
        return getName();
    }

    public void setReportName(String reportName) {
        setName(reportName);
    }

    public int getReportConfigCategoryKey() {
        return reportConfigCategoryKey;
    }

    public void setReportConfigCategoryKey(int reportConfigCategoryKey) {
        this.reportConfigCategoryKey = reportConfigCategoryKey;
    }   
    
    public String getReportConfigCategory() {
        return reportConfigCategory;
    }

    public void setReportConfigCategory(String reportConfigCategory) {
        this.reportConfigCategory = reportConfigCategory;
    }
    
    // This and the other optional string getters return "" for null. The setters still store null,
    // so the field may be null while its getter reports "".
    public String getTemplate() {
        return template == null ? "" : template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
    
    public String getOutputName() {
        return outputName == null ? "" : outputName;
    }
    
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getParms() {
        return parms == null ? "" : parms;
    }

    public void setParms(String parms) {
        this.parms = parms;
    }
    
    // Creates the list on first access, so it never returns null and addHistory can insert
    // straight away.
    public List<ReportHistory> getHistory() {
        if (this.history == null) {
            this.history = new ArrayList<ReportHistory>();
        }
        return this.history;
    }

    // Inserts at the front to keep newest first: adding A and then B gives [B, A].
    public void addHistory(ReportHistory history) {
        getHistory().add(0, history);
    }

    public String getGeneratorName() {
        return generatorName == null ? "" : generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getDataName() {
        return dataName == null ? "" : dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public void setDependentTemplate(String dependentTemplate) {
        this.dependentTemplate = dependentTemplate;
    }

    public String getDependentTemplate() {
        return dependentTemplate == null ? "" : dependentTemplate;
    }

    public void setDependentConfigKey(int dependentConfigKey) {
        this.dependentConfigKey = dependentConfigKey;
    }

    public int getDependentConfigKey() {
        return dependentConfigKey;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public int getHidden() {
        return hidden;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
    
    @JsonIgnore
    public void setIIS(IdentityInformationService idInfoService) {
        this.idInfoService = idInfoService;
    }
    
    @JsonIgnore
    public IdentityInformationService getIIS() {
        return this.idInfoService;
    }
    
    @JsonIgnore
    public void setDataCache(SheetDataCache dataCache) {
        this.dataCache = dataCache;
    }
    
    @JsonIgnore
    public SheetDataCache getDataCache() {
        return this.dataCache;
    }
    
    public Map<EActionControl,Boolean> getActionControls() {
        return  actionControls;
    }

    public void setActionControls( Map<EActionControl,Boolean> actionControls ) {
         this.actionControls = actionControls;
    }
    
    // Creates the set on first access, so addTaxonomyPackageOwner needs no null check.
    public Set<String> getTaxonomyPackageOwners() {
        if (taxPackOwners == null) {
            taxPackOwners = new HashSet<String>();
        }
        return taxPackOwners;
    }
    
    public void setTaxonomyPackageOwners(Set<String> taxPackOwners) {
        this.taxPackOwners = taxPackOwners;
    }
    
    public void addTaxonomyPackageOwner(String owner) {
        getTaxonomyPackageOwners().add(owner);
    }
    
    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
    
    public boolean isExportable() {
        return exportable;
    }
    
    // "1"/"0" form of exportable, hidden from JSON.
    @JsonIgnore
    public String getExportableFlg() {
        return exportable ? "1" : "0";
    }
    
    @JsonIgnore
    public void setTemplateSynthesized(boolean templateSynthesized) {
        this.templateSynthesized = templateSynthesized;
    }
    
    @JsonIgnore
    public boolean isTemplateSynthesized() {
        return this.templateSynthesized;
    }
    
    @JsonIgnore
    public void addUsedLiKey(String likey) {
        usedLiKeys.add(likey);
    }
    
    @JsonIgnore
    public Set<String> getUsedLiKeys() {
        return usedLiKeys;
    }
    
    // Object.clone copies fields shallowly. The copy shares history, usedLiKeys, taxPackOwners,
    // actionControls, the project and the input stream with the original, so adding a used li key
    // to either shows in both.
    @Override
    public ReportConfig clone() {
        ReportConfig rc = null;
        try {
            rc = (ReportConfig) super.clone();
        } catch (CloneNotSupportedException cnse) {
            
        }
        
        return rc;
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}

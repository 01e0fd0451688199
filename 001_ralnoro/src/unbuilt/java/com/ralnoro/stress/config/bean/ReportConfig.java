/*
 * Serializable, cloneable, JSON-mapped configuration for one report. It holds the owning project
 * and entity, the template, generator and data names, an optional dependent report, the run
 * history, and working inputs in an InputStream and a SheetDataCache. Getters for the string
 * fields turn null into the empty string, and the history getter creates its list on first use, so
 * callers read them without null checks. The key, reportName and template properties come first in
 * the JSON output.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.output.data.SheetDataCache;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({ "key", "reportName", "template" })
public class ReportConfig extends SecurityBase implements Serializable, Cloneable {
	// Constant to indicate that a report has no dependent report configuration
	public static final int NO_DEPENDENT_CONFIG_KEY = 0;

	private static final long serialVersionUID = -3552395863160469166L;

	private int projectKey;

	// Excluded from JSON; only projectKey goes out.
	@JsonIgnore
	private Project project;

	private int entityKey;

	private int reportMapKey;

	private String reportName;

	private String template;

	private List<ReportHistory> history;

	private String generatorName;

	private String dataName;

	private String dependentTemplate;

	// Starts at NO_DEPENDENT_CONFIG_KEY, which is 0, so a config with no dependent report needs no
	// setter call.
	private int dependentConfigKey = NO_DEPENDENT_CONFIG_KEY;

	private InputStream inputStream;

	private int hidden;
	
	private SheetDataCache dataCache;

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	@JsonIgnore
	public Project getProject() {
		return project;
	}

	@JsonIgnore
	public void setProject(Project project) {
		this.project = project;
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

	public String getReportName() {
		// A null name reads back as the empty string, so callers cannot tell a name set to null
		// from one never set.
		return (reportName == null) ? "" : reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getTemplate() {
		return (template == null) ? "" : template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	// Created lazily on first call and assigned nowhere else, so this never returns null and
	// addHistory always has a list to append to.
	public List<ReportHistory> getHistory() {
		if (history == null) {
			history = new ArrayList<ReportHistory>();
		}

		return history;
	}

	public void addHistory(ReportHistory history) {
		getHistory().add(history);
	}

	public String getGeneratorName() {
		return (generatorName == null) ? "" : generatorName;
	}

	public void setGeneratorName(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getDataName() {
		return (dataName == null) ? "" : dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setDependentTemplate(String dependentTemplate) {
		this.dependentTemplate = dependentTemplate;
	}

	public String getDependentTemplate() {
		return (dependentTemplate == null) ? "" : dependentTemplate;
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
		return this.inputStream;
	}

	public void setDataCache(SheetDataCache dataCache) {
		this.dataCache = dataCache;
	}

	public SheetDataCache getDataCache() {
		return dataCache;
	}

	// If super.clone throws, the exception is dropped and null is returned. Where super.clone
	// resolves to Object.clone, the copy is shallow: both objects share the same Project,
	// InputStream, SheetDataCache and, once created, the same history list. So addHistory on one
	// also shows up in the other.
	@Override
	public ReportConfig clone() {
		ReportConfig rc = null;
		try {
			rc = (ReportConfig) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		return rc;
	}
}

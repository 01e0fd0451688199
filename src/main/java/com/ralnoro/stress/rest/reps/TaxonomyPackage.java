package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A taxonomy package of a project: the regulatory taxonomy and module it reports, the legal
 * entity, currency, jurisdiction and time hierarchy it reports for, the load status, the
 * hierarchies, sheets and report configurations the package created, and the messages of its
 * last load.
 */
@JsonSerialize
public class TaxonomyPackage extends NameItem {

	private static final long serialVersionUID = 8811726427962950406L;

	private int projectKey;
	private int entityHierarchyKey;
	private String legalEntityCode;
	private String currencyCode;
	private String jurisdictionCode;
	private String taxonomyCode;
	private String moduleCode;
	private int timeHierarchy;
	private int timeHierarchyLevel;
	private String filingStatus;
	private String filter;
	private JobStatus packageStatus;
	/**
	 * These lists stay null until a setter or the first add, so their getters may return null.
	 */
	private List<Artifact> hierarchies;
	private List<SheetArtifact> sheets;
	private List<ReportConfigArtifact> reportConfigs;
	private List<String> messages;

	public TaxonomyPackage() {
		// The object type is fixed to Package for every instance.
		super(ObjectType.Package);
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public int getEntityHierarchyKey() {
		return entityHierarchyKey;
	}

	public void setEntityHierarchyKey(int entityHierarchyKey) {
		this.entityHierarchyKey = entityHierarchyKey;
	}

	/**
	 * The line item key of the legal entity the package reports for.
	 */
	public String getLegalEntityCode() {
		return legalEntityCode;
	}

	public void setLegalEntityCode(String legalEntityCode) {
		this.legalEntityCode = legalEntityCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * The owner (regulator) code of the taxonomy.
	 */
	public String getJurisdictionCode() {
		return jurisdictionCode;
	}

	public void setJurisdictionCode(String jurisdictionCode) {
		this.jurisdictionCode = jurisdictionCode;
	}

	public String getTaxonomyCode() {
		return taxonomyCode;
	}

	public void setTaxonomyCode(String taxonomyCode) {
		this.taxonomyCode = taxonomyCode;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	/**
	 * Key of the time hierarchy; 0 when none was chosen.
	 */
	public int getTimeHierarchy() {
		return timeHierarchy;
	}

	public void setTimeHierarchy(int timeHierarchy) {
		this.timeHierarchy = timeHierarchy;
	}

	public int getTimeHierarchyLevel() {
		return timeHierarchyLevel;
	}

	public void setTimeHierarchyLevel(int timeHierarchyLevel) {
		this.timeHierarchyLevel = timeHierarchyLevel;
	}

	public String getFilingStatus() {
		return filingStatus;
	}

	public void setFilingStatus(String filingStatus) {
		this.filingStatus = filingStatus;
	}

	/**
	 * The filter handed on to the package's reports.
	 */
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Null once the package has loaded without error.
	 */
	public JobStatus getPackageStatus() {
		return packageStatus;
	}

	public void setPackageStatus(JobStatus packageStatus) {
		this.packageStatus = packageStatus;
	}

	/**
	 * The status as stored in package_status_cd; null when there is no status.
	 */
	@JsonIgnore
	public String getPackageStatusCode() {
		// Hidden from JSON, where packageStatus itself is sent.
		return packageStatus != null ? packageStatus.getCode() : null;
	}

	public List<Artifact> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<Artifact> hierarchies) {
		this.hierarchies = hierarchies;
	}

	public void addHierarchy(Artifact hierarchy) {
		// The first add makes the list; later adds append to whatever list is held, including one
		// passed to setHierarchies, so that caller's list grows too.
		if (hierarchies == null) {
			hierarchies = new ArrayList<Artifact>();
		}
		hierarchies.add(hierarchy);
	}

	public List<SheetArtifact> getSheets() {
		return sheets;
	}

	public void setSheets(List<SheetArtifact> sheets) {
		// Replaces the list as given; null makes getSheets return null until the next addSheet.
		this.sheets = sheets;
	}

	public void addSheet(SheetArtifact sheet) {
		// Created lazily, as in addHierarchy.
		if (sheets == null) {
			sheets = new ArrayList<SheetArtifact>();
		}
		sheets.add(sheet);
	}

	public List<ReportConfigArtifact> getReportConfigs() {
		return reportConfigs;
	}

	public void setReportConfigs(List<ReportConfigArtifact> reportConfigs) {
		this.reportConfigs = reportConfigs;
	}

	public void addReportConfig(ReportConfigArtifact reportConfig) {
		// Created lazily, as in addHierarchy.
		if (reportConfigs == null) {
			reportConfigs = new ArrayList<ReportConfigArtifact>();
		}
		reportConfigs.add(reportConfig);
	}

	/**
	 * The errors met while the package was last loaded, oldest first; null when there were none.
	 */
	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public void addMessage(String message) {
		// Appending keeps the messages oldest first.
		if (messages == null) {
			messages = new ArrayList<String>();
		}
		messages.add(message);
	}
}

package com.ralnoro.stress.process.parm.bean;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Parameters of the reports of a taxonomy package: which taxonomy, module and owner the report is
 * for, the entity, currency and time level it covers, and which kind of output it produces. A
 * user run reads the landing area data set of the current user instead of the global one.
 */
public class PackagesReportsRun extends BaseParm {

	private static final long serialVersionUID = -2617296014717358522L;

	/**
	 * The outputs a package report can produce, with the suffix of the report's template name:
	 * Excel output is a zip of workbooks, XBRL an instance document, Validation a CSV list of the
	 * validation results, and Sas a program.
	 */
	public enum PackageReportType {
		Excel("zip"),
		XBRL("xbrl"),
		Validation("csv"),
		Sas("sas");

		private final String suffix;

		private PackageReportType(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}
	}

	/**
	 * Stored as the constant name. getReportType turns it into the enum.
	 */
	private String type;
	private String taxonomy;
	private String module;
	private String owner;
	private String filter;
	private String entityLikey;
	private String currencyLikey;
	/**
	 * Integer rather than int, so an unset time hierarchy or level stays null instead of becoming
	 * 0.
	 */
	private Integer timeHierarchy;
	private Integer timeHierarchyLevel;
	/**
	 * False by default, which selects the global landing area data set.
	 */
	private boolean user;

	public String getType() {
		return type;
	}

	/**
	 * @param type the name of a PackageReportType constant
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the report type named by type, or null when no type is set
	 */
	@JsonIgnore
	public PackageReportType getReportType() {
		// valueOf is case sensitive and throws IllegalArgumentException for text that names no
		// constant, such as the suffix "xbrl". @JsonIgnore keeps this derived value out of the
		// JSON.
		return type != null ? PackageReportType.valueOf(type) : null;
	}

	public String getTaxonomy() {
		return taxonomy;
	}

	public void setTaxonomy(String taxonomy) {
		this.taxonomy = taxonomy;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getEntityLikey() {
		return entityLikey;
	}

	public void setEntityLikey(String entityLikey) {
		this.entityLikey = entityLikey;
	}

	public String getCurrencyLikey() {
		return currencyLikey;
	}

	public void setCurrencyLikey(String currencyLikey) {
		this.currencyLikey = currencyLikey;
	}

	public Integer getTimeHierarchy() {
		return timeHierarchy;
	}

	public void setTimeHierarchy(Integer timeHierarchy) {
		this.timeHierarchy = timeHierarchy;
	}

	public Integer getTimeHierarchyLevel() {
		return timeHierarchyLevel;
	}

	public void setTimeHierarchyLevel(Integer timeHierarchyLevel) {
		this.timeHierarchyLevel = timeHierarchyLevel;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}
}

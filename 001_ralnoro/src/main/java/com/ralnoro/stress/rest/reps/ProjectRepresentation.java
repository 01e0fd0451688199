/*
 * Carries a project's REST view: the base name-item fields plus an as-of date, process keys,
 * notification type, iteration number and sheet categories, all set through plain accessors. Links
 * are held in a private Links object kept out of the JSON, and getLinks supplies a default self
 * link the first time it finds that object empty.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProjectRepresentation extends NameItem implements Serializable{

	private static final long serialVersionUID = 2045873096232838973L;

	public final static String PROJECT_MEDIA_TYPE = "application/vnd.sas.stress.rest.project";
	public final static String PROJECT_SHEET_MEDIA_TYPE	= "application/vnd.sas.stress.rest.sheet";

	private Date asOfDate;
	private Date processStartDate;
	private int processNotificationType;
	private int processKey;
	private int processDefnKey;
	private int currentIterationNum;
	private List<SheetCategoryRep> sheetCategories;
	/**
	 * Never null: it is initialised here, and the constructor puts an empty Links in its place
	 * when none is passed, so getLinks can call size() without a check.
	 */
	@JsonIgnore
	private Links plinks = new Links();
	
	public ProjectRepresentation(){}
	
	public ProjectRepresentation(int id, String name, String description, String createUsrName, String modifiedBy, Timestamp created, Timestamp modified, Links links, Date asOfDate) {
		super(id, name, description, createUsrName, modifiedBy, created, modified);
		this.asOfDate = asOfDate;
		plinks = links!=null ? links : new Links();
	}

	public Date getAsOfDate() {
		return asOfDate;
	}

	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public List<SheetCategoryRep> getSheetCategories() {
		return sheetCategories;
	}

	public void setSheetCategories(List<SheetCategoryRep> sheetCategories) {
		this.sheetCategories = sheetCategories;
	}
	
	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}
	
	/**
	 * Jackson names this property from the getter, processDefinitionKey, not from the field.
	 */
	public int getProcessDefinitionKey() {
		return processDefnKey;
	}

	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefnKey = processDefinitionKey;
	}
	
	public Date getProcessStartDate() {
		return processStartDate;
	}

	public void setProcessStartDate(Date processStartDate) {
		this.processStartDate = processStartDate;
	}
	
	public int getProcessNotificationType() {
		return processNotificationType;
	}

	public void setProcessNotificationType(int processNotificationType) {
		this.processNotificationType = processNotificationType;
	}
	
	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	/**
	 * Builds the self link lazily and stores it, so later calls return the same list; for id 42 it
	 * points to /SASStressTestingWorkbench/rest/projects/42. If any link was added first, through
	 * the constructor or getPlinks, no self link is added.
	 */
	public List<Link> getLinks() {
		if (plinks.size() == 0)
		{
			Link self = new Link("GET", "self", "/SASStressTestingWorkbench/rest/projects/" + getId());
			self.setType(ProjectRepresentation.PROJECT_MEDIA_TYPE);
			plinks.add(self);
		}		
		return plinks.getLinks();
	}
	
	public Links getPlinks()
	{
		return this.plinks;		
	}
}

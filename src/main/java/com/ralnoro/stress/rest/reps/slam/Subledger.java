package com.ralnoro.stress.rest.reps.slam;

import com.ralnoro.stress.config.bean.Hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A subledger: the mapping of accounting events to general ledger postings,
 * as loaded from the sheets of a subledger workbook.  Its summary attributes
 * come from the BASE_SETUP sheet, the hierarchies name the chart of accounts,
 * the events and the entities, and each collection holds the rows of one
 * sheet.  The whole object is stored as JSON.
 */
@JsonSerialize
public class Subledger extends SubledgerSummary {

	private static final long serialVersionUID = -2315962744860937482L;

	/**
	 * Posting account keys are line item keys of this hierarchy. Rule entity keys belong to the
	 * entity hierarchy, and event type codes are members of the event hierarchy.
	 */
	private Hierarchy accountingHierarchy;
	private Hierarchy eventHierarchy;
	private Hierarchy entityHierarchy;
	/**
	 * None of these collections may be set to null, because toString calls size on each and
	 * getGeneralProperty iterates generalProperties.
	 */
	private Collection<GeneralProperty> generalProperties = new ArrayList<GeneralProperty>();
	private Collection<EnrichmentProperty> enrichmentVariables = new ArrayList<EnrichmentProperty>();
	private Collection<EventSource> eventSources = new ArrayList<EventSource>();
	private List<EventMapping> eventMappings = new ArrayList<EventMapping>();
	private Collection<PostingGroup> postingGroups = new ArrayList<PostingGroup>();
	private Collection<PostingTriggerRule> postingTriggerRules = new ArrayList<PostingTriggerRule>();
	private Collection<CommentRule> commentRules = new ArrayList<CommentRule>();

	public Subledger() {
	}

	public Hierarchy getAccountingHierarchy() {
		return accountingHierarchy;
	}

	public void setAccountingHierarchy(Hierarchy accountingHierarchy) {
		this.accountingHierarchy = accountingHierarchy;
	}

	public Hierarchy getEventHierarchy() {
		return eventHierarchy;
	}

	public void setEventHierarchy(Hierarchy eventHierarchy) {
		this.eventHierarchy = eventHierarchy;
	}

	public Hierarchy getEntityHierarchy() {
		return entityHierarchy;
	}

	public void setEntityHierarchy(Hierarchy entityHierarchy) {
		this.entityHierarchy = entityHierarchy;
	}

	public Collection<GeneralProperty> getGeneralProperties() {
		return generalProperties;
	}

	public void setGeneralProperties(Collection<GeneralProperty> generalProperties) {
		this.generalProperties = generalProperties;
	}

	/**
	 * Returns the value of the general property with the specified name, or
	 * null if there is none.  Names are compared ignoring case and
	 * surrounding spaces; of several properties with one name the first counts.
	 */
	public String getGeneralProperty(String propertyName) {
		for (GeneralProperty property : generalProperties) {
			String name = property.getPropertyName();

			// Only the stored name is trimmed, so the argument must already be trimmed: "
			// EVENT_CCVS" finds nothing, while a stored " event_ccvs " matches "EVENT_CCVS". A
			// null argument matches no property.
			if (name != null && name.trim().equalsIgnoreCase(propertyName)) {
				return property.getPropertyValue();
			}
		}
		return null;
	}

	public Collection<EnrichmentProperty> getEnrichmentVariables() {
		return enrichmentVariables;
	}

	public void setEnrichmentVariables(Collection<EnrichmentProperty> enrichmentVariables) {
		this.enrichmentVariables = enrichmentVariables;
	}

	public Collection<EventSource> getEventSources() {
		return eventSources;
	}

	public void setEventSources(Collection<EventSource> eventSources) {
		this.eventSources = eventSources;
	}

	/**
	 * The mappings are kept in a list, so that they can be sorted.
	 */
	public Collection<EventMapping> getEventMappings() {
		// Returns the list itself, so changes made through it change this subledger.
		return eventMappings;
	}

	public void setEventMappings(Collection<EventMapping> eventMappings) {
		// Copied into a new ArrayList, so whatever collection is passed, even a set or an
		// unmodifiable view, the field stays a list that can be sorted. A null argument throws
		// NullPointerException.
		this.eventMappings = new ArrayList<EventMapping>(eventMappings);
	}

	public Collection<PostingGroup> getPostingGroups() {
		return postingGroups;
	}

	public void setPostingGroups(Collection<PostingGroup> postingGroups) {
		// Copied as well, so later changes to the caller's collection do not reach this subledger.
		// The other setters keep the collection they are given.
		this.postingGroups = new ArrayList<PostingGroup>(postingGroups);
	}

	public Collection<PostingTriggerRule> getPostingTriggerRules() {
		return postingTriggerRules;
	}

	public void setPostingTriggerRules(Collection<PostingTriggerRule> postingTriggerRules) {
		this.postingTriggerRules = postingTriggerRules;
	}

	public Collection<CommentRule> getCommentRules() {
		return commentRules;
	}

	public void setCommentRules(Collection<CommentRule> commentRules) {
		this.commentRules = commentRules;
	}

	/**
	 * Names the subledger and counts the rows of each of its sheets.
	 */
	@Override
	public String toString() {
		return "Subledger[domain=" + getSlamDomainId() + ", id=" + getId()
				+ ", name=" + getName() + ", version=" + getVersion()
				+ ", generalProperties=" + generalProperties.size()
				+ ", enrichmentVariables=" + enrichmentVariables.size()
				+ ", eventSources=" + eventSources.size()
				+ ", eventMappings=" + eventMappings.size()
				+ ", postingGroups=" + postingGroups.size()
				+ ", postingTriggerRules=" + postingTriggerRules.size()
				+ ", commentRules=" + commentRules.size() + "]";
	}
}

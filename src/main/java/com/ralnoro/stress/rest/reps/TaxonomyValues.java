/*
 * Holds, for each field of a taxonomy package, the TaxonomyValue choices a project offers, as a
 * Jackson bean with one getter and setter per list. Callers fill a list either by adding to the
 * live list its getter returns or by swapping in a whole list through its setter.
 */
package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The values a project offers for each field of a taxonomy package. Every list starts empty, so a
 * field whose values could not be found reads as an empty list rather than null.
 */
@JsonSerialize
public class TaxonomyValues implements Serializable {

	private static final long serialVersionUID = 5524530815180315540L;

	/**
	 * Each getter returns this ArrayList itself, so callers can append to it in place; each setter
	 * stores the list it is given, so passing null makes that getter return null.
	 */
	private List<TaxonomyValue> entityHierarchies = new ArrayList<TaxonomyValue>();
	private List<TaxonomyValue> legalEntityIds = new ArrayList<TaxonomyValue>();
	private List<TaxonomyValue> currencies = new ArrayList<TaxonomyValue>();
	private List<TaxonomyValue> jurisdictions = new ArrayList<TaxonomyValue>();
	/**
	 * Entries in modules point back to an entry here through their ownerCode, which holds the
	 * taxonomy's code.
	 */
	private List<TaxonomyValue> taxonomies = new ArrayList<TaxonomyValue>();
	private List<TaxonomyValue> modules = new ArrayList<TaxonomyValue>();
	/**
	 * Hierarchy entries are the ones that carry a version and a key.
	 */
	private List<TaxonomyValue> timeHierarchies = new ArrayList<TaxonomyValue>();
	private List<TaxonomyValue> timeIds = new ArrayList<TaxonomyValue>();

	public List<TaxonomyValue> getEntityHierarchies() {
		return entityHierarchies;
	}

	public void setEntityHierarchies(List<TaxonomyValue> entityHierarchies) {
		this.entityHierarchies = entityHierarchies;
	}

	public List<TaxonomyValue> getLegalEntityIds() {
		return legalEntityIds;
	}

	public void setLegalEntityIds(List<TaxonomyValue> legalEntityIds) {
		this.legalEntityIds = legalEntityIds;
	}

	public List<TaxonomyValue> getCurrencies() {
		return currencies;
	}

	public void setCurrencies(List<TaxonomyValue> currencies) {
		this.currencies = currencies;
	}

	public List<TaxonomyValue> getJurisdictions() {
		return jurisdictions;
	}

	public void setJurisdictions(List<TaxonomyValue> jurisdictions) {
		this.jurisdictions = jurisdictions;
	}

	public List<TaxonomyValue> getTaxonomies() {
		return taxonomies;
	}

	public void setTaxonomies(List<TaxonomyValue> taxonomies) {
		this.taxonomies = taxonomies;
	}

	public List<TaxonomyValue> getModules() {
		return modules;
	}

	public void setModules(List<TaxonomyValue> modules) {
		this.modules = modules;
	}

	public List<TaxonomyValue> getTimeHierarchies() {
		return timeHierarchies;
	}

	public void setTimeHierarchies(List<TaxonomyValue> timeHierarchies) {
		this.timeHierarchies = timeHierarchies;
	}

	public List<TaxonomyValue> getTimeIds() {
		return timeIds;
	}

	/**
	 * Like every setter here, this replaces the list rather than merging, so values added earlier
	 * to the old list are no longer held.
	 */
	public void setTimeIds(List<TaxonomyValue> timeIds) {
		this.timeIds = timeIds;
	}
}

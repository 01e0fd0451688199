/*
 * Represents a subledger-mapping domain for JSON exchange: its identity and audit fields plus the
 * summaries of its subledgers. The constructor sets every field except the subledger list, which
 * starts empty and grows through add. The two timestamps are exposed under JSON names that differ
 * from their fields and setters.
 */
package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A subledger-mapping (SLAM) domain: a named group of subledgers, listed here
 * by their summaries.
 */
@JsonSerialize
public class SlamDomain implements Serializable {

	private static final long serialVersionUID = -4470190542587193376L;

	private int id;
	private String name;
	private String description;
	private String createdByUser;
	private String updatedByUser;
	private Timestamp createdTimestamp;
	private Timestamp updatedTimestamp;
	/**
	 * Starts empty so that add works on a newly built domain; setSubledgers replaces the list
	 * outright.
	 */
	private List<SubledgerSummary> subledgers = new ArrayList<SubledgerSummary>();

	public SlamDomain() {
	}

	/**
	 * Leaves subledgers at its empty default; summaries are attached afterwards, one at a time,
	 * with add.
	 */
	public SlamDomain(int id, String name, String description, String createdByUser, String updatedByUser
					, Timestamp createdTimestamp, Timestamp updatedTimestamp) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.createdByUser = createdByUser;
		this.updatedByUser = updatedByUser;
		this.createdTimestamp = createdTimestamp;
		this.updatedTimestamp = updatedTimestamp;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public String getUpdatedByUser() {
		return updatedByUser;
	}

	public void setUpdatedByUser(String updatedByUser) {
		this.updatedByUser = updatedByUser;
	}

	/**
	 * The getter's name gives the JSON property createdTime; without the matching name on the
	 * setter, Jackson would treat setCreatedTimestamp as a separate createdTimestamp property on
	 * input.
	 */
	public Timestamp getCreatedTime() {
		return createdTimestamp;
	}

	/**
	 * Read and written in JSON as {@code createdTime}.
	 */
	@JsonProperty("createdTime")
	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Same naming pair as createdTime, applied to the last-update time.
	 */
	public Timestamp getUpdatedTime() {
		return updatedTimestamp;
	}

	/**
	 * Read and written in JSON as {@code updatedTime}.
	 */
	@JsonProperty("updatedTime")
	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

	public List<SubledgerSummary> getSubledgers() {
		return subledgers;
	}

	/**
	 * Stores the given list itself; add appends to that same list, so it must be modifiable and
	 * not null.
	 */
	public void setSubledgers(List<SubledgerSummary> subledgers) {
		this.subledgers = subledgers;
	}

	/**
	 * Adds a subledger summary to this domain.
	 */
	public void add(SubledgerSummary subledger) {
		// There is no duplicate check, so adding the same summary twice lists it twice.
		this.subledgers.add(subledger);
	}
}

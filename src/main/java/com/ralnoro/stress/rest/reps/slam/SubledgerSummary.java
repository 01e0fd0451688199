/*
 * Carries the identity, name, description, version and audit users and times of one subledger of a
 * SLAM domain, as a serializable bean that Jackson reads and writes through its getters and
 * setters. The two timestamps differ: their getters are named getCreatedTime and getUpdatedTime
 * rather than after the fields, and the setters carry matching JSON names, so one property name is
 * used in both directions.
 */
package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The identifying and audit attributes of a subledger within a SLAM domain,
 * without its mapping content.
 */
@JsonSerialize
public class SubledgerSummary implements Serializable {

	/**
	 * Keep this value fixed so that serialized instances stay readable after changes to the class.
	 */
	private static final long serialVersionUID = 3182574063316401275L;

	/**
	 * The owning domain and the subledger's own ID are ints, so an instance built with the empty
	 * constructor and not yet filled in reports 0 for both.
	 */
	private int slamDomainId;
	private int id;
	private String name;
	private String description;
	private String version;
	private String createdByUser;
	private String updatedByUser;
	private Timestamp createdTimestamp;
	private Timestamp updatedTimestamp;

	/**
	 * Jackson needs this empty constructor to build an instance before it calls the setters.
	 */
	public SubledgerSummary() {
	}

	/**
	 * The version comes last, after the timestamps, unlike the order of the fields, so callers
	 * must pass the arguments in this order.
	 */
	public SubledgerSummary(int slamDomainId, int id, String name, String description
							, String createdByUser, String updatedByUser
							, Timestamp createdTimestamp, Timestamp updatedTimestamp, String version) {
		this.slamDomainId = slamDomainId;
		this.id = id;
		this.name = name;
		this.description = description;
		this.createdByUser = createdByUser;
		this.updatedByUser = updatedByUser;
		this.createdTimestamp = createdTimestamp;
		this.updatedTimestamp = updatedTimestamp;
		this.version = version;
	}

	public int getSlamDomainId() {
		return slamDomainId;
	}

	public void setSlamDomainId(int slamDomainId) {
		this.slamDomainId = slamDomainId;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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
	 * This getter's name gives the JSON name createdTime on output, which matches the name the
	 * setter reads.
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
	 * This getter gives the JSON name updatedTime on output, matching the setter.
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
}

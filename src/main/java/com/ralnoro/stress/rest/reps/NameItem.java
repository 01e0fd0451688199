package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base of the named, audited objects: a key, a name and description, who created and last updated
 * the object and when, and the object type that tells which table holds it.
 * <p>
 * The key and the id are one value, so getKey/setKey and getId/setId read and write the same
 * field. The created and updated times are likewise reachable as both ...Time and ...Timestamp;
 * only the ...Timestamp forms go out in JSON.
 */
@JsonSerialize
public class NameItem implements Serializable {

	/**
	 * Changing this makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = -3019412667370561024L;

	/**
	 * Ignored in JSON and without a setter, so only a constructor sets it. An object read from
	 * JSON has it null unless its subclass constructor passes a type.
	 */
	@JsonIgnore
	private ObjectType objectType;
	private int id;
	private String name;
	private String description;
	private String createdByUser;
	private String updatedByUser;
	private Timestamp createdTimestamp;
	private Timestamp updatedTimestamp;
	/**
	 * True as well for objects read from JSON that omit the flag.
	 */
	private boolean editable = true;

	/**
	 * Leaves objectType null.
	 */
	public NameItem() {
	}

	public NameItem(ObjectType objectType) {
		this.objectType = objectType;
	}

	public NameItem(ObjectType objectType, int id, String name) {
		this.objectType = objectType;
		this.id = id;
		this.name = name;
	}

	/**
	 * Leaves objectType null.
	 */
	public NameItem(int id, String name, String description, String createdByUser, String updatedByUser, Timestamp createdTimestamp, Timestamp updatedTimestamp) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.createdByUser = createdByUser;
		this.updatedByUser = updatedByUser;
		this.createdTimestamp = createdTimestamp;
		this.updatedTimestamp = updatedTimestamp;
	}

	/**
	 * The kind of object, used where objects of several kinds are stored by type code (owners,
	 * workgroups); null for plain representations.
	 */
	@JsonIgnore
	public ObjectType getObjectType() {
		return objectType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getKey() {
		return id;
	}

	/**
	 * Writes the same field as setId; both id and key go out in JSON.
	 */
	public void setKey(int key) {
		this.id = key;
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

	public Timestamp getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public Timestamp getUpdatedTimestamp() {
		return updatedTimestamp;
	}

	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

	@JsonIgnore
	public Timestamp getCreatedTime() {
		// Reads through the getter, so a subclass override of getCreatedTimestamp applies to both
		// forms.
		return getCreatedTimestamp();
	}

	@JsonIgnore
	public void setCreatedTime(Timestamp createdTime) {
		// Writes through the setter, for the same reason as setUpdatedTime.
		setCreatedTimestamp(createdTime);
	}

	@JsonIgnore
	public Timestamp getUpdatedTime() {
		return getUpdatedTimestamp();
	}

	/**
	 * Goes through setUpdatedTimestamp, so a subclass that overrides that setter sees both forms.
	 */
	@JsonIgnore
	public void setUpdatedTime(Timestamp updatedTime) {
		setUpdatedTimestamp(updatedTime);
	}

	/**
	 * Whether the current user may change the object; true unless set otherwise.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}

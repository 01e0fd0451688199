package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One run of a model group in a project: its state, who ran it and when, the assumptions it
 * overrode, the errors it reported and the files it wrote to its output folder.
 * <p>
 * The run key and the id are one value.
 */
@JsonSerialize
public class ModelGroupRun implements Serializable {

	/**
	 * Changing this makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 3337000264269569102L;

	/**
	 * State of a run, stored by name. Completed, Error and TerminatedByShutdown are final; a run
	 * still ReadyToRun or Running when the server stops is marked TerminatedByShutdown at the
	 * next start.
	 */
	public enum Status {
		/**
		 * Stored by name, so renaming a constant leaves rows written under the old name without a
		 * match.
		 */
		ReadyToRun,
		Running,
		Completed,
		Error,
		TerminatedByShutdown
	}

	/**
	 * Kind of a file a run wrote.
	 */
	public enum OutputFileType {
		/**
		 * The only kind; JSON carries it by name.
		 */
		SasLog
	}

	/**
	 * A file a run wrote: its kind, its name and its path on the server.
	 */
	@JsonSerialize
	public static class OutputFile implements Serializable {

		private static final long serialVersionUID = 8139442858960616493L;

		private OutputFileType fileType;
		private String filename;
		private String path;

		public OutputFile() {
		}

		/**
		 * All three fields are stored as given; the path is not checked against outputDir.
		 */
		public OutputFile(OutputFileType fileType, String filename, String path) {
			this.fileType = fileType;
			this.filename = filename;
			this.path = path;
		}

		public OutputFileType getFileType() {
			return fileType;
		}

		public void setFileType(OutputFileType fileType) {
			this.fileType = fileType;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}

	private int id;
	/**
	 * Plain ints, so unset keys read 0.
	 */
	private int modelGroupId;
	private int projectId;
	private String name;
	private String description;
	/**
	 * Null until set; a new run is not ReadyToRun by default.
	 */
	private Status status;
	private Timestamp created;
	private Timestamp updated;
	private Timestamp started;
	private Timestamp ended;
	private String runByUserId;
	private String runByUserName;
	/**
	 * A java.util.Date, unlike the Timestamp fields around it.
	 */
	private Date asOfDate;
	/**
	 * Starts empty rather than null; setErrors can still put null back.
	 */
	private List<String> errors = new ArrayList<String>();
	private String outputDir;
	/**
	 * Starts empty rather than null.
	 */
	private List<OutputFile> outputFiles = new ArrayList<OutputFile>();
	/**
	 * Only the assumptions this run overrode, not the group's full list.
	 */
	private List<ModelGroup.BusinessAssumption> overriddenParameters = new ArrayList<ModelGroup.BusinessAssumption>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Ignored in JSON, so unlike ModelGroup only "id" goes out for the run key.
	 */
	@JsonIgnore
	public int getRunKey() {
		return id;
	}

	@JsonIgnore
	public void setRunKey(int runKey) {
		this.id = runKey;
	}

	/**
	 * The object type the run row is stored under.
	 */
	@JsonIgnore
	public ObjectType getObjectType() {
		// A constant, not a field: every run reports ModelGroupRun, and nothing can set another
		// type.
		return ObjectType.ModelGroupRun;
	}

	public int getModelGroupId() {
		return modelGroupId;
	}

	public void setModelGroupId(int modelGroupId) {
		this.modelGroupId = modelGroupId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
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

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public Timestamp getStarted() {
		return started;
	}

	public void setStarted(Timestamp started) {
		this.started = started;
	}

	public Timestamp getEnded() {
		return ended;
	}

	public void setEnded(Timestamp ended) {
		this.ended = ended;
	}

	public String getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(String runByUserId) {
		this.runByUserId = runByUserId;
	}

	public String getRunByUserName() {
		return runByUserName;
	}

	public void setRunByUserName(String runByUserName) {
		this.runByUserName = runByUserName;
	}

	/**
	 * The project's as-of date at the time of the run.
	 */
	public Date getAsOfDate() {
		return asOfDate;
	}

	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	/**
	 * The error lines the run reported; empty when it reported none.
	 */
	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	/**
	 * The server folder the run writes its files to.
	 */
	public String getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public List<OutputFile> getOutputFiles() {
		return outputFiles;
	}

	public void setOutputFiles(List<OutputFile> outputFiles) {
		this.outputFiles = outputFiles;
	}

	public List<ModelGroup.BusinessAssumption> getOverriddenParameters() {
		return overriddenParameters;
	}

	public void setOverriddenParameters(List<ModelGroup.BusinessAssumption> overriddenParameters) {
		this.overriddenParameters = overriddenParameters;
	}
}

package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * JSON view of a file on the server; unknown properties are ignored on input.
 */
@JsonSerialize
@JsonPropertyOrder({"id", "name", "size", "timestamp", "timestampString"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerFile implements Serializable {

	private static final long serialVersionUID = -8232279993237119456L;
	
	public static final String SERVER_FILE_MEDIA_TYPE = "application/vnd.sas.stress.rest.server.file";	
	private String		fileId = null;
	private String		fileName = null;
	private Timestamp	updated_dttm = null;
	// -1 marks a size that has not been set.
	private long			size = -1;
	
	public ServerFile() {
	}
	
	public ServerFile(String fileId, String fileName, Timestamp updated_dttm, long size) {
		this.fileId = fileId;
		this.fileName = fileName;
		this.updated_dttm = updated_dttm;
		this.size = size;
	}
	
	/**
	 * @return the fileId
	 */
	@JsonProperty("id")
	public String getId() {
		return fileId;
	}

	/**
	 * @param fileId the fileId to set
	 */
	public void setId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return the fileName
	 */
	@JsonProperty("name")
	public String getName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the updated_dttm
	 */
	@JsonProperty("timestamp")
	public Timestamp getUpdated_dttm() {
		return updated_dttm;
	}

	/**
	 * @param updated_dttm the updated_dttm to set
	 */
	public void setUpdated_dttm(Timestamp updated_dttm) {
		this.updated_dttm = updated_dttm;
	}

	/**
	 * @return the updated_dttm as a header timestamp string, or null if not set
	 */
	@JsonProperty("timestampString")
	public String getTimestampString() {
		String str = null;
		if (updated_dttm != null) {
			// The fully qualified name is needed because java.sql.Timestamp is imported under the
			// same simple name.
			str = com.ralnoro.commons.rest.util.Timestamp.headerTimestamp(updated_dttm.getTime());
		}
		return str;
	}

	/**
	 * @return the size
	 */
	@JsonProperty("size")
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "ServerFile [fileId=" + fileId + ", fileName=" + fileName + ", updated_dttm=" + updated_dttm
				+ ", size=" + size + ", getTimestampString()=" + getTimestampString() + "]";
	}
}

package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;

/**
 * A document attached to a task of a project's process or to a report run: its name and
 * description, where the document is stored, and who added and changed it when. The attachment
 * key is the item's id.
 */
public class Attachment extends NameItem implements Serializable {

	private static final long serialVersionUID = -4919370380776431447L;

	private String path;
	private int currentIterationNum;

	public Attachment() {
		super(ObjectType.Attachment);
	}

	public int getAttachmentKey() {
		return getId();
	}

	public void setAttachmentKey(int attachmentKey) {
		setId(attachmentKey);
	}

	/**
	 * @return where the document is stored, relative to the attachments directory
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the current iteration of the attachment's project
	 */
	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}
}

package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * A directory of the code-execution server, named by its location relative to the workbench's
 * server directories, such as "public/Mortgage".
 */
public class ServerDir implements Serializable {

	private static final long serialVersionUID = 6683040419541787049L;

	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}

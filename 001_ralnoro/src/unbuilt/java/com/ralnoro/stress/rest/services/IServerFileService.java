package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Interface for features related to server files
 */
public interface IServerFileService {


	/**
	 * Retrieves the list of server side file
	 * @return list of files
	 */
	public List<ServerFile> listFiles();
	
	/**
	 * Retrieves the server file contents
	 * @param fileName - name of the server file
	 * @return server file contents
	 */
	public ServerFile getFile(String fileName);

	/**
	 * Retrieves a handle to a local copy of the remote file.
	 * @param fileName - name of the file to retrieve
	 * @return a handle to the local copy of the remote file
	 */
	public File getLocalCopy(String fileName) throws FileNotFoundException;

	
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.util.List;

/**
 * Service for files in the server locations identified by AppSettings.AppDir. All methods declare
 * Exception for lookup and access failures.
 */
public interface IServerFileService {



	/**
	 * List server files for given location identifier.
	 *
	 * @param appDir
	 *            - app location used to identify path.
	 *
	 * @return list of ServerFile objects with only basic fields populated.
	 */
	public List<ServerFile> listFiles(AppSettings.AppDir appDir) throws Exception;


	/**
	 * Returns file information for matching file name.
	 *
	 * @param filename
	 * @param appDir
	 *            - app location used to identify path.
	 *
	 * @return ServerFile object containing server-side file information.
	 */
	public ServerFile getFile(String filename, AppSettings.AppDir appDir) throws Exception;

	/**
	 * Returns a local File for the given remote path under the given application location. Callers
	 * receive a File and not a stream.
	 */
	public File getLocalCopy(String remotePath, AppSettings.AppDir appDir) throws Exception;


}

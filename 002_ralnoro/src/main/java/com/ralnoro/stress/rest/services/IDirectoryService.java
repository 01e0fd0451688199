package com.ralnoro.stress.rest.services;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.List;

/**
 * Service that resolves and lists directories under application locations. All methods declare
 * Exception, so callers must handle path and lookup failures.
 */
public interface IDirectoryService {

	/**
	 * Returns subdirectory of location based on app context. Optional nested
	 * subdirectories can be specified after the app directory.
	 *
	 * @return String path to subdirectory.
	 *
	 * @throws Exception
	 */
	public String getSubDirPath(String appDir, String... subDirs) throws Exception;
	/**
	 * Returns actual physical subdirectories in given dir.
	 * 
	 * @param dirPath
	 *
	 * @return
	 *
	 * @throws Exception
	 */

	public List<SASFile> getSubDirs(String dirPath) throws Exception;

	/**
	 * List of subdirectory names that have been sorted from the virtual and
	 * physical directories based on requested sort type.
	 * 
	 * @param subDir
	 * 
	 * @return list of sorted subdirectory names (e.g., TDS Sheet 1)
	 * 
	 * @throws Exception
	 */
	public List<String> getSortedSubDirNames(String subDir) throws Exception;

	/**
	 * 
	 * @param dirPath
	 * @return
	 * @throws Exception
	 */
	public boolean exists(String dirPath) throws Exception;
}

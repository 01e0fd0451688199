package com.ralnoro.stress.rest.services;

/**
 * Names shared with the code that archives and restores projects.
 */
public class ArchiveService {

	/**
	 * Session attribute that, set to Boolean.TRUE while an archive is restored, keeps data table
	 * code from running DDL statements such as creating indexes and constraints.
	 */
	public static final String SESSION_ATTR_DO_NOT_EXECUTE_DDL_STATEMENTS_DURING_ARCHIVE = "stress.archive.do.not.execute.ddl";
}

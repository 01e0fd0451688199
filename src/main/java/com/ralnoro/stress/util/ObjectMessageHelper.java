package com.ralnoro.stress.util;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stores messages about an object, such as the errors met while building a package or
 * validating a sheet, in the object_message table, where the object's views show them.
 */
public class ObjectMessageHelper {

	/** The size of the message column; longer messages are cut to it. */
	private static final int MAX_MESSAGE_LENGTH = 4000;

	private ObjectMessageHelper() {
	}

	/**
	 * Stores one message for each distinct message in the exception and its causes, or the
	 * exception's description when none of them has a message.
	 *
	 * @param prefix put before each message followed by ": ", such as the report part the error
	 *            is about; null for none
	 */
	public static void addMessages(Exception e, String prefix, JdbcTemplate jdbcTemplate, int objectKey, ObjectType type) {
		addMessages(e, prefix, jdbcTemplate, objectKey, type, null);
	}

	/**
	 * As addMessages without a log, and also logs each stored message as an error.
	 */
	public static void addMessages(Exception e, String prefix, JdbcTemplate jdbcTemplate, int objectKey, ObjectType type, Log log) {
		// Drops messages repeated along the cause chain and keeps them in order, outermost first.
		Set<String> msgs = new LinkedHashSet<String>();
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && !msg.isEmpty()) {
				msgs.add(msg);
			}
		}
		if (msgs.isEmpty()) {
			// toString holds at least the class name, so at least one message is always stored.
			msgs.add(e.toString());
		}
		for (String msg : msgs) {
			// The prefix counts toward the cut to the column size.
			addMessage(prefix != null ? prefix + ": " + msg : msg, jdbcTemplate, objectKey, type, log);
		}
	}

	/**
	 * Stores one message, cut to the column size, and logs it as an error when a log is given.
	 */
	public static void addMessage(String msg, JdbcTemplate jdbcTemplate, int objectKey, ObjectType type, Log log) {
		// Counts UTF-16 chars: a message of 4500 chars keeps its first 4000. A null msg throws
		// NullPointerException.
		if (msg.length() > MAX_MESSAGE_LENGTH) {
			msg = msg.substring(0, MAX_MESSAGE_LENGTH);
		}
		// created_dttm is set from the database clock, not the server's.
		jdbcTemplate.update("insert into object_message (object_sk, object_cd, message_txt, created_dttm) values (?, ?, ?, CURRENT_TIMESTAMP)",
				objectKey, type.getCode(), msg);
		if (log != null) {
			// Logged after the insert, so an insert that fails logs nothing here.
			log.error(msg);
		}
	}
}

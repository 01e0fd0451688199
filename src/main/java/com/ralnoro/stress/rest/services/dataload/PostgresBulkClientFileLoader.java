/*
 * Loads each batch through a client-side CSV file and PostgreSQL COPY. startBatch opens a writer
 * on one temporary file kept for the loader's life, addToBatch writes one quoted CSV line per data
 * point in columns() order, and writeBatch closes the writer, copies the file into a temporary
 * table shaped like the target, runs the superclass's retire statement from it, inserts its rows
 * and drops it. cleanupResources closes any open writer and deletes the file.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes each batch of data points to a CSV file on this (the client) side, then loads the file
 * into PostgreSQL with the driver's COPY support: into a temporary table first, from which the
 * rows are inserted as the current ones.
 */
public class PostgresBulkClientFileLoader extends DataLoader {

	private File file;
	private BufferedWriter writer;

	public PostgresBulkClientFileLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
		super(jdbcTemplate, projectId);
	}

	@Override
	public String getLoadMethod() {
		return "PostgresBulkClientFile";
	}

	@Override
	protected void startBatch() throws IOException {
		// A writer left open by an earlier batch that never reached writeBatch is closed before
		// the file is reopened.
		closeWriter();
		// The file is created once and reused, so cleanupResources has just one file to delete.
		if (file == null) {
			file = File.createTempFile("rfw_dataload_", ".csv");
		}
		// Files.newOutputStream truncates an existing file by default, so each batch starts from
		// an empty file.
		writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	protected void addToBatch(DataPointValue dpv) throws IOException {
		boolean first = true;
		for (Object value : values(dpv)) {
			if (!first) {
				writer.write(',');
			}
			first = false;
			// An empty unquoted field is NULL to COPY; every value is quoted, so "" stays text.
			if (value != null) {
				String text = value instanceof Timestamp ? value.toString() : String.valueOf(value);
				writer.write('"');
				// Doubling inner quotes is CSV's escape: a value a"b is written as "a""b".
				writer.write(text.replace("\"", "\"\""));
				writer.write('"');
			}
		}
		writer.write('\n');
	}

	@Override
	protected void writeBatch() throws IOException {
		// Closing flushes the buffered text, so COPY reads the whole batch.
		writer.close();
		final String stage = "stage_" + tableName;
		final String columns = columns();
		jdbcTemplate.execute(new ConnectionCallback<Void>() {
			@Override
			public Void doInConnection(Connection con) throws SQLException {
				try (Statement stmt = con.createStatement()) {
					// The false condition copies the target's column types but no rows; a
					// temporary table is seen only on its own connection, so every step runs in
					// this one callback.
					stmt.execute("create temporary table " + stage + " as select " + columns + " from " + tableName + " where false");
					try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
						CopyManager copyManager = con.unwrap(PGConnection.class).getCopyAPI();
						copyManager.copyIn("copy " + stage + " (" + columns + ") from stdin with (format csv)", reader);
					} catch (IOException e) {
						// Wrapped because doInConnection may throw only SQLException.
						throw new SQLException("Could not read " + file, e);
					}
					stmt.execute(retireSql(stage + " s"));
					stmt.execute("insert into " + tableName + " (" + columns + ") select " + columns + " from " + stage);
					stmt.execute("drop table " + stage);
				}
				return null;
			}
		});
	}

	@Override
	public void cleanupResources() {
		try {
			// A failed close is ignored, since the file is deleted next.
			closeWriter();
		} catch (IOException e) {
			// nothing more to write
		}
		if (file != null) {
			file.delete();
		}
	}

	private void closeWriter() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}

/*
 * Builds a report map in memory with two scenario maps, one column map for each, and a single row
 * map, then walks it with ReportMapIterator to see which cells it yields. The record helper ties a
 * source key and a target key to a sheet through setSourceId.
 */
package com.ralnoro.risk.output.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.ReportMapScenario;

import java.util.Arrays;

import org.junit.Test;

/** The cells that a report map lists, pair by pair. */
public class ReportMapIteratorTest {

	@Test
	public void aScenarioWithoutRowsOfItsOwnIsPassedOver() {
		ReportMap map = new ReportMap();
		// Income is listed first, but only Balance has a row map, so the first and only cell must
		// come from Balance with column A.
		map.setScenarioMaps(Arrays.asList(new ReportMapScenario(0, "Income", "Report"), new ReportMapScenario(0, "Balance", "Report")));
		map.setColumnMaps(Arrays.asList(record("Income", "Y2025Q2", "B"), record("Balance", "Y2025Q2", "A")));
		map.setRowMaps(Arrays.asList(record("Balance", "LOANS", "1")));

		ReportMapIterator cells = new ReportMapIterator(map);
		Tuple[] cell = cells.next();
		assertEquals("Balance", cell[0].getTuple(0));
		assertEquals("A", cell[1].getTuple(1));
		assertFalse(cells.hasNext());
	}

	private static ReportMapRecord record(String sheet, String sourceKey, String targetKey) {
		ReportMapRecord record = new ReportMapRecord(sourceKey, targetKey);
		record.setSourceId(sheet);
		return record;
	}
}

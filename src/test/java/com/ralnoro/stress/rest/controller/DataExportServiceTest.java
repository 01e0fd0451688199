/*
 * Checks the data export and sheet history services by calling their beans directly rather than
 * through HTTP. Each test loads numeric data points with the load helper, then either exports the
 * sheet to an .xlsx file in exportedDataDir and reads it back with POI, or reads the sheet history
 * through the sheet and config services. The export test also finds the DataExport event whose
 * detail names the written file and checks its data point count. Before each test a new
 * SheetProject is built and a session is signed in, and after each test the session is signed out.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataExportService;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IEventService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.rest.services.event.DataExportEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data export job through its bean, on the sheet project of the sheet tests (beside which it
 * stands), whose LOANS and CASH are the children of TOTAL.
 */
public class DataExportServiceTest extends RestTestSupport {

	@Autowired
	private IDataExportService dataExportService;

	@Autowired
	private IDataLoadService dataLoadService;

	@Autowired
	private IEventService eventService;

	@Autowired
	private ISheetService sheetService;

	@Autowired
	private IConfigService configService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Value("${exported.data.dir}")
	private String exportedDataDir;

	private SheetProject p;

	@Before
	public void setUp() throws Exception {
		p = new SheetProject(jdbcTemplate, mvc);
		// The services called in these tests run under the session signed in here. The @After
		// method signs out even when a test fails, so a later test never starts with this session
		// still open.
		ServiceSession.signIn("stressadmin");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	/** A later load of a data point replaces its value; TOTAL is exported with its sum. */
	@Test
	public void exportsTheResolvedNumbersOfASheet() throws Exception {
		// Two triples in one call give LOANS 100 and CASH 11 for Y2025Q2. The next call reloads
		// LOANS as 110, so the expected TOTAL is 110 + 11 = 121.
		load("LOANS", "Y2025Q2", "100", "CASH", "Y2025Q2", "11");
		load("LOANS", "Y2025Q2", "110");
		String name = "balance" + p.run + ".xlsx";

		dataExportService.exportSheetWithResolvedValuesToServer(p.project, null, "Balance " + p.run, name, null, null, null);

		List<String> rows = new ArrayList<String>();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		// Try-with-resources closes the workbook after reading the file that the export just wrote
		// under exportedDataDir.
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(exportedDataDir, name))) {
			for (Row row : wb.getSheet("ExportedData")) {
				// The header row is read in column order 0 to 3. Each data row is rearranged as
				// column 3, column 1, column 2 as yyyy-MM-dd, then column 0, giving for example
				// "LOANS QUARTER 2025-06-30 110.0".
				rows.add(row.getRowNum() == 0 ? row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2) + " " + row.getCell(3)
						: row.getCell(3) + " " + row.getCell(1) + " " + date.format(row.getCell(2).getDateCellValue()) + " " + row.getCell(0));
			}
		}
		assertEquals("measure_value period_type measure_date Accounts " + p.run, rows.get(0));
		// hasItems does not check order or count, so the size check after it pins the total at one
		// header row, these four rows and two more. The Q3 TOTAL row shows that a period with no
		// loads is still exported, as 0.0.
		assertThat(rows, hasItems("TOTAL QUARTER 2025-06-30 121.0", "LOANS QUARTER 2025-06-30 110.0", "CASH QUARTER 2025-06-30 11.0",
				"TOTAL QUARTER 2025-09-30 0.0"));
		assertEquals(1 + 4 + 2, rows.size());
		DataExportEventDetail detail = null;
		// If several DataExport events name this file, the last one wins. If none does, detail
		// stays null and the final assertion fails with a NullPointerException.
		for (Event event : eventService.getEvents(EventCode.DataExport)) {
			if (name.equals(((DataExportEventDetail) event.getEventDetail()).outputFilename)) {
				detail = (DataExportEventDetail) event.getEventDetail();
			}
		}
		// Six data points match the 7 rows read minus the header.
		assertEquals(6, detail.dataPointCount);
	}

	@Test
	public void refusesFiltersOffTheSlicerAxisAndUnknownValueTypes() throws Exception {
		List<String> refusals = new ArrayList<String>();
		// Each case pairs a line item key list with an export value type: first a LOANS filter
		// with "N", then an empty list with "NX". contains checks the order, so the cases must
		// stay in this order.
		for (Object[] args : new Object[][] { { Arrays.asList("LOANS"), "N" }, { Collections.emptyList(), "NX" } }) {
			try {
				@SuppressWarnings("unchecked")
				List<String> liKeys = (List<String>) args[0];
				dataExportService.exportSheetWithResolvedValuesToServer(p.project, null, "Balance " + p.run, "refused.xlsx", liKeys,
						null, (String) args[1]);
				// fail throws an AssertionError, which this catch does not handle, so an export
				// that goes through ends the test.
				fail("exported with " + Arrays.toString(args));
			} catch (StressException e) {
				refusals.add(e.getMessageKey());
			}
		}
		assertThat(refusals, contains("services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt",
				"services.dataexport.invalid.export.value.types.fmt.txt"));
	}

	/** The sheet history holds each load of a data point, the replaced value too. */
	@Test
	public void sheetHistoryHoldsTheLoadedValues() throws Exception {
		// Two loads of the same point, so the history should show both the old value and the new
		// one.
		load("LOANS", "Y2025Q2", "100");
		load("LOANS", "Y2025Q2", "110");
		SheetHistoryFilter filter = new SheetHistoryFilter();
		filter.setIterationKey(p.iteration);
		filter.setFilters(new ArrayList<SheetFilter>());
		List<String> values = new ArrayList<String>();
		// The filter selects the iteration and has an empty filter list, so no further filtering
		// is applied.
		for (SheetHistoryItem item : sheetService.getSheetHistory(configService.getProject(p.project), p.balance, filter).getItems()) {
			values.add(item.getCellValue());
		}
		assertThat(values, hasItems("100", "110"));
	}

	/** Loads the project's values of the current iteration: line item key, period and value triples. */
	private void load(String... values) {
		// Values are read in triples of key, period and value. For example, six arguments give two
		// points, at i = 0 and i = 3. A count that is not a multiple of 3 throws
		// ArrayIndexOutOfBoundsException.
		List<DataPointValue> points = new ArrayList<DataPointValue>();
		for (int i = 0; i < values.length; i += 3) {
			points.add(new DataPointValue(DataPointSource.dataLoad, 0, DataPointType.numeric, Arrays.asList(values[i]), values[i + 1],
					values[i + 2], p.project, p.iteration, DataPointScope.project, "stressadmin", new Timestamp(System.currentTimeMillis()), null));
		}
		// All points of one call are loaded in a single request, in argument order.
		dataLoadService.trustedDataLoad(p.project, points);
	}
}

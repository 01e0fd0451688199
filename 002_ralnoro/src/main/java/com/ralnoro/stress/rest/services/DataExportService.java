/*
 * Builds an Excel workbook of one project sheet's resolved cell values and publishes it to the
 * exported-data directory. exportSheetWithResolvedValuesToServer first validates the value-type
 * flags, the output name, the line-item keys and the optional scenario. It then turns the keys and
 * scenario into sheet filters and requires them to cover exactly the hierarchies that the sheet
 * service completes them to. Next it renders the sheet through the report service and walks the
 * rendered cells with an ImportSheetIterator, writing one output row per exported non-header cell:
 * the value goes in column 0 and metadata columns are added as new names appear. Finally the
 * workbook is written to a temp file, copied to the server, and recorded as a DataExport event.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.output.ImportSheetIterator;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.event.DataExportEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ExcelLoader;
import com.ralnoro.stress.util.ServerFileAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 *  Exports a sheet's data to excel
 */
public class DataExportService implements IDataExportService {

    /**
     * Shared logger; the per-cell debug output below reads isDebugEnabled once per export rather
     * than once per cell.
     */
    private static final Log log = LogFactory.getLog(DataExportService.class);
    /**
     * Collaborators are assigned only in the constructor, so each export keeps all of its working
     * state in locals.
     */
    private IConfigService configService;
    private IHierarchyService hierarchyService;
    private IReportService reportService;
    private IScenarioService scenService;
    private ISheetService sheetService;
    private IEventService eventService;
    /**
     * Used only by validateLiKeys to read the line items allowed on the sheet's slicer axis.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Constructor
     * 
     * @param dataSource
     * @param configService
     * @param hierarchyService
     * @param reportService
     * @param scenService
     * @param sheetService
     * @param eventService
     */
    @Autowired
    public DataExportService(AtomikosNonXADataSourceBean dataSource, IConfigService configService,
            IHierarchyService hierarchyService, IReportService reportService, IScenarioService scenService,
            ISheetService sheetService, IEventService eventService) {
        super();
        this.configService = configService;
        this.hierarchyService = hierarchyService;
        this.reportService = reportService;
        this.scenService = scenService;
        this.sheetService = sheetService;
        this.eventService = eventService;
        // Built from the injected data source instead of being injected itself.
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * A null liKeys counts as no keys, a blank scenarioName as no scenario, and a null
     * exportValueTypes as "N". An unknown project, scenario, sheet or key, a key off the slicer
     * axis, or a filter set that does not match the completed filters fails with a StressException
     * before any workbook is built.
     */
    @Override
    public void exportSheetWithResolvedValuesToServer(int projectId, Integer iterationNum, String sheetName,
            String outputFilename, List<String> liKeys, String scenarioName, String exportValueTypes) throws Exception {
        // exportValueTypes = Any combination of N (numeric) and T (string,
        // aka text); selects which cell types are written to the measure_value column

        exportValueTypes = validateExportValueTypes(exportValueTypes);
        // Runs before any lookup, so a path-like name fails fast; a null name passes this check.
        validateOutputFilename(outputFilename);
        // Normalised so the loops below and the event detail never see null.
        liKeys = liKeys == null ? new ArrayList<String>(0) : liKeys;

        // validate scenario name
        if (scenarioName != null) {
            // Surrounding whitespace is dropped, and an all-whitespace name is treated as no
            // scenario, so no scenario filter is added.
            scenarioName = scenarioName.trim();
            if (scenarioName.length() == 0) {
                scenarioName = null;
            }
        }

        // Find the project and iteration
        Project project = getRequiredProject(projectId);
        // Only the iteration key is kept; it is passed to the SheetDataCache together with the
        // filters.
        int iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
        Scenario scen = null;

        // Find the scenario
        if (scenarioName != null) {
            // Matched ignoring case against the project's scenarios; the first match wins.
            scen = getScenarioNamed(project.getProjectKey(), scenarioName);
            if (scen == null) {
                throw new StressException("services.dataexport.scenario.not.found.in.project.fmt.txt", new Object[] {
                        scenarioName, projectId });
            }
        }

        // Find the sheet:
        Sheet sheet = getSheetNamed(sheetName, projectId);
        // Sheet names are also matched ignoring case; null means no sheet of the project has that
        // name.
        if (sheet == null) {
            throw new StressException("services.sheet.with.name.not.found.fmt.txt", new Object[] { sheetName });
        }
        // Runs before the keys become filters, so a key that exists in the project but is not on
        // this sheet's slicer axis is reported here.
        validateLiKeys(sheet, liKeys);

        // filter values
        List<SheetFilter> givenFilters = liKeysToSheetFilters(projectId, liKeys);
        // The scenario filter is appended after the key filters and takes the scenario hierarchy's
        // key, so validateFilters counts the scenario hierarchy as covered.
        if (scen != null) {
            SheetFilter scenFilter = new SheetFilter();
            scenFilter.setLiKey(scen.getLiKey());
            scenFilter.setHierarchyKey(hierarchyService.getScenarioHierarchyKey());
            scenFilter.setHierarchyCategoryCode(HierarchyCategory.HierarchyCategoryCode.SCENARIO);
            givenFilters.add(scenFilter);
        }
        // Throws unless the given filters name exactly the hierarchies the sheet needs.
        validateFilters(projectId, sheet.getSheetKey(), givenFilters, sheetName);

        // The injected sheet service must also implement ISheetDataService, or this cast fails
        // with a ClassCastException.
        SheetDataCache cache = new SheetDataCache((ISheetDataService) sheetService, project, iterationKey, givenFilters);
        // The rendered model workbook; the sheet, row and column coordinates in each iterated
        // TupleValue point into this workbook.
        XSSFWorkbook wb = reportService.getExcel(cache, null);
        ExcelLoader excelLoader = new ExcelLoader(wb);
        // I'm going to copy the model's excel and cache and transfer relevant data to this new excel doc
        ImportSheetIterator sheetIt = new ImportSheetIterator(null, cache, excelLoader);

        // Initialize the export's excel
        XSSFWorkbook outWb = new XSSFWorkbook();
        // The date style is applied only to metadata cells holding Date values, which display as
        // yyyy-MM-dd.
        CellStyle cellDateStyle = outWb.createCellStyle();
        CreationHelper createHelper = outWb.getCreationHelper();
        cellDateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd"));
        // The output always has one sheet, whatever the model workbook contains.
        XSSFSheet outSheet = outWb.createSheet("ExportedData");
        // New names take the map's current size as their index, so columns stay contiguous in
        // first-seen order: measure_value is 0, then the first two new names "A" and "B" get 1 and
        // 2.
        Map<String, Integer> colNameToColNum = new HashMap<String, Integer>();
        // The value column is fixed at 0, so it stays first even though metadata columns are
        // created later.
        final int VALUE_COL_NUM = 0;
        colNameToColNum.put("measure_value", VALUE_COL_NUM);

        // Write out the first row - header row
        int outRowNum = 0;
        // The header row is row 0; the post-increment makes data rows start at 1.
        XSSFRow headerRow = outSheet.createRow(outRowNum++);
        XSSFCell headerCell = headerRow.createCell(VALUE_COL_NUM, XSSFCell.CELL_TYPE_STRING);
        headerCell.setCellValue("measure_value");
        // Start copying data from original excel to new excel
        int dataPointCount = 0;
        // Positions inside a TupleValue: sheet name, column index, row index, each held as a
        // string.
        final int SHEET_ID = 0, COLUMN_ID = 1, ROW_ID = 2;
        int nonHeaderCells = 0;
        boolean debug = log.isDebugEnabled();
        // The iterator walks every cell of the cached workbook; only non-null values on the
        // requested sheet are used.
        while (sheetIt.hasNext()) {
            TupleValue<?> value = sheetIt.next();
            if (sheetIt.getCurrentSheetKey() == sheet.getSheetKey() && value != null) {
                // The row and column tuples must parse as integers, and POI treats them as
                // zero-based indexes.
                XSSFSheet excelSheet = wb.getSheet(value.getTuple(SHEET_ID));
                XSSFRow excelRow = excelSheet.getRow(Integer.parseInt(value.getTuple(ROW_ID)));
                XSSFCell excelCell = excelRow.getCell(Integer.parseInt(value.getTuple(COLUMN_ID)));

                // For now we are not copying headers to the new excel.
                if (!sheetIt.wasHeader()) {
                    // Counts every non-header cell of the sheet, including ones skipped below, and
                    // is used only in log messages.
                    nonHeaderCells += 1;
                    int cellType = excelCell.getCellType();
                    String rawValue = excelCell.getRawValue();
                    if (debug) {
                        log.debug("Raw value " + nonHeaderCells + ":" + rawValue);
                    }
                    // Formula cells count as numeric, and getNumericCellValue reads their cached
                    // result. A formula whose cached result is text throws, which the catch below
                    // turns into an empty cell.
                    boolean toNumber = exportValueTypes.contains("N")
                            && (cellType == XSSFCell.CELL_TYPE_NUMERIC || cellType == XSSFCell.CELL_TYPE_FORMULA);
                    // Blank cells count as text, so with T they export as an empty string.
                    // Example: with "N" a text cell is skipped; with "NT" a number, a formula, a
                    // text and a blank cell are all written; boolean and error cells are skipped
                    // with either flag.
                    boolean toString = exportValueTypes.contains("T")
                            && (cellType == XSSFCell.CELL_TYPE_STRING || cellType == XSSFCell.CELL_TYPE_BLANK);
                    // Skipped cells produce no output row and do not add to dataPointCount.
                    if (!toNumber && !toString) {
                        if (debug) {
                            log.debug("Cell not being processed.  NonHeaderCell#=" + nonHeaderCells + ", rawValue="
                                    + rawValue + ", cellType=" + cellType);
                        }
                        // This switch will eliminate empties and formats that the user is not exporting
                        continue;
                    }

                    // These will be all the columns other than the value column since those always appear first in
                    // order to facilitate the buildup of a SAS dataset
                    Map<String, Object> colNameToColValues = sheetIt.getExportedValueMetadata_colNamesToColValues(
                            hierarchyService, scenService, projectId);

                    // The column cells are created on the output excel.
                    XSSFRow row = outSheet.createRow(outRowNum++);
                    // A header cell is created the first time a metadata name is seen, so later
                    // rows reuse its index.
                    for (String colName : colNameToColValues.keySet()) {
                        Integer colNum = colNameToColNum.get(colName);
                        if (colNum == null) {
                            // Example: with measure_value and two known names the map holds 3
                            // entries, so the next new name goes to column 3.
                            colNum = colNameToColNum.size();
                            colNameToColNum.put(colName, colNum);

                            headerCell = headerRow.createCell(colNum, XSSFCell.CELL_TYPE_STRING);
                            headerCell.setCellValue(colName);
                        }
                        Object cellValue = colNameToColValues.get(colName);
                        // Only String and Date values are written; any other value is logged and
                        // leaves that column's cell absent in the row.
                        if (cellValue instanceof String) {
                            XSSFCell cell = row.createCell(colNum, XSSFCell.CELL_TYPE_STRING);
                            cell.setCellValue((String) cellValue);
                        }
                        else if (cellValue instanceof Date) {
                            // The date is stored as an Excel serial number and relies on
                            // cellDateStyle to display as a date.
                            XSSFCell cell = row.createCell(colNum, XSSFCell.CELL_TYPE_NUMERIC);
                            cell.setCellValue((Date) cellValue);
                            cell.setCellStyle(cellDateStyle);
                        }
                        else {
                            log.warn("Cell value not used!  " + (cellValue == null ? "null" : cellValue.toString()));
                        }
                    }

                    // Now I'm going to write the cell's value
                    // Base it on whether the user only wants number values or only string values
                    XSSFCell cell = row.createCell(VALUE_COL_NUM, toNumber ? XSSFCell.CELL_TYPE_NUMERIC
                            : XSSFCell.CELL_TYPE_STRING);

                    // toNumber and toString cannot both be true because they test disjoint cell
                    // types, and the continue above ensures one of them is.
                    if (toNumber) {
                        try {
                            // If this throws, the numeric cell already created stays without a
                            // value, which exports as empty.
                            double resolvedValue = excelCell.getNumericCellValue();
                            cell.setCellValue(resolvedValue);
                        }
                        catch (IllegalStateException e) {
                            // trying to get the numeric value of a non-numeric cell throws an exception.
                            // An empty is a missing value for a sas data set, so it is an acceptable value.
                            if (debug) {
                                log.debug("Could not get numeric value for cell with the following raw value, it "
                                        + "will be exported with an empty cell which translates to a missing value "
                                        + "when in a sas data set: " + excelCell.getRawValue(), e);
                            }
                        }
                    }
                    else if (toString) {
                        try {
                            // POI returns an empty string for a blank cell, so blank cells reach
                            // here without throwing.
                            String resolvedValue = excelCell.getStringCellValue();
                            // Strip a leading apostrophe (Excel's text prefix).
                            if (resolvedValue.startsWith("'")) {
                                // Example: "'007" is exported as "007", so the text keeps its
                                // leading zeros without Excel's prefix character.
                                resolvedValue = resolvedValue.substring(1);
                            }
                            cell.setCellValue(resolvedValue);
                        }
                        catch (IllegalStateException e) {
                            // trying to get the string value of a non-string cell throws an exception.
                            if (debug) {
                                log.debug("Could not get string value for cell with the following raw value, it "
                                        + "will be exported with an empty cell: " + excelCell.getRawValue(), e);
                            }
                        }
                    }
                    else if (debug) {
                        log.debug("Cell not being processed.  NonHeaderCell#=" + nonHeaderCells + ", rawValue="
                                + rawValue + ", cellType=" + cellType);
                    }
                    // Still writing the data value despite not resolving the actual value
                    dataPointCount++;
                }
            }
        }
        // Logged at debug level only.
        log.debug("Non-header cell count:" + nonHeaderCells);
        // Created in the default temp directory and removed in the finally block whether the
        // export succeeds or fails.
        File tempFile = File.createTempFile("exported_data", ".xlsx");
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            outWb.write(fos);
            fos.close();
            // copy file to server
            ServerFileAccessor accessor = new ServerFileAccessor(AppSettings.getPublicExportedDataDir());
            // The file lands in the public exported-data directory under outputFilename, which
            // validateOutputFilename has already limited to a plain name.
            accessor.copyMidTierFileToServer(tempFile.getCanonicalPath(), outputFilename);
            // save event
            Event event = new Event();
            // The event is saved only after the copy succeeds, so a failed copy leaves no
            // DataExport record.
            event.setCode(EventCode.DataExport);
            event.setDescription("Exported data");
            DataExportEventDetail detail = new DataExportEventDetail();
            event.setEventDetail(detail);
            // Counts rows written, including rows whose value could not be resolved and were left
            // empty.
            detail.dataPointCount = dataPointCount;
            detail.liKeys = liKeys;
            detail.fromSheetName = sheetName;
            detail.iterationNum = iterationNum;
            detail.outputFileDirectory = AppSettings.getPublicExportedDataDir();
            detail.outputFilename = outputFilename;
            detail.projectId = projectId;
            detail.projectName = project.getProjectName();
            eventService.addEvent(event);
        }
        catch (StressException e) {
            // Rethrown unchanged so its message key and arguments reach the caller intact; any
            // other failure is wrapped below with the save-failure key.
            throw e; // already translated
        }
        catch (Exception e) {
            log.error("Error while saving excel file", e);
            throw new StressException("services.dataexport.failed.to.save.excel.file.fmt.txt",
                    new Object[] { e.getMessage() }, e);
        }
        finally {
            try {
                // The boolean result is ignored; by this point the file has either been copied or
                // the export has already failed.
                tempFile.delete();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * A null name is accepted. Names containing "/" or "\", and names that trim to "." or "..",
     * are rejected. For example "a/b.xlsx" and " .. " fail while "out.xlsx" passes. The error is a
     * plain IllegalArgumentException rather than a StressException.
     */
    private static void validateOutputFilename(String outputFilename) {
        // The output file is written directly into the exported data directory, so only a plain file name is accepted
        if (outputFilename != null
                && (outputFilename.contains("/") || outputFilename.contains("\\")
                        || outputFilename.trim().equals(".") || outputFilename.trim().equals(".."))) {
            throw new IllegalArgumentException("Output filename must be a file name, not a path: " + outputFilename);
        }
    }

    /**
     * Returns the upper-cased flags, so "tn" becomes "TN". Null defaults to "N", repeated flags
     * such as "NN" are allowed, and any other character throws.
     */
    private String validateExportValueTypes(String exportValueTypes) {
        // Validating input
        if (exportValueTypes == null) {
            exportValueTypes = "N";
        }
        exportValueTypes = exportValueTypes.toUpperCase();
        for (int i = 0; i < exportValueTypes.length(); i++) {
            char c = exportValueTypes.charAt(i);
            if (c != 'T' && c != 'N') {
                throw new StressException("services.dataexport.invalid.export.value.types.fmt.txt",
                        new Object[] { exportValueTypes });
            }
        }
        // This check comes after the loop because the loop does nothing for an empty string.
        if (exportValueTypes.isEmpty()) {
            throw new StressException("services.dataexport.invalid.export.value.types.fmt.txt",
                    new Object[] { exportValueTypes });
        }
        return exportValueTypes;
    }

    /**
     * Compares only hierarchy keys, not line items. The export proceeds only when the set of
     * hierarchies in the given filters equals the set after completeFilters fills in what the
     * sheet needs.
     */
    private void validateFilters(int projectId, int sheetKey, List<SheetFilter> givenFilters, String sheetName) {
        Set<Integer> givenHiers = new HashSet<Integer>();
        for (SheetFilter f : givenFilters) {
            givenHiers.add(f.getHierarchyKey());
        }
        List<SheetFilter> completedFilters = sheetService.completeFilters(projectId, givenFilters, sheetKey);
        Set<Integer> completedHiers = new HashSet<Integer>();
        for (SheetFilter f : completedFilters) {
            completedHiers.add(f.getHierarchyKey());
        }

        if (!givenHiers.equals(completedHiers)) {
            // Report the hierarchies that were required but not given a filter.
            log.error("Mismatch between given sheet filters and required/completed sheet filters.\nGiven filters:"
                    + givenFilters + "\nCompleted filters:" + completedFilters);
            // What remains are the hierarchies the sheet needs but the caller gave no filter for;
            // they are named alphabetically in the message.
            completedHiers.removeAll(givenHiers);
            List<String> missingHierNames = new ArrayList<String>();
            for (int missingHierKey : completedHiers) {
                Hierarchy h = hierarchyService.getHierarchy(missingHierKey);
                missingHierNames.add(h.getName());
            }
            // Alphabetize
            Collections.sort(missingHierNames);
            throw new StressException("services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt",
                    new Object[] { missingHierNames.toString(), sheetName });
        }
    }

    /**
     * A linear scan of the project's scenarios that returns the first case-insensitive name match,
     * or null when none matches.
     */
    private Scenario getScenarioNamed(int projectKey, String scenarioName) {
        List<Scenario> scens = scenService.getScenarios(projectKey);
        for (Scenario scen : scens) {
            if (scenarioName.equalsIgnoreCase(scen.getName())) {
                return scen;
            }
        }
        return null;
    }

    /**
     * Every given key must match, ignoring case, a line item of a hierarchy on the slicer axis of
     * this sheet's template. All failing keys are reported together: with allowed keys ["EUR",
     * "USD"], the input ["usd", "gbp"] reports [gbp].
     */
    private void validateLiKeys(Sheet sheet, List<String> liKeys) {
        // Line items of the hierarchies on the sheet's slicer axis
        String sql = " select hli.li_key "
                + " from hierarchy_line_item hli "
                + " join hierarchy_definition hd on hli.hierarchy_definition_sk=hd.hierarchy_definition_sk "
                + " join sheet_template_axis sta on sta.hierarchy_definition_sk=hd.hierarchy_definition_sk "
                + " join sheet_template st on st.sheet_template_sk=sta.sheet_template_sk "
                + " join sheet_definition sd on sd.sheet_template_sk=st.sheet_template_sk "
                + " where sta.axis_cd='" + SheetTemplateAxis.Axis.Slicer.getCode() + "' and sd.sheet_definition_sk="
                + sheet.getSheetKey();
        // The query runs even when no keys were given; an empty key list then passes.
        List<String> acceptableLiKeys = jdbcTemplate.queryForList(sql, String.class);
        List<String> unacceptableLiKeys = new ArrayList<String>();
        for (String givenKey : liKeys) {
            boolean found = false;
            for (String acceptableKey : acceptableLiKeys) {
                if (givenKey.equalsIgnoreCase(acceptableKey)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                unacceptableLiKeys.add(givenKey);
            }
        }

        if (unacceptableLiKeys.size() > 0) {
            throw new StressException("services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt", new Object[] {
                    sheet.getSheetName(), unacceptableLiKeys });
        }
    }

    /**
     * Builds one filter per key, keeping the key's original case. Each key must resolve to a
     * hierarchy, and no two keys may share one.
     */
    private List<SheetFilter> liKeysToSheetFilters(int projectKey, List<String> liKeys) {
        List<SheetFilter> out = new ArrayList<SheetFilter>();
        if (liKeys != null) {
            Map<Integer, Hierarchy> hierKeyToHier = new HashMap<Integer, Hierarchy>();

            for (String liKey : liKeys) {
                Hierarchy hier = hierarchyService.getHierarchyWithLiKeyCaseInsensitive(projectKey, liKey);
                if (hier == null) {
                    throw new StressException("services.dataexport.likey.not.found.fmt.txt", new Object[] { liKey });
                }
                // Map.put returns the previous mapping, so a non-null result means an earlier key
                // used the same hierarchy. For example, "USD" and "EUR" from one hierarchy fail on
                // "EUR", naming that hierarchy.
                if (hierKeyToHier.put(hier.getHierarchyKey(), hier) != null) {
                    throw new StressException("services.dataexport.filter.likeys.use.same.hier.fmt.txt",
                            new Object[] { hier.getName() });
                }
                SheetFilter filter = new SheetFilter();
                filter.setLiKey(liKey);
                filter.setHierarchyKey(hier.getHierarchyKey());
                // The filter's category code comes from the key's hierarchy, whereas the scenario
                // filter uses the fixed SCENARIO code.
                filter.setHierarchyCategoryCode(hier.getCode());
                out.add(filter);
            }
        }
        return out;
    }

    /**
     * Returns the first sheet whose name matches ignoring case, or null when none does.
     */
    private Sheet getSheetNamed(String sheetName, int projectId) {
        List<Sheet> sheets = sheetService.listSheets(projectId);
        for (Sheet sheet : sheets) {
            if (sheetName.equalsIgnoreCase(sheet.getSheetName())) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * Only an empty query result becomes the project-not-found StressException; other lookup
     * failures propagate unchanged.
     */
    private Project getRequiredProject(int projectKey) {
        try {
            return configService.getProject(projectKey);
        }
        catch (EmptyResultDataAccessException e) {
            throw new StressException("services.modelgroup.project.not.found.fmt.txt",
                    new Object[] { projectKey });
        }
    }
}

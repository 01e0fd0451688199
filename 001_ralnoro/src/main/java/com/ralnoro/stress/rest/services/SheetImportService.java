/*
 * Imports edited values from an uploaded .xlsx workbook back into a project's stored sheet cells.
 * importSheets opens the workbook in an ExcelLoader and takes the entity from the workbook's
 * "Entity" custom property, or the root entity if that property is absent. It then drives a
 * SheetIterator subclass over the project's cells. For each tuple the loader finds the matching
 * workbook cell, compares it with the stored value and records any difference. Changes are grouped
 * per entity, sheet and scenario and saved in one call, but only when at least one was found.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.FormattedTupleValue;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.CellComment;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class SheetImportService extends BaseService implements ISheetImportService {
    private static final Log log = LogFactory.getLog(SheetImportService.class);

    private ISheetService sheetService;

    private IConfigService configService;

    /**
     * Iterator that resolves sheet names in the inverse direction through the workbook's own
     * custom properties, so it keeps the ExcelLoader that holds the parsed workbook.
     */
    private static class ImportSheetIterator extends SheetIterator {
        ExcelLoader excelLoader;

        public ImportSheetIterator(ISheetService sheetService, IConfigService configService, Project project, Integer iterationKeyOverride, int entityKey,
                SheetIterator.SheetNameListener sheetNameListener, ExcelLoader excelLoader) {
            super(sheetService, configService, project, iterationKeyOverride, entityKey, sheetNameListener, null);
            this.excelLoader = excelLoader;

        }

        @Override
        protected String convertSheetName(String name, boolean inverse) {
            String foundName = null;

            // An inverse lookup reads the custom property "Sheet:" + name, e.g. a name X needs a
            // property called "Sheet:X"; a workbook without it aborts the whole import with a
            // StressException carrying the name.
            if (inverse) {
                foundName = excelLoader.getCustomPropertyString("Sheet:" + name);
                if (foundName == null) {
                    throw new StressException("services.excel.unknown.sheet.name.txt.fmt", new Object[] {name});
                }
            } else {
                // Forward conversion is left to the SheetIterator rules.
                foundName = super.convertSheetName(name, false);
            }

            return foundName;
        }
    };

    @Autowired
    public SheetImportService(ISheetService sheetService, IConfigService configService) {
        this.sheetService = sheetService;
        this.configService = configService;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public void importSheets(int projectKey, InputStream in, long lastUpdate) throws InvalidFormatException, IOException {

        // The workbook is parsed here, and the loader also fixes the timestamp and the session
        // user's display name that every recorded change will carry.
        ExcelLoader loader = new ExcelLoader(in);

        // The property is read as a 4-byte integer; when it is missing the root entity is used
        // instead.
        Integer entityKey = loader.getCustomPropertyInt("Entity");
        if (entityKey == null) {
            entityKey = configService.getRootEntity().getId();
        }
        Project project = configService.getProject(projectKey);

        // No iteration override and no name listener are passed, so the iterator works from the
        // project and the chosen entity alone.
        ImportSheetIterator sheetIt = new ImportSheetIterator(sheetService, configService, project, (Integer) null, entityKey, (SheetIterator.SheetNameListener) null,
                loader);

        // load consumes the whole iterator and fills the loader's change list; it has to run
        // before getChanges.
        loader.load(sheetIt);

        ScenarioCellValuesAndComments[] changes = loader.getChanges();
        // An unchanged workbook results in no save call at all.
        if (changes.length > 0) {
            // Changes are written against the project's current iteration, and lastUpdate is
            // passed through to the sheet service unchanged.
            sheetService.saveCellValuesAndComments(projectKey, entityKey, project.getCurrentIterationKey(), changes, lastUpdate);
        }
    }

    /**
     * Holds the parsed workbook and the changes found in it; newCellValues keeps changes in
     * first-seen order for getChanges, while newCellValuesMap indexes the same objects by entity,
     * sheet and scenario key so later cells join an existing change.
     */
    private static class ExcelLoader {
        /**
         * Positions within a tuple: index 0 is the sheet name, 1 the column id and 2 the row id,
         * the last two as numeric strings.
         */
        protected final int SHEET_ID = 0;
        protected final int COLUMN_ID = 1;
        protected final int ROW_ID = 2;

        private XSSFWorkbook _excelWorkbook;

        private List<ScenarioCellValuesAndComments> newCellValues = new ArrayList<ScenarioCellValuesAndComments>();
        private Map<Integer, Map<Integer, Map<Integer, ScenarioCellValuesAndComments>>> newCellValuesMap = new HashMap<Integer, Map<Integer, Map<Integer, ScenarioCellValuesAndComments>>>();

        /**
         * Set once in the constructor, so all values from one import share the same timestamp and
         * user name.
         */
        private Timestamp timestamp;

        private String userName;

        public ExcelLoader(InputStream in) throws InvalidFormatException, IOException {

            BufferedInputStream is = new BufferedInputStream(in);
            _excelWorkbook = new XSSFWorkbook(is);

            timestamp = new Timestamp(System.currentTimeMillis());

            // Requires a current risk session with a user; the display name is stamped on every
            // imported value.
            userName = RiskSessionHolder.getSession().getUser().getDisplayName();
        }

        public ScenarioCellValuesAndComments[] getChanges() {
            // Returns a new array in first-seen order, empty when nothing differed.
            return newCellValues.toArray(new ScenarioCellValuesAndComments[newCellValues.size()]);
        }

        public Integer getCustomPropertyInt(String name) {
            CTProperty pItem = findCustomProperty(name);
            // Takes the property's i4 integer value; a missing property gives null rather than
            // zero.
            return pItem != null ? Integer.valueOf(pItem.getI4()) : null;
        }

        public String getCustomPropertyString(String name) {
            CTProperty pItem = findCustomProperty(name);
            return pItem != null ? pItem.getLpwstr() : null;
        }

        /**
         * Linear scan by exact, case-sensitive name; the first match wins and null means the
         * property is absent.
         */
        public CTProperty findCustomProperty(String name) {
            POIXMLProperties props = _excelWorkbook.getProperties();

            POIXMLProperties.CustomProperties custProps = props.getCustomProperties();
            List<CTProperty> propertyList = custProps.getUnderlyingProperties().getPropertyList();

            for (int i = 0; i < propertyList.size(); i++) {
                CTProperty pItem = propertyList.get(i);
                if (pItem.getName().equals(name)) {
                    return pItem;
                }

            }

            return null;
        }

        /**
         * Tuples with a String value type are ignored; for all others the workbook cell at the
         * tuple's sheet, row and column is fetched or created, so a missing sheet, row or cell is
         * compared as a blank cell.
         */
        public void load(SheetIterator it) {
            while (it.hasNext()) {
                TupleValue<?> value = it.next();
                if (value != null && value.getValueType().equals(String.class.getSimpleName())) {
                    // ignore
                    // TODO: specify a "read-only" message
                } else if (value != null) {

                    XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(SHEET_ID));

                    XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(ROW_ID));

                    XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(COLUMN_ID));

                    // A formula that refers to another sheet (it contains "!") is handed to the
                    // iterator through addToCrossSheetTuples and skipped in this pass, unless the
                    // iterator reports that it is already processing cross-sheet tuples.
                    if (excelCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA && excelCell.getCellFormula().contains("!")) {
                        if (!it.processsingCrossSheetTuples()) {

                            it.addToCrossSheetTuples((FormattedTupleValue) value);
                            continue;
                        }

                    }

                    // TODO: support date cells...

                    boolean diff = false;
                    // For numbers, a NaN stored value matches a blank cell and counts as 0.0
                    // against a numeric cell: stored 5.0 against cell 6.0 is a diff, stored NaN
                    // against cell 0.0 is not, and any other cell type is a diff that update then
                    // drops.
                    if (value.getValueType().equals(Double.class.getSimpleName())) {
                        boolean isNaN = Double.isNaN(((Double) value.getValue()));

                        if (excelCell.getCellType() != XSSFCell.CELL_TYPE_NUMERIC) {
                            diff = !(excelCell.getCellType() == XSSFCell.CELL_TYPE_BLANK && (isNaN));

                        } else {
                            double currentValue = !isNaN ? ((Double) value.getValue()) : 0.0;

                            if (excelCell.getNumericCellValue() != currentValue) {
                                diff = true;
                            }
                        }

                    } else if (value.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
                        // A stored formula matches a numeric cell only if Double.toString of the
                        // number equals the stored string, e.g. a cell holding 2.5 matches "2.5".
                        if (excelCell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {
                            // Excel is often converting formula cells to a constant cell value
                            // if the replacement results in a linear constant stash we can ignore
                            diff = !Double.toString(excelCell.getNumericCellValue()).equals(value.getValue());
                        } else if (excelCell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) {
                            // Formula cells are compared by raw formula text; a cell of any other
                            // type leaves diff false and is not imported.
                            diff = !excelCell.getCellFormula().equals(value.getValue());
                        }

                    } else {
                        // TODO: should we care about non-numeric stuff?
                        continue;
                    }

                    if (diff) {
                        update(it, value, excelCell);
                    }
                }
            }
        }

        /**
         * Turns the workbook cell into stored text: numbers through Double.toString, formulas as
         * "=" plus the formula after the iterator's inverse conversion. Blank, string and other
         * cells give an empty string and are dropped, so clearing a numeric cell (stored 3.0,
         * blank cell) records no change.
         */
        private void update(SheetIterator it, TupleValue<?> value, XSSFCell excelCell) {

            String newCellValue = "";
            switch (excelCell.getCellType()) {
            case XSSFCell.CELL_TYPE_NUMERIC:
                newCellValue = Double.toString(excelCell.getNumericCellValue());
                break;
            case XSSFCell.CELL_TYPE_FORMULA:
                newCellValue = "=" + it.convertFormula(excelCell.getCellFormula(), true);
                break;
            default:
                // other cell types are not imported
            }

            if (newCellValue == null || newCellValue.length() == 0) {
                return;
            }

            // The change is found or created under the iterator's current entity, sheet and
            // scenario keys, which come from the iterator's position rather than from the tuple.
            int entityKey = it.getCurrentEntityKey();
            Map<Integer, Map<Integer, ScenarioCellValuesAndComments>> sheetScenNewValuesMap = newCellValuesMap.get(entityKey);
            if (sheetScenNewValuesMap == null) {
                sheetScenNewValuesMap = new HashMap<Integer, Map<Integer, ScenarioCellValuesAndComments>>();
                newCellValuesMap.put(entityKey, sheetScenNewValuesMap);
            }

            int sheetKey = it.getCurrentSheetKey();
            Map<Integer, ScenarioCellValuesAndComments> scenNewValuesMap = sheetScenNewValuesMap.get(sheetKey);
            if (scenNewValuesMap == null) {
                scenNewValuesMap = new HashMap<Integer, ScenarioCellValuesAndComments>();
                sheetScenNewValuesMap.put(sheetKey, scenNewValuesMap);
            }

            int scenarioKey = it.getCurrentScenarioKey();
            ScenarioCellValuesAndComments change = scenNewValuesMap.get(scenarioKey);
            // A change is created once per entity, sheet and scenario triple, registered in both
            // the map and the ordered list, and starts with no comments, so only values are
            // imported.
            if (change == null) {
                change = new ScenarioCellValuesAndComments();
                scenNewValuesMap.put(scenarioKey, change);
                newCellValues.add(change);
                change.setEntityId(entityKey);
                change.setSheetId(sheetKey);
                change.setScenarioId(scenarioKey);
                change.setComments(new CellComment[0]);
            }

            CellValue cellValue = new CellValue();
            // Each changed cell becomes one CellValue keyed by column id, then row id.
            cellValue.setDataKey(it.getCurrentColumnId() + DataKeyBuilder.DATA_KEY_SEPARATOR + it.getCurrentRowId());
            cellValue.setValue(new CellValueDetail(newCellValue, userName, timestamp));
            change.addValue(cellValue);

            log.debug("LOADER: Change (" + cellValue.getDataKey() + ") to <" + newCellValue + ">");

        }

        /**
         * The lookup helpers create a missing sheet, row or cell in the in-memory workbook, so
         * callers never get null; a newly created cell is blank.
         */
        protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
            XSSFSheet sheet = excelWorkbook.getSheet(name);

            if (sheet == null) {
                sheet = excelWorkbook.createSheet(name);
            }
            return sheet;
        }

        protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {
            // Row and column ids must be decimal integer strings; anything else makes
            // Integer.parseInt throw NumberFormatException out of load.
            int index = Integer.parseInt(id);
            XSSFRow row = excelSheet.getRow(index);
            if (row == null) {
                row = excelSheet.createRow(index);
            }
            return row;
        }

        protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {

            int index = Integer.parseInt(id);
            XSSFCell cell = excelRow.getCell(index);
            if (cell == null) {
                cell = excelRow.createCell(index);
            }
            return cell;
        }

    };

}

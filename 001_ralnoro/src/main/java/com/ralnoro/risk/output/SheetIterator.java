/*
 * Turns a project's sheets into a stream of positioned worksheet values (headers, numbers, text
 * and Excel formulas) for an Iterator consumer. The constructor picks the mode. The config
 * constructor lays out one worksheet per sheet and scenario: row headers through a stack of
 * iterators, then row keys, column headers and cells, with formulas that name other sheets held
 * back until every sheet is done. The cache constructor lays out one worksheet per sheet from its
 * header trees. Both keep per-worksheet maps from row and column ids to Excel rows and letters,
 * which convertFormula uses to rewrite stress references; in config mode hasNext also advances the
 * position.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.poi.ss.util.CellReference;

/**
 * Wraps a project and iterates over the headers and cells of its sheets, one scenario at a time.
 */
public class SheetIterator implements Iterator<TupleValue<?>> {


	/**
	 * Pair of maps kept in step so a key can be looked up forward or a value backward; if two keys
	 * are put with the same value, the backward lookup returns the later key.
	 */
	private static class BiHashMap<K> {
		
		private Map<K,K> _map;
		private Map<K,K> _inverseMap;
		
		public BiHashMap() {
			_map = new HashMap<K,K>();
			_inverseMap = new HashMap<K,K>();
		}
		
		public K put(K from, K to) {
			_map.put(from, to);
			_inverseMap.put(to, from);
			return to;
		}
		
		/**
		 * With inverse true the argument is a value and its key is returned; null when absent.
		 */
		public K get(K from, boolean inverse) {
			return inverse ? _inverseMap.get(from) : _map.get(from);
		}
		
	}
	
	private final ISheetService _sheetService;
	
	final int entityKey;
	final Project project;
	final int iterationKeyOverride;
	/**
	 * Config of the sheet being walked in config mode; swapped to the deferred cell's config while
	 * cross-sheet formulas are emitted.
	 */
	private SheetConfig _currentSheetConfig;
	private String _currentScenarioName; 
	/**
	 * Cleaned sheet name to the unique worksheet name handed out for it; created on first use by
	 * validExcelSheetName.
	 */
	private Map<String, String> _nameToAlias;
	private SheetNameListener _sheetNameListener;
	protected SheetData _currentSheetData; 
	private SheetScenarioData _currentScenarioData;
	/**
	 * Position of the current cell among the sheet config's columns, found by subtracting the
	 * header columns from _colIdx.
	 */
	private int _colNameIdx;
	private Iterator<SheetConfig> _sheetConfigIt;
	private Iterator<SheetScenarioData> _sheetScenarioDataIt;
	/**
	 * Highest column used by row headers, later raised to the row-key column; -1 until a header is
	 * emitted. Data columns start one past it.
	 */
	private int _rowHeaderMaxColIdx;
	/**
	 * One iterator per open row header level; the bottom holds the sheet's root rows, and a row
	 * with children pushes theirs.
	 */
	private Stack<Iterator<SheetRow>> _rowHeaderStack;
	/**
	 * Worksheet row index to header row for each header that carries a row key; used to place the
	 * key column and to give cells their row's format.
	 */
	private Map<Integer, SheetRow> _rowLiKeys;
	private Iterator<Integer> _rowLiKeysIt;
	private Iterator<SheetColumn> _colHeaderIt;
	private Iterator<SheetRowData> _rowDataIt;
	private SheetRowData _currentRowData;
	private Iterator<BigDecimal> _cellValuesIt;
	private int _rowIdx;
	private int _colIdx;
	/**
	 * Worksheet name to {first row, last row} pairs, one per row header with children; a pair
	 * whose second element is 0 is still open.
	 */
	private Map<String, ArrayList<int[]>> _scenarioGroupings; 
	private SheetDataCache _sheetDataCache;
    /**
     * True only while next is emitting a deferred cross-sheet value.
     */
    private boolean _processingCrossSheetTuples;

    /**
     * Sets up config mode and positions on the first scenario of the first sheet that has rows. A
     * null iteration key falls back to the project's current one, and a null cache is built from
     * the services. nextSheet expects at least one sheet with rows, with at least one scenario
     * holding at least one data row.
     */
    public SheetIterator(
			ISheetService sheetService, IConfigService configService,
			Project project, Integer iterationKeyOverride, int entityKey, SheetNameListener sheetNameListener,
			SheetDataCache sheetDataCache) {
		_sheetService = sheetService;
		this.entityKey = entityKey;
		this.project = project;
		this.iterationKeyOverride = iterationKeyOverride != null ? iterationKeyOverride : project.getCurrentIterationKey();
		_sheetNameListener = sheetNameListener;
		_sheetDataCache = sheetDataCache != null ? sheetDataCache : new SheetDataCache(sheetService, configService, project, this.iterationKeyOverride, entityKey);
		List<SheetConfig> sheetConfigs = _sheetDataCache.listSheetConfigs();
		//collect list of non-empty sheets 
		_sheetConfigIt = sheetConfigs.iterator();
		while (_sheetConfigIt.hasNext()) {
			SheetConfig sheetConfig = _sheetConfigIt.next();
			// Sheets without row headers are removed, through the iterator, from the list the
			// cache returned.
			if (sheetConfig.getRows().size() == 0)
				_sheetConfigIt.remove();
		}
		// A fresh iterator is needed because the filtering pass used up the first one.
		_sheetConfigIt = sheetConfigs.iterator();
		nextSheet();
	}

	/**
	 * Iterates the sheets of the cache's project, one worksheet a sheet: the column headers in the
	 * top rows, the row headers in the left columns, each header beside the first cell it spans,
	 * then the cells of the sheet's data grid. The row and column ids of every sheet are known
	 * before the first value, so a formula may refer to any sheet.
	 */
	public SheetIterator(SheetNameListener sheetNameListener, SheetDataCache sheetDataCache) {
		_sheetService = null;
		entityKey = 0;
		project = sheetDataCache.getProject();
		iterationKeyOverride = project.getCurrentIterationKey();
		_sheetNameListener = sheetNameListener;
		_sheetDataCache = sheetDataCache;
		List<SheetData> sheetDatas = new ArrayList<SheetData>();
		for (Sheet sheet : sheetDataCache.listSheets()) {
			SheetData sheetData = sheetDataCache.getSheetData(sheet);
			if (sheetData == null)
				continue;
			String excelSheetName = validExcelSheetName(sheetData.getSheetName());
			// Header sizes are the header tree depths: two row levels and one column level give
			// {2, 1}, so data starts at column C and Excel row 2.
			int rowHeaderColumns = getMaxDepth(sheetData.getRowHierarchy(), 0);
			int columnHeaderRows = getMaxDepth(sheetData.getColumnHierarchy(), 0);
			_headerSizes.put(excelSheetName, new int[] { rowHeaderColumns, columnHeaderRows });
			// row ids map to 1-based Excel row numbers, column ids to Excel column letters
			BiHashMap<String> rowIDMap = new BiHashMap<String>();
			for (SheetHeaderNode row : collectCellNodes(sheetData.getRowHierarchy(), new ArrayList<SheetHeaderNode>()))
				rowIDMap.put(row.getAxisDataKey(), Integer.toString(columnHeaderRows + row.getCellValueIndex() + 1));
			_sheetRowIDMap.put(excelSheetName, rowIDMap);
			BiHashMap<String> columnIDMap = new BiHashMap<String>();
			for (SheetHeaderNode column : collectCellNodes(sheetData.getColumnHierarchy(), new ArrayList<SheetHeaderNode>()))
				columnIDMap.put(column.getAxisDataKey(), CellReference.convertNumToColString(rowHeaderColumns + column.getCellValueIndex()));
			_sheetColumnIDMap.put(excelSheetName, columnIDMap);
			sheetDatas.add(sheetData);
		}
		// A non-null _sheetDataIt is what switches hasNext and next to the per-sheet path.
		_sheetDataIt = sheetDatas.iterator();
	}

	/**
	 * Loads the next config's data from the cache and starts its first scenario; the caller must
	 * have checked that a next config exists.
	 */
	private void nextSheet() {
		_currentSheetConfig = _sheetConfigIt.next();
		_currentSheetData = _sheetDataCache.getSheetData(_currentSheetConfig);
		_sheetScenarioDataIt = _currentSheetData.getScenarios().iterator();
		nextScenario();
	}
	
	/**
	 * Resets all per-worksheet state for the next scenario of the current sheet. The worksheet is
	 * named "<sheet> - <scenario>" after validExcelSheetName, its groupings list is replaced, and
	 * the first data row is taken at once so _cellValuesIt is ready once the headers are done.
	 */
	private void nextScenario() {
		_currentScenarioData = _sheetScenarioDataIt.next();
		_currentScenarioName = validExcelSheetName(_currentSheetConfig.getSheetName() + " - " + _currentScenarioData.getScenarioName());
		if (_scenarioGroupings == null)
			_scenarioGroupings = new HashMap<String, ArrayList<int[]>>();
		_scenarioGroupings.put(_currentScenarioName, new ArrayList<int[]>());
		_rowHeaderStack = new Stack<Iterator<SheetRow>>();
		_rowHeaderStack.add(_currentSheetConfig.getRows().iterator());
		_rowHeaderMaxColIdx = -1;
		// Row 0 is left for column headers; nextRow below moves _rowIdx to 1 and _colIdx to 0 for
		// the first row header.
		_rowIdx = 0;
		_colIdx = 0;
		_colHeaderIt = _currentSheetConfig.getSheetColumns().iterator();
		_rowDataIt = _currentScenarioData.getRows().iterator();
		_rowLiKeys = new HashMap<Integer, SheetRow>();
		_rowLiKeysIt = null;
		nextRow();
	}
	
	/**
	 * Moves to the next scenario data row and puts the column just after the header columns.
	 * _rowIdx also advances, but cell rows are taken from _rowIDMap instead.
	 */
	private void nextRow() {
		_currentRowData = _rowDataIt.next();
		_cellValuesIt = _currentRowData.getCellValues().iterator();
		_rowIdx++;
		_colIdx = _rowHeaderMaxColIdx + 1;
	}
	
	/**
	 * Once the current row's values run out, this call moves to the next row, scenario or sheet
	 * and answers true, and after the last sheet it starts the deferred cross-sheet values. next
	 * never crosses these boundaries itself, so hasNext must be called before each next. The
	 * checks follow next's order: row headers, row keys, column headers, cells.
	 */
	@Override
	public boolean hasNext() {
		if (_sheetDataIt != null)
			return hasNextSheetValue();
		if (_rowHeaderStack.lastElement().hasNext())
			return true;
		else if (_rowLiKeysIt != null && _rowLiKeysIt.hasNext())
			return true;
		if (_colHeaderIt.hasNext())
			return true;
		if (_cellValuesIt.hasNext())
			return true;
		if (_rowDataIt.hasNext())
			nextRow();
		else if (_sheetScenarioDataIt.hasNext())
			nextScenario();
		else if (_sheetConfigIt.hasNext())
			nextSheet();
		else if (_crossSheetTuples != null && _crossSheetTuplesIt == null)
			_crossSheetTuplesIt = _crossSheetTuples.iterator();
		else if (_crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext())
			return true;
		else
			return false;
		return true;
	}

	/**
	 * Emits one value of the current worksheet, in order: row headers, row keys, column headers,
	 * cells, then deferred cross-sheet formulas. It returns null for a cell whose formula is
	 * deferred or blank, so callers skip nulls.
	 */
	@Override
	public TupleValue<?> next() {
		if (_sheetDataIt != null)
			return nextSheetValue();
		TupleValue<?> cellValue = null;
		_processingCrossSheetTuples = false;
		if (_rowHeaderStack.lastElement().hasNext()) {
			Iterator<SheetRow> rowIt = _rowHeaderStack.lastElement();
			SheetRow row = rowIt.next();
			// Tuple arguments are value, worksheet, column, row; the column is the nesting depth.
			cellValue = new TupleValue<String>(row.getName(), _currentScenarioName, Integer.toString(_colIdx), Integer.toString(_rowIdx));
			_rowHeaderMaxColIdx = Math.max(_colIdx, _rowHeaderMaxColIdx);
			// remember row key for header recall in output cells
			if (row.getLiKey() != null)
				_rowLiKeys.put(_rowIdx, row);
			// Every header takes one row, so children are listed below their parent.
			_rowIdx++;
			if (row.getChildren() != null && row.getChildren().size() > 0) {
				_colIdx++;
				_rowHeaderStack.push(row.getChildren().iterator());
				ArrayList<int[]> groupings = _scenarioGroupings.get(_currentScenarioName);
				if (groupings == null) {
					groupings = new ArrayList<int[]>();
					_scenarioGroupings.put(_currentScenarioName, groupings);
				}
				// Opens a grouping at the parent's own row; it is closed once its last descendant
				// is emitted.
				groupings.add(new int[] { _rowIdx - 1, 0 });
			} else if (!rowIt.hasNext()) {
				// After the last child of a level, every exhausted level is popped, and each pop
				// closes the most recent open grouping with the last emitted row. Example: a
				// parent on row 1 with leaves on rows 2 and 3 yields {1, 3}.
				while (_rowHeaderStack.size() > 1 && !_rowHeaderStack.lastElement().hasNext()) {
					ArrayList<int[]> groupings = _scenarioGroupings.get(_currentScenarioName);
					int g = groupings.size() - 1;
					// Skips groupings already closed by deeper levels to reach the innermost open
					// one.
					while (groupings.get(g)[1] != 0)
						g--;
					int[] grouping = groupings.get(g);
					grouping[1] = _rowIdx - 1;
					_rowHeaderStack.pop();
					_colIdx--;
				}
				// All row headers are out, so the layout is fixed. With headers in columns 0 and 1
				// and some keyed rows, the key column is 2, header sizes are {3, 1} and data
				// starts at column 3 (D). Fresh id maps for this worksheet are registered for
				// formulas and for getRow/getColumn.
				if (_rowHeaderStack.size() == 1 && !_rowHeaderStack.lastElement().hasNext()) {
					_rowLiKeysIt = _rowLiKeys.keySet().iterator();
					if (_rowLiKeysIt.hasNext())
						_rowHeaderMaxColIdx++; //leave one col free between sheetBody and rowLiKeys
					_headerSizes.put(_currentScenarioName, new int[] { _rowHeaderMaxColIdx + 1, 1 });
					_rowIDMap = new BiHashMap<String>();
					_sheetRowIDMap.put(_currentScenarioName, _rowIDMap);
					_colIdx = _rowHeaderMaxColIdx + 1;
					_columnIDMap = new BiHashMap<String>();
					_sheetColumnIDMap.put(_currentScenarioName, _columnIDMap);
				}
			}
		} else if (_rowLiKeysIt != null && _rowLiKeysIt.hasNext()) {
			// Each key is written at its own recorded row, so HashMap order does not matter. The
			// id maps to rowKey + 1 because Excel rows are 1-based and rowKey is 0-based.
			Integer rowKey = _rowLiKeysIt.next();
			SheetRow row = _rowLiKeys.get(rowKey);
			String sourceId = row.getLiKey();
			_rowIDMap.put(sourceId, Integer.toString(rowKey + 1));
			cellValue = new TupleValue<String>(row.getLiKey(), _currentScenarioName, Integer.toString(_rowHeaderMaxColIdx), Integer.toString(rowKey));
		} else if (_colHeaderIt.hasNext()) {
			// Each column id maps to the letters of its position; with data from column 3, the
			// first id maps to D. Column headers go in row 0.
			String sourceId = _colHeaderIt.next().getName();
			String targetId = CellReference.convertNumToColString(_colIdx);
			_columnIDMap.put(sourceId, targetId);
			cellValue = new TupleValue<String>(sourceId, _currentScenarioName, Integer.toString(_colIdx++), Integer.toString(0));
			// Resets the column so the first data row starts in the first data column.
			if (!_colHeaderIt.hasNext())
				_colIdx = _rowHeaderMaxColIdx + 1;
		}
		else if (_cellValuesIt.hasNext()) {
			// A data row may hold more values than there are configured columns; the extra cells
			// get no formula and no value, so they become NaN.
			_colNameIdx = _colIdx - _rowHeaderMaxColIdx - 1;
			CellValue cf = _colNameIdx < _currentSheetConfig.getSheetColumns().size() ? 
					getFormula(
						_currentScenarioData,
					_currentSheetConfig.getSheetColumns().get(_colIdx - _rowHeaderMaxColIdx - 1).getName(), _currentRowData.getLiKey()) : null;
			BigDecimal value = _cellValuesIt.next();
			if (_colNameIdx >= _currentSheetConfig.getSheetColumns().size())
				value = null;
			// The cell row comes from the row key, not from the order of the data rows: the mapped
			// Excel row number minus one. The row's key must be one of the header keys.
			String rowId = Integer.toString(Integer.parseInt(_rowIDMap.get(_currentRowData.getLiKey(), false)) - 1);
			Tuple tuple = new Tuple(_currentScenarioName ,Integer.toString(_colIdx++) , rowId);
			if (cf != null) {
				// A "!" means the formula names another sheet, whose id maps may not exist yet.
				if (cf.getValue().getValue().contains("!")) {
					// cross sheet references are resolved after all sheets have been traversed
					FormulaTupleValue fcv = new FormulaTupleValue(expandSheetNames(cf.getValue().getValue()), tuple);
					// The same 0-based row index keys _rowLiKeys, giving the header row whose
					// format applies.
					SheetRow row = _rowLiKeys.get(Integer.parseInt(_rowIDMap.get(_currentRowData.getLiKey(), false)) - 1);
					fcv.setFormat(row.getFormat());
					fcv.setPrecision(row.getFormatPrecision());
			        fcv.setScale(row.getFormatScale());
					// The snapshot keeps this worksheet's maps and position so the formula can be
					// converted later.
					addToCrossSheetTuples(fcv);
					cellValue = null;
				}
				else if (cf.getValue().getValue().trim().length() > 0 )
					cellValue = convertStressFormulaToExcel(cf.getValue().getValue(), tuple);
				
			} else if (value != null)
				cellValue = new FormattedTupleValue<Double>(value.doubleValue(), tuple);
			else
				cellValue = new FormattedTupleValue<Double>(Double.NaN, tuple);
			// Formula values get the row's format too, since they are formatted values.
			if (cellValue != null && cellValue instanceof FormattedTupleValue) {
				SheetRow row = _rowLiKeys.get(Integer.parseInt(_rowIDMap.get(_currentRowData.getLiKey(), false)) - 1);
				FormattedTupleValue<?> fcv = (FormattedTupleValue<?>)cellValue;
				fcv.setFormat(row.getFormat());
				fcv.setPrecision(row.getFormatPrecision());
				fcv.setScale(row.getFormatScale());	
			}
		} else if (_crossSheetTuplesIt != null && _crossSheetTuplesIt.hasNext()) {
			
			_processingCrossSheetTuples = true;
			// temporary set the status used by the cell formula converter
			CrossSheet cs = _crossSheetTuplesIt.next();
			FormattedTupleValue<?> origFCV = cs._crossSheetTuple;
			// Restores the deferred cell's worksheet maps and position; they stay in place
			// afterwards, so getCurrentRowId and the like report that cell.
			_rowIDMap = cs._rowIDMap;
			_columnIDMap = cs._columnIDMap;
			_currentRowData = cs._currentRowData;
			_currentSheetConfig = cs._currentSheetConfig;
			_colNameIdx = cs._colNameIdx;
			_currentScenarioData = cs._currentScenarioData;
			// Only formula values are converted, and other deferred values pass through unchanged;
			// the original value also supplies the cell position.
			if (origFCV.getValueType().equals(FormulaTupleValue.class.getSimpleName())) {
				cellValue = convertStressFormulaToExcel((String)origFCV.getValue(), origFCV);
				if (cellValue instanceof FormattedTupleValue) {
					FormattedTupleValue<?> fcv = (FormattedTupleValue<?>)cellValue;
					fcv.setFormat(origFCV.getFormat());
					fcv.setPrecision(origFCV.getPrecision());
			        fcv.setScale(origFCV.getScale());
				}
			}
			else {
				cellValue = origFCV;
			}
		}
		
		return cellValue;
			
	}

	/**
	 * True when the last value from next was a deferred cross-sheet value.
	 */
	public boolean processsingCrossSheetTuples() {
		return _processingCrossSheetTuples;
	}
	
	/**
	 * Queues a value with a snapshot of the current maps, data row, config, column position and
	 * scenario; the queue is read only after every sheet is done.
	 */
	public void addToCrossSheetTuples(FormattedTupleValue<?> fcv) {
		if (_crossSheetTuples == null) {
			_crossSheetTuples = new ArrayList<CrossSheet>();
		}
		_crossSheetTuples.add(new CrossSheet(fcv, _rowIDMap, _columnIDMap, _currentRowData, _currentSheetConfig, _colNameIdx, _currentScenarioData));
	}

	private static class CrossSheet {
		
		FormattedTupleValue<?> _crossSheetTuple;
		BiHashMap<String> _columnIDMap;
		BiHashMap<String> _rowIDMap;
		SheetRowData _currentRowData;
		SheetConfig _currentSheetConfig;
		int _colNameIdx;
		SheetScenarioData _currentScenarioData;

		CrossSheet(FormattedTupleValue<?> crossSheetTuple, BiHashMap<String> rowIDMap, BiHashMap<String> columnIDMap, SheetRowData currentRowData, SheetConfig currentSheetConfig, int colNameIdx, SheetScenarioData currentScenarioData) {
			_crossSheetTuple = crossSheetTuple;
			_rowIDMap = rowIDMap;
			_columnIDMap = columnIDMap;
			_currentRowData = currentRowData;
			_currentSheetConfig = currentSheetConfig;
			_colNameIdx = colNameIdx;
			_currentScenarioData = currentScenarioData;
		}
	}
	
	/** Replaces all the references to a sheet with new name including the scenario name;
	 *  This should be called only when retrieving the original formula 
	 *  
	 * @param formula the formula
	 * @return the formula with cell references replaced 
	 */
	private String expandSheetNames(String formula) {
		int idx = 0;
		while ((idx = formula.indexOf("'", idx)) != -1) {
			int lastIdx = formula.indexOf("'", idx + 1);
			String name = formula.substring(idx + 1, lastIdx);
			// Names already holding " - " count as expanded. Example: with scenario Base,
			// 'Assets'!$a$b becomes 'Assets - Base'!$a$b, and lastIdx moves right by the added
			// length to stay on the closing quote.
			if (!name.contains(" - ")) {
				formula = formula.substring(0, idx + 1) + name + " - " + _currentScenarioData.getScenarioName() + formula.substring(lastIdx);
				lastIdx += (_currentScenarioData.getScenarioName().length() + 3);
			}
			// Resumes after the closing quote so it is not read as an opening one.
			idx = lastIdx + 1;
		}
		
		return formula; 
	}

	@Override
	public void remove() {

	}
	
	/**
	 * -1 before any row header is emitted in config mode.
	 */
	public int getMaxRowHeaderColumnIndex() {
		return _rowHeaderMaxColIdx;
	}
	
	public int getCurrentSheetNumColumns() {
		return _currentSheetConfig.getSheetColumns().size();
	}

	public String getCurrentScenarioName() {
		return _currentScenarioName;
	}

	/**
	 * Groupings of a worksheet by its name; null for a name never started.
	 */
	public List<int[]> getGroupings(String scenarioName) {
		return _scenarioGroupings.get(scenarioName);
	}
	
	/**
	 * Formula cache: sheet id, then scenario id, then a "row:col" key, all trimmed and
	 * lower-cased; each scenario's map is built once, on its first lookup.
	 */
	private Map<String, Map<String, Map<String, CellValue>>> _sheetToScenarioToRowColToFormulaMap = new HashMap<String, Map<String, Map<String,CellValue>>>();

	/**
	 * Id maps of the worksheet being emitted; references without a sheet name use them.
	 */
	private BiHashMap<String> _columnIDMap;
	private BiHashMap<String> _rowIDMap;
	/**
	 * Id maps for every worksheet by worksheet name; a sheet-qualified reference selects one.
	 */
	private Map<String, BiHashMap<String>> _sheetColumnIDMap = new HashMap<String, BiHashMap<String>>();
	private Map<String, BiHashMap<String>> _sheetRowIDMap = new HashMap<String, BiHashMap<String>>();
	/**
	 * Deferred cross-sheet values; created on first use, so null means none were found.
	 */
	private List<CrossSheet> _crossSheetTuples = null;
	/**
	 * Created by hasNext only after all sheets are done.
	 */
	private Iterator<CrossSheet> _crossSheetTuplesIt = null;
	
	
	/** Looks up the cell formula of a cell, using a per sheet and scenario cache
	 * 
	 * @param sheetScenarioData the data of the current sheet scenario
	 * @param colId the current column id
	 * @param rowId the current row id
	 * @return the cell formula associated with the specified indices 
	 */
	private CellValue getFormula(SheetScenarioData sheetScenarioData, String colId, String rowId) {
		String sheetID = getSheetID(sheetScenarioData);
		Map<String, Map<String, CellValue>> scenarioNameToRowColToFormula = _sheetToScenarioToRowColToFormulaMap.get(sheetID);
		if (scenarioNameToRowColToFormula == null) {
			scenarioNameToRowColToFormula = new HashMap<String, Map<String,CellValue>>();
			_sheetToScenarioToRowColToFormulaMap.put(sheetID, scenarioNameToRowColToFormula);
		}
		String scenarioID = getScenarioID(sheetScenarioData);
		Map<String, CellValue> rowColToFormula = scenarioNameToRowColToFormula.get(scenarioID);
		if (rowColToFormula == null) {
			rowColToFormula = new HashMap<String, CellValue>();
			scenarioNameToRowColToFormula.put(scenarioID, rowColToFormula);
			// we are taking the latest version of each formula
			for (CellValue cf : sheetScenarioData.getValues()) {
				// the data key of a sheet scenario cell is its column id, then its row id
				String[] columnAndRowId = cf.getDataKey().split(DataKeyBuilder.DATA_KEY_SEPARATOR, 2);
				// Example: column id C7 and row id R2 give "r2:c7"; the split limit of 2 keeps any
				// further separators in the row part.
				String id = columnAndRowId[1].trim().toLowerCase() + ":" + columnAndRowId[0].trim().toLowerCase();
				CellValue cf1 = rowColToFormula.get(id);
				// take later entry
				if (cf1 == null || cf.getValue().getTimestamp().after(cf1.getValue().getTimestamp())) {
					rowColToFormula.put(id, cf);
				}
			}
			
		}
		// Uses the same normalization, so ids match without regard to case or surrounding spaces.
		String key = rowId.trim().toLowerCase() + ":" + colId.trim().toLowerCase();
		return rowColToFormula.get(key);
	}

	private String getSheetID(SheetScenarioData sheetScenarioData) {
		return sheetScenarioData.getSheetName().trim().toLowerCase();
	}


	private String getScenarioID(SheetScenarioData sheetScenarioData) {
		return sheetScenarioData.getScenarioName().trim().toLowerCase();
	}

	
	/**
	 * Converts Stress Engine formula forms of cell/range references (e.g. "$columnId$rowId")
	 * to EXCEL cell formulae form (e.g. "$A$1") 
	 * @param stressFormula the stress formula
	 * @param tuple the corresponding cell info
	 * @return  the excel cell formula
	 */
	private TupleValue<?> convertStressFormulaToExcel(String stressFormula, Tuple tuple) {
		
		TupleValue<?> value = null;
		// A leading "=" is dropped; the result is a formula value even when there are no
		// references.
		if (stressFormula.startsWith("=")) {
			stressFormula = stressFormula.substring(1);
		}
		value = new FormulaTupleValue(convertFormula(stressFormula,false), tuple);
		
		return value;
	}
	
	/**
	 * Rewrites each $id reference through an id map and copies all other text. The first $ of a
	 * pair is a column, the second a row, so $Sales$Total with Sales→C and Total→5 gives $C$5.
	 * With inverse true it maps Excel back to ids. A quoted name before "!" selects that sheet's
	 * maps for the next reference. An unmapped id throws StressException; formulaIn must not be
	 * empty, and a leading "=" is not copied.
	 */
	public String convertFormula(String formulaIn, boolean inverse) {
		BiHashMap<String> columnIDMap = null;
		BiHashMap<String> rowIDMap = null;
		StringBuilder formulaOut = new StringBuilder();
		int idx = formulaIn.charAt(0) == '=' ? 1 : 0;
		// Column and row ids alternate across the whole formula, so every reference must give
		// both.
		boolean rowVar = false;
		while (true) {
			int nextIdxVar = formulaIn.indexOf('$', idx);
			int nextIdxSheet= formulaIn.indexOf('\'', idx);
			int nextIdx;
			boolean foundSheet;
			// With no $ left only a quote can follow; when both searches give -1, nextIdx is -1
			// below.
			if (nextIdxVar == -1) {
				nextIdx = nextIdxSheet;
				foundSheet = true;
			}
			else if (nextIdxSheet == -1) {
				nextIdx = nextIdxVar;
				foundSheet = false;
			} else {
				nextIdx = Math.min(nextIdxVar, nextIdxSheet);
				foundSheet = nextIdxSheet < nextIdxVar;
			}
			
			if (nextIdx == -1) {
				// no more vars/sheet -> copy remaining bytes
				formulaOut.append(formulaIn.substring(idx));
				break;
			}
			if (nextIdx > idx) {
				// copy to the variable
				formulaOut.append(formulaIn.substring(idx, nextIdx));
			}
			int varIdx = nextIdx;
			if (foundSheet) {
				// find closing "!" after the sheet name and modify the name
				varIdx = formulaIn.indexOf("!", nextIdx);
				int quoteIdx = formulaIn.indexOf('\'', nextIdx + 1);
				// Only a closing quote directly before "!" marks a sheet name; otherwise the quote
				// is copied as text.
				if (varIdx != -1 && quoteIdx != -1 && quoteIdx == varIdx - 1) {
					// single quoted name followed by "!"
					String name = formulaIn.substring(nextIdx + 1, varIdx - 1);
					// Inverse: the name is already a worksheet name, so its maps are found before
					// converting it back; forward: the name is converted first.
					if (inverse) {
						columnIDMap = _sheetColumnIDMap.get(name);
						rowIDMap = _sheetRowIDMap.get(name);
						name = convertSheetName(name, inverse);
					} else {
						name = convertSheetName(name, inverse);
						columnIDMap = _sheetColumnIDMap.get(name);
						rowIDMap = _sheetRowIDMap.get(name);
						
					}
					formulaOut.append("'" + name  + "'!");
					idx = varIdx + 1;
				} else {
					// not a sheet reference, copy one single quote
					formulaOut.append('\'');
					idx = nextIdx + 1;
				}
			} else {
				
				//find a first char that is not identifier
				for (varIdx = nextIdx + 1; varIdx < formulaIn.length(); varIdx++) {
					char c = formulaIn.charAt(varIdx);
					if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '@')
						continue;
					break;
				}
				String varIn = formulaIn.substring(nextIdx + 1, varIdx);
				String varOut = null;
				if (rowVar) {
					if (rowIDMap == null)
						rowIDMap = _rowIDMap;
					varOut = rowIDMap.get(varIn, inverse);
					if (varIdx != formulaIn.length() && formulaIn.charAt(varIdx) == ':')
						; // keep the sheet maps for the rest of the range
					else {
						// reference complete, fall back to the current sheet
						rowIDMap = null;
						columnIDMap = null;
					}
				} else {
					// Column ids use the named sheet's map if one is set, else the current
					// worksheet's.
					if (columnIDMap == null)
						columnIDMap = _columnIDMap;
					varOut = columnIDMap.get(varIn, inverse);
				}
				if (varOut == null) {
					throw new StressException("services.excel.var.missing.txt.fmt", new Object[] { varIn, formulaIn });
				}

				formulaOut.append('$' + varOut);
				idx = varIdx;
				rowVar = !rowVar;
			}
		}
		return formulaOut.toString();
	}
	
	/**
	 * Hook for subclasses; the default ignores the direction and applies validExcelSheetName.
	 */
	protected String convertSheetName(String name, boolean inverse) {
		return validExcelSheetName(name);
	}

	private static final int EXCEL_NAME_LEN = 31; 
	
	/**
	 * Makes a worksheet name that Excel accepts and that is unique here: [ ] * / \ ? : become "_",
	 * names over 31 chars are cut, and a clash with another name's alias adds ~1, then ~2 and so
	 * on. The alias is cached per cleaned name, so repeat calls return it, and the listener hears
	 * only of new names.
	 */
	public String validExcelSheetName(String sheetName) {
		String name = sheetName.replaceAll("[\\[\\]\\*/\\\\?:]", "_");
		String alias = null;
		if (_nameToAlias == null) {
			_nameToAlias = new HashMap<String, String>();
		} else {
			alias = _nameToAlias.get(name);
		}
		
		if (alias == null) {
			int i = 0;
			boolean forceSuffix = false;
			do {
				if (forceSuffix || name.length() > EXCEL_NAME_LEN) {
					String suffix = "~" + Integer.toString(++i);
					int suffixLen = suffix.length();
					// Keeps as many chars as fit in 31 with the suffix: a 35-char name keeps
					// min(31, 37) - 2 = 29 chars plus ~1, while a short name is kept whole.
					alias = name.substring(0, Math.min(EXCEL_NAME_LEN, name.length() + suffixLen)- suffixLen) + suffix;
				} else
					alias = name;
				forceSuffix = true;
			} while (_nameToAlias.values().contains(alias));
			_nameToAlias.put(name, alias);
			if (_sheetNameListener != null)
				_sheetNameListener.newSheetNameAdded(sheetName, alias);
		}
		return alias;
	}
	
	/**
	 * Told once for each new cleaned name, with the name as passed and its worksheet alias.
	 */
	public static interface SheetNameListener {
		
		public void newSheetNameAdded(String name, String validName);
	}

	public int getCurrentEntityKey() {
		return _currentScenarioData.getEntityKey();
	}


	public int getCurrentScenarioKey() {
		return _currentScenarioData.getScenarioKey();
	}

	/**
	 * Cache mode never sets scenario data, so the sheet data's key is used there.
	 */
	public int getCurrentSheetKey() {
		return _currentScenarioData != null ? _currentScenarioData.getSheetKey() : _currentSheetData.getSheetKey();
	}

	/**
	 * Key of the current data row; while deferred values are emitted, the deferred cell's row.
	 */
	public String getCurrentRowId() {
		return _currentRowData.getLiKey();
	}

	/**
	 * Only meaningful after a config-mode cell, since _colNameIdx is not set otherwise.
	 */
	public String getCurrentColumnId() {
		return _currentSheetConfig.getSheetColumns().get(_colNameIdx).getName();
	}


	/**
	 * Excel row number (1-based, as text) of a row id in the named worksheet; that worksheet must
	 * already be mapped.
	 */
	public String getRow(String sheet, String rowKey) {
		return _sheetRowIDMap.get(sheet).get(rowKey, false);
	}
	
	/**
	 * Excel column letters of a column id in the named worksheet.
	 */
	public String getColumn(String sheet, String column) {
		return _sheetColumnIDMap.get(sheet).get(column, false);
	}

	/**
	 * Non-null only in cache mode; its presence selects that path.
	 */
	private Iterator<SheetData> _sheetDataIt;
	/**
	 * Worksheet name to {first data column, first data row}.
	 */
	private Map<String, int[]> _headerSizes = new HashMap<String, int[]>();
	private String _currentExcelSheetName;
	/**
	 * Header values still to emit for the current worksheet.
	 */
	private Iterator<TupleValue<String>> _headerIt;
	private List<SheetHeaderNode> _rowNodes;
	private List<SheetHeaderNode> _columnNodes;
	/**
	 * Row and column leaf positions of the next cell; the column index runs fastest.
	 */
	private int _rowNodeIdx;
	private int _columnNodeIdx;
	private SheetHeaderNode _currentRow;
	private SheetHeaderNode _currentColumn;
	private boolean _wasHeader;

	/**
	 * The number of header levels of the nodes placed at the given depth: the depth itself when
	 * there are none, otherwise the deepest level reached, each child one level below its parent.
	 */
	public static int getMaxDepth(List<SheetHeaderNode> nodes, int depth) {
		// Example: from depth 0, one root with one leaf child returns 2; an empty list returns the
		// given depth.
		int maxDepth = depth;
		for (SheetHeaderNode node : nodes)
			maxDepth = Math.max(maxDepth, getMaxDepth(node.getChildren(), depth + 1));
		return maxDepth;
	}

	/**
	 * The index of the last row header column of the worksheet; -1 when it has none.
	 */
	public int getRowHeaderMaxColumnIndex(String excelSheetName) {
		// Config mode stores {first data column, 1}, so there it returns the row-key or deepest
		// header column.
		int[] sizes = _headerSizes.get(excelSheetName);
		return sizes != null ? sizes[0] - 1 : -1;
	}

	/**
	 * The index of the first row below the column headers of the worksheet, which is the number of
	 * column header rows.
	 */
	public int getColumnHeaderMaxRowIndex(String excelSheetName) {
		int[] sizes = _headerSizes.get(excelSheetName);
		return sizes != null ? sizes[1] : 0;
	}

	/**
	 * The row of the last cell value; its parents are the enclosing row headers.
	 */
	public SheetHeaderNode getCurrentRow() {
		return _currentRow;
	}

	/**
	 * The column of the last cell value; its parents are the enclosing column headers.
	 */
	public SheetHeaderNode getCurrentColumn() {
		return _currentColumn;
	}

	/**
	 * True when the last value was a row or column header rather than a cell.
	 */
	public boolean wasHeader() {
		return _wasHeader;
	}

	/**
	 * Moves through sheets until one has headers or cells left; a sheet without column leaves
	 * yields no cells, since a cell needs both a row and a column.
	 */
	private boolean hasNextSheetValue() {
		while (true) {
			if (_headerIt != null && _headerIt.hasNext())
				return true;
			if (_rowNodes != null && _rowNodeIdx < _rowNodes.size() && !_columnNodes.isEmpty())
				return true;
			if (!_sheetDataIt.hasNext())
				return false;
			nextSheetData();
		}
	}

	/**
	 * Column headers are queued before row headers, both placed with the sizes computed in the
	 * constructor; the current id maps switch to this worksheet so its formulas resolve.
	 */
	private void nextSheetData() {
		_currentSheetData = _sheetDataIt.next();
		_currentExcelSheetName = validExcelSheetName(_currentSheetData.getSheetName());
		_rowIDMap = _sheetRowIDMap.get(_currentExcelSheetName);
		_columnIDMap = _sheetColumnIDMap.get(_currentExcelSheetName);
		int[] sizes = _headerSizes.get(_currentExcelSheetName);
		List<TupleValue<String>> headers = new ArrayList<TupleValue<String>>();
		addHeaders(_currentSheetData.getColumnHierarchy(), 0, false, sizes, headers);
		addHeaders(_currentSheetData.getRowHierarchy(), 0, true, sizes, headers);
		_headerIt = headers.iterator();
		_rowNodes = collectCellNodes(_currentSheetData.getRowHierarchy(), new ArrayList<SheetHeaderNode>());
		_columnNodes = collectCellNodes(_currentSheetData.getColumnHierarchy(), new ArrayList<SheetHeaderNode>());
		_rowNodeIdx = 0;
		_columnNodeIdx = 0;
	}

	/**
	 * Emits headers first, then cells row by row: the column index runs over all column leaves,
	 * then wraps to 0 and the row index advances. Example: with sizes {2, 1}, row leaf 0 and
	 * column leaf 1 go to column 3, row 1. Blank cells become NaN, "=" values formulas, numbers
	 * doubles, and other text a plain value without the row's format.
	 */
	private TupleValue<?> nextSheetValue() {
		if (_headerIt.hasNext()) {
			_wasHeader = true;
			return _headerIt.next();
		}
		_wasHeader = false;
		_currentRow = _rowNodes.get(_rowNodeIdx);
		_currentColumn = _columnNodes.get(_columnNodeIdx);
		if (++_columnNodeIdx == _columnNodes.size()) {
			_columnNodeIdx = 0;
			_rowNodeIdx++;
		}
		int[] sizes = _headerSizes.get(_currentExcelSheetName);
		int rowIdx = _currentRow.getCellValueIndex();
		int colIdx = _currentColumn.getCellValueIndex();
		Tuple tuple = new Tuple(_currentExcelSheetName, Integer.toString(sizes[0] + colIdx), Integer.toString(sizes[1] + rowIdx));
		String[][] data = _currentSheetData.getData();
		// The grid holds keys into the project's sheet data; a null grid makes every cell NaN.
		CellValue cv = data != null ? _currentSheetData.getProjectSheetData().getCellValue(data[rowIdx][colIdx]) : null;
		String value = cv != null && cv.getValue() != null ? cv.getValue().getValue() : null;
		// cells without a value keep the row's format, as numbers that are left unset
		FormattedTupleValue<?> cellValue;
		if (value == null || value.trim().length() == 0) {
			cellValue = new FormattedTupleValue<Double>(Double.NaN, tuple);
		} else if (value.startsWith("=")) {
			cellValue = (FormattedTupleValue<?>) convertStressFormulaToExcel(value, tuple);
		} else {
			try {
				cellValue = new FormattedTupleValue<Double>(Double.parseDouble(value.trim()), tuple);
			} catch (NumberFormatException e) {
				return new TupleValue<String>(value, tuple);
			}
		}
		cellValue.setFormat(_currentRow.getFormat());
		cellValue.setPrecision(_currentRow.getFormatPrecision());
		cellValue.setScale(_currentRow.getFormatScale());
		return cellValue;
	}

	/**
	 * Adds the named headers of the nodes: a row header in the column of its depth and the row of
	 * its first cell, a column header in the row of its depth and the column of its first cell.
	 */
	private void addHeaders(List<SheetHeaderNode> nodes, int depth, boolean rowAxis, int[] sizes, List<TupleValue<String>> headers) {
		for (SheetHeaderNode node : nodes) {
			// A node without cell leaves gets no header, and neither do its descendants, since
			// none of them holds a cell.
			List<SheetHeaderNode> cellNodes = collectCellNodes(Collections.singletonList(node), new ArrayList<SheetHeaderNode>());
			if (cellNodes.isEmpty())
				continue;
			// The header sits beside its first cell: a row node at depth 1 whose first leaf has
			// index 4, with 2 column header rows, goes to column 1, row 6.
			int idx = cellNodes.get(0).getCellValueIndex();
			if (node.getName() != null && node.getName().length() > 0) {
				headers.add(rowAxis ?
						new TupleValue<String>(node.getName(), _currentExcelSheetName, Integer.toString(depth), Integer.toString(sizes[1] + idx)) :
						new TupleValue<String>(node.getName(), _currentExcelSheetName, Integer.toString(sizes[0] + idx), Integer.toString(depth)));
			}
			// Children follow at the next depth in pre-order, whether or not this node was named.
			addHeaders(node.getChildren(), depth + 1, rowAxis, sizes, headers);
		}
	}

	/**
	 * The leaves that hold cells of the data grid, in grid order.
	 */
	private static List<SheetHeaderNode> collectCellNodes(List<SheetHeaderNode> nodes, List<SheetHeaderNode> cellNodes) {
		// Leaves with index -1 hold no cell and are skipped; inner nodes are searched depth first,
		// so the order follows the tree.
		for (SheetHeaderNode node : nodes) {
			if (node.isLeaf()) {
				if (node.getCellValueIndex() != -1)
					cellNodes.add(node);
			} else {
				collectCellNodes(node.getChildren(), cellNodes);
			}
		}
		return cellNodes;
	}
}

/*
 * Caches one project's sheet list, sheet data and configurations so report rendering fetches each
 * from its service once. There are two construction paths: a sheet-data service with filters feeds
 * getSheetData(Sheet), listSheets, getFilterValues and loadData, while a sheet service and config
 * service with an entity key feed getSheetData(SheetConfig) and listSheetConfigs. The methods of
 * each path need the services its constructor supplied. The copy constructors carry the
 * data-service fields into a new cache. resolveFormula renders the whole workbook once, using this
 * cache as both sheet source and name listener, and reads cells at the positions recorded in each
 * sheet's key index.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.ISheetDataService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetDataCache implements Serializable, SheetIterator.SheetNameListener {
	private static final long serialVersionUID = 7015104871170283632L;
	protected ISheetDataService _sheetDataService;
	protected Project _project;
	protected int _iterationKey;
	private List<Sheet> sheets;
	protected List<SheetFilter> _filters;
	private Map<String, Sheet> _sheetMap;
	protected ProjectSheetData _projSheetData;
	/**
	 * The workbook and the sheet-name map are created together on the first resolveFormula call.
	 */
	private XSSFWorkbook excelWorkbook;
	private Map<String, String> sheetNameToExcelSheetName;
	private ISheetService _sheetService;
	private IConfigService _configService;
	private int _entityKey;
	private List<SheetConfig> sheetConfigs;
	/**
	 * Sheet data from the sheet service is keyed by sheet name.
	 */
	private Map<String, SheetData> _sheetDataMap = new HashMap<String, SheetData>();
	
	public SheetDataCache(ISheetDataService sheetDataService, Project project, int iterationKey, List<SheetFilter> filters) {
		_sheetDataService = sheetDataService; 
		_project = project;
		_filters = filters;
		_iterationKey = iterationKey;
	}
	
	/**
	 * Per-entity cache of the sheet data of each sheet configuration, keyed by sheet name.
	 */
	public SheetDataCache(ISheetService sheetService, IConfigService configService, Project project, int iterationKey, int entityKey) {
		_sheetService = sheetService;
		_configService = configService;
		_project = project;
		_entityKey = entityKey;
		_iterationKey = iterationKey;
	}
	
	/**
	 * The new cache shares the source's filter list and any project data it has already loaded.
	 */
	public SheetDataCache(SheetDataCache dataCache) {
		_sheetDataService = dataCache._sheetDataService;
		_project = dataCache._project;
		_filters = dataCache._filters;
		_iterationKey = dataCache._iterationKey;
		_projSheetData = dataCache._projSheetData;
	}
	
	/**
	 * Project data is not copied here, so the first getSheetData call loads it again under the new
	 * filters.
	 */
	public SheetDataCache(SheetDataCache dataCache, List<SheetFilter> filters) {
		_sheetDataService = dataCache._sheetDataService;
		_project = dataCache._project;
		_filters = filters;
		_iterationKey = dataCache._iterationKey;
	}

	public Project getProject() {
		return _project;
	}

	public List<SheetFilter> getFilters() {
		return _filters;
	}
	
	public SheetData getSheetData(Sheet sheet) {
		// Project data is loaded lazily through the overridable loadProjectSheetData.
		if (_projSheetData == null) {
			loadProjectSheetData();
		}
		return _projSheetData.getSheetData(sheet.getSheetKey());
	}
	
	/**
	 * Configs sharing a name share one entry; a null result from the service is fetched again.
	 */
	public SheetData getSheetData(SheetConfig sheetConfig) {
		String sheetName = sheetConfig.getSheetName();
		SheetData sheetData = _sheetDataMap.get(sheetName);
		if (sheetData == null) {
			sheetData = _sheetService.getSheetData(sheetConfig, _project, _entityKey, _iterationKey);
			_sheetDataMap.put(sheetName, sheetData);
		}
		return sheetData;
	}

	/**
	 * Loaded once on first use.
	 */
	public List<SheetConfig> listSheetConfigs() {
		if (sheetConfigs == null) {
			sheetConfigs = _configService.listSheetConfigs(_project.getProjectKey());
		}
		return sheetConfigs;
	}
	
	protected void loadProjectSheetData() {
		// Passes true as the final argument.
		_projSheetData = _sheetDataService.getProjectSheetData(_project, _filters, _iterationKey, true);
	}

	public List<Sheet> listSheets() {
		if (sheets == null) {
			sheets = _sheetDataService.listSheets(_project.getProjectKey());
		}
		return sheets;
	}
	
	public Map<String, Sheet> getSheetMap() {
		if (_sheetMap == null) {
			List<Sheet> sheets = listSheets();
			_sheetMap = new HashMap<String, Sheet>();
			for (Sheet sheet: sheets) {
				// Keys are trimmed and lower-cased, e.g. " Balance " becomes "balance". If two
				// sheets share a key, the later one wins.
				_sheetMap.put(sheet.getSheetName().trim().toLowerCase(), sheet);
			}
		}
		return _sheetMap;
	}

	public void setFilters(List<SheetFilter> filters) {
		_filters = filters;
	}

	/**
	 * Returns the line-item keys of the first hierarchy detail whose key equals hierKey, or an
	 * empty list if none matches. The service is queried on every call.
	 */
	public List<String> getFilterValues(SheetData sheetData, int hierKey) {
		List<HierarchyDetail> hds = _sheetDataService.getSheetFilterValues(sheetData.getSheetKey());
		List<String> filterValues = new ArrayList<String>();
		for (HierarchyDetail hd : hds) {
			if (hd.getHierarchyKey() != hierKey) {
				continue;
			}
			for (HierarchyLineItem hli : hd.getLineItems()) {
				filterValues.add(hli.getLiKey());
			}
			break;
		}
		return filterValues;
	}

	public SheetData loadData(SheetData sheetData) {
		// Uses the project's current iteration key, not the stored _iterationKey.
		return _sheetDataService.loadData(_project, sheetData, _project.getCurrentIterationKey());
	}
	
	public String resolveFormula(SheetData sheetData, String dataKey) {
		// the workbook is rendered once and reused to evaluate formula cells
		if (excelWorkbook == null) {
			sheetNameToExcelSheetName = new HashMap<String, String>();
			// Because this cache is also the listener, rendering fills sheetNameToExcelSheetName
			// through newSheetNameAdded, so the map has to exist before render runs.
			SheetIterator sheetIterator = new SheetIterator(this, this);
			excelWorkbook = new XSSFWorkbook();
			Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
			renderer.render(sheetIterator);
		} 
		XSSFSheet sheet = excelWorkbook.getSheet(sheetNameToExcelSheetName.get(sheetData.getSheetName()));
		// Only one position from the key's set is used; when a key appears in several cells, which
		// one the set yields first is unspecified.
		int[] indices = sheetData.getKeysToIndices().get(dataKey).iterator().next();
		
		// The column headers' depth gives the rows above the data, and the row headers' depth
		// gives the columns to its left. For example, depths 2 and 1 put position (0,3) at sheet
		// row 2, cell 4.
		int rowOffset = SheetIterator.getMaxDepth(sheetData.getColumnHierarchy(), 0);
		int colOffset = SheetIterator.getMaxDepth(sheetData.getRowHierarchy(), 0);
		XSSFRow row = sheet.getRow(indices[0] + rowOffset);
		XSSFCell cell = row.getCell(indices[1]+ colOffset);
		
		// A formula cell returns its numeric value as text, and any other cell returns "".
		return cell.getCellType() == Cell.CELL_TYPE_FORMULA ? Double.toString(cell.getNumericCellValue()) : "";
	}

	@Override
	public void newSheetNameAdded(String sheetName, String excelSheetName) {
		// Relies on resolveFormula having created the map before rendering starts.
		sheetNameToExcelSheetName.put(sheetName, excelSheetName);
	}
}

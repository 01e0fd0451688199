/*
 * Builds the sheet data for a report by merging the project's sheet layout with rows from a
 * landing-area data set read through a session-bound SAS executor. initialize parses the report
 * config's JSON parameters into a PackagesReportsRun and replaces the config's cache with a
 * LandingAreaSheetDataCache before the base initialization runs. The cache filters the preview
 * result set by time period, entity and currency. It then uses that result set to expand rows and
 * filter values marked with "999" into keys found in the data, and to fill cell values.
 * getFilterValues and loadData both rewind and scan the result set that loadProjectSheetData
 * creates, so that method has to run first.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataPreviewResultSet;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.PackageService;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.DataRetrievalFailureException;

public class PackageLandingAreaData extends BaseData {	
	@Override
	public void initialize(ReportConfig config) {
		ObjectMapper objectMapper = new ObjectMapper();
		PackagesReportsRun parm = null;
		try {
			// The parameters are the JSON text held by the config, and any parse failure surfaces
			// as a StressException.
			parm = objectMapper.readValue(config.getParms(), PackagesReportsRun.class);
		} catch(Exception e) {
			throw new StressException("Unexpected execution error deserializing parameters");
		}
		// The new cache copies the service, project, filter list, iteration key and any loaded
		// project data from the config's current cache, and it takes that cache's place before the
		// base initialization runs.
		config.setDataCache(new LandingAreaSheetDataCache(config, parm));
		super.initialize(config);
	}

	/**
	 * Wraps the config's existing cache, overriding project loading, filter values and data
	 * loading to read from the landing-area result set.
	 */
	private static class LandingAreaSheetDataCache extends SheetDataCache {
		private static final long serialVersionUID = 3904905373712828373L;
		private ReportConfig config;
		private TimePeriod timePeriod;
		private String legalEntityIdFilter;
		private String currencyCdFilter;
		private PackagesReportsRun parm;
		/**
		 * Results of getFilterValues are remembered per hierarchy key, so each key's values are
		 * worked out and scanned only once.
		 */
		private Map<Integer, List<String>> filterHierToValues = new HashMap<Integer, List<String>>();
		/**
		 * Set by loadProjectSheetData and shared with getFilterValues and loadData, which each
		 * move its cursor.
		 */
		private LandingDataPreviewResultSet resultSet;

		public LandingAreaSheetDataCache(ReportConfig config, PackagesReportsRun parm) {
			super(config.getDataCache());
			this.config = config;
			this.parm = parm;
			
			this.legalEntityIdFilter = parm.getEntityLikey();
			this.currencyCdFilter = parm.getCurrencyLikey();
			
			TimePeriodFinder timePeriodFinder = new TimePeriodFinder();
			
			// The filter list is the one taken from the wrapped cache, so setting the entity key
			// here changes those same filter objects. If more than one TIME filter is present, the
			// last one sets the period.
			for (SheetFilter filter : config.getDataCache().getFilters()) {
				if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME) {
					this.timePeriod = timePeriodFinder.getTimePeriodById(filter.getPeriodId());
				} else if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.ENTITY) {
					filter.setLiKey(legalEntityIdFilter);
				}
			}
		}
		
		@Override
		public void loadProjectSheetData() {
			SASCodeExecutorCapture sas = null;
			try {
				sas = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
				// The data set name is the template name up to its first dot, e.g. "abc.xlsx"
				// gives "abc"; a name without a dot is used whole.
				String dsName = config.getTemplate().split("\\.")[0];
				PackageService.verifyLandingAreaDataSet(dsName, parm.isUser(), sas);
				String dsPath = LandingAreaUtil.getDsPath(sas, dsName, parm.isUser());
				resultSet = new LandingDataPreviewResultSet(sas, dsPath, parm.isUser());
				// The same period, entity and currency values narrow every later scan of this
				// result set.
				resultSet.setFilters(this.timePeriod, this.legalEntityIdFilter, this.currencyCdFilter);
				
				// Unlike the base loader, this call passes false as the final argument.
				_projSheetData = _sheetDataService.getProjectSheetData(_project, _filters, _iterationKey, false);
				// now, get the rows back from the result set if applicable
				for (SheetData sheetData : _projSheetData.getSheetData()) {
					List<SheetHeaderNode> rows = sheetData.getRowHierarchy();
					List<String[]> dataList = new ArrayList<String[]>();
					// Only sheets whose row hierarchy is a single node can be expanded.
					if (rows.size() == 1) {
						List<SheetHeaderNode> newRows = new ArrayList<SheetHeaderNode>();
						SheetHeaderNode row = rows.get(0);
						// a single "999" placeholder row is expanded into one row per Y key found in the data
						if (row.getChildren().isEmpty() && row.getLiKey().contains("999")) {
							// Keys starting with this prefix are the sheet's Y-dimension keys.
							String yDataKeyPrefix = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Y, null);
							// The cursor is repositioned before this scan because other methods
							// also move it.
							resultSet.first();
							int order = 0;
							Set<String> liKeys = new HashSet<String>();
							while (resultSet.next()) {
								String dpk = resultSet.getString("data_point_key");
								// data_point_key holds several keys joined by "@". The first
								// unseen Y key in a data row becomes a new row, and the break
								// limits each data row to one new row.
								for (String liKey : dpk.split("@")) {
									if (liKey.startsWith(yDataKeyPrefix) && ! liKeys.contains(liKey)) {
										liKeys.add(liKey);
										SheetHeaderNode newRow = new SheetHeaderNode();
										String code = DpmUtil.getCode(liKey);
										newRow.setName(code);
										newRow.setLiKey(liKey);
										newRow.setAxisDataKey(liKey);
										newRow.setHierarchyCategory(row.getHierarchyCategory());
										newRow.setHierarchyKey(row.getHierarchyKey());
										// The index is zero-based and the order one-based, so the
										// first new row gets index 0 and order 1.
										newRow.setCellValueIndex(order);
										newRow.setOrder(++order);
										newRows.add(newRow);
										
										// Each new row is a copy of the template's first data row
										// with every "999" in each cell key replaced by the row's
										// code.
										String[] rowData = sheetData.getData()[0];
										String newRowData[] = new String[rowData.length];
										for (int i = 0; i < rowData.length; i++) {
											newRowData[i] = rowData[i].replace("999", code);
										}
										dataList.add(newRowData);
										break;
									}
								}
							}
							// If no Y key was found, the sheet keeps its single original row and
							// its data.
							if (! newRows.isEmpty()) {
								sheetData.setRowHierarchy(newRows);
								
								String data[][] = new String[dataList.size()][];
								for (int rowIdx = 0; rowIdx < data.length; rowIdx++) {
									data[rowIdx] = dataList.get(rowIdx);
									for (int colIdx = 0; colIdx < data[rowIdx].length; colIdx++) {
										// Every cell key maps to the set of (row, column)
										// positions where it appears. Arrays compare by identity,
										// so each add inserts a new entry.
										Set<int[]> indices = sheetData.getKeysToIndices().get(data[rowIdx][colIdx]);
										if (indices == null) {
											indices = new HashSet<int[]>();
										}
										indices.add(new int[] {rowIdx, colIdx});
										sheetData.getKeysToIndices().put(data[rowIdx][colIdx], indices);
									}
								}
								sheetData.setData(data);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure during loading is rethrown as a DataRetrievalFailureException with
				// an empty message.
				throw new DataRetrievalFailureException("", e);
			} finally {
				// The SAS executor is cleaned up whether loading succeeds or fails.
				if (sas != null) {
					sas.cleanup();
				}
			}
		}
		
		@Override
		public List<String> getFilterValues(SheetData sheetData, int hierKey) {
			List<String> filterValues = filterHierToValues.get(hierKey);
			if (filterValues == null) {
				filterValues = super.getFilterValues(sheetData, hierKey);
				
				// The base list is replaced only when it has exactly one value and that value ends
				// with "999".
				if (filterValues.size() == 1 && filterValues.get(0).endsWith("999")) {
					List<String> dataFilterValues = new ArrayList<String>();
					try {
						resultSet.first();
						Set<String> liKeys = new HashSet<String>();
						while (resultSet.next()) {
							String templateCd = resultSet.getString("TEMPLATE_CD");
							// Rows are matched on TEMPLATE_CD, compared with the sheet name
							// ignoring case. Each SHEET_CD that is not null and is not "000" after
							// trimming becomes a Z key; duplicates are dropped and first-seen
							// order is kept.
							if (templateCd.equalsIgnoreCase(sheetData.getSheetName())) {
								String sheetCd = resultSet.getString("SHEET_CD");
								if (sheetCd != null && ! sheetCd.trim().equals("000")) {
									String liKey = DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, sheetCd);
									if (! liKeys.contains(liKey)) {
										dataFilterValues.add(liKey);
										liKeys.add(liKey);
									}
								}
							}
						}
					} catch (SQLException e) {
						// ignored; keep the values collected so far
					}
					// If the data yields no keys, the base values are kept.
					if (! dataFilterValues.isEmpty()) {
						filterValues = dataFilterValues;
					}
				}
				// The result is cached even when it is the unchanged base list.
				filterHierToValues.put(hierKey, filterValues);
			}
			return filterValues;
		}
		
		@Override
		public SheetData loadData(SheetData sheetData) {
			// Fill the remaining data
			try {
				resultSet.first();
				int rowNum = 0;
				String expectedSheetCd = null;
				// The trailing "_" makes the match cover the template code followed by a
				// separator.
				String expectedTemplateCd = DpmUtil.getTemplateCode(sheetData.getSheetName()) + "_";
				// The first CUSTOM filter, if any, fixes the sheet code a row must contain, e.g. a
				// filter code "abc" gives "_Z_ABC".
				for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
					if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
						expectedSheetCd = "_Z_" + DpmUtil.getCode(filter.getLiKey()).toUpperCase();
						break;
					}
				}
				CellDataMapper cellDataMapper = new CellDataMapper(sheetData, true);
				while (resultSet.next()) {
					String dataKey = resultSet.getString("data_point_key");
					// With no custom filter, a template row is mapped if it has no Z key or has
					// "_Z_000". With a custom filter, it must contain that sheet code. Mapped rows
					// are numbered from 1.
					if (dataKey.contains(expectedTemplateCd) && expectedSheetCd == null && (! dataKey.contains("_Z_") || dataKey.contains("_Z_000")) ) {
						cellDataMapper.mapRow(resultSet, ++rowNum);
					} else if (dataKey.contains(expectedTemplateCd) && expectedSheetCd != null && dataKey.contains(expectedSheetCd)) {
						cellDataMapper.mapRow(resultSet, ++rowNum);
					}
				}
			} catch (SQLException e) {
				// ignored; return the data mapped so far
			}
			return sheetData;
		}
	}

	/**
	 * The tuple and range lookups below all return null.
	 */
	@Override
	public TupleValue<?> get(Tuple tuple) {
		return null;
	}

	@Override
	public String[] listUniqueTuple3s(String sourceId) {
		return null;
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		return null;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		return null;
	}
}

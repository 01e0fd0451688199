/*
 * Produces a package of regulatory reports for one run, whose settings are read as JSON from the
 * report config. generate loads report info, marks the affected sheet definitions as executing,
 * and generates XBRL. For non-XBRL types it then validates and marks success; for Excel it also
 * writes one .xlsx entry per report into a zip through ZipStreamProvider, whose entry streams
 * share one ZipOutputStream. StressReportData serves one sheet's cell values to the renderer,
 * swapping in and loading data per z-axis sheet on first use. A failure after the executing mark
 * sets the error status before the exception is rethrown.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.rptrend.elements.KeyValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.PackageReportData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class PackageReportGenerator extends OutputGenerator {
	/**
	 * Hands out one zip entry stream per report and keeps at most one entry open, since a
	 * ZipOutputStream writes its entries one after another.
	 */
	private static class ZipStreamProvider implements StreamProvider {
		private final ZipOutputStream zos;
		private ZipEntryOutputStream zipEntry;
		
		public ZipStreamProvider(ZipOutputStream zos) {
			this.zos = zos;
			this.zipEntry = null;
		}

		@Override
		public OutputStream getStream(String reportId) {
			// Closing the previous entry here lets a renderer ask for the next stream without
			// closing the last one itself.
			closeCurrentZipEntry();
			zipEntry = new ZipEntryOutputStream(reportId, zos, this);
			return zipEntry;
		}
		
		/**
		 * Does nothing when no entry is open, so it can run both from an entry's close and from
		 * generate at the end. I/O failures are rethrown as StressException.
		 */
		public void closeCurrentZipEntry() {
			if (zipEntry != null) {
				try {
					zos.flush();
					zos.closeEntry();
				} catch (IOException ex) {
					throw new StressException(ex);
				}
				zipEntry = null;
			}
		}
	}
	
	/**
	 * Sends writes straight to the shared zip stream, inside the entry named reportId.xlsx that
	 * its constructor opens.
	 */
	private static class ZipEntryOutputStream extends OutputStream {
		private final ZipOutputStream zos;
		private final ZipStreamProvider zipStreamProvider;
		
		public ZipEntryOutputStream(String reportId, ZipOutputStream zos, ZipStreamProvider zipStreamProvider) {
			this.zos = zos;
			this.zipStreamProvider = zipStreamProvider;
			
			ZipEntry zipEntry = new ZipEntry(reportId + ".xlsx");
	        try {
				zos.putNextEntry(zipEntry);
			} catch (IOException e) {
				System.out.println(e.getMessage());
	        }
		}
		
		@Override
		public void write(int b) throws IOException {
			zos.write(b);
		}
		
		@Override
		public void write(byte b[]) throws IOException {
			zos.write(b);
		}
		
		@Override
		public void write(byte b[], int off, int len) throws IOException {
			zos.write(b, off, len);
		}

		@Override
	    public void flush() throws IOException {
	        zos.flush();
	    }
		
		@Override
		public void close() throws IOException {
			// Ends only this entry and leaves the zip stream open for the next report; generate
			// closes the zip itself.
			zipStreamProvider.closeCurrentZipEntry();
		}
	}

	/**
	 * Adapts one sheet's data to the renderer. Column and row codes come from the leaves of the
	 * header hierarchies, sheet codes from the values of the first custom filter, and cell values
	 * from the project sheet data. Each list is built on its first call and reused after that.
	 */
	public static class StressReportData implements ReportData {
		private SheetData sheetData;
		private List<Entry<String, String>> sheets;
		private List<Entry<String, String>> rows;
		private List<Entry<String, String>> columns;
		private final SheetDataCache dataCache;
		/**
		 * Holds the sheet codes whose z-axis data has already been swapped in and loaded, so
		 * getValue does that work once per sheet.
		 */
		private Set<String> sheetLoaded;

		public StressReportData(SheetData sheetData, SheetDataCache dataCache) {
			this.sheetData = sheetData;
			this.dataCache = dataCache;
			this.sheets = null;
			this.rows = null;
			this.columns = null;
			this.sheetLoaded = new HashSet<String>();
		}

		@Override
		public List<Entry<String, String>> getColumns() {
			if (columns == null) {
				columns = new ArrayList<>();
				collectCodes(columns, sheetData.getColumnHierarchy());
			}

			return columns;
		}

		@Override
		public List<Entry<String, String>> getRows() {
			if (rows == null) {
				rows = new ArrayList<>();
				collectCodes(rows, sheetData.getRowHierarchy());
			}

			return rows;
		}
		
		/**
		 * Walks the hierarchy depth first and adds only leaves, in order, each keyed by the code
		 * of the leaf's likey. The label is the first non-empty name found going up from the leaf;
		 * if the leaf and every ancestor lack one, the label stays null or empty.
		 */
		private void collectCodes(List<Entry<String, String>> codes, List<SheetHeaderNode> nodes) {
			if (nodes != null) {
				for (SheetHeaderNode child : nodes) {
					if (child.isLeaf()) {
						String name = null;
						for (SheetHeaderNode node = child; (name == null || name.isEmpty()) && node != null;
								node = node.getParent()) {
							name = node.getName();
						}
						codes.add(new KeyValue(DpmUtil.getCode(child.getLiKey()), name));
					} else {
						collectCodes(codes, child.getChildren());
					}
				}
			}
		}

		@Override
		public List<Entry<String, String>> getSheets() {
			if (sheets == null) {
				sheets = new ArrayList<>();
				SheetFilter selectedFilter = null;
				for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
					if (filter.getHierarchyCategoryCode() != HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
						continue;
					}

					selectedFilter = filter;
					break;
				}

				// Without a custom filter the list stays empty.
				if (selectedFilter != null) {

					// Key and label are both the code taken from the filter's hierarchy values.
					for (String liKey : dataCache.getFilterValues(sheetData, selectedFilter.getHierarchyKey())) {
						String code = DpmUtil.getCode(liKey);
						sheets.add(new KeyValue(code, code));
					}
				}
			}

			return sheets;
		}

		@Override
		public String getValue(String column, String row, String sheet) {
			// The shared sheet data is rewritten in place for the requested sheet, using the first
			// custom filter only. The filter is pointed at the sheet's z member, and each key in
			// the data point key set at index 2 gets its z code replaced. The grid cells and the
			// key-to-cell map take the new keys, and only after that is data loaded.
			if (!sheetLoaded.contains(sheet)) {
				// Replace z category of the sheet data with current sheet
				
				for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
					if (filter.getHierarchyCategoryCode() != HierarchyCategory.HierarchyCategoryCode.CUSTOM) {
						continue;
					}
					
					filter.setLiKey(DpmUtil.getLiKey(sheetData.getSheetName(), DpmUtil.Dim.Z, sheet));
					
					Iterator<String> it = sheetData.getDataPointKeys().get(2).iterator();
					// The first key of the set at index 1, plus @, is the prefix under which
					// keysToIndices and the grid cells hold each key.
					String periodId = sheetData.getDataPointKeys().get(1).iterator().next() + '@';
					
					Set<String> dataKeys = new HashSet<String>();
					
					Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();

					while (it.hasNext()) {				
						String dataKey = it.next();
						Set<int[]> indicesSet = keysToIndices.get(periodId + dataKey);
						if (indicesSet == null) {
							indicesSet = new HashSet<int[]>();
						}
						
						dataKey = DpmUtil.replaceCode(dataKey, DpmUtil.Dim.Z, sheet);
						dataKeys.add(dataKey);
						
						dataKey = periodId + dataKey;
						for (int[] indices : indicesSet) {
							sheetData.getData()[indices[0]][indices[1]] = dataKey;
						}
						// The new key is mapped to the same cells; the old key's entry stays in
						// the map.
						keysToIndices.put(dataKey, indicesSet);
					}

					sheetData.getDataPointKeys().set(2, dataKeys);
					
					break;
				}
				
				dataCache.loadData(sheetData);
				
				sheetLoaded.add(sheet);
			}

			
			String value = null;
			
			String templateCd = DpmUtil.getTemplateCode(this.sheetData.getSheetName());
			DataKeyBuilder dkb = new DataKeyBuilder(4);
			
			// Add data point
			dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, column), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
			dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, row), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
			// Sheet 000 adds no z member to the key.
			if (!sheet.equals("000")) {
				dkb.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, sheet), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
			}
			
			// Add filters
			for (SheetFilter filter : sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
				if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME) {
					dkb.push(filter.getPeriodId(), HierarchyCategory.HierarchyCategoryCode.TIME);
				} else if (!filter.getLiKey().contains("_Z_")) {
					dkb.push(filter.getLiKey(), filter.getHierarchyCategoryCode());
				}
			}
			
			// Orders the key's parts as custom, then entity, then time.
			String dataKey = dkb.generate(HierarchyCategory.HierarchyCategoryCode.CUSTOM,
				HierarchyCategory.HierarchyCategoryCode.ENTITY,
				HierarchyCategory.HierarchyCategoryCode.TIME);
			
			CellValue cellValue = sheetData.getProjectSheetData().getCellValue(dataKey);
			
			if (cellValue != null && cellValue.getValue() != null) {
				value = cellValue.getValue().getValue();
				
				if (value != null) {
					// A quoted text formula is unwrapped, so ='abc' becomes abc. Any other value
					// that starts with = is resolved by the data cache from this key.
					if (value.startsWith("='") && value.endsWith("'")) {
						value = value.substring(2);
						value = value.substring(0, value.length() - 1);
					} else if (value.startsWith("=")) {
						value = dataCache.resolveFormula(sheetData, dataKey);
					}
				}
			}

			return value;
		}

	}
	
	@Override
	public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
		// validationStatus stays null unless the executing mark is written; the later success and
		// error updates check for that mark.
		PackagesReportsRun.PackageReportType pkgRepType = null;
		JobStatus validationStatus = null;
		AtomikosNonXADataSourceBean dataSource =  (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		Set<Integer> sheetKeys = null;

		try {
			ObjectMapper objectMapper = new ObjectMapper();
			PackagesReportsRun parm = (PackagesReportsRun)objectMapper.readValue(getConfig().getParms(), PackagesReportsRun.class);
			pkgRepType = parm.getReportType();

			AtomikosNonXADataSourceBean ssrDataSource =  (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressSSRDataSource");
			JdbcTemplate ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);

			Collection<TaxonomyReportHelper.ReportInfo> reportInfos = TaxonomyReportHelper.loadReportInfo(getConfig().getProjectKey(), parm.getTaxonomy(), parm.getModule(), 
				ssrJdbcTemplate, null);

			// Sheet status is tracked only for non-XBRL runs that are not landing area runs. The
			// keys come from every report part that has a sheet.
			if (pkgRepType != PackagesReportsRun.PackageReportType.XBRL && !(data instanceof PackageLandingAreaData)) { 
				validationStatus = JobStatus.Executing;

				sheetKeys = new HashSet<Integer>();
				for (TaxonomyReportHelper.ReportInfo info : reportInfos) {
					for (TaxonomyReportHelper.PartSheet partSheet : info.reportPartsSheets) {
						if (partSheet.sheet != null) {
							sheetKeys.add(partSheet.sheet.getSheetKey());
						}
					}
				}

				jdbcTemplate.update(
					"UPDATE sheet_definition " +
					"SET validation_status_cd = ?, " +
					"validation_dttm = CURRENT_TIMESTAMP " +
					"where " + Utils.toLists("sheet_definition_sk", sheetKeys),
					new Object[] {validationStatus.getCode()});
			}

			List<SheetFilter> filters = getConfig().getDataCache().getFilters();
			for (SheetFilter filter : filters) {
				if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.CUSTOM){
					String zCode = DpmUtil.getCode(filter.getLiKey());
					// Swaps the trailing code of each custom filter's likey for 999 by cutting off
					// as many characters as the code has. For example, a six-character likey whose
					// code is 12 keeps its first four characters and gets 999 added.
					filter.setLiKey(filter.getLiKey().substring(0, filter.getLiKey().length() - zCode.length()) + "999");
				}
			}
			
			TaxonomyReportHelper taxReport = new TaxonomyReportHelper(getConfig().getProject(), getConfig().getDataCache());
			// XBRL output goes to out only for an XBRL run; otherwise it is generated without
			// writing to out.
			taxReport.generateXBRL(reportInfos, parm.getOwner(), parm.getTaxonomy(), parm.getModule(),
				parm.getEntityLikey(), parm.getTimeHierarchy(), parm.getTimeHierarchyLevel(), ssrJdbcTemplate, 
				pkgRepType == PackagesReportsRun.PackageReportType.XBRL ? out : null);

			if (pkgRepType != PackagesReportsRun.PackageReportType.XBRL) {
				// Validation results are written to out only for a Validation run.
				taxReport.validate(data instanceof PackageReportData, 
					pkgRepType == PackagesReportsRun.PackageReportType.Validation ? out : null); 

				if (validationStatus == JobStatus.Executing) {
					validationStatus = JobStatus.Success;
					jdbcTemplate.update(
						"UPDATE sheet_definition " +
						"SET validation_status_cd = ?, " +
						"validation_dttm = CURRENT_TIMESTAMP " +
						"where " + Utils.toLists("sheet_definition_sk", sheetKeys),
						new Object[] {validationStatus.getCode()});
				}

				if (pkgRepType == PackagesReportsRun.PackageReportType.Excel) {
					ZipOutputStream zos = new ZipOutputStream(out);
					ZipStreamProvider zipStreamProvider = new ZipStreamProvider(zos);
					taxReport.generateExcel(zipStreamProvider);
					// Ends the last open entry before the archive is finished; closing zos also
					// closes out.
					zipStreamProvider.closeCurrentZipEntry();
					zos.close();
				}
			}

			out.flush();
		} catch (Exception ex) {
			if (validationStatus == JobStatus.Executing) {
				jdbcTemplate.update(
					"UPDATE sheet_definition " +
					"SET validation_status_cd = ?, " +
					"validation_dttm = CURRENT_TIMESTAMP " +
					"where " + Utils.toLists("sheet_definition_sk", sheetKeys),
					new Object[] {JobStatus.Error.getCode()});
			}

			// Any exception leaves wrapped in StressException, after the error status has been set
			// if the executing mark was written.
			throw new StressException(ex);
		}
	}
	
	
}

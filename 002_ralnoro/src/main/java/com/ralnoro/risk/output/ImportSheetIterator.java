/*
 * Extends SheetIterator for sheets read back through ExcelLoader, and turns the value at the
 * current position into a map of output column names to values. convertSheetName resolves inverse
 * names through a workbook custom property and otherwise defers to the base class. The metadata
 * method walks the sheet filters first, then the current row header chain, then the current column
 * header chain. The first node seen for each hierarchy key wins. Scenarios, entities, hierarchy
 * names and the sheet's time filter are cached in fields across calls, and the time filter is
 * reset when the sheet key changes.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.IScenarioService;
import com.ralnoro.stress.util.ExcelLoader;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An iterator for an imported sheet.
 */
public class ImportSheetIterator extends SheetIterator {

	/**
	 * Gives access to the imported workbook's custom properties, which map sheet names back.
	 */
	ExcelLoader excelLoader;
	
	/**
	 * Constructor for the class.
	 * @param sheetNameListener sheet name listener
	 * @param cache sheet data cache
	 * @param excelLoader excel loader
	 */
	public ImportSheetIterator(final SheetNameListener sheetNameListener, final SheetDataCache cache, final ExcelLoader excelLoader) {
		super(sheetNameListener, cache);
		this.excelLoader = excelLoader;
	}

	/**
	 * Converts sheet name.
	 * @param name sheet name
	 * @param inverse inverse
	 * @return translated sheet name
	 */
	@Override
	protected String convertSheetName(final String name, final boolean inverse) {
		String foundName = null;
			if (inverse) {
				// An inverse lookup reads the custom property named "Sheet:" plus the given name;
				// when that property is absent, a StressException carrying the name is thrown.
				foundName = excelLoader.getCustomPropertyString("Sheet:" + name);
				if (foundName == null) {
					throw new StressException("services.excel.unknown.sheet.name.fmt.txt", new Object[]{name});
				}
			} else {
				foundName = super.convertSheetName(name, false);
			}
		return foundName;
	}

	/**
	 * The fields from here down are caches kept across calls: hierarchy names by key, the period
	 * finder, the entity line items, the scenarios and the time filter of the sheet last seen.
	 */
	private Map<Integer, String> hierKeyToHierName = null;
	private TimePeriodFinder timePeriodFinder = null;
	private List<HierarchyLineItem> entities = null;
	private List<Scenario> scenarios = null;
	private String timeFilterLiKey = null;
	private HierarchyLineItem timeFilterLineItem = null;
	private Object timeFilterSheetKey = null;

	/**
	 * Collects the hierarchy metadata of the current value from the sheet
	 * filters and the current row and column headers.
	 * @param hierService hierarchy service
	 * @param scenService scenario service
	 * @param projectKey project key
	 * @return out column name to column value map
	 */
	public Map<String, Object> getExportedValueMetadata_colNamesToColValues(
			final IHierarchyService hierService, final IScenarioService scenService, final int projectKey) {
		
		// cache scenarios
		if (scenarios == null)
			scenarios = scenService.getScenarios(projectKey);

		// Scenarios above are fetched only on the first call, so later calls with another
		// projectKey reuse them; the period finder is likewise created once.
		if (timePeriodFinder == null) {
			timePeriodFinder = new TimePeriodFinder();
		}

		Map<Integer, String> hierKeyToColValue = new HashMap<>();
		String timePeriodId = null;
		Map<String, Object> outColNameToColValue = new LinkedHashMap<>();
		// seenHiers makes the first node for each hierarchy key win across filters, row headers
		// and column headers: a filter on hierarchy 7 set to A and a row header of hierarchy 7 set
		// to B keep A.
		Set<Integer> seenHiers = new HashSet<>();

		// the time filter line item is cached per sheet
		Object currentSheetKey = _currentSheetData.getSheetKey();
		// Resetting on a new sheet key lets each sheet name its own time filter, while repeated
		// calls on one sheet skip the line item lookup.
		if (!Objects.equals(timeFilterSheetKey, currentSheetKey)) {
			timeFilterSheetKey = currentSheetKey;
			timeFilterLiKey = null;
			timeFilterLineItem = null;
		}

		// first go through filters:
		for (final SheetFilter filter : _currentSheetData.getProjectSheetData()
				.getFilters(_currentSheetData.getSheetKey())) {
			SheetHeaderNode node = new SheetHeaderNode();
			String liKey = filter.getLiKey();
			node.setLiKey(liKey);
			node.setHierarchyKey(filter.getHierarchyKey());
			HierarchyCategoryCode cat = filter.getHierarchyCategoryCode();
			node.setHierarchyCategory(cat);
			if (cat == HierarchyCategoryCode.TIME) {
				// period ID
				if (timeFilterLiKey == null) {
					timeFilterLiKey = liKey;
					List<HierarchyLineItem> lis = hierService.listHierarchyLineItems(filter.getHierarchyKey());
					for(HierarchyLineItem li : lis){
						if(li.getLiKey().equals(liKey)) {
							timeFilterLineItem = li;
							break;
						}	
					} 
				} else {
					// All TIME filters on one sheet must use the same line item key; a second key
					// throws a RuntimeException.
					if (!timeFilterLiKey.equals(liKey)) {
						throw new RuntimeException("Filtering Time by 2 different LI Keys!: " + timeFilterLiKey + " and " + liKey);
					}
				}
				node.setPeriodId(timeFilterLineItem.getTimePeriodId());
			} else if (cat == HierarchyCategoryCode.ENTITY) {
				// An ENTITY filter reloads the entity list on every call, before its node is
				// resolved against it.
				entities = hierService.listHierarchyLineItems(filter.getHierarchyKey());
			}

			// The returned period ID is not kept here, so timePeriodId is still null when the row
			// and column axes are walked.
			extractFromOneLevel(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers, node);
		}

		SheetHeaderNode startingNode = getCurrentRow();
		// The row chain is walked before the column chain, so a hierarchy on both axes takes its
		// value from the row.
		timePeriodId = extractFromAxis(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers, startingNode,
				hierService);
		startingNode = getCurrentColumn();
		timePeriodId = extractFromAxis(outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers, startingNode,
				hierService);

		// lookup hierarchy names for hierarchies we haven't looked up hierarchy
		// names for yet:
		if (hierKeyToHierName == null) {
			hierKeyToHierName = new HashMap<>();
		}
		
		Set<Integer> hierKeysToLookup = null;
		// Only keys missing from the name cache are sent to listHierarchies, in one batch; nothing
		// is sent when all are cached.
		for (Integer hierKey : hierKeyToColValue.keySet()) {
			if (!hierKeyToHierName.keySet().contains(hierKey)) {
				if (hierKeysToLookup == null) {
					hierKeysToLookup = new HashSet<>();
				}
				hierKeysToLookup.add(hierKey);
			}
		}
		if (hierKeysToLookup != null) {
			for(Hierarchy hier : hierService.listHierarchies(hierKeysToLookup)){
				hierKeyToHierName.put(hier.getHierarchyKey(), hier.getName());
			}
		}

		// Hierarchy values go in after the period and scenario keys, under their hierarchy names;
		// two hierarchies sharing a name leave one entry.
		for (Integer hierKey : hierKeyToColValue.keySet()) {
			outColNameToColValue.put(hierKeyToHierName.get(hierKey), hierKeyToColValue.get(hierKey));
		}

		return outColNameToColValue;
	}
	
	private String extractFromAxis(final Map<String, Object> outColNameToColValue,
			final Map<Integer, String> hierKeyToColValue,
			String timePeriodId,
			final Set<Integer> seenHiers,
			final SheetHeaderNode startingNode,
			final IHierarchyService hierService) {
		// Walks from the given node up through its parents; the entity list is loaded from an
		// ENTITY node only when nothing has set it yet.
		for (SheetHeaderNode node = startingNode; node != null; node = node.getParent()) {
			if (entities == null && node.getHierarchyCategory() == HierarchyCategoryCode.ENTITY){
				entities = hierService.listHierarchyLineItems(node.getHierarchyKey());
			}
			
			timePeriodId = extractFromOneLevel(
					outColNameToColValue, hierKeyToColValue, timePeriodId, seenHiers, node);
		}
		return timePeriodId;
	}

	private String extractFromOneLevel(final Map<String, Object> outColNameToColValue,
			final Map<Integer, String> hierKeyToColValue,
			String timePeriodId,
			final Set<Integer> seenHiers,
			final SheetHeaderNode node) {
		int hierKey = node.getHierarchyKey();
		// A hierarchy already taken from a filter or an earlier node is left alone.
		if (seenHiers.contains(hierKey)) {
			return timePeriodId;
		}
		
		seenHiers.add(hierKey);
		HierarchyCategoryCode cat = node.getHierarchyCategory();
		// Only a TIME node met while no period is known writes period_type and measure_date, from
		// the TimePeriod found by that node's period ID.
		if (cat == HierarchyCategoryCode.TIME && timePeriodId == null) {
			timePeriodId = node.getPeriodId();
			TimePeriod tp = timePeriodFinder.getTimePeriodById(timePeriodId);
			outColNameToColValue.put("period_type", tp.getType());
			outColNameToColValue.put("measure_date", tp.getEndDate());
		} else if (cat == HierarchyCategoryCode.ENTITY) {
			// The entity key goes in only when the node's key matches an item in the cached list;
			// an unmatched entity adds nothing.
			Iterator<HierarchyLineItem> entityIterator = entities.iterator();
			while(entityIterator.hasNext()){
				HierarchyLineItem entity = entityIterator.next();
				if(entity.getLiKey().equals(node.getLiKey())){
					hierKeyToColValue.put(hierKey, entity.getLiKey());
					break;
				}
			}
		} else if (cat == HierarchyCategoryCode.SCENARIO) {
			Iterator<Scenario> scenarioIterator = scenarios.iterator();
			while(scenarioIterator.hasNext()){
				Scenario scen = scenarioIterator.next();
				if(scen.getLiKey().equals(node.getLiKey())){
					// The scenario is written by name under scenario_name, not under its hierarchy
					// name.
					outColNameToColValue.put("scenario_name", scen.getName());
					break;
				}
			}
		} else {
			// Any other hierarchy uses the node's line item key, or its subtotal key when that key
			// is null or empty.
			hierKeyToColValue.put(hierKey, (node.getLiKey() != null && !node.getLiKey().isEmpty()) ?node.getLiKey() : node.getSubtotalLiKey());
		}
		return timePeriodId;
	}

}

package com.ralnoro.stress.engine;

import java.util.Collection;
import java.util.List;

/**
 * Interface defining the methods that, when implemented are able to map detailed data to hierarchy tables and rollup entities
 */
public interface IDataEngine
{

	/**
	 * Map all detailed data to all hierarchy tables and rolls up all hierarchy entities
	 * @param securityHierarchySk hierarchy to limit modeling to
	 * @param historyOnly True if only history is to be modeled
	 * @param scenarioOnly True if only scenarios are to be modelled/rolled
	 * 
	 */
	void processAllMappings(int securityHierarchySk, boolean historyOnly, boolean scenarioOnly);

	/**
	 * Only map and rollup data that has been affected by source table changes, mark mapping as processed if successful
	 * 
	 * @param hierarchySk hierarchy to limit modeling to
	 */
	void processHistoryDataAffectedMappingsForHierarchy(int hierarchySk);
	
	/**
	 * Only map and rollup scenario data that has been affected by source table changes, mark mapping as processed if successful
	 * 
	 * @param hierarchySk hierarchy to limit modeling to
	 */
	void processScenarioDataAffectedMappingsForHierarchy(int hierarchySk);
	
	/**
	 * Execute (map and rollup) all input mappings which have not yet been processed for the given a list of hierarchySks
	 * 
	 * @param hierarchySKs list of hierarchySKs to consider
	 * @param scenarioSk scenario to map and rollup
	 * @param historyOnly True if only history is to be modeled
	 * @param scenarioOnly True if only scenarios are to be modelled/rolled
	 */
	void processAffectedMappingsForHierarchies(List<Integer>hierarchySKs, int scenarioSk, boolean historyOnly, boolean scenarioOnly);
	

	
	/**
	 * Only map detailed data for entities based on an updated profile.  Does not roll to elimination nodes or compute hierarchy totals.
	 * 
	 */
	void mapDataToHierarchy(int hierarchySk, int profileSk, boolean historyOnly, boolean scenarioOnly);
	
	/**
	 * rollup all input hierarchy entity ids for all active relations
	 * 
	 * @param entitySks list of entity_definition_sks to mark for recalculation
	 * 
	 */
	void rollupEntitiesHistoryData(Collection<Integer> entitySks);
	
	/**
	 * rollup all input hierarchy entity ids for all active relations
	 * 
	 * @param entitySks list of entity_definition_sks to mark for recalculation
	 * @param scenarioDefinitionSk scenario to rollup
	 * 
	 */
	void rollupEntitiesScenarioData(Collection<Integer> entitySks, int scenarioDefinitionSk);
	
}

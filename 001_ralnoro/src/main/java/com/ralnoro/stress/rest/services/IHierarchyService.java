package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.ModelHierItemMap;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for the Hierarchy Service.
 * <p>
 * Saved hierarchy definitions contain attributes such as name and ID. However,
 * each hierarchy is also made up of additional components such as category and line item. 
 * <p>
 * The hierarchy service is responsible for handling all aspects of a hierarchy, such as the import of category
 * and line item data.
 */
public interface IHierarchyService {

	/**
	 * Retrieves a list of all hierarchy details.
	 * @return List of hierarchy details
	 */
	public List<HierarchyDetail> listHierarchyDetails();

	/**
	 * Retrieves a list of all hierarchies.
	 * @return List of hierarchies
	 */
	public List<Hierarchy> listHierarchies();

	/**
	 * Retrieves the hierarchies of a category.
	 * @param category - the hierarchy category
	 * @return List of hierarchies
	 */
	public List<Hierarchy> listHierarchies(HierarchyCategory category);

	/**
	 * Retrieves additional details about the specific Hierarchy
	 * @param hierarchyId - the unique identifier of the hierarchy.
	 * @return the specific hierarchy
	 */
	public Hierarchy getHierarchy(int hierarchyId);

	/**
	 * The hierarchy, of those the project's sheets lay out, that has a line item of this key,
	 * ignoring case; null when there is none.
	 */
	public Hierarchy getHierarchyWithLiKeyCaseInsensitive(int projectKey, String liKey);

	/**
	 * Creates a specified hierarchy. The object contains all information, including id and name, about a 
	 * specific hierarchy definition.
	 * @param hierarchy  - the hierarchy to create
	 * @return	the created hierarchy
	 */
	public Hierarchy createHierarchy(Hierarchy hierarchy);
	/**
	 * Updates the hierarchy 
	 * @param hierarchy
	 * @return
	 */
	public Hierarchy updateHierarchy(Hierarchy hierarchy);

	/**
	 * Deletes the hierarchy identified by the hierarchy id that is passed 
	 * to this method.
	 * @param hierarchyId
	 */
	public void deleteHierarchy(int hierarchyId);

	/**
	 * Hierarchies are made up of one or more levels. This method
	 * returns the level of the hierarchy whose level is the maximum
	 * @return
	 */
	public int getMaxHierarchyLevel();

	/**
	 * Gets a list of all hierarchy categories
	 * @return
	 */
	public List<HierarchyCategory> listHierarchyCategories();

	/**
	 * Gets the hierarchy category with the specified category ID
	 * @param hierarchyCategoryId
	 * @return
	 */
	public HierarchyCategory getHierarchyCategory(int hierarchyCategoryId);
	
	/**
	 * Saves the provided hierarchy category
	 * @param hierarchyCategory
	 * @return
	 */
	public HierarchyCategory createHierarchyCategory(HierarchyCategory hierarchyCategory);

	/**
	 * Updates the hierarchy category in the database
	 * @param hierarchyCatgegory
	 */
	public void updateHierarchyCategory(HierarchyCategory hierarchyCatgegory);
	
	/**
	 * Deletes the hierarchy category specified by the category ID 
	 * in the database
	 * @param hierarchyCategoryId
	 */
	public void deleteHierarchyCategory(int hierarchyCategoryId);

	/**
	 * Gets the hierarchy category of the given name, ignoring case
	 * @param name
	 * @return the category, or null when there is none
	 */
	public HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String name);

	/**
	 * Gets the system category of the time hierarchies
	 * @return
	 */
	public HierarchyCategory getTimeHierarchyCategory();

	/**
	 * Gets the system category of the entity hierarchies
	 * @return
	 */
	public HierarchyCategory getEntityHierarchyCategory();

	/**
	 * Gets the key of the scenario hierarchy, or 0 when there is none
	 * @return
	 */
	public int getScenarioHierarchyKey();

	/**
	 * Gets the hierarchy mapping based on the specified hierarchy mapping ID
	 * @param hierarchyMappingId
	 * @return
	 */
	public HierarchyMapping getHierarchyMapping(int hierarchyMappingId);
	
	/**
	 * Gets a list of all hierarchy mappings
	 * @return
	 */
	public List<HierarchyMapping> listHierarchyMappings();

	/**
	 * Saves the provided hierarchy mapping
	 * @param hierarchyMapping
	 * @return
	 */
	public HierarchyMapping createHierarchyMapping(HierarchyMapping hierarchyMapping);

	/**
	 * Saves the provided hierarchy mappings
	 * @param hierarchyMapping
	 * @return
	 */
	public List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> hierarchyMapping);
	
	/**
	 * Deletes the hierarchy mapping specified by the hierarchy mapping ID
	 * in the database
	 * @param hierarchyMappingId
	 */
	public void deleteHierarchyMapping(int hierarchyMappingId);

	/**
	 * Deletes the hierarchy mappings specified by the hierarchy mapping IDs
	 * provided
	 * @param hierarchyMappingIds
	 */
	public void deleteHierarchyMappings(List<Integer> hierarchyMappingIds);

	/**
	 * Gets a list of all line items for a particular hierarchy
	 * @param hierarchyId
	 * @return
	 */
	public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyId);

	/**
	 * Gets the line items of a hierarchy that have the given key
	 * @param hierarchyId
	 * @param liKey
	 * @return
	 */
	public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyId, String liKey);
	
	/**
	 * Gets a list of all the leaf line items for a particular hierarchy
	 * @param hierarchyId
	 * @return
	 */
	public List<HierarchyLineItem> listLeafHierarchyLineItems(int hierarchyId);

	/**
	 * Delete all line items for a given hierarchy.
	 * 
	 * @param hierarchyId
	 */
	void deleteHierarchyLineItems(int hierarchyId);
	
	/**
	 * Store the line items for the hierarchy
	 * 
	 * @param hierarchyId
	 * @param hierLineItems
	 */
	void createHierarchyLineItems(int hierarchyId, List<HierarchyLineItem> hierLineItems);

	/**
	 * Import the line items contained in the provided stream.
	 * @param hierarchyId
	 * @param inputStream - data of all the line items.
	 * @return - list of all line items
	 * @throws Exception 
	 */
	public List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(int hierarchyId, InputStream inputStream) throws Exception;

	/**
	 * Replaces the line items of a generated hierarchy with the rows of a result set laid out as a line item
	 * upload, taken as they are.
	 * @param hierarchy
	 * @param rs - the line items, parents before children
	 * @return - list of all line items
	 */
	public List<HierarchyLineItem> handleRegularHierLineItems(Hierarchy hierarchy, FileLoader.FileResultSet rs);

	/**
	 * Gets the line item of the given key in a hierarchy laid out on the sheets of a project
	 * @param projectId
	 * @param liKey
	 * @return the line item, or null when there is none
	 */
	public HierarchyLineItem getHierarchyLineItemForProject(int projectId, String liKey);

	/**
	 * Updates the line items for the hierarchy 
	 * @param hierarchyId
	 * @param hierLineItems - list of all line items
	 */
	public void handleUpdateHierarchyLineItems(int hierarchyId, List<HierarchyLineItem> hierLineItems) throws Exception;

	/**
	 * Get all the hierarchy formula 
	 * 
	 * @param hierarchyId
	 * @return list of HierarchyFormula objects
	 */
	List<HierarchyFormula> listHierarchyFormulas(final int hierarchyId);

	/**
	 * Get all the implicit rollup formulas
	 * 
	 * @param hierarchyId
	 * @return list of HierarchyFormula objects
	 */
	List<HierarchyFormula> listImplicitRollupFormulas(final int hierarchyId);

	/**
	 * Import the historical line items contained in the provided stream.
	 * 
	 * @param hierarchyId
	 *            - the unique identifier of the hierarchy to import line items
	 *            for
	 * @param lineItemName
	 *            - the line item for which the data belongs to
	 * @param inputStream
	 *            - data of all the historical line items
	 * @param deleteFile
	 *            - boolean indicating if data should be deleted and replaced
	 *            with new data upon import.
	 * @throws Exception
	 */
	void handleHierarchyLineItemHistoricalDataAsInputStream(
			int hierarchyId, String lineItemName, InputStream inputStream, boolean deleteFile) throws Exception;

	/**
	 * Import the future line items contained in the provided stream.
	 * @param projectId
	 * @param projectIterationId
	 * @param lineItemName
	 * @param inputStream - data of all future line items
	 * @param deleteFile
	 * @throws Exception
	 */
	void handleHierarchyLineItemFutureDataAsInputStream(int projectId,
			int projectIterationId, String lineItemName,
			InputStream inputStream, boolean deleteFile) throws Exception;

	
	/**
	 * Gets the hierarchy line item mappings for the specified hierarchy ID
	 * @param hierarchyId - the ID of the hierarchy for which to retrieve the hierarchy line item mapping
	 * @return
	 */
	HierarchyItemMap getHierarchyLineItemMappings(int hierarchyId);

	/**
	 * Gets the hierarchy maps
	 * @param hierarchyId -  the ID of the hierarchy for which to retrieve the maps
	 * @return the HierarchyMaps object
	 */
	HierarchyMaps getHierarchyMaps(int hierarchyId);
	
	/**
	 * Gets a list of model hierarchy item mappings for the specified hierarchy ID
	 * @param hierarchyId - the ID of the hierarchy for which to retrieve model mappings
	 * @return
	 */
	List<ModelHierItemMap> getModelHierarchyItemMappings(final int hierarchyId);

	/**
	 * Updates the model hierarchy item mappings
	 * @param hierarchyId - the unique ID of the hierarchy for which to update the model mappings
	 * @param updatedModelHierItemMaps
	 */
	void updateModelHierarchyItemMappings(
			final int hierarchyId, List<ModelHierItemMap> updatedModelHierItemMaps);

	/**
	 * Gets the ids of all time periods
	 * @return
	 */
	List<String> listPeriodIds();

	String getTimePeriodId(int projectKey, String liKey);

	List<Hierarchy> listHierarchies(Collection<Integer> hierarchyKeys);

	List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> rows, Map<String, List<SheetHeaderNode>> liKeyMap);

	List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> rows);
}

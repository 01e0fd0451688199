package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.DataLoadMap;

import java.io.InputStream;
import java.util.List;

/**
 * Keeps data load maps: named descriptions of how the columns of data to load bind to dimensions,
 * measures and dates. A map's variables are given as a CSV or workbook with the columns
 * source_var_nm, data_type, target_dimension_nm and mapping, one row per variable.
 */
public interface IDataLoadMapService {

	/**
	 * @return the map of this name, ignoring case, or null when there is none
	 */
	public DataLoadMap getDataLoadMapByName(String name);

	/**
	 * Returns every stored data load map.
	 */
	public List<DataLoadMap> listDataLoadMaps();

	/**
	 * @return the map as stored, with its variables
	 */
	public DataLoadMap createDataLoadMap(String name, String description, InputStream varStream);

	/**
	 * Renames or describes a map, and replaces its variables when a variable file is given; a
	 * null name, description or stream leaves that part as it is.
	 */
	public DataLoadMap updateDataLoadMap(int id, String name, String description, InputStream varStream);

	/**
	 * Deletes the maps with these IDs, the same IDs updateDataLoadMap takes.
	 */
	public void deleteDataLoadMaps(List<Integer> ids);
}

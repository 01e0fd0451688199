/*
 * Caches sheet data per sheet name for one project, entity and iteration, loading each sheet from
 * the sheet service on first request. The project's sheet configs are likewise fetched once and
 * reused.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheetDataCache
{

	private ISheetService _sheetService;
	private IConfigService _configService;
	private Project _project;
	private int _entityKey;
	private int _iterationKey;
	private List<SheetConfig> sheetConfigs;



	/**
	 * Keyed by sheet name only, so configs that share a name get the data loaded first.
	 */
	private Map<String,SheetData> _sheetDataMap = new HashMap<String, SheetData>();



	public SheetDataCache(ISheetService sheetService,
			IConfigService configService,
			Project project,
			int iterationKey,
			int entityKey
	)
	{
		_sheetService = sheetService;
		_configService = configService;
		_project = project;
		_entityKey = entityKey;
		_iterationKey = iterationKey;
	}


	public SheetData getSheetData(SheetConfig sheetConfig)
	{
		String sheetName = sheetConfig.getSheetName();

		SheetData sheetData = _sheetDataMap.get(sheetName);

		if (sheetData == null)
		{
			// The service takes the entity key before the iteration key, the reverse of the
			// constructor's order.
			sheetData = _sheetService.getSheetData(sheetConfig, _project, _entityKey, _iterationKey);
			_sheetDataMap.put(sheetName, sheetData);
		}

		return sheetData;
	}



	public List<SheetConfig> listSheetConfigs()
	{
		// The list is loaded on first call and the same list is returned afterwards.
		if (sheetConfigs==null){
			sheetConfigs = _configService.listSheetConfigs(_project.getProjectKey());
		}

		return sheetConfigs;
	}




}

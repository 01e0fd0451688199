package com.ralnoro.stress.jdbc.extractor;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Collects the data points of one project property into TaggedProjectData. The rows must come
 * grouped by period and data point key with the newest value first in each group; unless the
 * intermediate results are wanted, only that newest value of each group is kept.
 * <p>
 * Columns read: data_point_key, period_id, data_point_val, source_cd, created_user_id,
 * created_dttm, property_def_sk, period_type_cd, start_dt, end_dt.
 */
public class TaggedProjectDataExtractor implements RowCallbackHandler {

	private final boolean intermediateResults;
	private final Map<String, String> liKeyToScenarioName = new HashMap<String, String>();
	private final List<TaggedProjectData> taggedProjectData = new ArrayList<TaggedProjectData>();
	/**
	 * Starts as null, so the first row is never skipped.
	 */
	private String lastDataKey;

	/**
	 * @param scenarios the project's scenarios, used to name the scenario of each data key
	 * @param intermediateResults true to keep every stored value, false for the newest only
	 */
	public TaggedProjectDataExtractor(List<Scenario> scenarios, boolean intermediateResults) {
		this.intermediateResults = intermediateResults;
		if (scenarios != null) {
			for (Scenario scenario : scenarios) {
				// Keys are upper-cased so the lookup below ignores case. A later scenario with the
				// same key replaces an earlier one.
				liKeyToScenarioName.put(scenario.getLiKey().toUpperCase(), scenario.getName());
			}
		}
	}

	@Override
	public void processRow(ResultSet rs) throws SQLException {
		String dataPointKey = rs.getString("data_point_key");
		String periodId = rs.getString("period_id");
		String dataKey = periodId + DataKeyBuilder.DATA_KEY_SEPARATOR + dataPointKey;

		// An older value of the key and period just seen was superseded by the newer one.
		if (!intermediateResults && dataKey.equals(lastDataKey)) {
			return;
		}
		lastDataKey = dataKey;

		TaggedProjectData tpd = new TaggedProjectData();
		tpd.setDataKey(dataKey);
		tpd.setPeriodId(periodId);
		tpd.setPeriodType(rs.getString("period_type_cd"));
		tpd.setStartDate(rs.getDate("start_dt"));
		tpd.setEndDate(rs.getDate("end_dt"));
		tpd.setValue(rs.getString("data_point_val"));
		tpd.setSource(DataPointSource.valueOfCode(rs.getString("source_cd")));
		tpd.setCreatedUser(rs.getString("created_user_id"));
		tpd.setCreatedTime(rs.getTimestamp("created_dttm"));
		// A NULL property_def_sk becomes 0.
		tpd.setPropertyId(rs.getInt("property_def_sk"));
		// String.split treats the separator as a regular expression. The first segment that names
		// a scenario wins, and with no match the scenario name stays unset.
		for (String liKey : dataPointKey.split(DataKeyBuilder.DATA_KEY_SEPARATOR)) {
			String scenarioName = liKeyToScenarioName.get(liKey.toUpperCase());
			if (scenarioName != null) {
				tpd.setScenarioName(scenarioName);
				break;
			}
		}
		taggedProjectData.add(tpd);
	}

	public List<TaggedProjectData> getTaggedProjectData() {
		return taggedProjectData;
	}
}

/*
 * Declares the data loading operations: loading from a server file or from a caller-supplied
 * result set, each returning DataLoadResults, and loading data points directly. It also lists data
 * events globally or per project, reads tagged project data, summarises data point changes since a
 * timestamp, writes an audit record for a load, and creates a DataLoader for a project and
 * dataset.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.services.dataload.DataLoadResults;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.rest.services.dataload.DataSetTransferMethod;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface IDataLoadService {

    DataLoadResults loadDataFromServerFile(Integer projectId, ServerFile serverFile, DataSetTransferMethod transferMethod, Integer userId, String userName, DataLoadService.DataFormat format) throws Exception;

    /**
     * Takes rows already open as an IFileResultSet, plus the dataset id and name, location type,
     * trusted flag and data point source that the server-file variant has no parameters for.
     */
    DataLoadResults loadDataFromResultSet(Integer projectId, Integer dataSetId, String dataSetName, IFileResultSet rs, long timestamp, DataLoadEventDetail.DataLoadFileLocationType locType, boolean isTrusted, DataPointValue.DataPointSource source, Integer userId, String userName, DataLoadService.DataFormat format) throws Exception;

    List<Event> listGlobalDataEvents();

    List<Event> listProjectDataEvents(int projectId);

    List<Event> listProjectDataEvents();

    void trustedDataLoad(Integer projectId, List<DataPointValue> dataPoints);

    List<TaggedProjectData> getTaggedProjectData(int projectId, int tagId, boolean includeRemoved) throws StressException;

    DataPointChangeSummary getDataPointChangeSummarySince(int projectId, long timestamp, Collection<String> dataSetNames);

    /**
     * Records one load event for the given datasets with its event code, user, file location, row
     * count and result text.
     */
    void auditDataLoad(int projectId, Collection<Integer> dataSetIds, EventCode eventCode, String user, DataLoadEventDetail.DataLoadFileLocationType locType, String filePath, long timestamp, Integer matricsId, int rowCount, String resultDetail, String message, String arguments);

    DataLoader createLoader(Integer projectId, Integer dataSetId) throws IOException;
}

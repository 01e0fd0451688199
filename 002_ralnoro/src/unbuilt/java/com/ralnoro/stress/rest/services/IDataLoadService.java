package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;

import java.io.InputStream;
import java.util.List;

/**
 * Service that loads data files into projects and sheets and records events for each load. Global
 * loads carry no column mapping. Project loads work out a column mapping and store it for later
 * loads of the same project. Every load method ends with a varargs sheetIds parameter, so a caller
 * may pass no sheet ids at all, and the implementation must handle an empty array. The fileSize
 * argument is a byte count that the caller supplies separately from the stream or result set.
 */
public interface IDataLoadService {

	/**
	 * Stores data and data mapping information from a global data file that is provided as a stream. Global data only
	 * includes server-side generated fields and does not include any column/field mapping.
	 * 
	 * @param fileName
	 *            The name of the file being saved.
	 *            
	 * @param inputStream
	 *            InputStream containing data for a global data file to be persisted.
	 *            
	 * @param fileSize
	 *            size of data in bytes within InputStream.
	 *            
	 * @param fileLocationType
	 *            flag indicating if file to be read is local or part of the browser file uplload.
	 *            
	 * @throws Exception
	 */
	public void handleGlobalDataAsInputStream(String fileName, InputStream inputStream, long fileSize,
			DataLoadEventDetail.DataLoadFileLocationType fileLocationType, DataPointValue.DataPointSource source, int... sheetIds) throws Exception;

	/**
	 * Stores data and data mapping information from a project specific data file that is provided as a stream. Project
	 * specific data includes all user editable attributes of the project and does not include any user unspecifiable
	 * server-side generated fields. As part of import, column mapping is determined and stored to be used for future
	 * updates for same project.
	 * 
	 * @param projectId
	 *            The id of the configProject associated with data being loaded.
	 *            
	 * @param fileName
	 *            The name of the file being saved.
	 *            
	 * @param inputStream
	 *            InputStream containing data for a project save.
	 *            
	 * @param fileSize
	 *            size of data in bytes within InputStream.
	 *            
	 * @param fileLocationType
	 *            flag indicating if file to be read is local or part of the browser file uplload.
	 *            
	 * @throws Exception
	 */
	public void handleProjectDataAsInputStream(int projectId, String fileName, InputStream inputStream, long fileSize,
			DataLoadEventDetail.DataLoadFileLocationType fileLocationType, DataPointValue.DataPointSource source, int... sheetIds) throws Exception;

	/**
	 * Stores data and data mapping information from a project specific data file ResultSet stream. Project specific
	 * data includes all user editable attributes of the project and does not include any user unspecifiable server-side
	 * generated fields. As part of import, column mapping is determined and stored to be used for future updates for
	 * same project.
	 *
	 * @param projectId
	 *            The id of the configProject associated with data being loaded.
	 *
	 * @param fileName
	 *            The name of the file being saved.
	 *
	 * @param resultSet
	 *            resultSet containing data stream of contents to be persisted.
	 *
	 * @param fileSize
	 *            size of data in bytes.
	 *
	 * @param fileLocationType
	 *            flag indicating if file to be read is local or part of the browser file uplload.
	 *
	 * @param hasHeader
	 *            flag indicating if there is header row or not.
	 *
	 * @return List of rejected data values from upload.
	 *
	 * @throws Exception
	 */
	public List<DataPointValue> handleProjectDataAsResultSet(int projectId, String fileName, FileLoader.FileResultSet resultSet, long fileSize,
			DataLoadEventDetail.DataLoadFileLocationType fileLocationType, boolean hasHeader, DataPointValue.DataPointSource source, int... sheetIds)
					throws StressValidationException, Exception;

	/**
	 * List global data file events.
	 * 
	 * @return
	 */
	public List<Event> listGlobalDataEvents();

	/**
	 * List project specific data file events for project.
	 * 
	 * @return
	 */
	public List<Event> listProjectDataEvents(int configProjectId);

	/**
	 * List project specific data file events for all projects and sheets.
	 * 
	 * @return
	 */
	public List<Event> listProjectDataEvents();

	/**
	 * Persists the given data point values. Unlike the load methods, this declares no checked
	 * exception.
	 */
	public void createDataPointValues(List<DataPointValue> dataPointValues);
	
	/**
	 * Returns project data for one tag. The includeComments flag decides whether comments are
	 * loaded with the data. Failure is reported as StressException.
	 */
	public List<TaggedProjectData> getTaggedProjectData(final int projectId, final int tagId, final boolean includeComments) throws StressException;

}

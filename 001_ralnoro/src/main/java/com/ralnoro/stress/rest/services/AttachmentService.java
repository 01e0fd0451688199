/*
 * Stores document attachments as rows of attachment_definition whose files live in a server
 * directory, linked either to a process node of a project through process_node_x_attachment or to
 * an owning object through owner_x_object. Both create methods follow the same order: insert the
 * row with an empty path, read back its generated key, insert the link row, save the file under a
 * name built from that key, then write that name into document_path. Listing, description updates,
 * download and delete work through JdbcTemplate, while the inner persistor does all file work,
 * with a named midtier lock keeping new file names unique across threads.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.AttachmentMapper;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.util.ServerFileAccessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class AttachmentService extends BaseService implements IAttachmentService {

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private IConfigService configService;
	private IProcessOrchestrationService processOrchestrationService;
	private MidtierLocker locker;

	@Autowired
	public AttachmentService(DataSource dataSource, IConfigService configSvc,
			IProcessOrchestrationService procOrchSvc, MidtierLocker locker) {
		// Both templates wrap the same DataSource; the named one is used where parameters come
		// from a bean or a map or where a generated key is needed.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.configService = configSvc;
		this.processOrchestrationService = procOrchSvc;
		this.locker = locker;
	}

	@Override
	public List<Attachment> listAttachments(int projectKey, String processNodeId) {
		// Joins from the project's process link through the node and its link rows; the project's
		// current iteration is returned as current_iteration_num, and a node with no attachments
		// yields an empty list.
		String sql = "select a.*, p2.current_iteration_no as current_iteration_num \n" + 
				"   from process_def_x_project p, \n" + 
				"        project_definition p2, \n" + 
				"        process_node pn, \n" + 
				"        process_node_x_attachment pnxa, \n" + 
				"        attachment_definition a \n" + 
				"   where p.project_definition_sk=? and \n" + 
				"         p2.project_definition_sk = p.project_definition_sk and" + 
				"         p.process_def_x_project_sk=pn.process_def_x_project_sk and \n" + 
				"         pn.process_node_id=? and \n" + 
				"         pn.process_def_x_project_sk     =pnxa.process_def_x_project_sk      and \n" + 
				"         pn.process_node_id=pnxa.process_node_id and \n" + 
				"         pnxa.attachment_definition_sk=a.attachment_definition_sk\n";
		List<Attachment> attachments = jdbcTemplate.query(sql, new AttachmentMapper(), projectKey, processNodeId);
		return attachments;
	}

	@Override
	public Attachment createAttachment(int projectKey, String processNodeId, String name, String description, InputStream inputStream) throws Exception {
		// Runs before any insert, so a node that is not among the project's tasks fails with a
		// StressException and writes nothing.
		ProcessTask task = findTask(projectKey, processNodeId);
		
		Attachment att = new Attachment();
		att.setName(name);
		att.setDescription(description);
		att.setCurrentIterationNum(configService.getProject(projectKey).getCurrentIterationNum());
		
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		
		att.setCreatedByUser(user);
		att.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		att.setCreatedTimestamp(timestamp);
		att.setUpdatedTimestamp(timestamp);
		// The path is unknown until the row's key exists, so an empty string is bound to :path and
		// replaced in the third step.
		att.setPath("");

		// first, create a new low level row in the attachment_definition table

		String sql = "INSERT INTO attachment_definition (attachment_nm, attachment_desc, document_path, created_user, updated_user, created_dttm, updated_dttm) VALUES (:name, :description, :path, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp)";

		SqlParameterSource sqlParms = new BeanPropertySqlParameterSource(att);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, sqlParms, keyHolder);
		// getKeys returns every generated column of the new row, so the key is picked out by name,
		// cast to Integer and unboxed.
		int attKey = (Integer) keyHolder.getKeys().get("attachment_definition_sk");
		att.setAttachmentKey(attKey);

		// second, create the low level row in the link table at the process node

		sql = "INSERT INTO process_node_x_attachment (process_node_id, process_def_x_project_sk, attachment_definition_sk) VALUES (?,?,?)";
		// The link row takes the task's node id and process key.
		jdbcTemplate.update(sql, task.getId(), task.getProcessKey(), attKey);

		// third, add doc and update the attachment path
		String newPath = docPersistor.saveDoc(attKey, inputStream);

		sql = "update attachment_definition set document_path=? where attachment_definition_sk=?";
		jdbcTemplate.update(sql, newPath, attKey);

		return att;
	}

	@Override
	public List<Attachment> listAttachments(ObjectType ownerType, int ownerKey) {
		// The left join keeps attachments with no project row; ordering by creation time and then
		// by key gives oldest first, with ties broken by key.
		String sql = "select a.*, p.current_iteration_no as current_iteration_num from attachment_definition a"
				+ " join owner_x_object oxo on oxo.object_cd = ? and oxo.object_sk = a.attachment_definition_sk and oxo.owner_cd = ? and oxo.owner_sk = ?"
				+ " left join project_definition p on p.project_definition_sk = a.project_definition_sk"
				+ " order by a.created_dttm, a.attachment_definition_sk";
		return jdbcTemplate.query(sql, new AttachmentMapper(), ObjectType.Attachment.getCode(), ownerType.getCode(), ownerKey);
	}

	@Override
	public Attachment createAttachment(Project project, ObjectType ownerType, int ownerKey, String name, String description, File file) throws Exception {
		Attachment att = new Attachment();
		att.setName(name);
		att.setDescription(description);
		att.setCurrentIterationNum(project.getCurrentIterationNum());
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		MapSqlParameterSource sqlParms = new MapSqlParameterSource().addValue("name", name).addValue("description", description)
				.addValue("user", user).addValue("timestamp", timestamp).addValue("projectKey", project.getProjectKey());
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Naming the key column makes getKey return that single value; :user and :timestamp each
		// fill both the created and the updated columns.
		namedParameterJdbcTemplate.update("INSERT INTO attachment_definition (attachment_nm, attachment_desc, document_path, created_user, updated_user,"
				+ " created_dttm, updated_dttm, project_definition_sk) VALUES (:name, :description, '', :user, :user, :timestamp, :timestamp, :projectKey)",
				sqlParms, keyHolder, new String[] { "attachment_definition_sk" });
		int attKey = keyHolder.getKey().intValue();
		att.setAttachmentKey(attKey);
		jdbcTemplate.update("INSERT INTO owner_x_object (owner_cd, owner_sk, object_cd, object_sk) VALUES (?,?,?,?)",
				ownerType.getCode(), ownerKey, ObjectType.Attachment.getCode(), attKey);

		// The stream is closed in the finally block even when saving fails; the document path is
		// set on att and then written to the row.
		InputStream in = new FileInputStream(file);
		try {
			att.setPath(docPersistor.saveDoc(attKey, in));
		} finally {
			in.close();
		}
		jdbcTemplate.update("update attachment_definition set document_path=? where attachment_definition_sk=?", att.getPath(), attKey);
		return att;
	}

	/**
	 * Loads the project to get its process key, then scans all tasks of that process for an id
	 * equal to processNodeId; the error carries the node id as its message argument.
	 */
	private ProcessTask findTask(int projectKey, String processNodeId) throws Exception {
		Project project = configService.getProject(projectKey);
		List<ProcessTask> tasks = processOrchestrationService.getAllTasks(project.getProcessKey());

		for (ProcessTask task : tasks) {
			if (task.getId().equals(processNodeId)) {
				return task;
			}
		}

		throw new StressException("services.attachment.create.not.active.fmt.txt", new Object[] { processNodeId });
	}

	@Override
	public void updateAttachmentMetadata(int attKey, String description) {
		// Serves as an existence check: queryForObject throws when no row matches, and its joins
		// require a node link, so only attachments linked to a process node pass.
		getAttachment(attKey);

		jdbcTemplate.update("update attachment_definition set attachment_desc=? where attachment_definition_sk=?", description, attKey);
	}

	@Override
	public void deleteAttachment(int attKey) throws Exception {
		// read without the node link: a report history's attachment has none
		String path = jdbcTemplate.queryForObject("select document_path from attachment_definition where attachment_definition_sk=?", String.class, attKey);
		jdbcTemplate.update("delete from attachment_definition where attachment_definition_sk=?", attKey);
		docPersistor.deleteDoc(path);
	}

	/**
	 * Separates file storage from the database work; the only implementation here keeps files in a
	 * server directory.
	 */
	private interface DocPersistor {
		String saveDoc(int attKey, InputStream inputStream) throws Exception;

		void deleteDoc(String filename) throws Exception;
		File getLocalTempFile(String docPath) throws Exception;
	}

	private DocPersistor docPersistor = new DocPersistorInServerFilesystem();

	private class DocPersistorInServerFilesystem implements DocPersistor {

		private ServerFileAccessor getAccessor() {
			// Read on every call, so the directory comes from the system property as it stands at
			// that time.
			String attachmentsDir = System.getProperty("attachments.dir");
			return new ServerFileAccessor(attachmentsDir);
		}

		/**
		 * Save the upload document to the server filesystem
		 */
		public String saveDoc(int attKey, InputStream inputStream) throws Exception {
			ServerFileAccessor accessor = getAccessor();

			// write the file to a temp file on the midtier, then copy it to the server
			File midtierTempFile = writeToTempFile(inputStream);
			String serverFilename = null;
			// The outer finally deletes the temp file even when locking, naming or copying fails.
			try {
				// lock so that if other threads are trying to check if files exist at the same time
				String lockName = "Stress_new_attachment_filename_lock";
				// Held over both the name check and the copy, so no other thread can pick the same
				// free name between them.
				locker.lock(lockName);
				try {
					serverFilename = getNewAttachmentFilename(attKey, accessor);
					accessor.copyMidTierFileToServer(midtierTempFile.getAbsolutePath(), serverFilename);
				} finally {
					locker.unlock(lockName);
				}
			} finally {
				// delete the midtier temp file, we don't need it
				midtierTempFile.delete();
			}

			return serverFilename;
		}

		private String getNewAttachmentFilename(int attKey, ServerFileAccessor accessor) throws Exception {
			// Tries att_<key> first, then adds a counter from 2: for key 15 with att_15 and
			// att_15_2 taken, it returns att_15_3.
			String serverFilename = "att_" + attKey;
			String tryFilename = serverFilename;
			int i = 2;
			while (accessor.doesServerFileExist(tryFilename)) {
				tryFilename = serverFilename + "_" + i++;
			}
			return tryFilename;
		}

		private File writeToTempFile(InputStream inputStream) throws IOException {
			// Created in the default temp directory; the copy uses a 32 KB buffer and closes the
			// caller's stream when done.
			File f = File.createTempFile("Attachment", ".tmp");

			FileOutputStream out = new FileOutputStream(f);
			byte buf[] = new byte[1024 * 32];
			int bytesRead;
			BufferedInputStream in = new BufferedInputStream(inputStream);
			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
			out.flush();
			out.close();
			in.close();

			return f;
		}

		@Override
		public void deleteDoc(String filename) throws Exception {
			ServerFileAccessor accessor = getAccessor();
			accessor.deleteServerFile(filename);
		}

		/**
		 * Copies the attachment from the server to this machine and returns a reference to the local temp file.
		 */
		@Override
		public File getLocalTempFile(String docPath) throws Exception {
			ServerFileAccessor accessor = getAccessor();
			// Returns a local copy that the caller owns and must delete.
			return accessor.copyServerTierFileToMidTier(docPath);
		}
	}

	private void streamFileToClient(String docPath, OutputStream out) throws Exception {
		// The copy is removed in the finally block, and the output stream is closed here once all
		// bytes are written.
		File localTempFile = docPersistor.getLocalTempFile(docPath);
		try {
			byte buf[] = new byte[1024 * 32];
			int bytesRead;
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(localTempFile));
			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
			out.flush();
			out.close();
			in.close();
		} finally {
			if (localTempFile != null) {
				try {
					localTempFile.delete();
				} catch (Exception e) {
					// failing to delete the temp file is ignored
				}
			}
		}
	}

	@Override
	public void downloadDocumentFromAttachment(int attKey, HttpServletResponse response) throws Exception {
		// read without the node link: an attachment created through its owner has none
		Attachment att = jdbcTemplate.queryForObject("select a.*, p.current_iteration_no as current_iteration_num from attachment_definition a"
				+ " left join project_definition p on p.project_definition_sk = a.project_definition_sk where a.attachment_definition_sk=?",
				new AttachmentMapper(), attKey);

		// Headers are set before the body is streamed, since writing the body can commit the
		// response; the attachment's name becomes the file name.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-disposition", "inline;filename=" + att.getName());

		streamFileToClient(att.getPath(), response.getOutputStream());
	}

	private Attachment getAttachment(int attKey) {
		// Inner joins require a process node link and a project, unlike the download and delete
		// reads.
		String sql = "select a.*, p2.current_iteration_no as current_iteration_num \n" + 
				" from attachment_definition a join process_node_x_attachment pnxa on pnxa.attachment_definition_sk = a.attachment_definition_sk "
				+ "join process_def_x_project p1 on p1.process_def_x_project_sk = pnxa.process_def_x_project_sk "
				+ "join project_definition p2 on p2.project_definition_sk = p1.project_definition_sk  " + 
				" where a.attachment_definition_sk=? \n";
		Attachment att = jdbcTemplate.queryForObject(sql, new AttachmentMapper(), attKey);
		return att;
	}

}

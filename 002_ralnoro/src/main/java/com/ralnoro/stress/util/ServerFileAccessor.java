package com.ralnoro.stress.util;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages remote files that live on the same machine as the compute server 
 * (think "colocated" with the compute server). Possible operations include 
 * list, check-exists, create/delete directory, copy to mid-tier, copy to server,
 * delete server file
 */
public class ServerFileAccessor {

	private static final Log log = LogFactory.getLog(ServerFileAccessor.class);
	
	private ServerDirsHelper.ServerPath dirPath;

	/**
	 * Escaped path with no trailing path sep (backslash or forward slash)
	 */
	private String serverDir;

	public ServerFileAccessor() {
		// empty - no base dir, just call assignFileref with full pathnames
	}
	
	/**
	 * @param serverPath
	 * Full path where this uploaded server file lives.
	 */
	public ServerFileAccessor(String serverPath) {
		this(new ServerDirsHelper.ServerPath(serverPath, null)); // no parent path
	}
	
	/**
	 * @param serverPath
	 * Full path where this uploaded server file lives.
	 */
	public ServerFileAccessor(ServerDirsHelper.ServerPath serverPath) {
		dirPath = serverPath;
		String serverDirPath = serverPath.getPath();
		while (serverDirPath.length()>1 && serverDirPath.endsWith("/") || serverDirPath.endsWith("\\")) {
			serverDirPath = serverDirPath.substring(0, serverDirPath.length()-1);
		}
		// Trailing separators are stripped before escaping, so getPathTo can append exactly one
		// "/" between the directory and the file name.
		serverDirPath = escapeFileNameForWorkspaceServer(serverDirPath);
		serverDir = serverDirPath;
	}
	
	/**
	 * 
	 * @param serverFilename
	 * File on the server in this surrogate folder, e.g. sourcedata_2015-01-01.sas7bdat
	 * 
	 * @return full path to the file, e.g. /blah/models/myworkgroup/indata_as_of_2015_01_01
	 */
	public String getPathTo(String serverFilename) {
		// Only the file name is escaped here, because serverDir was already escaped in the
		// constructor. Escaping it again would double the escapes.
		serverFilename = escapeFileNameForWorkspaceServer(serverFilename);
		return serverDir + "/" + serverFilename;
	}
	
	/**
	 * @return a freshly minted {@code WorkspaceServiceInterface} connected to the
	 * compute server under the authenticated user.
	 */
	private WorkspaceServiceInterface getWorkspace() throws Exception {
		// This looks up a new connection on every call and ties it to the current session's user.
		// Each public method therefore opens its own workspace and destroys it in its finally
		// block.
		SessionCachedMvaConnectionFactory factory = (SessionCachedMvaConnectionFactory)
				BeanGetter.getBean("sessionCachedMvaConnectionFactory");
		return factory.connect(RiskSessionHolder.getSession());
	}
	
	/**
	 * Lists physical files resident in this known directory. Wrapper around 
	 * {@code FileServiceInterface.listFilesInPath(serverDir)}.
	 * 
	 * @return List of files in this server directory. Never null, possibly empty.
	 */
	public List<ServerFile> listFiles() {
		log.debug("Listing server files in directory " + serverDir + " ...");
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			List<SASFile> sasFiles = getDirectoryContent(fsvc, serverDir);
			List<ServerFile> files = new ArrayList<ServerFile>();
			for (SASFile sasFile : sasFiles) {
				// exclude any subdirs - we are just looking at files
				if (!TypeCategoriesType.TYPE_CATEGORY_DIRECTORY.equals(sasFile.getTypeCategory())) {
					// The 'fileId' here is for REST request/response payload serialization/deserialization. 
					// Here we take the "typeless" surrogate path (workgroup plus file name, without the "Type" part)
					// and base64 encode it. Since this base64 encoded string is what is returned as ServerFile.getFileId, then 
					// it must be base64 DEcoded to extract the path by whatever receives the json.
					// ServerFile.getTypelessSurrogatePath() holds the unencoded path.
					
					// The workgroup is the first element of the ServerPath surrogate path
					String workGroup = Utils.splitFirstPathElement(dirPath.getSurrogatePath())[0];
					// The file id is the workgroup and the file name joined by "/". For example,
					// "wg" and "f.csv" give "wg/f.csv", which is then encoded as URL-safe Base64
					// with no '=' padding, so it can travel in a REST path.
					String typelessSurrogatePath = workGroup + "/" + sasFile.getFileName();
					String fileId = Base64.encodeBase64URLSafeString(typelessSurrogatePath.getBytes("UTF-8"));
					ServerFile f = new ServerFile(fileId, 
							sasFile.getFileName(), 
							new Timestamp(sasFile.getModificationTime().getTimeInMillis()), 
							sasFile.getSize().longValue());
					f.setTypelessSurrogatePath(typelessSurrogatePath);
					f.setPath(dirPath.getPath());
					files.add(f);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Server files in directory " + serverDir + " include: " + files);
			}
			return files;
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			// The cleanup steps run in order from the innermost resource to the workspace. Each
			// destroy swallows its own exception, so a failing close never skips the remaining
			// closes or hides the exception thrown from the try block.
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
	}

	
	/**
	 * This static method can used to get the content of a directory
	 * @param fileService
	 * @param dirPath
	 * @return
	 * @throws Exception
	 */
	public static List<SASFile> getDirectoryContent(final FileServiceInterface fileService, final String dirPath) throws Exception {
		
		List<SASFile> directoryContent = new ArrayList<SASFile>();
		FilesInPathType listFilesInPath = new FilesInPathType();
		listFilesInPath.setPath(dirPath);
		FileOutputControlType controlType = new FileOutputControlType();
		// The request asks for names, type categories, modification times and sizes in the output.
		// Entries that come back without a name would break every caller that builds a child path
		// from getFileName().
		controlType.setNames(true);
		controlType.setTypeCategories(true);
		controlType.setModificationTimes(true);
		controlType.setSizes(true);
		listFilesInPath.setOutputOptions(controlType);

		ListFilesResponse fileResponse = fileService
				.listFilesInPath(listFilesInPath);
		// The response entries are copied into a fresh list, so callers can change the result
		// without touching the response object.
		for (SASFile file : fileResponse.getFiles()) {
			directoryContent.add(file);
		}
		return directoryContent;
	}
	
	/**
	 * This method can be used to list the contents of any subdirectories below 
	 * the current serverDir and returns the SASFiles
	 * 
	 * @param subdir
	 * @return
	 * The files in the subdirectory.
	 */
	public List<SASFile> getDirectoryContent(String subdir) throws Exception {

		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;

		try {
			// First connect to the server
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			// The subdirectory is joined with "/" and is not escaped, so it must already be in the
			// form the server expects.
			return getDirectoryContent(fsvc, serverDir + "/" + subdir);
			
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (frefsvc != null)
				try {
					frefsvc.destroy();
				} catch (Exception eatit) {
					/* */
				}
			if (fsvc != null)
				try {
					fsvc.destroy();
				} catch (Exception eatit) {
					/* */
				}
			if (workspace != null)
				try {
					workspace.destroy();
				} catch (Exception eatit) {
					/* */
				}
		}
	}
		
	/**
	 * Returns whether there is a physical file out on the server with this {@code serverFilename}.
	 * The filename should just be a simple filename like job_id_as_of_2018_12_31.sas7bdat, and 
	 * not include any path elements
	 */
	public boolean doesServerFileExist(String serverFilename) {
		String serverPath = getPathTo(serverFilename);
		log.debug("Asking if server file exists " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			boolean rc = fsvc.doesFileExist(serverPath);
			log.debug("Server file " + serverPath + (rc ? " DOES " : " DOES NOT ") + "exist.");
			return rc;
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (fsvc != null) 
				try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (workspace != null) 
					try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
	}
	
	
	/**
	 * This checks first and then creates. If the subdirectory already exists, its path is returned
	 * rather than failing, so repeated calls with the same name all give the same path.
	 */
	public String createDirectory(String subdirName) {

		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;

		try {
			// First connect to the server
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			/*
			 * First check to see if we have already created this sub dir
			 */
			FullName fn = new FullName();
			fn.setParentName(serverDir);
			fn.setShortName(subdirName);
			// The server resolves the full name itself, so the returned path uses the server's own
			// separator and form.
			FullNameResponse targetPathResp = fsvc.fullName(fn);
			String targetPath = targetPathResp.getFullPath();
			if (fsvc.doesFileExist(targetPath)) {
				return targetPath;
			}
			
			MakeDirectory targetDir = new MakeDirectory();
			targetDir.setParentDirectory(serverDir);
			targetDir.setDirectoryName(subdirName);
			MakeDirectoryResponse dir = fsvc.makeDirectory(targetDir);

			return dir.getFullPath();
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (fsvc != null)
				try {
					fsvc.destroy();
				} catch (Exception eatit) {
					/* */
				}
			if (workspace != null)
				try {
					workspace.destroy();
				} catch (Exception eatit) {
					/* */
				}
		}
	}
	
	/**
	 * Copies the server tier file {@code serverFilename} to a temporary local (mid-tier) file and returns a reference to that {@code File}.
	 * It will be up to the caller to delete this mid-tier file when it is no longer needed.
	 */
	public File copyServerTierFileToMidTier(String serverFilename) {
		File f = null;
		try {
			// First just create a temporary file in the mid-tier where we will download the file from the server
			f = File.createTempFile("StressWorkBenchFile", ".tmp");
			String midTierPath = f.getAbsolutePath();
			
			// Now just call the "real" copy routine.
			copyServerTierFileToMidTier(serverFilename, midTierPath);
			return f;
		} catch (Exception e) {
			// if we created the mid-tier temp file but then something went wrong, try to clean it up
			try { if (f != null && f.exists()) f.delete(); } catch (Exception eatit) {}
			throw new StressException(e);
		}
	}
	
	
	public void copyServerTierFileToMidTier(String serverFilename, String midFilePath) {
		String serverPath = getPathTo(serverFilename);
		log.debug("Copying server file " + serverPath + " to mid-tier as " + midFilePath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		BinaryStreamServiceInterface binaryStream = null;
		FileOutputStream fos = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.READ);
			fos = new FileOutputStream(midFilePath);
			ReadBytes rb = new ReadBytes();
			// The server is asked for at most 64 KiB per call. End of file is signalled by a null
			// or empty block, which is what ends the loop.
			rb.setRequestedLength(65536);
			ReadBytesResponse response = binaryStream.readBytes(rb);
			byte[] data = response.getBinaryData();
			while (data != null && data.length>0) {
				fos.write(data);
				response = binaryStream.readBytes(rb);
				data = response.getBinaryData();
			}
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (fos != null) 
				try { fos.close(); } catch (Exception eatit) { /* */ }
			if (binaryStream != null) 
				try { binaryStream.destroy(); } catch (Exception eatit) { /* */ }
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
		log.debug("Done copying server file " + serverPath + " to mid-tier as " + midFilePath);
	}
	
	/**
	 * Copies the file from the compute server to output stream and does not close the output
	 * stream when done.
	 * 
	 * @param serverFilename Name of the server file, e.g. "comma_copy_80602.csv"
	 * @param workspace
	 * Interface to the compute server through which we will do the copy
	 * @param midTierOS
	 * Output stream representing where we will get the file contents
	 */
	public void copyServerTierFileToMidTier(String serverFilename, WorkspaceServiceInterface workspace, OutputStream midTierOS) {
		String serverPath = getPathTo(serverFilename);
		log.debug("Copying server file " + serverPath + " to mid-tier stream...");
		
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		BinaryStreamServiceInterface binaryStream = null;
		
		try {
			// The caller owns both the workspace and midTierOS. Only the file service, fileref and
			// stream opened here are destroyed, and the output stream is left open.
			fsvc = workspace.getFileService();
			
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.READ);

			ReadBytes rb = new ReadBytes();
			rb.setRequestedLength(65536);
			ReadBytesResponse response = binaryStream.readBytes(rb);
			byte[] data = response.getBinaryData();
			while (data != null && data.length>0) {
				midTierOS.write(data);
				response = binaryStream.readBytes(rb);
				data = response.getBinaryData();
			}
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (binaryStream != null) 
				try { binaryStream.destroy(); } catch (Exception eatit) { /* */ }
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
		}
		log.debug("Done copying server file " + serverPath + " to mid-tier stream.");
	}
	
	public void copyMidTierFileToServer(String midFilePath, String serverFilename) throws Exception {
		String serverPath = getPathTo(serverFilename);
		log.debug("Copying mid-tier file " + midFilePath + " to server as " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		BinaryStreamServiceInterface binaryStream = null;
		FileInputStream fis = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.WRITE);
			fis = new FileInputStream(midFilePath);
			// FileInputStream.read returns -1 at end of file, which ends the loop. With a
			// non-empty buffer it never returns 0.
			byte[] buf = new byte[65536];
			int count = fis.read(buf);
			while (count>0) {
				// Only the bytes actually read are sent. For example, a 70000-byte file goes over
				// as 65536 bytes and then 4464 bytes, not as two full buffers.
				byte[] buf2 = Arrays.copyOf(buf, count);
				binaryStream.writeBytes(buf2);
				count = fis.read(buf);
			}
		} catch (Exception e) {
			log.error("Failed while trying to copy mid-tier file [" + midFilePath + "] to server as [" + serverPath + "]");
			// The error is logged here as well as rethrown, so the source and target paths are
			// recorded even if the caller drops the wrapped exception.
			log.error(e);
			throw new StressException(e);
		} finally {
			if (fis != null) 
				try { fis.close(); } catch (Exception eatit) { /* */ }
			if (binaryStream != null) 
				try { binaryStream.destroy(); } catch (Exception eatit) { /* */ }
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
		log.debug("Done copying mid-tier file " + midFilePath + " to server as " + serverPath);
	}
	
	public void copyServerTierFileToServer(String sourceServerPath, String destServerPath) {
		// These are full paths, not names under serverDir, so they are escaped whole and used
		// without joining them to this accessor's directory.
		sourceServerPath = escapeFileNameForWorkspaceServer(sourceServerPath);
		destServerPath = escapeFileNameForWorkspaceServer(destServerPath);
		log.debug("Copying server file " + sourceServerPath + " to server as " + destServerPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface readFrefsvc = null;
		FilerefServiceInterface writeFrefsvc = null;
		BinaryStreamServiceInterface readStream = null;
		BinaryStreamServiceInterface writeStream = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			AssignFileref sourceAssignment = new AssignFileref();
			sourceAssignment.setExternalFile(sourceServerPath);
			readFrefsvc = fsvc.assignFileref(sourceAssignment);
			// The source is opened for reading before the destination is opened for writing. If
			// the source cannot be opened, the destination is never created.
			readStream = readFrefsvc.openBinaryStream(StreamOpenModeType.READ);
			
			AssignFileref destAssignment = new AssignFileref();
			destAssignment.setExternalFile(destServerPath);
			writeFrefsvc = fsvc.assignFileref(destAssignment);
			writeStream = writeFrefsvc.openBinaryStream(StreamOpenModeType.WRITE);
			
			ReadBytes rb = new ReadBytes();
			rb.setRequestedLength(65536);
			ReadBytesResponse response = readStream.readBytes(rb);
			byte[] data = response.getBinaryData();
			while (data != null && data.length>0) {
				writeStream.writeBytes(data);
				response = readStream.readBytes(rb);
				data = response.getBinaryData();
			}
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			// Both streams are destroyed before their filerefs, and the filerefs before the file
			// service and the workspace.
			if (readStream != null) 
				try { readStream.destroy(); } catch (Exception eatit) { /* */ }
			if (writeStream != null) 
				try { writeStream.destroy(); } catch (Exception eatit) { /* */ }
			if (readFrefsvc != null) 
				try { readFrefsvc.destroy(); } catch (Exception eatit) { /* */ }
			if (writeFrefsvc != null) 
				try { writeFrefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
		log.debug("Done copying server file " + sourceServerPath + " to server as " + destServerPath);
	}
	
	public void deleteServerFile(String serverFilename) {
		String serverPath = getPathTo(serverFilename);
		
		log.debug("Deleting server file " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			// The delete goes through a fileref assigned to the escaped path, not through the file
			// service's delete by path.
			frefsvc.deleteFile();
		} catch (Exception e) {
			throw new StressException(e);
		} finally {
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
		log.debug("Done deleting server file " + serverPath);
	}
	
	
	/**
	 * Cleanup method -- removes a subdirectory of this server directory and all files in it
	 * @param subdir
	 */
	public void deleteSubdir(String subdir) {
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		
		// The separator is chosen from serverDir itself, so a backslash-style server directory
		// gets a backslash before the subdirectory.
		String dirToDelete = getChildPath(serverDir, subdir);
		try {
			workspace = getWorkspace();
			fsvc = workspace.getFileService();

			_deleteDir(fsvc, dirToDelete);
			
		} catch (Exception e) {
			throw new StressException("services.serverfileaccessor.failed.to.delete.dir.fmt.txt",
					new Object[] { dirToDelete, e.getMessage()}, e);
		} finally {
			if (frefsvc != null) 
				try { frefsvc.destroy(); } catch (Exception eatit) { /* */ }
				if (fsvc != null) 
					try { fsvc.destroy(); } catch (Exception eatit) { /* */ }
					if (workspace != null) 
						try { workspace.destroy(); } catch (Exception eatit) { /* */ }
		}
	}

	/**
	 * Recursively deletes a directory and everything in it
	 * @param fsvc
	 * @param directoryPath
	 */
	private void _deleteDir(FileServiceInterface fsvc, String directoryPath) throws Exception {
		// A path that does not exist is treated as already deleted. This makes cleanup safe to
		// call twice and safe to call on a directory that was never created.
		if (!fsvc.doesFileExist(directoryPath)) {
			return; // nothing to do
		}
		
		// Deletion is depth-first: nested directories are emptied and removed before their parent,
		// because the parent itself is deleted only after its contents.
		List<SASFile> files = getDirectoryContent(fsvc, directoryPath);
		// First delete all the files in the dir
		for (SASFile file : files) {
			if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
				String filePath = getChildPath(directoryPath, file.getFileName());
				_deleteDir(fsvc, filePath);
			} else {
				DeleteFile deleteFile = new DeleteFile();
				String filePath = getChildPath(directoryPath, file.getFileName());
				deleteFile.setPath(filePath);
				try {
					fsvc.deleteFile(deleteFile);
				} catch (Exception e) {
					throw new StressException("services.serverfileaccessor.failed.to.delete.file.fmt.txt",
							new Object[] { filePath });
				}				
			}
		}
		
		// Then delete the directory itself
		DeleteFile deleteFile = new DeleteFile();
		deleteFile.setPath(directoryPath);
		try {
			fsvc.deleteFile(deleteFile);
		} catch (Exception e) {
			throw new StressException("services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt",
					new Object[] { directoryPath, e.getMessage()});
		}
		
	}
	
	/**
	 * Utility function to concatenate 2 file/directory names with the correct type of
	 * separator. Simply sees what file system separator is in parentDir, and then uses
	 * that in joining parentDir and childObj
	 * @param parentDir
	 * @param childObj
	 * @return
	 */
	private String getChildPath(String parentDir, String childObj) {
		return parentDir + getFileSeparator(parentDir) + childObj;
	}
	
	/**
	 * Utility function to determine the file system separator that is in use within parentDir
	 * and returns it. Returns either the windows style backslash or the unix/linux/mac style
	 * forward slash.
	 * @param parentDir
	 * @return 
	 */
	private String getFileSeparator(String parentDir) {
		// Any "/" anywhere in the path selects "/". For example, "C:\data/x" yields "/", and only
		// a path with no "/" at all gets a backslash.
		if (parentDir.indexOf('/') != -1) {
			return "/";
		} else {
			return "\\";
		}
	}
	
    /**
     * Assumes at this point this is just a filename and not a path, so does
     * not worry about how the backslash (path sep) could mess with escaped characters like \*
     * 
     * @param input
     * 	Supposedly unescaped base filename
     * @return
     * 	The original input string where '*' (star), '[' (left bracket), or '?' (question mark) 
     * 	have been escaped with a preceding backslash
     */
    private String escapeFileNameForWorkspaceServer(String input) {
        String result = null;
        if (input != null) {
	        // The lookbehind skips characters that already have a backslash in front of them, so a
	        // second pass does not add another escape. For example, "a*b?.csv" becomes
	        // "a\*b\?.csv", and "a\*b" stays as it is.
	        result = input.replaceAll("(?<!\\\\)\\*", "\\\\*");
	        result = result.replaceAll("(?<!\\\\)\\[", "\\\\[");
	        result = result.replaceAll("(?<!\\\\)\\?", "\\\\?");
        }
        // A null input gives a null result rather than an exception.
        return result;
    }

}

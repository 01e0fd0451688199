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
import com.ralnoro.svcs.workspace.client.types.FilerefMemberType;
import com.ralnoro.svcs.workspace.client.types.ListMembersOutputControlType;
import com.ralnoro.svcs.workspace.client.types.ListMembersResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class to facilitate accessing server files.
 */
public class ServerFileAccessor
{
	private static final Log log = LogFactory.getLog(ServerFileAccessor.class);

	/**
	 * getPathTo adds a single "/", so a trailing separator here would give a doubled separator.
	 */
	private String serverDir; // Must not end with slash or backslash
	
	/**
	 * @param serverDirPath The path to the server-side directory representing the workspace
	 */
	public ServerFileAccessor(String serverDirPath)
	{
		// Remove ending slash or backslash if it's there
		while (serverDirPath.length() > 1 && serverDirPath.endsWith("/") || serverDirPath.endsWith("\\")) 
		{
			// Because && binds tighter than ||, the length guard covers only "/"; "/" alone is
			// kept, but a path made only of backslashes is trimmed until it is empty.
			serverDirPath = serverDirPath.substring(0, serverDirPath.length() - 1);
		}
		
		this.serverDir = serverDirPath;
	}
	
	/**
	 * Putting together a fully qualified server path from the filename.
	 */
	private String getPathTo(String serverFilename)
	{
		return this.serverDir + "/" + serverFilename; 
	}
	
	/**
	 * Getting a workspace.
	 */
	private WorkspaceServiceInterface getWorkspace() throws Exception
	{
		// Each call opens a new workspace bound to the current session; callers must destroy it in
		// finally.
		SessionCachedMvaConnectionFactory factory = (SessionCachedMvaConnectionFactory) AppSpringContext.getApplicationContext().getBean("sessionCachedMvaConnectionFactory");
		return factory.connect(RiskSessionHolder.getSession());
	}
	
	/**
	 * List the files in the specified server-side directory.
	 */
	public List<ServerFile> listFiles()
	{
		log.debug("Listing server files in directory " + this.serverDir + " ...");
		
		// Declare up front for finally reference
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		
		try
		{
			// Create a workspace and use it to access the remote file system
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			// Since we're listing the children of the directory specified, we can create an
			// assignment to the directory itself, then list its children
			AssignFileref fref = new AssignFileref();
			fref.setExternalFile(this.serverDir);
			frefsvc = fsvc.assignFileref(fref);
			
			// Run the list
			ListMembersResponse listMembersOutput = frefsvc.listMembers(new ListMembersOutputControlType());
			List<FilerefMemberType> members = listMembersOutput.getMembers();
			
			// Convert back to ServerFile objects
			List<ServerFile> files = new ArrayList<ServerFile>();
			for(FilerefMemberType member : members)
			{
				// getSize is unboxed with no null check, so a member with no size throws and the
				// whole listing fails as a StressException.
				long size = member.getSize().longValue();
				// Directories are likely listed with size 0 as well, so they drop out here along
				// with empty files.
				if(size != 0)					// Zero-size members are skipped
				{
					ServerFile f = new ServerFile(null, member.getName(), new Timestamp(member.getModtime().getTimeInMillis()), size);
					files.add(f);
				}
			}
			
			if (log.isDebugEnabled()) log.debug("Server files in directory " + this.serverDir + " include: " + files);
			
			return files;
		}
		catch (Exception e)
		{
			throw new StressException(e);
		}
		finally			// Cleanup is important
		{
			// Handles are released in reverse order of creation, and each destroy error is
			// swallowed so the remaining handles still get released.
			if (frefsvc != null) try { frefsvc.destroy(); } catch (Exception e) { }
			if (fsvc != null) try { fsvc.destroy();       } catch (Exception e) { }
			if (workspace != null) try { workspace.destroy();   } catch (Exception e) { }
		}
	}
	
	/**
	 * @param serverFilename Server filename relative to server directory established by constructor
	 * @return true if the specified server-side file exists, otherwise false
	 */
	public boolean doesServerFileExist(String serverFilename)
	{
		String serverPath = getPathTo(serverFilename);
		log.debug("Asking if server file exists " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		
		try
		{
			// Create a workspace and use it to access the remote file system
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			boolean rc = fsvc.doesFileExist(serverPath);
			log.debug("Server file "+serverPath+(rc ? " DOES ":" DOES NOT ")+"exist.");
			
			return rc;
		}
		catch (Exception e)
		{
			throw new StressException(e);
		}
		finally			// Cleanup is important
		{
			if (fsvc != null) try { fsvc.destroy();       } catch (Exception e) { }
			if (workspace != null) try { workspace.destroy();   } catch (Exception e) { }
		}
	}
	
	/**
	 * Copies the file with the specified name from the server tier to the mid tier using an
	 * automatically generated mid-tier file name.
	 * 
	 * @param serverFilename Server filename relative to server directory established by constructor
	 * @return Mid-tier file object representing the generated file
	 */
	public File copyServerTierFileToMidTier(String serverFilename)
	{
		File f = null;
		try
		{
			// The temp file is created before the copy so that it can be deleted if the copy
			// fails; on success the caller owns the file and must delete it.
			f = File.createTempFile("StressWorkBenchFile", ".tmp");
			String midTierPath = f.getAbsolutePath();
			copyServerTierFileToMidTier(serverFilename, midTierPath);
			
			return f;
		}
		catch (Exception e)
		{
			try
			{	// If something went wrong, delete the temp file we created
				if (f != null && f.exists()) f.delete();
			}
			catch (Exception eatit)
			{
				// We tried to delete it but this is only best effort, swallow exception
			}
			
			throw new StressException(e);
		}
	}
	
	/**
	 * Copies the file with the specified name from the server tier to the mid tier.
	 * 
	 * @param serverFilename Server filename relative to server directory established by constructor
	 * @param midFilePath Local system path to mid-tier
	 */
	public void copyServerTierFileToMidTier(String serverFilename, String midFilePath)
	{
		String serverPath = getPathTo(serverFilename);
		log.debug("Copying server file " + serverPath + " to mid-tier as " + midFilePath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		BinaryStreamServiceInterface binaryStream = null;
		FileOutputStream fos = null;
		
		try
		{
			// Create a workspace and use it to access the remote file system
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			// Create a file ref assigned to our server file
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			
			// Open the server source stream and a local destination stream
			binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.READ);
			fos = new FileOutputStream(midFilePath);
			
			// Set up read of byte chunks from server file
			ReadBytes rb = new ReadBytes();
			// Each request asks for up to 64 KB; the loop stops at the first null or empty chunk,
			// which marks end of stream.
			rb.setRequestedLength(64*1024);
			
			ReadBytesResponse response = binaryStream.readBytes(rb);
			byte[] data = response.getBinaryData();
			while (data != null && data.length > 0)
			{
				// On failure a partly written file is left at midFilePath; only the temp-file
				// overload deletes it.
				fos.write(data);
				response = binaryStream.readBytes(rb);
				data = response.getBinaryData();
			}
		}
		catch (Exception e)
		{
			throw new StressException(e);
		}
		finally			// Cleanup is important
		{
			// The local stream is closed before the server handles so that buffered data is
			// flushed whatever the remote cleanup does.
			if (fos != null) try { fos.close();              } catch (Exception e) { }
			if (binaryStream != null) try { binaryStream.destroy(); } catch (Exception e) { }
			if (frefsvc != null) try { frefsvc.destroy();      } catch (Exception e) { }
			if (fsvc != null) try { fsvc.destroy();          } catch (Exception e) { }
			if (workspace != null) try { workspace.destroy();      } catch (Exception e) { }
		}
		
		log.debug("Done copying server file " + serverPath + " to mid-tier as " + midFilePath);
	}
	
	/**
	 * Copies the file with the specified name from the mid tier to the server tier.
	 * 
	 * @param midFilePath Local system path to mid-tier
	 * @param serverFilename Server filename relative to server directory established by constructor
	 */
	public void copyMidTierFileToServer(String midFilePath, String serverFilename) throws Exception
	{
		String serverPath = getPathTo(serverFilename);
		log.debug("Copying mid-tier file " + midFilePath + " to server as " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		BinaryStreamServiceInterface binaryStream = null;
		FileInputStream fis = null;
		
		try
		{
			// Create a workspace and use it to access the remote file system
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			// Create a file ref assigned to our server file
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			
			// Open the server destination stream and a local source stream
			binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.WRITE);
			fis = new FileInputStream(midFilePath);
			
			byte[] buf = new byte[64*1024];
			int count = fis.read(buf);
			while (count > 0)
			{
			    // The last read may fill only part of the buffer, so only count bytes are sent.
			    // For example, a 70 KB file is sent as 64 KB and then 6 KB.
			    byte[] buf2 = Arrays.copyOf(buf, count);
			    binaryStream.writeBytes(buf2);
			    count = fis.read(buf);
			}
		}
		catch (Exception e)
		{
			throw new StressException(e);
		}
		finally			// Cleanup is important
		{
			if (fis != null) try { fis.close();              } catch (Exception e) { }
			if (binaryStream != null) try { binaryStream.destroy(); } catch (Exception e) { }
			if (frefsvc != null) try { frefsvc.destroy();      } catch (Exception e) { }
			if (fsvc != null) try { fsvc.destroy();          } catch (Exception e) { }
			if (workspace != null) try { workspace.destroy();      } catch (Exception e) { }
		}
		
		log.debug("Done copying mid-tier file " + midFilePath + " to server as " + serverPath);
	}
	
	/**
	 * Deletes the file with the specified name from the server tier.
	 * 
	 * @param serverFilename Server filename relative to server directory established by constructor
	 */
	public void deleteServerFile(String serverFilename)
	{
		String serverPath = getPathTo(serverFilename);
		log.debug("Deleting server file " + serverPath + " ...");
		
		WorkspaceServiceInterface workspace = null;
		FileServiceInterface fsvc = null;
		FilerefServiceInterface frefsvc = null;
		
		try
		{
			// Create a workspace and use it to access the remote file system
			workspace = getWorkspace();
			fsvc = workspace.getFileService();
			
			// Create a file ref assigned to our server file
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(serverPath);
			frefsvc = fsvc.assignFileref(assignment);
			
			// Delete file
			frefsvc.deleteFile();
		}
		catch (Exception e)
		{
			throw new StressException(e);
		}
		finally			// Cleanup is important
		{
			if (frefsvc != null) try { frefsvc.destroy();      } catch (Exception e) { }
			if (fsvc != null) try { fsvc.destroy();          } catch (Exception e) { }
			if (workspace != null) try { workspace.destroy();      } catch (Exception e) { }
		}
		
		log.debug("Done deleting server file " + serverPath);
	}
}

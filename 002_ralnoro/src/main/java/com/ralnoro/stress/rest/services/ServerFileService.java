package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ServerDirsHelper;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps base-64 file IDs onto files found in the server directories for an application directory.
 */
public class ServerFileService extends BaseService implements IServerFileService {
	private static final Log log = LogFactory.getLog(ServerFileService.class);
	
	private ServerDirsHelper serverDirsHelper;

	/**
	 * The ServerFileService last built, for components that are not given one (DataLoadService).
	 */
	public static ServerFileService serverFileService;
	
	@Autowired
	public ServerFileService(ServerDirsHelper serverDirsHelper) {
		super();
		
		this.serverDirsHelper = serverDirsHelper;
		serverFileService = this;
	}

	/**
	 * Returns a temporary local copy of a file of a server folder; the caller should delete it
	 * when done with it.
	 */
	public File copyServerTierFileToMidTier(String serverDir, String fileName) {
		return new ServerFileAccessor(serverDir).copyServerTierFileToMidTier(fileName);
	}

	@Override
	public ServerFile getFile(String fileId, AppSettings.AppDir appDir) throws Exception {
		ServerFile out = null;
		String typelessSurrogatePath = fileIdToTypelessSurrogatePath(fileId);
		
		List<ServerFile> files = listFiles(appDir);
		for (ServerFile file : files) {
			if (file.getTypelessSurrogatePath().equals(typelessSurrogatePath)) {
				// The matched file gets the caller's ID as given, not a re-encoded one.
				file.setId(fileId);
				out = file;
				break;
			}
		}
		
		return out;
	}
	
	/**
	 * Returns a temporary local copy of the file specified by the supplied ID.  
	 * The caller should delete the file when done with it.
	 * <br><br>
	 * Throws a <code>FileNotFoundException</code> if the file doesn't exist.
	 */
	@Override
	public File getLocalCopy(String fileId, AppSettings.AppDir appDir) throws Exception {
        String typelessSurFilePath = fileIdToTypelessSurrogatePath(fileId);
		File out = null;
		ServerFile file = getFile(fileId, appDir);
		if (file != null) {
			// The first path element names the directory group, and it is combined with the
			// application directory name.
			String wg = Utils.splitFirstPathElement(typelessSurFilePath)[0];
            String surDirPath = wg + "/" + appDir.name();
            // The length check can never be true, since the path always holds at least the "/"
            // separator.
            if (surDirPath.length() == 0) {
                throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
            }
	
		    ServerDirsHelper.ServerPath dirPath = new ServerDirsHelper.ServerPath(serverDirsHelper.pathForSurrogatePath(surDirPath), surDirPath);
	        ServerFileAccessor accessor = new ServerFileAccessor(dirPath);
	        // The returned temp copy belongs to the caller, who must delete it.
	        out = accessor.copyServerTierFileToMidTier(file.getName());
	        return out;
		}

		// Thrown when no listed file has the decoded path.
		throw new FileNotFoundException("File with typeless surrogate path: " + typelessSurFilePath + " not found.");
	}
	
	/**
	 * A null ID goes back unchanged as null.
	 */
	private String fileIdToTypelessSurrogatePath(String fileId) {
        // the file ID is a path, base-64 encoded
        String typelessSurrogatePath = fileId;
        if (fileId != null) {
	        try {
	            // The ID bytes come from the platform default charset, and the decoded bytes are
	            // read as UTF-8.
	            typelessSurrogatePath = new String(Base64.decodeBase64(fileId.getBytes()), "UTF-8");
	        }
	        catch (UnsupportedEncodingException e) {
	            // Decoding still returns the raw ID if this happens.
	            log.error("UTF-8 is not a known encoding!");
	        }

	        // have to fit into the expected file id, which needs to be a path
	        if (typelessSurrogatePath.indexOf('/') == -1)
	            typelessSurrogatePath = "public/" + typelessSurrogatePath;
        }
        
        // A decoded path with no slash is treated as a file under "public", for example "a.sas"
        // becomes "public/a.sas".
        return typelessSurrogatePath;
	}
	
	@Override
	public List<ServerFile> listFiles(AppSettings.AppDir appDir) throws Exception {
		List<ServerFile> out = new ArrayList<ServerFile>();
		// Files from every server directory are combined, so the same name can occur once per
		// directory.
		List<ServerDirsHelper.ServerPath> serverPaths = serverDirsHelper.listServerDirs(appDir);
		
		for (ServerDirsHelper.ServerPath sp : serverPaths) {
			ServerFileAccessor accessor = new ServerFileAccessor(sp);
			out.addAll(accessor.listFiles());
		}
		
		return out;
	}
}

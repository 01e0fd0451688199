/*
 * Lists files in the directory named by the staging.dir system property and hands out local copies
 * of them. Each file is identified by a URL-safe Base64 form of its UTF-8 name. Every call builds
 * a new ServerFileAccessor, so a missing property makes each request fail with a RuntimeException.
 * getFile and getLocalCopy decode the id back to a name and match it against the current listing.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.util.ServerFileAccessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerFileService extends BaseService implements IServerFileService {
    private static final Log log = LogFactory.getLog(ServerFileService.class);

    @Override
    public List<ServerFile> listFiles() {
        // Ids are recomputed on each listing and set on the returned objects.
        List<ServerFile> files = getFiles();
        for (ServerFile file : files) {
            String fileName = file.getName();
            file.setId(encodeFileName(fileName));
        }
        
        return files;
    }

    @Override
    public ServerFile getFile(String fileId) {
        ServerFile out = null;
        String fileName = decodeFileName(fileId);
        
        // Linear search by exact name over a fresh listing; returns null when no file matches, for
        // example once the file is gone from the directory.
        List<ServerFile> files = getFiles();
        for (ServerFile file : files) {
            if (file.getName().equals(fileName)) {
                file.setId(fileId);
                out = file;
                break;
            }
        }
    
        return out;
    }

    @Override
    public File getLocalCopy(String fileId) throws FileNotFoundException {
        String fileName = decodeFileName(fileId);
        File out = null;
        
        // Only names present in the listing are copied, so an id that decodes to any other name
        // throws FileNotFoundException.
        ServerFile file = getFile(fileId);
        if (file != null) {
            ServerFileAccessor accessor = getAccessor();
            out = accessor.copyServerTierFileToMidTier(fileName);
        } else {
            throw new FileNotFoundException("file with name: " + fileName + " not found.");
        }
        
        return out;
    }

    private String encodeFileName(String fileName) {
        String fileId = fileName;
        try {
            // If UTF-8 were unavailable, the raw name would be used as the id.
            fileId = Base64.encodeBase64URLSafeString(fileName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // log the error and continue...
            log.error("UTF-8 is not a known encoding!");
        }
    
        return fileId;
    }

    private String decodeFileName(String fileId) {
        String fileName = fileId;
        if (fileId != null) {
            try {
                // Reverses encodeFileName, and a null id passes through as null.
                fileName = new String(Base64.decodeBase64(fileId.getBytes()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // log the error and continue...
                log.error("UTF-8 is not a known encoding!");
            }
        }
        
        return fileName;
    }

    private List<ServerFile> getFiles() {
        ServerFileAccessor accessor = getAccessor();
        return accessor.listFiles();
    }

    private ServerFileAccessor getAccessor() {
        ServerFileAccessor out = null;
        String dir = System.getProperty("staging.dir");
        if (dir == null) {
            throw new RuntimeException("Invalid server configuration.  Property not set for: staging.dir");
        }
       
        out = new ServerFileAccessor(dir);
        
        return out;
    }

}

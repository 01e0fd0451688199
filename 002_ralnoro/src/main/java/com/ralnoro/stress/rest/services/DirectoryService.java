package com.ralnoro.stress.rest.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DirectoryService implements IDirectoryService {

    private static final Log log = LogFactory.getLog(DirectoryService.class);

    private final SessionCachedMvaConnectionFactory workspaceFactory;


    /**
     * Constructor
     * 
     * @param workspaceFactory the connection factory used to reach the workspace file service
     */
    @Autowired
    public DirectoryService(SessionCachedMvaConnectionFactory workspaceFactory) {
        super();
        this.workspaceFactory = workspaceFactory;
    }


    @SuppressWarnings("unchecked")
    @Override
    public List<String> getSortedSubDirNames(String baseDir) throws Exception {

        List<SASFile> subDirs = getSubDirs(baseDir);
        // The transformer yields String names, which makes the unchecked cast hold.
        List<String> subDirNames = (List<String>) CollectionUtils.collect(subDirs, new SASFileToNameTransformer());
        // sort path alphabetically
        Collections.sort(subDirNames, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
        return subDirNames;
    }

    @Override
    public String getSubDirPath(String parentPath, String... subDirs) throws Exception {
        return getSubDirsPath(getFileService(), parentPath, subDirs);
    }

    /**
     * Returns a list of directories under the given path, sorted alphabetically by name.
     * 
     * @param dir the given base directory to retrieve sub directories
     * @return list of sorted sub directories
     * @throws Exception when the file service cannot be reached or the directory cannot be listed
     */
    @Override
    public List<SASFile> getSubDirs(String dir) throws Exception {

        // Contents come back sorted by name, and filtering keeps that order.
        List<SASFile> subdirs = getDirectoryContents(dir);

        // filter on directories
        CollectionUtils.filter(subdirs, new SASFileDirectoryPredicate());

        return subdirs;
    }


    private List<SASFile> getDirectoryContents(String dir) throws Exception {
        List<SASFile> contents = getDirectoryContent(getFileService(), dir);
        // Sorting uses the locale of the current session, so each call must run with a session
        // present.
        Collections.sort(contents, new SASFileNameComparator(RiskSessionHolder.getSession().getLocale()));
        return contents;
    }


    private FileServiceInterface getFileService() throws Exception {
        WorkspaceServiceInterface wsi;
        // Each call asks the factory for a workspace connection for the current session.
        wsi = workspaceFactory.connect(RiskSessionHolder.getSession());
        return wsi.getFileService();
    }


    /**
     * See if a directory exists.
     * 
     * @param dir The name of the directory.
     * @return true if the directory exists, false otherwise.
     */
    @Override
    public boolean exists(String dir) throws Exception {

        try {

            FilesInPathType path = new FilesInPathType();
            path.setPath(dir);

            ListFilesResponse resp = getFileService().listFilesInParentPath(path);
            // An empty directory lists no files and is therefore reported as not existing, the
            // same as a listing failure.
            return (resp.getFiles().size() > 0);
        }
        catch (Exception e) {
            // Any failure, including a missing directory, is logged at info level and treated as
            // absent.
            log.info("Could not list files in directory " + dir, e);
            return false;
        }
    }


    /**
     * Retrieve the path to a subdirectory of a parent directory, or a sub-subdirectory, etc
     * 
     * @param fileService the file service
     * @param parentDir the parent directory
     * @param pathElements[] the names of the subdirectories or path from the parent directory
     * @return sub-subdirectory
     * @throws FileNotFoundException if the directory does not exist
     */
    public static String getSubDirsPath(FileServiceInterface fileService, String parentDir, String... pathElements)
            throws FileNotFoundException {
        String path = parentDir;
        for (String pathElement : pathElements) {
            // Each element is resolved and checked in turn, so the first missing level stops the
            // walk with FileNotFoundException.
            path = getSubDirPath(fileService, path, pathElement);
        }
        return path;
    }


    /**
     * Retrieve the path to a subdirectory of a parent directory. The subdir has to be a single name, not a path, to
     * use this method (i.e., it does not contain / or \ ).
     * 
     * @param fileService the file service
     * @param parentDir the parent directory
     * @param subDir the name of the subdirectory; does not represent a path
     * @throws FileNotFoundException if the directory does not exist
     */
    public static String getSubDirPath(FileServiceInterface fileService, String parentDir, String subDir)
            throws FileNotFoundException {
        // A name containing either separator is rejected so only one level is resolved per call.
        if ((!subDir.contains("/")) && (!subDir.contains("\\"))) {
            FullName fname = new FullName();
            fname.setParentName(parentDir);
            fname.setShortName(subDir);
            try {
                FullNameResponse resp = fileService.fullName(fname);
                String fullPath = resp.getFullPath();
                // The file service builds the full path even for a missing name, so existence is
                // checked separately.
                if (!fileService.doesFileExist(fullPath)) {
                    throw new FileNotFoundException(fullPath + " does not exist");
                }
                return fullPath;
            }
            catch (GeneralServiceExceptionHolder e) {
                // Service and permission errors are both reported as not found to callers.
                throw new FileNotFoundException(e.getMessage());
            }
            catch (FilePermissionException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        throw new IllegalArgumentException("Can't pass path as a subDir, use getSubDirsPath() for that");
    }


    public static List<SASFile> getDirectoryContent(FileServiceInterface fileService, String dirPath) throws Exception {

        List<SASFile> directoryContent = new ArrayList<SASFile>();

        FilesInPathType listFilesInPath = new FilesInPathType();
        listFilesInPath.setPath(dirPath);

        // Modify returned metadata, eg just return names for files returned.
        FileOutputControlType controlType = new FileOutputControlType();
        // Names and type categories are requested from the file service; other metadata may be
        // absent on the returned files.
        controlType.setNames(true);
        controlType.setTypeCategories(true);
        listFilesInPath.setOutputOptions(controlType);

        ListFilesResponse fileResponse = fileService.listFilesInPath(listFilesInPath);

        for (SASFile file : fileResponse.getFiles()) {
            directoryContent.add(file);
        }
        
        // CVS entries are removed only under integration test file paths; all other listings are
        // returned as is.
        if (! dirPath.contains("IntegrationTest/TestFiles"))
            return directoryContent;

        // Filter out CVS directories from test files
        CollectionUtils.filter(directoryContent, new NotCVSDirectoryPredicate());
        return directoryContent;
    }


    public static class SASFileNameComparator implements Comparator<SASFile> {

        private final SASStringComparator collator;


        public SASFileNameComparator(Locale locale) {
            this.collator = SASCollatorFactory.createCollator(locale);
        }


        @Override
        public int compare(SASFile o1, SASFile o2) {
            // Compares by file name only, using the collator for the given locale.
            return collator.compare(o1.getFileName(), o2.getFileName());
        }
    }

    private static class SASFileDirectoryPredicate implements Predicate {

        @Override
        public boolean evaluate(Object file) {
            return (((SASFile) file).getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY);
        }

    }
    
    public final class SASFileToNameTransformer implements Transformer {

        @Override
        public Object transform(Object arg0) {
            return ((SASFile)arg0).getFileName();
        }
    }
    
    final static class NotCVSDirectoryPredicate implements Predicate {

        @Override
        public boolean evaluate(Object file) {
            // Matches the name CVS in any case.
            return !"CVS".equalsIgnoreCase(((SASFile) file).getFileName());
        }
    }
}

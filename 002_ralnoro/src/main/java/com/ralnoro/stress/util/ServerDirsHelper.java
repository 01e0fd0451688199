package com.ralnoro.stress.util;

import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IDirectoryService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utilities related to managing special server directories
 *
 */
public class ServerDirsHelper {

	/**
	 * Pairs a real server directory with the synthetic workgroup-relative path shown in its place.
	 */
	public static class ServerPath {

		private String path; // Actual server path , like E:/my/path/to/ECM/VAApp
		private String surrogatePath; // Synthetic path , like public/ECM/VAApp

		public ServerPath() {
		}

		public ServerPath(String path, String surrogatePath) {
			super();
			this.path = path;
			this.surrogatePath = surrogatePath;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getSurrogatePath() {
			return surrogatePath;
		}

		public void setSurrogatePath(String surrogatePath) {
			this.surrogatePath = surrogatePath;
		}

		@Override
		public String toString() {
			return Utils.toLogString(this);
		}

	}

	private static final String PUBLIC = "public"; // NO-NLS

	private IDirectoryService dirSvc;

	private IAccessControlService accSvc;

	@Autowired
	public void setDirSvc(IDirectoryService dsi) {
		this.dirSvc = dsi;
	}

	@Autowired
	public void setAccSvc(IAccessControlService acc) {
		this.accSvc = acc;
	}

	public List<ServerPath> listServerDirs(AppSettings.AppDir whichDir) throws Exception {
		return getServerPaths(getSurrogateDirs(whichDir.name()));
	}

	/**
	 * The public directory comes first, then one entry per workgroup of the current user, each
	 * ending in the same app directory name.
	 */
	private List<String> getSurrogateDirs(String surDirName) {

		List<String> out = new ArrayList<String>();
		out.add(PUBLIC + "/" + surDirName); // NO-NLS
		Collection<String> groups = accSvc.getUserWorkgroups();
		for (String wg : groups) {
			out.add(wg + "/" + surDirName);
		}
		return out;
	}

	private List<ServerPath> getServerPaths(List<String> surrogateDirs) throws Exception {
		List<ServerPath> out = new ArrayList<ServerPath>();
		for (String sDir : surrogateDirs) {
			ServerPath sp = getServerPathForExistingServerDir(sDir);
			if (sp != null) {
				out.add(sp);
			}
		}
		return out;
	}

	private ServerPath getServerPathForExistingServerDir(String surrogateDir) throws Exception {
		String path = pathForSurrogatePath(surrogateDir);
		// Directories that do not exist on the server are dropped from the result, so the list can
		// be empty.
		if (dirSvc.exists(path)) {
			return new ServerPath(path, surrogateDir);
		}
		return null;
	}

	private String getNonPublicWorkGroupDir(String wg) {
		String path = AppSettings.getWorkGroupsDir();
		char slash = getSlash(path);
		return path + slash + wg;
	}

	/**
	 * Resolves a surrogate path to the actual server path. The first path
	 * element names the workgroup; for "public" the next element names the
	 * {@link AppSettings.AppDir} whose public directory setting is used,
	 * otherwise the path is resolved under the workgroups directory.
	 *
	 * @param surrogatePath the synthetic path, like public/ECM/VAApp
	 * @return the server path, without a trailing slash
	 */
	public String pathForSurrogatePath(String surrogatePath) {
		String[] split = Utils.splitFirstPathElement(surrogatePath); // {wgName,
		// rest}

		String wg = split[0];

		// The public workgroup is matched ignoring case; its second element must be an exact
		// AppDir constant name, or valueOf throws IllegalArgumentException.
		if (PUBLIC.equalsIgnoreCase(wg)) {
			String[] split2 = Utils.splitFirstPathElement(split[1]);

			AppSettings.AppDir type = AppSettings.AppDir.valueOf(split2[0]);

			String dir = AppSettings.getPathSetting(type.getPublicDirSettingName());

			// use the separator style of the configured public dir
			return requireInside(dir, Utils.noEndSlash(dir + getSlash(dir) + split2[1]));
		}

		String dir = getNonPublicWorkGroupDir(wg);
		// The joined path must resolve inside the workgroups directory, so a workgroup or rest
		// containing ".." that leaves it is rejected.
		return requireInside(AppSettings.getWorkGroupsDir(), Utils.noEndSlash(dir + getSlash(dir) + split[1]));
	}

	/**
	 * Both sides are made absolute and normalized before comparing, so "." and ".." segments
	 * cannot slip past the prefix check; the unnormalized path is what gets returned.
	 */
	private static String requireInside(String base, String path) {
		Path basePath = Paths.get(String.valueOf(base)).toAbsolutePath().normalize();
		Path resolved = Paths.get(path).toAbsolutePath().normalize();
		if (!resolved.startsWith(basePath)) {
			throw new IllegalArgumentException("Path is outside of its base directory: " + path);
		}
		return path;
	}

	/**
	 * A path with any forward slash keeps using '/'; only a path without one gets a backslash.
	 * Null falls back to '/'.
	 */
	private char getSlash(String path) {
		if (path == null) {
			return '/';
		}
		if (path.indexOf('/') != -1) {
			return '/';
		}
		return '\\';
	}

}

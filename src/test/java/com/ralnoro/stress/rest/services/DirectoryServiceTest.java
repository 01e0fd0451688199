/*
 * Exercises the folder-listing service and the server-path helper as stressuser, signed in before
 * each test and out after it. One test builds folders inside a JUnit temporary folder and checks
 * listing, sorting, sub-folder lookup and existence. The other creates models folders under the
 * public and work-group locations from AppSettings, then checks the surrogate paths listed and how
 * a surrogate path maps back to a real path.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ServerDirsHelper;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The server folder jobs through the directoryService and serverDirsHelper beans, on folders of
 * this machine.
 */
public class DirectoryServiceTest extends RestTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private IDirectoryService directoryService;

	@Autowired
	private ServerDirsHelper serverDirsHelper;

	@Before
	public void signIn() {
		ServiceSession.signIn("stressuser");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void subFoldersSortedAndExistence() throws Exception {
		File base = folder.getRoot();
		new File(base, "beta").mkdir();
		new File(base, "Alpha").mkdir();
		// The plain file gamma.txt must not show up. Both listings hold only the three folders,
		// with Alpha first.
		new File(base, "gamma.txt").createNewFile();
		File empty = new File(base, "empty");
		empty.mkdir();

		List<String> names = new ArrayList<String>();
		for (SASFile dir : directoryService.getSubDirs(base.getPath())) {
			names.add(dir.getFileName());
		}
		assertThat(names, contains("Alpha", "beta", "empty"));
		assertThat(directoryService.getSortedSubDirNames(base.getPath()), contains("Alpha", "beta", "empty"));
		assertEquals(new File(base, "beta").getPath(), directoryService.getSubDirPath(base.getPath(), "beta"));

		assertTrue(directoryService.exists(base.getPath()));
		// a folder counts as existing only when it lists something
		assertFalse(directoryService.exists(empty.getPath()));
		assertFalse(directoryService.exists(new File(base, "missing").getPath()));
		// Looking up a sub-folder that does not exist throws FileNotFoundException.
		try {
			directoryService.getSubDirPath(base.getPath(), "missing");
			fail("missing sub-folder");
		} catch (FileNotFoundException e) {
			// not found
		}
	}

	@Test
	public void serverFoldersOfTheUsersWorkGroups() throws Exception {
		File publicModels = new File(AppSettings.getPublicModelLoadingDir());
		File groupModels = new File(AppSettings.getWorkGroupsDir(), "StressUsers/models");
		groupModels.mkdirs();
		publicModels.mkdirs();
		// Each models folder gets a file, so neither one is empty.
		new File(publicModels, "readme.txt").createNewFile();
		new File(groupModels, "readme.txt").createNewFile();

		List<String> surrogates = new ArrayList<String>();
		for (ServerDirsHelper.ServerPath path : serverDirsHelper.listServerDirs(AppSettings.AppDir.models)) {
			surrogates.add(path.getSurrogatePath());
		}
		// stressuser lists the public models folder first, then the models folder of its
		// StressUsers work group.
		assertThat(surrogates, contains("public/models", "StressUsers/models"));
		// A surrogate path under a work group resolves to that group's folder, with the rest
		// appended: m1 ends up under groupModels.
		assertEquals(groupModels.getPath() + "/m1", serverDirsHelper.pathForSurrogatePath("StressUsers/models/m1"));
		try {
			// A path that climbs out of the work groups folder with .. is refused with
			// IllegalArgumentException.
			serverDirsHelper.pathForSurrogatePath("StressUsers/../../outside");
			fail("path outside the work groups folder");
		} catch (IllegalArgumentException e) {
			// refused
		}
	}
}

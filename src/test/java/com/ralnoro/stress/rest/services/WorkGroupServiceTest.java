/*
 * Signs in as stressuser and checks two things: the names of the user's work groups, and how
 * getWorkGroupDataDir maps a group name to its folder under AppSettings.getWorkGroupsDir().
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The work-group jobs through the workGroupService bean, answered by the work-group server stand-in. */
public class WorkGroupServiceTest extends RestTestSupport {

	@Autowired
	private IWorkGroupService workGroupService;

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void userWorkGroupsAndDataFolder() {
		ServiceSession.signIn("stressuser");
		assertThat(workGroupService.getUserWorkGroupNames(), contains("StressUsers"));
		// The lower-case name "stressadministrators" must give a path ending in
		// "StressAdministrators". The lookup therefore matches the name without regard to case and
		// returns the group's own spelling. A group that does not exist gives null.
		assertEquals(new File(AppSettings.getWorkGroupsDir(), "StressAdministrators").getPath(),
				workGroupService.getWorkGroupDataDir("stressadministrators"));
		assertNull(workGroupService.getWorkGroupDataDir("NoSuchGroup"));
	}
}

/*
 * Tests the @Security checks on ThingService with two users. stressuser creates a thing and can
 * then read, list, update and delete it. stressadmin meanwhile gets null from get, an empty list
 * from list, and a SecurityException from update and delete. The second test has stressadmin grant
 * read to the StressAdministrators role through the security service. It then expects stressadmin
 * to read the thing without being able to edit it. Keys come from one static counter, so each test
 * in a run uses a different key.
 */
package com.ralnoro.stress.security;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.process.bean.SecuritySettings;
import com.ralnoro.stress.securitytest.bean.Thing;
import com.ralnoro.stress.securitytest.services.ThingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;

/**
 * The ACL checks of the security aspect on create, get, list, update and delete, and the ACL
 * changes of the security service.
 */
@ContextConfiguration("classpath:thingService.xml")
public class SecurityAspectTest extends RestTestSupport {

	@Autowired
	private ThingService thingService;

	@Autowired
	private ISecurityService securityService;

	/**
	 * Seeded with milliseconds modulo 1,000,000, a start between 0 and 999999, so reruns are
	 * unlikely to reuse keys from earlier runs.
	 */
	private static int nextKey = (int) (System.currentTimeMillis() % 1000000);

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	/**
	 * Only the key is set; Thing's constructor leaves editable false.
	 */
	private static Thing thing(int key) {
		Thing thing = new Thing();
		thing.setKey(key);
		return thing;
	}

	@Test
	public void creatorReadsAndWritesOthersAreRefused() {
		int key = nextKey++;
		List<Integer> keys = Arrays.asList(key);
		ServiceSession.signIn("stressuser");
		thingService.createThing(thing(key));
		// isEditable is true for the creator, although Thing is built with editable false.
		assertTrue(thingService.getThing(key).isEditable());
		// contains compares by equals against a fresh getThing result for the same key.
		assertThat(thingService.listThings(keys), contains(thingService.getThing(key)));
		thingService.updateThing(thing(key));

		ServiceSession.signIn("stressadmin");
		// For a user with no access, reads answer null or an empty list instead of throwing, while
		// writes throw SecurityException.
		assertNull(thingService.getThing(key));
		assertThat(thingService.listThings(keys), empty());
		try {
			thingService.updateThing(thing(key));
			fail("update without write permission");
		} catch (SecurityException e) {
			// refused
		}
		try {
			thingService.deleteThings(keys);
			fail("delete without write permission");
		} catch (SecurityException e) {
			// refused
		}

		ServiceSession.signIn("stressuser");
		// deleteThings returns the number of keys passed, so 1 here counts keys, not things
		// removed.
		assertEquals(1, thingService.deleteThings(keys));
		assertNull(thingService.getThing(key));
	}

	@Test
	public void grantedRoleReads() {
		int key = nextKey++;
		ServiceSession.signIn("stressuser");
		thingService.createThing(thing(key));

		// The admin signs in with PRIV_StressTestingAdmin before changing the ACL.
		ServiceSession.signIn("stressadmin", "PRIV_StressTestingAdmin");
		SecuritySettings settings = new SecuritySettings();
		settings.setName("Thing");
		settings.setKeys(key);
		settings.setAction("add");
		// The entry names no principal, only the role StressAdministrators with permission R.
		// stressadmin can then read the thing, and isEditable stays false because only R was
		// granted.
		settings.setPrincipal("");
		settings.setRoles(Arrays.asList("StressAdministrators"));
		settings.setPermissions(Collections.singletonList("R"));
		securityService.applySettings(settings);

		Thing read = thingService.getThing(key);
		assertEquals(key, read.getKey());
		assertFalse(read.isEditable());
	}
}

/*
 * Exercises the access-control service bean directly, choosing the acting user with
 * ServiceSession.signIn before each call and signing out after each test. The tests cover the
 * current user's roles, work groups and capabilities, saving and reading the work groups stored
 * for an object, read-only work groups, SQL visibility clauses run against an inline values table,
 * and data-update grants on a project. Object keys come from a counter started from the clock, and
 * each test takes fresh ones. A refusal is checked through the message key of the StressException
 * that is thrown.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.Workgroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access-control jobs through the accessControlService bean: stressadmin is in work group
 * StressAdministrators, stressuser in StressUsers.
 */
public class AccessControlServiceTest extends RestTestSupport {

	private static final String ADMINS = "StressAdministrators";
	private static final String USERS = "StressUsers";

	@Autowired
	private IAccessControlService accessControlService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private IConfigService configService;

	/**
	 * The counter starts at the clock in milliseconds modulo 1,000,000, so 1,234,567 ms gives
	 * 234,567. Each test that needs an object key takes the next value with nextKey++.
	 */
	private static int nextKey = (int) (System.currentTimeMillis() % 1000000);

	/**
	 * Runs after every test, so the identity set by signIn does not carry over into the next test.
	 */
	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void userRolesWorkgroupsAndCapabilities() {
		ServiceSession.signIn("stressuser");
		// The contains matcher checks the whole list in order, so stressuser has exactly one role
		// and one work group, both StressUsers.
		assertThat(accessControlService.getUserRoles(), contains(USERS));
		assertThat(accessControlService.getUserWorkgroups(), contains(USERS));
		assertThat(accessControlService.getUserWorkgroupsUpperCase(), contains("STRESSUSERS"));
		assertThat(accessControlService.getUserCapabilities(), contains("ManageStressTesting"));
		assertFalse(accessControlService.hasCapability("StressTestingAdmin"));
		// Without the StressTestingAdmin capability, verifyAdminAuthority must throw this message
		// key.
		assertRefused("services.must.be.admin.txt", new Runnable() {
			public void run() {
				accessControlService.verifyAdminAuthority();
			}
		});

		ServiceSession.signIn("stressadmin");
		// stressadmin holds both capabilities in this order, so the two checks that follow return
		// without throwing.
		assertThat(accessControlService.getUserCapabilities(), contains("ManageStressTesting", "StressTestingAdmin"));
		accessControlService.verifyAdminAuthority();
		accessControlService.assertCapability(AccessCapability.SlamConfig);
	}

	@Test
	public void saveAndGetAccessControls() {
		int key = nextKey++;
		ServiceSession.signIn("stressadmin");
		// No work group is stored yet for a fresh key. The first entry is the admin's own group,
		// editable and not selected, and saving it selected stores it for the object.
		AccessControls controls = accessControlService.getAccessControls(ObjectType.Project, key);
		Workgroup admins = controls.getWorkgroups().iterator().next();
		assertEquals(ADMINS, admins.getName());
		assertTrue(admins.isEditable());
		assertFalse(admins.isSelected());
		admins.setSelected(true);
		accessControlService.saveAccessControls(ObjectType.Project, key, controls);
		assertThat(accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Project, key), contains(ADMINS));

		// stressuser sees the object's work group it is not in as selected and read-only
		ServiceSession.signIn("stressuser");
		controls = accessControlService.getAccessControls(ObjectType.Project, key);
		assertThat(controls.getWorkgroupNames(), containsInAnyOrder(ADMINS, USERS));
		// A group is editable only when it is stressuser's own group. It is selected only when it
		// was stored above. So ADMINS comes back selected and read-only, and USERS comes back
		// editable and unselected.
		for (Workgroup w : controls.getWorkgroups()) {
			assertEquals(w.getName().equals(USERS), w.isEditable());
			assertEquals(w.getName().equals(ADMINS), w.isSelected());
		}

		// The delete reports 1 for the single stored group and leaves the object with none.
		assertEquals(1, accessControlService.deleteObjectWorkgroups(ObjectType.Project, Arrays.asList(key)));
		assertThat(accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Project, key), empty());
	}

	@Test
	public void inheritedWorkgroupsStayTheUsersWorkgroups() {
		ServiceSession.signIn("stressadmin");
		// Handing ADMINS in as inherited groups leaves the object with no own work groups. The
		// signed-in user's own list still holds only ADMINS.
		AccessControls controls = accessControlService.getAccessControls(ObjectType.ModelGroup, nextKey++, Arrays.asList(ADMINS));
		assertThat(controls.getWorkgroups(), empty());
		assertThat(accessControlService.getUserWorkgroups(), contains(ADMINS));
	}

	@Test
	public void readOnlyWorkgroupCannotBeUnselected() {
		final int key = nextKey++;
		// The group is stored before anyone signs in. stressadmin is not in StressUsers, so that
		// group comes back read-only.
		accessControlService.setWorkgroupNames(ObjectType.Script, key, USERS);
		ServiceSession.signIn("stressadmin");
		final AccessControls controls = accessControlService.getAccessControls(ObjectType.Script, key);
		for (Workgroup w : controls.getWorkgroups()) {
			// Every group is unselected, the read-only one included. The save must then fail with
			// the read-only-altered key, and the stored list still holds USERS.
			w.setSelected(false);
		}
		assertRefused("services.workgroups.readonly.item.altered.fmt.txt", new Runnable() {
			public void run() {
				accessControlService.saveAccessControls(ObjectType.Script, key, controls);
			}
		});
		assertThat(accessControlService.getUserSpecifiedWorkgroupNames(ObjectType.Script, key), contains(USERS));
	}

	@Test
	public void visibilityFollowsWorkgroups() {
		int restricted = nextKey++;
		int open = nextKey++;
		accessControlService.setWorkgroupNames(ObjectType.Project, restricted, ADMINS);
		// Two keys form an inline table p(k), and the service's where clause on p.k is appended to
		// it. Only restricted has a work group; visible sorts the result so contains can check the
		// order.
		String sql = "select p.k from (values (" + restricted + "), (" + open + ")) as p(k) where ";

		ServiceSession.signIn("stressadmin");
		// stressadmin is in the restricting group and sees both keys. stressuser sees only the key
		// with no work group, under both the plain and the full clause.
		assertThat(visible(sql + accessControlService.getVisibilityWhereClause("p.k", ObjectType.Project)),
				contains(restricted, open));
		ServiceSession.signIn("stressuser");
		assertThat(visible(sql + accessControlService.getVisibilityWhereClause("p.k", ObjectType.Project)),
				contains(open));
		assertThat(visible(sql + accessControlService.getFullVisibilityWhereClause("p.k", ObjectType.Project)),
				contains(open));
	}

	@Test
	public void dataUpdateRestrictions() {
		ServiceSession.signIn("stressadmin", "PRIV_StressTestingAdmin");
		// The project built through configService supplies the key that the grant and the checks
		// below apply to.
		final int project = ScriptServiceTest.project(configService, false).getKey();
		AccessDirective grant = new AccessDirective();
		grant.setAction(AccessDirective.Action.grant);
		grant.setPermission(AccessDirective.Permission.updateData);
		grant.setType(ObjectType.Project);
		grant.setGroups(Arrays.asList(ADMINS));
		// Granting updateData to ADMINS makes getWriteDataPermission report Granted for this
		// project and lets the capability check pass for stressadmin.
		accessControlService.applyAccessDirectives(project, new AccessDirective[] { grant });
		assertEquals(AccessPermissionValue.Granted,
				accessControlService.getWriteDataPermission(project, ObjectType.Project, Arrays.asList(project)).get(project));
		accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, project);

		ServiceSession.signIn("stressuser");
		// stressuser is outside ADMINS, so the same check now throws the access-denied key.
		assertRefused("services.access.denied.txt", new Runnable() {
			public void run() {
				accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, project);
			}
		});
		// Once the project's data-update restrictions are deleted, the same check passes for
		// stressuser as well.
		accessControlService.deleteProjectSpecificDataUpdateRestrictions(Arrays.asList(project));
		accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, project);
	}

	private java.util.List<Integer> visible(String sql) {
		return jdbcTemplate.queryForList(sql + " order by p.k", Integer.class);
	}

	/**
	 * Fails the test when the call returns normally. A StressException must carry exactly the
	 * given key, and any other exception propagates out of the test.
	 */
	private static void assertRefused(String messageKey, Runnable call) {
		try {
			call.run();
			fail("expected " + messageKey);
		} catch (StressException e) {
			assertEquals(messageKey, e.getMessageKey());
		}
	}
}

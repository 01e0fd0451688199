package com.ralnoro.stress;

import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.ralnoro.risk.common.web.RiskSessionFilter;

import javax.servlet.Filter;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

/**
 * The application context behind the licence check, with the sign-in filters of web.xml in front
 * of MockMvc. Requests sign in as a user of users.properties.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration({ "classpath:applicationContext.xml", "classpath:behindLicenseCheck.xml" })
public abstract class RestTestSupport {

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	@Qualifier("springSecurityFilterChain")
	private Filter springSecurityFilterChain;

	protected MockMvc mvc;

	@Before
	public void setUpMockMvc() {
		mvc = webAppContextSetup(context).addFilters(springSecurityFilterChain, new RiskSessionFilter()).build();
	}

	/** The Authorization header value of a user of users.properties. */
	protected static String basic(String user) {
		return "Basic " + Base64.encodeBase64String((user + ":" + user).getBytes());
	}

	protected static final String AUTHORIZATION = "Authorization";
}

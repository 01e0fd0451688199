package com.ralnoro.stress;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Signs a user of users.properties in for calls made straight to the service beans, as the
 * sign-in filters do for a request: a new risk session and the security context.
 */
public class ServiceSession {

	/**
	 * Static helpers only.
	 */
	private ServiceSession() {
	}

	/** Signs the user in with the given authorities, or with those users.properties grants when none are given. */
	public static void signIn(String user, String... authorities) {
		String[] granted = authorities;
		if (granted.length == 0) {
			try {
				Properties users = PropertiesLoaderUtils.loadProperties(new ClassPathResource("users.properties"));
				// The first field of an entry is skipped and the rest are the authorities, e.g.
				// "pw,ROLE_A,ROLE_B" gives ROLE_A and ROLE_B.
				String[] entry = users.getProperty(user, "").split(",");
				// Math.min keeps the range valid when split yields no element, as it does for ",".
				granted = Arrays.copyOfRange(entry, Math.min(1, entry.length), entry.length);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		RiskSessionHolder.setSession(new RiskSession(new RiskSession.User(user, user), Locale.US));
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, user, AuthorityUtils.createAuthorityList(granted)));
	}

	public static void signOut() {
		// Clears both thread-bound holders so that later work on this thread runs signed out.
		RiskSessionHolder.setSession(null);
		SecurityContextHolder.clearContext();
	}
}

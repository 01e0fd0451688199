package com.ralnoro.stress;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.Locale;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Signs a user of users.properties in for calls made straight to the service beans, as the
 * sign-in filters do for a request: a new risk session and the security context.
 */
public class ServiceSession {

	private ServiceSession() {
	}

	public static void signIn(String user, String... authorities) {
		RiskSessionHolder.setSession(new RiskSession(new RiskSession.User(user, user), Locale.US));
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, user, AuthorityUtils.createAuthorityList(authorities)));
	}

	public static void signOut() {
		RiskSessionHolder.setSession(null);
		SecurityContextHolder.clearContext();
	}
}

/*
 * Sign-in stand-in, second half: after Spring Security's HTTP Basic has signed the request's user in, the user's
 * risk session (kept in the HTTP session) is handed to RiskSessionHolder for the request's thread.
 */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class RiskSessionFilter implements Filter
{
	private static final String SESSION_ATTRIBUTE = RiskSession.class.getName();

	public void init(FilterConfig filterConfig) {}

	public void destroy() {}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth == null)
		{
			chain.doFilter(request, response);
			return;
		}
		HttpSession httpSession = ((HttpServletRequest) request).getSession();
		RiskSession session = (RiskSession) httpSession.getAttribute(SESSION_ATTRIBUTE);
		if (session == null || !session.getUser().getName().equals(auth.getName()))
		{
			session = new RiskSession(new RiskSession.User(auth.getName(), auth.getName()), request.getLocale());
			httpSession.setAttribute(SESSION_ATTRIBUTE, session);
		}
		RiskSessionHolder.setSession(session);
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			RiskSessionHolder.setSession(null);
		}
	}
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.client.RestTemplate;

/**
 * Abstract base class for services that need to perform some work in a generic way so that it can be applied to all services
 */
public abstract class BaseService {

	/**
	 * Base for services; gives access to the Spring context and a per-session RestTemplate.
	 */
	@Autowired
	protected ApplicationContext ctxt;
	
	/**
	 * Startup check: injection fails unless the aspect is exactly LicenseCheckingAspect; a
	 * subclass or proxy class name is rejected.
	 */
	@Autowired
	public void setLicenseCheckAspect(LicenseCheckingAspect lca)
	{
		if(lca==null){
			throw new IllegalStateException("no license check aspect provided");
		}
		
		final String fqName = lca.getClass().getName();
		if( !LicenseCheckingAspect.class.getName().equals(fqName)){
			throw new IllegalStateException("illegal type of license check aspect");
		}
	}
	
	/**
	 * The bean of the given name in the application context.
	 */
	protected Object getBean(String name)
	{
		return ctxt.getBean(name);
	}

	/**
	 * The name of the current session's user.
	 */
	protected String getUserName()
	{
		return RiskSessionHolder.getSession().getUser().getName();
	}

	//Convenience method to get a rest template
	protected RestTemplate getTemplate()
	{
		// Caches the RestTemplate bean in the session under restTemplate so later calls in the
		// same session reuse it.
		RiskSession session = RiskSessionHolder.getSession();
		RestTemplate template = (RestTemplate)session.getAttribute("restTemplate");
		if(template == null)
		{
			template = (RestTemplate)ctxt.getBean("restTemplate");
			session.setAttribute("restTemplate", template);
		}
		return template;
	}

	/**
	 * The locale of the current session's user, for the messages services build.
	 */
	protected static Locale getLocale()
	{
		return RiskSessionHolder.getSession().getLocale();
	}
}

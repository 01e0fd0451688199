package com.ralnoro.stress.util;

import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Access the spring context from any context.
 */
public class AppSpringContext implements ApplicationContextAware
{
	/**
	 * Static so code outside Spring can reach the context; it stays null until Spring calls
	 * setApplicationContext or a test calls setAppContext.
	 */
	private static ApplicationContext ctx;
	/**
	 * Static and filled by the autowired instance setter, so it stays null until this bean is
	 * created; configureSystemProperties treats null as a wiring failure.
	 */
	private static ConfigurationServiceInterface configService;

	private final static Log log = LogFactory.getLog(AppSpringContext.class);

	/**
	 * Name of the settings block passed to getSettings; an ApplicationNotFoundException for it
	 * makes every unset property fall back to its default.
	 */
	public final static String STRESS_APP_CONFIGURATION_NAME = "Stress Test Wkbh Svr Cfg";

	public final static String PROP_STAGING_DIR          = "staging.dir";
	private final static String PROP_STAGING_DIR_DEFAULT = "/install/Config/Lev1/AppData/SASStressTestingWorkbench/staging";

	public final static String PROP_REPORT_TEMPLATES_DIR          = "report.templates.dir";
	private final static String PROP_REPORT_TEMPLATES_DIR_DEFAULT = "/install/Config/Lev1/AppData/SASStressTestingWorkbench/report_templates";

	public final static String  PROP_ATTACHMENTS_DIR = "attachments.dir";
	private final static String PROP_ATTACHMENTS_DIR_DEFAULT = "/install/Config/Lev1/AppData/SASStressTestingWorkbench/attachments";

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		ctx = applicationContext;
	}

	/**
	 * Set the configuration service spring bean.
	 * @param configurationService
	 */
	@Autowired
	public void setConfigurationService(ConfigurationServiceInterface configurationService)
	{
		AppSpringContext.configService = configurationService;
	}

	/** Retrieve the contextual Configuration Service bean. */
	public static ConfigurationServiceInterface getConfigurationService()
	{
		return configService;
	}

	/** Retrieve the contextual Application Context. */
	public static ApplicationContext getApplicationContext()
	{
		return ctx;
	}

	/** Set the contextual Application Context. This method should <i>only</i> be used for testing purposes. */
	public static void setAppContext(ApplicationContext appContext)
	{
		ctx = appContext;
	}

	/**
	 * Have the application set any environment specific configuration values at startup in mid tier's JVM.
	 * This method runs after the spring container has completed setting all the properties.
	 */
	@PostConstruct
	public void configureSystemProperties()
	{
		// Access any system properties defined from the command line
		String stagingDir          = getSystemProperty(PROP_STAGING_DIR);
		// A value already set as a system property wins over both the configuration service and
		// the built-in default, in every branch below.
		String reportTemplatesDir  = getSystemProperty(PROP_REPORT_TEMPLATES_DIR);
		String attachmentsDir      = getSystemProperty(PROP_ATTACHMENTS_DIR);

		// Verify we were able to retrieve the config service already via spring
		if(configService == null)
		{
			// Only properties with no system value are defaulted here; ones given on the command
			// line are kept.
			log.error("Couldn't get a valid configService to read data from metadata server.  Spring application configuration issue.  Using default values for some config properties.");

			if(stagingDir == null)
			{
				setSystemDefaultStagingDirectory();
			}
			if(reportTemplatesDir == null)
			{
				setSystemDefaultReportTemplateDirectory();
			}
			if(attachmentsDir == null)
			{
				setSystemDefaultAttachmentsDirectory();
			}
		}
		else
		{
			// Proceed with configuration service fetching of the properties
			try
			{
				// The three properties are resolved one at a time, so a missing key only defaults
				// that key and leaves the others as read.
				Properties properties = configService.getSettings(STRESS_APP_CONFIGURATION_NAME);

				if(stagingDir == null)
				{
					stagingDir = properties.getProperty(PROP_STAGING_DIR);
					if(stagingDir == null)
					{
						log.error("Failed to read " + PROP_STAGING_DIR + " property from metadata server, using default.");
						setSystemDefaultStagingDirectory();
					}
					else{
						log.info(PROP_STAGING_DIR + ": " + stagingDir);
						// Later code reads these directories through System properties, so the
						// value is written back even when it came from the service.
						System.setProperty(PROP_STAGING_DIR, stagingDir);
					}
				}
				if(reportTemplatesDir == null)
				{
					reportTemplatesDir = properties.getProperty(PROP_REPORT_TEMPLATES_DIR);
					if(reportTemplatesDir == null)
					{
						log.error("Failed to read " + PROP_REPORT_TEMPLATES_DIR + " property from metadata server, using default.");
						setSystemDefaultReportTemplateDirectory();
					}
					else{
						log.info(PROP_REPORT_TEMPLATES_DIR + ": " + reportTemplatesDir);
						System.setProperty(PROP_REPORT_TEMPLATES_DIR, reportTemplatesDir);
					}
				}
				if(attachmentsDir == null)
				{
					attachmentsDir = properties.getProperty(PROP_ATTACHMENTS_DIR);
					if(attachmentsDir == null)
					{
						log.error("Failed to read " + PROP_ATTACHMENTS_DIR + " property from metadata server, using default.");
						setSystemDefaultAttachmentsDirectory();
					}
					else{
						log.info(PROP_ATTACHMENTS_DIR + ": " + attachmentsDir);
						System.setProperty(PROP_ATTACHMENTS_DIR, attachmentsDir);
					}
				}

			}
			catch (ApplicationNotFoundException e)
			{
				// Use defaults since we couldn't read from metadata
				log.error("Couldn't read configuration data from metadata server.  Using default values for some configuration properties.", e);

				// Set to defaults if never set by command line system prop
				if(stagingDir == null)
				{
					setSystemDefaultStagingDirectory();
				}
				if(reportTemplatesDir == null)
				{
					setSystemDefaultReportTemplateDirectory();
				}
				if(attachmentsDir == null)
				{
					setSystemDefaultAttachmentsDirectory();
				}
			}
		}
	}

	/** Default value provided if never specified elsewhere. */
	private void setSystemDefaultStagingDirectory()
	{
		log.error("Using default value for " + PROP_STAGING_DIR + ": "+PROP_STAGING_DIR_DEFAULT);
		System.setProperty(PROP_STAGING_DIR, PROP_STAGING_DIR_DEFAULT);
	}

	/** Default value provided if never specified elsewhere. */
	private void setSystemDefaultReportTemplateDirectory()
	{
		log.error("Using default value for " + PROP_REPORT_TEMPLATES_DIR + ": "+PROP_REPORT_TEMPLATES_DIR_DEFAULT);
		System.setProperty(PROP_REPORT_TEMPLATES_DIR, PROP_REPORT_TEMPLATES_DIR_DEFAULT);
	}

	/** Default value provided if never specified elsewhere. */
	private void setSystemDefaultAttachmentsDirectory()
	{
		log.error("Using default value for " + PROP_ATTACHMENTS_DIR + ": "+PROP_ATTACHMENTS_DIR_DEFAULT);
		System.setProperty(PROP_ATTACHMENTS_DIR, PROP_ATTACHMENTS_DIR_DEFAULT);	
	}

	/**
	 * Returns null both when the property is unset and when reading it throws, such as a
	 * SecurityException, so callers fall through to the service or the default.
	 */
	private String getSystemProperty(String propertyKey)
	{
		String value = null;
		try
		{
			value = System.getProperty(propertyKey);
		}
		catch(Exception e)
		{
			log.error("Failed to read system property for key: "+propertyKey+" continuing - assuming null value" , e);
		}
		return value;
	}
}

/*
 * Holds the application settings in a static Properties object that a Spring-managed instance
 * fills once at startup and static getters then read from anywhere. The fill takes the settings
 * block named by a servlet init parameter from the platform configuration service, sets the
 * application name from another init parameter, and then lets JVM system properties replace listed
 * keys. A read checks a per-session value first, used only for allow.version.updates, then the
 * shared properties, and fails with StressException when neither has the key. No getter may run
 * before that startup fill completes.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

/**
 *         Poor mans surrogate bean to read in app specific settings for
 *         externalization
 */
public class AppSettings implements ServletContextAware
{
   private static ConfigurationServiceInterface platformConfigService;
   private static final Log log = LogFactory.getLog(AppSettings.class);
   private ServletContext servletContext;

   @Autowired
   public void setConfigurationService(ConfigurationServiceInterface c)
   {
      platformConfigService = c;
   }

   // Property names
   public static final String SERVER_COMPONENT_NAME_PROPERTY = "server-component-name";
   public static final String APPLICATION_NAME_PROPERTY = "application-name";

   public static final String PROP_STAGING_DIR = "staging.dir";
   public static final String PROP_REPORT_TEMPLATES_DIR = "report.templates.dir";
   public static final String PROP_ATTACHMENTS_DIR = "attachments.dir";
   public static final String PROP_MODELS_DIR = "models.dir";
   public static final String PROP_MODEL_GROUP_RUNS_DIR = "model.group.runs.dir";
   public static final String PROP_EXPORTED_DATA_DIR = "exported.data.dir";
   public static final String PROP_WORK_GROUPS_DIR = "work.groups.dir";
   public static final String PROP_SSR_CONF = "ssrConfLibnameOverrride";
   public static final String PROP_MAX_HIER_NODES = "maximum.hierarchy.nodes";
   public static final String PROP_ALLOW_VERSION_UPDATES = "allow.version.updates";

   /**
    * Fallback used when the maximum-nodes setting is missing or is not an integer.
    */
   private static int DEFAULT_MAX_NODES_IN_HIER = 10000;

   @PostConstruct
   private void determineApplicationSettings()
   {
      /*
       * Load up all the setting, server context determines the config element root
       * name to grab from settings pulled from the platform config service
       */
      String appConfigName = servletContext.getInitParameter(SERVER_COMPONENT_NAME_PROPERTY);
      settings = platformConfigService.getSettings(appConfigName);

      String appName = servletContext.getInitParameter(APPLICATION_NAME_PROPERTY);
      if (appName != null)
      {
         // The init parameter sets the name first; a JVM property of the same key, applied below,
         // still replaces it.
         settings.setProperty(APPLICATION_NAME_PROPERTY, appName);
      }

      // Any jvm properties can override any of the server settings.
      overrideWithJvmSetting(PROP_STAGING_DIR);
      // Only the keys passed to overrideWithJvmSetting here can be replaced by a system property.
      overrideWithJvmSetting(PROP_REPORT_TEMPLATES_DIR);
      overrideWithJvmSetting(PROP_ATTACHMENTS_DIR);
      overrideWithJvmSetting(PROP_MODELS_DIR);
      overrideWithJvmSetting(PROP_MODEL_GROUP_RUNS_DIR);
      overrideWithJvmSetting(PROP_EXPORTED_DATA_DIR);
      overrideWithJvmSetting(PROP_WORK_GROUPS_DIR);
      overrideWithJvmSetting(PROP_SSR_CONF);
      overrideWithJvmSetting(PROP_MAX_HIER_NODES);
      overrideWithJvmSetting(APPLICATION_NAME_PROPERTY);
      overrideWithJvmSetting(PROP_ALLOW_VERSION_UPDATES);

      log.info("***Using application settings for " + appConfigName + ": " + settings);
   }

   public void setServletContext(ServletContext servletContext)
   {
      this.servletContext = servletContext;
   }

   private static void overrideWithJvmSetting(String setting)
   {
      String value = System.getProperty(setting);
      // Any value that is set, even an empty string, replaces the configured one.
      if (value != null)
      {
         settings.setProperty(setting, value);
      }
   }

   /**
    * One Properties object is shared by every caller and session, so overrides and overrrideValue
    * change it for all of them.
    */
   private static Properties settings;

   public static String getPublicStagingDir()
   {
      return getPathSetting(PROP_STAGING_DIR);
   }

   public static String getPublicReportTemplatesDir()
   {
      return getPathSetting(PROP_REPORT_TEMPLATES_DIR);
   }

   public static String getPublicAttachmentsDir()
   {
      return getPathSetting(PROP_ATTACHMENTS_DIR);
   }

   public static String getPublicModelLoadingDir()
   {
      return getPathSetting(PROP_MODELS_DIR);
   }

   public static String getPublicModelGroupRunsDir()
   {
      return getPathSetting(PROP_MODEL_GROUP_RUNS_DIR);
   }

   public static String getPublicExportedDataDir()
   {
      return getPathSetting(PROP_EXPORTED_DATA_DIR);
   }

   public static String getWorkGroupsDir()
   {
      return getPathSetting(PROP_WORK_GROUPS_DIR);
   }

   public static String getSSRConfLibname()
   {
      return getSettingValue(PROP_SSR_CONF);
   }

   public static int getMaxNodesInHierarchyAllowed()
   {
      try
      {
         // getSettingValue throws when the key is missing and parseInt throws on non-numeric text;
         // both are caught, so either case returns 10000.
         return Integer.parseInt(getSettingValue(PROP_MAX_HIER_NODES));
      }
      catch (Exception e)
      {
         return DEFAULT_MAX_NODES_IN_HIER;
      }
   }

   public static String getApplicationName()
   {
      return settings.getProperty(AppSettings.APPLICATION_NAME_PROPERTY);
   }

   public static boolean areVersionUpdatesAllowed()
   {
      try
      {
         // The session value, if set, wins over the shared setting. parseBoolean gives true only
         // for "true" in any case, and any exception, such as no session or a missing setting,
         // makes the method return true.
         String out=(String)RiskSessionHolder.getSession().getAttribute(PROP_ALLOW_VERSION_UPDATES);
         if(out == null){
             out= getSettingValue(PROP_ALLOW_VERSION_UPDATES);
         }
         return Boolean.parseBoolean(out);
      }
      catch (Exception e)
      {
         return true;
      }
   }

   /**
    * Overrides a setting value in memory and returns the value.
    */
   public static String overrrideValue(String settingName, String value)
   {
      // Properties.setProperty throws NullPointerException for a null value, and the change is
      // visible to every caller at once.
      settings.setProperty(settingName, value);
      return value;
   }

   /**
    * Example: "/data/stage/ " is trimmed and loses its trailing slash, giving "/data/stage".
    */
   public static String getPathSetting(String settingName)
   {
      String out = getSettingValue(settingName);
      out = noEndSlash(out);
      return out;
   }

   private static String noEndSlash(String s)
   {
      // Only one trailing separator is removed, so "/data/x//" becomes "/data/x/".
      if (s.endsWith("/") || s.endsWith("\\"))
      {
         s = s.substring(0, s.length() - 1);
      }
      return s;
   }

   public static String getSettingValue(String settingName)
   {

      // Session value first, then the shared properties; neither present throws, and the result is
      // always trimmed.
      String out = getSessionOnlyValue(settingName);
      if (out == null)
      {
         out = settings.getProperty(settingName);
      }
      if (out == null)
      {
         throw new StressException("services.misc.failed.to.get.application.setting.fmt.txt", new Object[] { settingName });
      }
      out = out.trim();
      return out;
   }

   /**
    * Each constant holds a property key, not a path; pass getPublicDirSettingName to
    * getPathSetting to get the directory.
    */
   public enum AppDir
   {
      /**
       * Where we put the model exports that will be imported.
       */
      exported_data(PROP_EXPORTED_DATA_DIR),
      /**
       * Where we put the runs and export these runs
       */
      model_group_runs(PROP_MODEL_GROUP_RUNS_DIR),
      /**
       * Where we load models from
       */
      models(PROP_MODELS_DIR),
      /**
       * Where we load report templates from
       */
      report_templates(PROP_REPORT_TEMPLATES_DIR),
      /**
       * Where we put stuff temporarily.
       */
      staging(PROP_STAGING_DIR);

      private String settingName;

      private AppDir(String settingName)
      {
         this.settingName = settingName;
      }

      public String getPublicDirSettingName()
      {
         return settingName;
      }
   }

   /**
    * These only exists in session, NOT persisted
    */
   public static void setSessionOnlyValue(String name, String value)
   {
      // Stores a value only for allow.version.updates and only for exactly "true" or "false" in
      // lower case; anything else is ignored without error.
      if (PROP_ALLOW_VERSION_UPDATES.equals(name) && ("true".equals(value) || "false".equals(value)))
      {
         RiskSessionHolder.getSession().setAttribute(name, value);
      }
   }

   private static String getSessionOnlyValue(String name)
   {
      // Every other name returns null here, so getSettingValue falls back to the shared
      // properties.
      if (PROP_ALLOW_VERSION_UPDATES.equals(name))
      {
         return (String)RiskSessionHolder.getSession().getAttribute(name);
      }
      return null;
   }

}

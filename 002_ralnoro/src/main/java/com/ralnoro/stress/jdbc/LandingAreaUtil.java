/*
 * Resolves and caches the landing area, taxonomy and report locations that are stored in the
 * SSR_CONF.CONTENT_META row for the EBA content type. The getters load these values on first use
 * through loadSSRInfo and throw StressException while a value is still missing. The values are
 * then shared by all later callers in the JVM. The other helpers build SAS dataset references and
 * file paths from them, adding a per-user subfolder when requested.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class LandingAreaUtil {
	public static final String EBA_CONTENT_TYPE = "EBAREPCNT";

	/**
	 * Static caches filled only by loadSSRInfo and never cleared. The SSR_CONF row is therefore
	 * read once per JVM unless a loaded value is null.
	 */
	private static String taxonomyDir = null;
	private static String landingLibref = null;
	private static String landingDir = null;
	private static String publishDir = null;
	
	public static String getUserSuffix() {
		return " [" + I18NResolver.getText("services.taxonomy.package.landing.area.user.txt") + "]";
	}
	
	public static String getGlobalSuffix() {
		return " [" + I18NResolver.getText("services.taxonomy.package.landing.area.global.txt") + "]";
	}
	
	/**
	 * For the user area, the helper submits a libname statement that assigns the "user" libref to
	 * the per-user folder before returning, for example "user.mydata". The global area uses the
	 * configured landing libref.
	 */
	public static String getDsPath(SASCodeExecutorCapture sas, String dsName, boolean isUser) throws Exception {
		String libref;
		if (!isUser) {
			libref = getLandingLibref();
		} else {
			libref = "user";
			String code = "libname " + libref + " \"" + getLandingDir(isUser) + "\";";
			sas.execute(code);
		}
		return libref + "." + dsName;
	}

	/**
	 * Lower-cases the dataset name, for example MyData becomes <landing dir>/mydata.sas7bdat.
	 */
	public static String getDsFilePath(String dsName, boolean isUser) {
		return getLandingDir(isUser) + File.separator + dsName.toLowerCase() + ".sas7bdat";
	}

	/**
	 * loadSSRInfo sets the libref to "landing" before querying, so after any load this getter
	 * returns at least that default.
	 */
	public static String getLandingLibref() { 
		if (landingLibref == null) {
			loadSSRInfo();
		}
		if (landingLibref == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		return landingLibref;
	}

	/**
	 * The user variant appends the session user's name as a subfolder of the landing directory.
	 */
	public static String getLandingDir(boolean isUser) {
		if(landingDir == null) {
			loadSSRInfo();
		}
		if(landingDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		String fullLandingDir = landingDir;
		if (isUser) {
			fullLandingDir += File.separator + getUserName(); 
		}
		return fullLandingDir; 
	}
	/**
	 * Lower-cases the login name and keeps only the part before '@', for example "User@Domain"
	 * becomes "user".
	 */
	public static String getUserName() {
		String name = RiskSessionHolder.getSession().getUser().getName().toLowerCase();
		int idx = name.indexOf('@');
		if(idx != -1)
		{
			name = name.substring(0, idx);
		}
		return name;
	}

	public static String getTaxonomyDir() {
		if (taxonomyDir == null) {
			loadSSRInfo();
		}
		if (taxonomyDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		return taxonomyDir;
	}
	public static String getPublishDir() {
		if(publishDir == null) {
			loadSSRInfo();
		}
		if(publishDir == null) {
			throw new StressException("services.taxonomy.content.meta.error.txt");
		}
		return publishDir;
	}
	

	/**
	 * Queries only while one of the three directories is unset, starting from the libref "landing".
	 * The directories stay null when no CONTENT_META row matches, so the getters then throw.
	 */
	private synchronized static void loadSSRInfo() {
		if (landingDir == null || taxonomyDir == null || publishDir == null) {
			// A matching CONTENT_META row replaces this default.
			landingLibref = "landing";
			Connection c = null;
			Statement s = null;
			try {
				@SuppressWarnings("unchecked")
				ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaceFactory =
						(ConfiguredMvaConnectionFactory<WorkspaceServiceInterface>) BeanGetter.getBean("sessionCachedMvaConnectionFactory");
				WorkspaceServiceInterface workspace = workspaceFactory.connect(RiskSessionHolder.getSession());
				SessionCachedJdbcConnectionFactory jdbcConFactory = (SessionCachedJdbcConnectionFactory) BeanGetter
						.getBean("sessionCachedJdbcConnectionFactory");
				Properties p = new Properties();
				c = jdbcConFactory.connect(workspace, p);
				s = c.createStatement();
				String ssrConfDir = null;
				try {
					ssrConfDir = AppSettings.getSSRConfLibname();
				} catch (StressException e) {
					// carry on if setting is not set
				}
				if (ssrConfDir != null) { // if provided, assign the SSR_CONF libname
					SubmitType submitType = new SubmitType();
					LanguageServiceInterface lsi = workspace.getLanguageService(null);
					submitType.setSourceLine("libname " + "SSR_CONF" + " \"" + ssrConfDir + "\";");
					lsi.submit(submitType);
				}
				// Only the first matching row is used, and each value is trimmed.
				ResultSet rs = s
						.executeQuery("select * from SSR_CONF.CONTENT_META where content_type = '" + EBA_CONTENT_TYPE + "';");
				if (rs.next()) {
					landingLibref = rs.getString("LA_LIBREF").trim();
					landingDir = rs.getString("LA_LIB_PATH").trim();
					taxonomyDir = rs.getString("TAXONOMY_PATH").trim();
					publishDir = rs.getString("REPORT_PATH").trim();
				}
			} catch (Exception e) {
				throw new StressException(e);
			} finally {
				try {
					if (s != null) {
						s.close();
					}
					if (c != null) {
						c.close();
					}
				} catch (SQLException e) {

				}
			}
		}
	}
}

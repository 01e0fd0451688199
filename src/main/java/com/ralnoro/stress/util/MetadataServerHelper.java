package com.ralnoro.stress.util;

import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks the metadata server, as the current session's user, about users, groups and
 * capabilities.
 */
public class MetadataServerHelper {

	private static final Log log = LogFactory.getLog(MetadataServerHelper.class);

	/**
	 * @return the current user's context, or null when the metadata server does not know the user
	 */
	public UserContextInterface getLocalUser() {
		return FoundationHelper.getUserContext(RiskSessionHolder.getSession());
	}

	/**
	 * Runs an XMLSelect search, such as
	 * &lt;XMLSelect search="IdentityGroup[@Name='Analysts']"/&gt;. Groups found are
	 * IdentityInterface objects. The objects found are logged at trace level.
	 *
	 * @return the objects found, possibly none
	 */
	public List<MetadataInterface> submitQuery(String xmlSelect) throws Exception {
		// Exceptions from the metadata service reach the caller unchanged.
		List<MetadataInterface> results = FoundationHelper.getMetadataService(RiskSessionHolder.getSession()).submitQuery(xmlSelect);
		// The check keeps the loop over names and the string building off the path taken when
		// trace is off.
		if (log.isTraceEnabled()) {
			log.trace("Query " + xmlSelect + " found " + results.size() + " objects:");
			for (MetadataInterface result : results) {
				// One line for each object, giving its name only.
				log.trace("\t" + result.getName());
			}
		}
		return results;
	}
}

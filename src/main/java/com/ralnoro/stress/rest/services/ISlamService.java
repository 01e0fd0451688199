package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.rest.reps.slam.LevelValueCandidates;
import com.ralnoro.stress.rest.reps.slam.SlamDomain;
import com.ralnoro.stress.rest.reps.slam.Subledger;
import com.ralnoro.stress.rest.reps.slam.SubledgerSummary;

import java.io.InputStream;
import java.util.List;

/**
 * Interface for the subledger-mapping (SLAM) service.
 * <p>
 * SLAM domains group subledgers.  A subledger maps accounting events to
 * general ledger postings; it is imported from an Excel workbook, validated
 * against the chart-of-accounts, event and entity hierarchies it names, and
 * stored whole.  The service also keeps the member property definitions of a
 * hierarchy and the values they take for its line items (among them the
 * event class of each event type).
 * <p>
 * Every operation requires the SLAM configuration capability.
 */
public interface ISlamService {

	/**
	 * Creates a SLAM domain.
	 * @param domain - the domain to create
	 * @return the created domain, with its ID and audit values set
	 * @throws Exception if the domain is invalid or its name is taken
	 */
	public SlamDomain createDomain(SlamDomain domain) throws Exception;

	/**
	 * Retrieves all SLAM domains, each with the summaries of its subledgers.
	 * @return List of domains, ordered by name
	 * @throws Exception if the domains cannot be read
	 */
	public List<SlamDomain> getDomains() throws Exception;

	/**
	 * Retrieves one SLAM domain with the summaries of its subledgers.
	 * @param domainId - the ID of the domain
	 * @return the domain
	 * @throws Exception if there is no such domain
	 */
	public SlamDomain getDomain(Integer domainId) throws Exception;

	/**
	 * Updates the name and description of a SLAM domain.
	 * @param domain - the domain, identified by its ID
	 * @return the updated domain
	 * @throws Exception if the domain is invalid or its name is taken
	 */
	public SlamDomain updateDomain(SlamDomain domain) throws Exception;

	/**
	 * Deletes a SLAM domain.
	 * @param domainId - the ID of the domain
	 * @throws Exception if there is no such domain
	 */
	public void deleteDomain(int domainId) throws Exception;

	/**
	 * Imports a subledger into a domain from the sheets of an Excel workbook.
	 * @param domainId - the ID of the domain
	 * @param filename - the name of the workbook file, for messages
	 * @param in - the workbook's content
	 * @return the created subledger
	 * @throws Exception if the workbook holds an invalid subledger; the
	 * exception lists every problem found
	 */
	public Subledger importSubledger(int domainId, String filename, InputStream in) throws Exception;

	/**
	 * Copies a subledger of a domain under a new version of its name.
	 * @param domainId - the ID of the domain
	 * @param srcSubledgerId - the ID of the subledger to copy
	 * @return the created copy
	 * @throws Exception if the subledger cannot be read or is no longer valid
	 */
	public Subledger copySubledger(int domainId, Integer srcSubledgerId) throws Exception;

	/**
	 * Validates a subledger and, unless only validation is asked for, creates
	 * it in a domain.
	 * @param domainId - the ID of the domain
	 * @param subledger - the subledger
	 * @param validateOnly - true to validate without creating
	 * @return the validated or created subledger
	 * @throws Exception if the subledger is invalid or its name and version are taken
	 */
	public Subledger createSubledger(int domainId, Subledger subledger, boolean validateOnly) throws Exception;

	/**
	 * Retrieves the summaries of the subledgers of a domain.
	 * @param domainId - the ID of the domain
	 * @return List of subledger summaries, ordered by name and version
	 * @throws Exception if the subledgers cannot be read
	 */
	public List<SubledgerSummary> getSubledgerSummaries(int domainId) throws Exception;

	/**
	 * Retrieves a subledger of a domain.
	 * @param domainId - the ID of the domain
	 * @param subledgerId - the ID of the subledger
	 * @return the subledger
	 * @throws Exception if there is no such subledger or one of its hierarchies no longer exists
	 */
	public Subledger getSubledger(int domainId, int subledgerId) throws Exception;

	/**
	 * Retrieves a subledger of a domain by name and version.
	 * @param domainId - the ID of the domain
	 * @param subledgerName - the name of the subledger
	 * @param subledgerVersion - the version, or null for the most recently
	 * updated subledger of that name
	 * @return the subledger
	 * @throws Exception if there is no such subledger or one of its hierarchies no longer exists
	 */
	public Subledger getSubledger(int domainId, String subledgerName, String subledgerVersion) throws Exception;

	/**
	 * Validates and updates a subledger.
	 * @param subledger - the subledger, identified by its domain ID and ID
	 * @return the updated subledger
	 * @throws Exception if the subledger is invalid or its name and version are taken
	 */
	public Subledger updateSubledger(Subledger subledger) throws Exception;

	/**
	 * Deletes a subledger of a domain.
	 * @param domainId - the ID of the domain
	 * @param subledgerId - the ID of the subledger
	 * @throws Exception if there is no such subledger
	 */
	public void deleteSubledger(int domainId, int subledgerId) throws Exception;

	/**
	 * Creates a member property definition for a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param propertyDef - the definition to create
	 * @return the created definition, with its ID and audit values set
	 * @throws Exception if the hierarchy already has a property of that name
	 */
	public MemberPropertyDefinition createMemberPropertyDefinition(int hierarchyId
				, MemberPropertyDefinition propertyDef) throws Exception;

	/**
	 * Retrieves the member property definitions of a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @return List of definitions, ordered by name; empty if there are none
	 * @throws Exception if the definitions cannot be read
	 */
	public List<MemberPropertyDefinition> getMemberPropertyDefinitions(int hierarchyId) throws Exception;

	/**
	 * Retrieves one member property definition of a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param propertyDefId - the ID of the definition
	 * @return the definition
	 * @throws Exception if there is no such definition
	 */
	public MemberPropertyDefinition getMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception;

	/**
	 * Updates a member property definition.
	 * @param propertyDef - the definition, identified by its ID
	 * @return the updated definition
	 * @throws Exception if the hierarchy already has another property of that name
	 */
	public MemberPropertyDefinition updateMemberPropertyDefinition(MemberPropertyDefinition propertyDef) throws Exception;

	/**
	 * Deletes a member property definition of a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param propertyDefId - the ID of the definition
	 * @throws Exception if there is no such definition
	 */
	public void deleteMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception;

	/**
	 * Deletes member property definitions of a hierarchy, all or none.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param propertyDefIds - the IDs of the definitions
	 * @throws Exception if any of the definitions does not exist
	 */
	public void deleteMemberPropertyDefinitions(int hierarchyId, List<Integer> propertyDefIds) throws Exception;

	/**
	 * Retrieves the member property values of every line item of a hierarchy,
	 * a property's default value standing in for a value not set.
	 * @param hierarchyId - the ID of the hierarchy
	 * @return List of values, ordered by line item key and property name
	 * @throws Exception if the values cannot be read
	 */
	public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId) throws Exception;

	/**
	 * Retrieves the member property values of one line item of a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param liKey - the line item key
	 * @return List of values, ordered by property name
	 * @throws Exception if the values cannot be read
	 */
	public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId, String liKey) throws Exception;

	/**
	 * Retrieves the value of one member property of one line item of a hierarchy.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param liKey - the line item key
	 * @param memberPropertyDefId - the ID of the property definition
	 * @return the value
	 * @throws Exception if there is no such line item or property
	 */
	public MemberPropertyValue getMemberPropertyValue(int hierarchyId, String liKey, int memberPropertyDefId) throws Exception;

	/**
	 * Sets the value of a member property of a line item.
	 * @param liKey - the line item key
	 * @param propertyValue - the value, naming its hierarchy and property definition
	 * @return the stored value
	 * @throws Exception if the line item does not exist or the value is not valid for the property
	 */
	public MemberPropertyValue updateMemberPropertyValue(String liKey, MemberPropertyValue propertyValue) throws Exception;

	/**
	 * Deletes the value of a member property of a line item, so that the
	 * property's default value stands in for it.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param liKey - the line item key
	 * @param propertyDefId - the ID of the property definition
	 */
	public void deleteMemberPropertyValue(int hierarchyId, String liKey, int propertyDefId);

	/**
	 * Replaces the member property definitions of a hierarchy, and the values
	 * of its line items, with those in the sheets of an Excel workbook.
	 * @param hierarchyId - the ID of the hierarchy
	 * @param filename - the name of the workbook file, for messages
	 * @param in - the workbook's content
	 * @return the member property values of the hierarchy after the import
	 * @throws Exception if the workbook is invalid; the exception lists every problem found
	 */
	public List<MemberPropertyValue> importMemberProperties(int hierarchyId, String filename, InputStream in) throws Exception;

	/**
	 * Retrieves the values that a rule's level value can take in an event hierarchy.
	 * @param hierarchyId - the ID of the event hierarchy
	 * @return the event type and event class candidates
	 * @throws Exception if the hierarchy cannot be read
	 */
	public LevelValueCandidates getLevelValueCandidates(int hierarchyId) throws Exception;
}

package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValues;

import java.util.List;

/**
 * Package service is for access TaxonomyPackages records.
 * 
 *
 */
public interface IPackageService {

	/**
	 * Returns TaxonomyValues wrapper class that is used to provide control over
	 * taxonomy values that can be leveraged by a taxonomy package. This
	 * currently includes display or folder names.
	 * 
	 * @param projectId
	 * @return
	 */
	public TaxonomyValues getTaxonomyValues(final int projectId);

	/**
	 * Adds a taxonomy package.
	 * 
	 * @param taxonomyPackage
	 *            - taxonomy to be added, returned object with taxonomy id
	 *            populated.
	 * @return
	 */
	public TaxonomyPackage createTaxonomyPackage(
			TaxonomyPackage taxonomyPackage);

	/**
	 * Returns a list of taxonomy package objects.
	 * 
	 * NOTE: Only basic info is loaded.
	 * 
	 * @param projectId
	 * @return
	 */
	public List<TaxonomyPackage> listTaxonomyPackages(int projectId);

	/**
	 * Loads taxonomyPackage from DB.
	 * 
	 * @param taxonomyId
	 * @return
	 */
	public TaxonomyPackage getTaxonomyPackage(int taxonomyId);

	/**
	 * Updates taxonomyPackage.
	 * 
	 * @param taxonomyPackage
	 * @return
	 */
	public TaxonomyPackage updateTaxonomyPackage(
			TaxonomyPackage taxonomyPackage);

	/**
	 * Refreshes taxonomyPackage.
	 * 
	 * @param taxonomyId
	 * @return
	 */
	public TaxonomyPackage refreshTaxonomyPackage(int taxonomyId)
			throws Exception;

	/**
	 * Deletes a taxonomyPackage.
	 * 
	 * @param taxonomyId
	 */
	public void deleteTaxonomyPackage(int taxonomyId) throws Exception;

	/**
	 * Deletes all taxonomy packages for a projects.
	 * 
	 * 
	 * @param projectIds
	 * @throws Exception
	 */
	public void deleteTaxonomyPackagesByProject(List<Integer> projectIds)
			throws Exception;

	/**
	 * Returns file name for taxonomy packages that match file mask and other
	 * criteria under sharedfs root.
	 * 
	 * @return list of ServerFile objects with only basic fields populated.
	 */
	public List<ServerFile> listLandingAreaData(int projectId);

	/**
	 * Load server side data into sheet per configuration for project.
	 * 
	 * @param projectId
	 * @throws StressValidationException
	 */
	public void loadData(final int projectId) throws StressValidationException;

	/**
	 * Runs validation and populates sheet cells with any errors found
	 * 
	 * @param projectId
	 * @param taxonomyIds
	 * @return
	 */
	public List<Sheet> runValidation(final int projectId,
			final List<Integer> taxonomyIds);

}

/*
 * Declares reading, patching and deleting the list of UserPreference entries held for a given user
 * name.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.UserPreference;

import java.util.List;

public interface IUserPreferenceService {

	List<UserPreference> getUserPreferences(String userName);

	List<UserPreference> patchUserPreferences(String userName, List<UserPreference> patch);

	void deleteUserPreferences(String userName);
}

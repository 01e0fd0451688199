package com.ralnoro.stress.security;

import com.ralnoro.stress.process.bean.SecuritySettings;

import org.springframework.security.acls.model.MutableAcl;

/**
 * The Interface ISecurityService.
 */
public interface ISecurityService {

    /**
     * Update acl.
     *
     * @param acl the acl
     * @return the mutable acl
     */
    MutableAcl updateAcl(MutableAcl acl);

    /**
     * Apply settings.
     *
     * @param settings the settings
     */
    void applySettings(SecuritySettings settings);

    /**
     * Gets the settings.
     *
     * @param name the name
     * @param key the key
     * @return the settings
     */
    SecuritySettings getSettings(String name, int key);
}

/*
 * Reads and rewrites Spring ACLs for objects named by a secured type name and integer keys.
 * loadAcls turns the name into a class by scanning bean packages for IStressSecurity types, then
 * reads the ACL for each key in one call. applySettings builds sids from the settings' roles and
 * principal, then clears, adds or removes READ and WRITE entries on each loaded ACL and saves it.
 * getSettings loads the ACLs for one key and returns a settings object holding that name and key.
 */
package com.ralnoro.stress.security;

import com.ralnoro.stress.process.bean.SecuritySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.jdbc.JdbcMutableAclService;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides external entry point for updating security information.
 */
public class SecurityService implements ISecurityService {

    /** The Constant logger. */
    static private final Log logger = LogFactory.getLog(SecurityService.class);

    /** The acl service. */
    private JdbcMutableAclService _aclService;

    /**
     * Instantiates a new security service.
     *
     * @param aclService the acl service
     */
    @Autowired
    public SecurityService(JdbcMutableAclService aclService) {
        this._aclService = aclService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.stress.security.ISecurityService#updateAcl(org.springframework.security.acls.model.MutableAcl)
     */
    @Override
    @Transactional
    public MutableAcl updateAcl(MutableAcl acl) {
        // Persisting is left to the JDBC ACL service, and the ACL it returns is passed back.
        return _aclService.updateAcl(acl);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.stress.security.ISecurityService#applySettings(com.ralnoro.stress.process.bean.SecuritySettings)
     */
    @Override
    @Transactional
    public void applySettings(SecuritySettings settings) {
        SecurityService.logger.debug("SecurityService.applySettings()");
        // loadAcls throws NotFoundException for an unknown name or a missing ACL.
        Map<ObjectIdentity, Acl> aclsMap = loadAcls(settings);
        // Role sids go in before the principal sid; because each add inserts at index 0, this
        // order ends up reversed in the entry list.
        List<Sid> sids = new ArrayList<Sid>();
        if (settings.getRoles() != null) {
            for (String role : settings.getRoles()) {
                sids.add(new GrantedAuthoritySid(role));
            }
        }
        // An empty principal string adds no principal sid, so only the role entries are affected.
        if (settings.getPrincipal().length() > 0) {
            sids.add(new PrincipalSid(settings.getPrincipal()));
        }
        String action = settings.getAction();
        for (Acl a : aclsMap.values()) {
            MutableAcl acl = (MutableAcl) a;
            String aclAction = action;
            // Action names are matched case-sensitively: "set" empties the ACL by repeatedly
            // deleting entry 0 and then carries on as "add", and any unrecognised action leaves
            // the entries as they were.
            if (aclAction.equals("set")) {
                while (acl.getEntries().size() > 0) {
                    acl.deleteAce(0);
                }
                aclAction = "add";
            }
            if (aclAction.equals("add")) {
                // Example: roles [A], principal P and permissions [R, W] give inserts A-R, A-W,
                // P-R, P-W, each at index 0, so the ACL starts P-W, P-R, A-W, A-R ahead of older
                // entries. Existing entries are not checked, so repeating an add duplicates them,
                // and codes other than "R" and "W" are skipped.
                for (Sid sid : sids) {
                    for (String perm : settings.getPermissions()) {
                        if (perm.equals("R")) {
                            acl.insertAce(0, BasePermission.READ, sid, true);
                        } else if (perm.equals("W")) {
                            acl.insertAce(0, BasePermission.WRITE, sid, true);
                        }
                    }
                }
            }
            if (aclAction.equals("remove")) {
                for (Sid sid : sids) {
                    for (String permission : settings.getPermissions()) {
                        // There is no ACE delete all we have to do this.
                        Permission p = null;
                        if (permission.equals("R")) {
                            p = BasePermission.READ;
                        } else if (permission.equals("W")) {
                            p = BasePermission.WRITE;
                        }
                        // Only the first matching entry per sid and permission is deleted, and the
                        // break stops the scan before the indexes shifted by deleteAce are used;
                        // two identical R entries for role A leave one behind.
                        for (int i = 0; i < acl.getEntries().size(); i++) {
                            AccessControlEntry ace = acl.getEntries().get(i);
                            if (ace.getPermission() == p && ace.getSid().equals(sid)) {
                                acl.deleteAce(i);
                                break;
                            }
                        }
                    }
                }
            }
            // Each loaded ACL is saved here, whether or not the action changed it.
            _aclService.updateAcl(acl);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.stress.security.ISecurityService#getSettings(java.lang.String, int)
     */
    @Override
    @Transactional
    public SecuritySettings getSettings(String name, int key) {
        SecuritySettings settings = new SecuritySettings();
        // This single key becomes the only identity that loadAcls looks up.
        settings.setKeys(key);
        settings.setName(name);
        Map<ObjectIdentity, Acl> aclsMap = loadAcls(settings);
        for (Acl acl : aclsMap.values()) {
            ObjectIdentity oid = acl.getObjectIdentity();
            oid.getType();
            oid.getIdentifier();
        }
        return settings;
    }

    /**
     * Load acls.
     *
     * @param settings the settings
     * @return the map
     */
    private Map<ObjectIdentity, Acl> loadAcls(SecuritySettings settings) {
        // A fresh registry is scanned on every call, with types assignable to IStressSecurity
        // added to the scanner's default component filters.
        BeanDefinitionRegistry bdr = new SimpleBeanDefinitionRegistry();
        ClassPathBeanDefinitionScanner s = new ClassPathBeanDefinitionScanner(bdr);
        TypeFilter tf = new AssignableTypeFilter(IStressSecurity.class);
        s.addIncludeFilter(tf);
        s.scan("com.ralnoro.stress.*.bean");
        Class<?> clazz;
        try {
            // Scanned bean names are decapitalised simple class names, so the given name's first
            // letter is lowercased to match, e.g. "Scenario" becomes "scenario".
            BeanDefinition bd = bdr.getBeanDefinition(settings.getName().substring(0, 1).toLowerCase() + settings.getName().substring(1));
            clazz = Class.forName(bd.getBeanClassName());
        } catch (NoSuchBeanDefinitionException e) {
            throw new NotFoundException("No secured type for name " + settings.getName(), e);
        } catch (ClassNotFoundException e) {
            throw new NotFoundException("Secured type class not found for name " + settings.getName(), e);
        }

        List<ObjectIdentity> ois = new ArrayList<ObjectIdentity>();
        // Every key yields an identity of the resolved class with an Integer identifier, and all
        // of them are read in one readAclsById call.
        for (int i : settings.getKeys()) {
            Integer keyValue = i;
            ois.add(new ObjectIdentityImpl(clazz, keyValue));
        }
        return _aclService.readAclsById(ois);
    }
}

package com.ralnoro.stress.security;

import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.jdbc.JdbcMutableAclService;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;

/**
 * Validates all Read/Write/Delete transactions on Stress.
 * Based on the following characteristics:
 * <ul>
 * <li>All methods must be prefixed with either create, list, get, update or delete.</li>
 * <li>All methods must carry the Security annotation:
 * 	<ul>
 * 	<li>C, G: The object returned by the method must implement IStressSecurity.</li>
 *  <li>U: The first argument of the method must implement IStressSecurity.</li>
 *  <li>L: Any object contained within the returned List must implement IStressSecurity.</li>
 *  <li>D: The first argument of the method must be either a Number or a List&lt;Integer&gt;.</li>
 *  </ul>
 * </li>
 * </ul>
 */
@Aspect
@EnableAspectJAutoProxy
@Configurable
public class SecurityAspect {

    /** The Constant log. */
    private static final Log log = LogFactory.getLog(SecurityAspect.class);

    /** The acl service. */
    private JdbcMutableAclService             _aclService;

    /** The read perm. */
    private List<Permission>                  READ_PERM  = Arrays.asList(new Permission[] { BasePermission.READ });

    /** The edit perm. */
    private List<Permission>                  EDIT_PERM  = Arrays.asList(new Permission[] { BasePermission.WRITE });

    /**
     * Instantiates a new security aspect.
     *
     * @param aclService the acl service
     */
    @Autowired
    public SecurityAspect(JdbcMutableAclService aclService) {
        _aclService = aclService;
    }


    /**
     * Validate create security.
     *
     * @param joinPoint the join point
     * @return the object
     * @throws Throwable the throwable
     */
    @Around("execution(* com.ralnoro.stress.*.services.*.create*(..))")
    public Object validateCreateSecurity(ProceedingJoinPoint joinPoint) throws Throwable {
        // The target method runs before any check, so creation itself is never blocked; only the
        // new object's ACL is set up afterwards.
        Object o = joinPoint.proceed();
        Security security = getSecurityAnnotation(joinPoint);
        if (security != null) {
            // The ACL identity uses the returned object's runtime class and key, so later get,
            // update and list checks must resolve to the same class to find this ACL.
            ObjectIdentity oi = new ObjectIdentityImpl(o.getClass(), ((IStressSecurity)o).getKey());
            MutableAcl acl = _aclService.createAcl(oi);
            // An ACL that already has entries is left unchanged, so a repeat create for the same
            // identity does not add duplicate owner entries.
            if (acl.getEntries().size() == 0) {
                Sid userSid = new PrincipalSid(RiskSessionHolder.getSession().getUser().getName());
                acl.insertAce(0, BasePermission.READ, userSid, true);
                acl.insertAce(1, BasePermission.WRITE, userSid, true);
                // The default Object.class in the annotation means no parent; any other value is
                // read as the parent's type, and a missing parent ACL makes readAclById throw
                // after the object was already created.
                if (security.value() != Object.class) {
                    Acl parentAcl = _aclService.readAclById(new ObjectIdentityImpl(security.value(),
                            ((IStressSecurity) o).getParentKey()));
                    acl.setParent(parentAcl);
                }
                _aclService.updateAcl(acl);
            }
        }
        return o;
    }

    /**
     * Validate get security.
     *
     * @param joinPoint the join point
     * @return the object
     * @throws Throwable the throwable
     */
    @Around("execution(* com.ralnoro.stress.*.services.*.get*(..))")
    public Object validateGetSecurity(ProceedingJoinPoint joinPoint) throws Throwable {
        // A null return or a denied read yields null to the caller rather than an exception.
        Object o = joinPoint.proceed();
        Security security = getSecurityAnnotation(joinPoint);
        if (security != null) {
            o = validateSecurity((IStressSecurity) o, security);
        }
        return o;
    }

    /**
     * Validate list security.
     *
     * @param joinPoint the join point
     * @return the object
     * @throws Throwable the throwable
     */
    @Around("execution(* com.ralnoro.stress.*.services.*.list*(..))")
    public Object validateListSecurity(ProceedingJoinPoint joinPoint) throws Throwable {
        Object o = joinPoint.proceed();
        Security security = getSecurityAnnotation(joinPoint);
        if (security != null) {
            // The list is filtered in place, so the caller gets the same list instance with
            // unreadable items removed.
            validateSecurity((List<?>) o, security);
        }
        return o;
    }

    /**
     * Validate update security.
     *
     * @param joinPoint the join point
     * @return the object
     * @throws Throwable the throwable
     */
    @Around("execution(* com.ralnoro.stress.*.services.*.update*(..))")
    public Object validateUpdateSecurity(ProceedingJoinPoint joinPoint) throws Throwable {
        // Unlike create, the check runs before proceed, so an update the user cannot write never
        // reaches the service.
        Security security = getSecurityAnnotation(joinPoint);
        if (security != null) {
            IStressSecurity o = (IStressSecurity) joinPoint.getArgs()[0];
            Acl acl = getAcl(new ObjectIdentityImpl(o.getClass(), o.getKey()));
            // A missing ACL is treated the same as missing write permission.
            if (acl == null || !isGranted(acl, EDIT_PERM, getSids())) {
                throw new SecurityException();
            }
        }
        return joinPoint.proceed();
    }

    /**
     * Validate delete security.
     *
     * @param joinPoint the join point
     * @return the object
     * @throws Throwable the throwable
     */
    @Around("execution(* com.ralnoro.stress.*.services.*.delete*(..))")
    public Object validateDeleteSecurity(ProceedingJoinPoint joinPoint) throws Throwable {
        List<ObjectIdentity> ois = new ArrayList<ObjectIdentity>();
        Security security = getSecurityAnnotation(joinPoint);
        if (security != null) {
            ois = new ArrayList<ObjectIdentity>();
            Object args = joinPoint.getArgs()[0];
                // A single Number key is widened to Long; list keys stay Integer, so the
                // identifier type differs between the two paths.
                if(args instanceof Number){
                    ois.add(new ObjectIdentityImpl(security.value(), new Long(((Number)args).longValue())));
                } else {
                    for (Integer key : (List<Integer>) args) {
                        ObjectIdentity oi = new ObjectIdentityImpl(security.value(), key);
                        ois.add(oi);
                    }
                }
            Map<ObjectIdentity, Acl> idToAcl;
            try {
                // If any requested ACL is missing, the whole delete is refused rather than partly
                // applied.
                idToAcl = _aclService.readAclsById(ois);
            } catch (NotFoundException e) {
                throw new SecurityException();
            }
            List<Sid> sids = getSids();
            for (ObjectIdentity oi : idToAcl.keySet()) {
                Acl acl = idToAcl.get(oi);
                if (!isGranted(acl, EDIT_PERM, sids)) {
                    throw new SecurityException();
                }
            }
        }
        // ACLs are removed only after the delete itself returns; if it throws, the ACLs remain.
        Object o = joinPoint.proceed();
        if (security != null) {
            for (ObjectIdentity oi : ois) {
                // Passing true also deletes ACLs of child objects that name this one as parent.
                _aclService.deleteAcl(oi, true);
            }
        }
        return o;
    }

    /**
     * This method assumes that ALL objects within the list have the same type.
     * It also derives the type of object from the object it self or the Security annotation.
     *
     * @param retVal the ret val
     * @param security the security
     * @throws Exception the exception
     */
    private void validateSecurity(List<?> retVal, Security security) throws Exception {

        if (retVal != null && retVal.size() > 0) {
            // The type comes from the first element unless the annotation overrides it, so
            // mixed-type lists are checked against the first element's class.
            Class<?> clazz = (security.value() == Object.class) ? retVal.get(0).getClass() : security.value();
            List<ObjectIdentity> objects = new ArrayList<ObjectIdentity>(retVal.size());
            Map<Long, IStressSecurity> keyToObj = new HashMap<Long, IStressSecurity>(retVal.size());
            for (Object o : retVal) {
                IStressSecurity ssObj = (IStressSecurity) o;
                Long key = new Long(ssObj.getKey());
                ObjectIdentity oi = new ObjectIdentityImpl(clazz, key);
                objects.add(oi);
                // Objects are indexed by key, so two list entries with the same key keep only the
                // last one; only that entry can be marked editable or removed.
                keyToObj.put(key, ssObj);
            }
            Map<ObjectIdentity, Acl> idToAcl;
            try {
                idToAcl = _aclService.readAclsById(objects);
            } catch (NotFoundException e) {
                // A missing ACL is a runtime error that needs to be exposed,
                // so nothing is returned and the problem is logged.
                retVal.clear();
                log.error("ERROR: Missing ACL!  Indicates seed not run properly or an issue with how the object was created.");
                log.error(e.getMessage());
                return;
            }
            List<Sid> sids = getSids();
            for (ObjectIdentity oi : idToAcl.keySet()) {
                // Identities of other types that the ACL service may return are ignored and their
                // objects kept.
                if (oi.getType().equals(clazz.getName())) {
                    Acl acl = idToAcl.get(oi);
                    // The lookup uses the identifier as a Long, matching the Long keys used to
                    // fill keyToObj.
                    Long key = (Long) oi.getIdentifier();
                    if (isGranted(acl, READ_PERM, sids)) {
                        if (isGranted(acl, EDIT_PERM, sids)) {
                            keyToObj.get(key).setEditable(true);
                        }
                    } else {
                        retVal.remove(keyToObj.get(key));
                    }
                }
            }
        }
    }

    /**
     * Validate security.
     *
     * @param o the object to check
     * @param security the security
     * @return the object, or null if the user may not read it
     * @throws Exception the exception
     */
    private IStressSecurity validateSecurity(IStressSecurity o, Security security) throws Exception {
        if (o != null) {
            Class<?> clazz = (security.value() == Object.class) ? o.getClass() : security.value();
            // The key is boxed as Integer here while the list path uses Long; both must map to the
            // same stored identity.
            Acl acl = getAcl(new ObjectIdentityImpl(clazz, Integer.valueOf(o.getKey())));
            if(acl == null)
                return null;
            List<Sid> sids = getSids();
            if (isGranted(acl, READ_PERM, sids)) {
                if (isGranted(acl, EDIT_PERM, sids)) {
                    o.setEditable(true);
                }
            } else {
                o = null;
            }
        }
        return o;
    }

    /**
     * Gets the acl.
     *
     * @param oi the oi
     * @return the acl, or null if none exists
     */
    private Acl getAcl(ObjectIdentity oi) throws Exception{
        Acl acl;
        try {
            acl = _aclService.readAclById(oi);
        } catch (NotFoundException e) {
            return null;
        }
        return acl;
    }

    /**
     * Gets the sids.
     *
     * @return the sids
     */
    private List<Sid> getSids() {
        List<String> roles = FoundationHelper.getUserRoles(RiskSessionHolder.getSession());
        List<Sid> sids = new ArrayList<Sid>(roles.size() + 1);
        sids.add(new PrincipalSid(RiskSessionHolder.getSession().getUser().getName()));
        for (String role : roles) {
            // Null or empty role names are skipped so they never become authority SIDs; the user
            // principal is always the first SID.
            if (role != null && role.length() > 0) {
                sids.add(new GrantedAuthoritySid(role));
            }
        }
        return sids;
    }

    /**
     * Checks if is granted.
     *
     * @param acl the acl
     * @param perm the perm
     * @param sids the sids
     * @return true, if is granted
     */
    private boolean isGranted(Acl acl, List<Permission> perm, List<Sid> sids) {
        boolean rc;
        try {
            // The false flag disables administrative mode; a NotFoundException, raised when no
            // entry decides the permission, counts as not granted.
            rc = acl.isGranted(perm, sids, false);
        } catch (NotFoundException e) {
            rc = false;
        }
        return rc;
    }

    /**
     * Gets the security annotation.
     *
     * @param joinPoint the join point
     * @return the security annotation
     * @throws Exception the exception
     */
    private Security getSecurityAnnotation(final JoinPoint joinPoint) throws Exception {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        // A proxy may report the interface method, which lacks the annotation, so the same
        // signature is looked up on the target class; an inherited or non-declared method there
        // makes getDeclaredMethod throw.
        if (method.getDeclaringClass().isInterface()) {
            // The annotation sits on the implementation, so look up the target's own method
            method = joinPoint.getTarget().getClass()
                    .getDeclaredMethod(methodSignature.getName(), method.getParameterTypes());
        }
        return method.getAnnotation(Security.class);
    }

}

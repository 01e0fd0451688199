package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.SasLicenseChecker;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Aspect enforcing licensing.
 */
@Aspect
@EnableAspectJAutoProxy
@Configurable
public class LicenseCheckingAspect {
    
    /**
     * Required constructor using Spring constructor autowiring.
     * @param licenseChecker
     *            concrete SasLicenseChecker injected here
     * @param locker
     * 			  keeps one license check running at a time
     */
	@Autowired
	public LicenseCheckingAspect(SasLicenseChecker licenseChecker, MidtierLocker locker)
    {
        // Fail fast at construction so the aspect can never run without a checker.
        if (licenseChecker == null) {
            throw new IllegalStateException("no license checker");
        }
        // Only this exact class name is accepted; a subclass or any other SasLicenseChecker
        // implementation is rejected at startup.
        String fqName = licenseChecker.getClass().getName();
        if (!"com.ralnoro.risk.common.wip.WorkspaceServiceBasedSasLicenseChecker".equals(fqName)) {
            throw new IllegalStateException("illegal type of license checker");
        }
        this.licenseChecker = licenseChecker;
        this.locker = locker;
    }
    /**
     * Set once in the constructor and never replaced.
     */
    private SasLicenseChecker licenseChecker;
    /** a guard against a multi-user race condition */
    private MidtierLocker locker;
    /** The license checker is only called once per day,
     *  so almost always the aspect will work on a no-op. */
    private static Date lastSuccessfulLicenseCheck;


    /**
     * Execute license checks.
     * @param joinPoint
     * @return
     * @throws Throwable
     */
	@Around("execution(* com.ralnoro.stress.rest.services.*.*(..))")
    public Object validateLicense(final ProceedingJoinPoint joinPoint) throws Throwable {

    	// All callers share one lock name, so only one license check runs at a time.
    	final String lockName = "Stress_license_check_lock";
    	// The lock is taken before reading lastSuccessfulLicenseCheck, so concurrent callers
    	// cannot all run the check at once.
    	this.locker.lock(lockName);
    	try {
        	// java.sql.Date.toString() gives only yyyy-mm-dd, so comparing the strings compares
        	// calendar days and ignores the time.
        	final Date today = new Date(System.currentTimeMillis());
        
        	// if today's check already succeeded, go with it, a no-op.
	        if (lastSuccessfulLicenseCheck == null || ! lastSuccessfulLicenseCheck.toString().equals(today.toString())) {
	        	
		        // validate that the product is licensed to run
		        List<String> prodnumsToCheck = new ArrayList<String>(1);
		        // This is the single product code checked; the result must contain exactly one
		        // entry to pass.
		        prodnumsToCheck.add("PRODNUM0968");
		        // Uses the session of the current request thread for the license call.
		        final RiskSession session = RiskSessionHolder.getSession();
		        List<String> prodnumsLicensed = this.licenseChecker.validateProductCodes(session, prodnumsToCheck);
		        // If this system property is set to any value at all, the check always fails.
		        String licenseExpiredSetting = System.getProperty("force.license.expired");
		        // Anything other than exactly one licensed code, or the property being set, counts
		        // as a failure; the cached date stays unchanged, so the next call checks again.
		        if (prodnumsLicensed.size() != 1 || licenseExpiredSetting != null) {
		        	// failure. Abort execution of the caller
		            throw new LicenseExpiredException();
		        } else {
		        	// Static field, so one successful check covers every instance of the aspect
		        	// until the date string changes.
		        	lastSuccessfulLicenseCheck = today;
		        }   
		        
	        }
    	} finally {
        	// Released in finally so that an exception, including LicenseExpiredException, does
        	// not leave the lock held; the service method itself runs after the lock is released.
        	this.locker.unlock(lockName);
        }
        // license is valid, let the caller go ahead
        return joinPoint.proceed();
    }


}

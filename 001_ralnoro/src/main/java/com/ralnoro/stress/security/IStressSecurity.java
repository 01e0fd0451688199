package com.ralnoro.stress.security;

/**
 * Any object that is returned from the service must implement this interface.  The {@link com.ralnoro.stress.security.SecurityAspect}
 * uses these methods to determine which objects should be returned from the method and whether the user should have Read / Write access.
 *
 * The {@link #getParentKey()} method is only used when creating objects and determines what to use for the parent of the ACL list.
 */
public interface IStressSecurity {

    /**
     * Gets the key.
     *
     * @return the key
     */
    int getKey();
    
    /**
     * Gets the parent key.
     *
     * @return the parent key
     */
    int getParentKey();
    
    /**
     * This will be set by the SecurityAspect and determines whether the user can edit the object.
     * If reviewing the code base the assumption is that we would never run into a
     * case where the user had edit security, but not view.  This just allows
     * the developer to retrieve the ACL once, see whether it's valid and
     * let the method execute, only checking if this is true.
     *
     * @param editable the new editable
     */
    void setEditable(boolean editable);
    
    /**
     * Checks if is editable.
     *
     * @return true, if is editable
     */
    boolean isEditable();
    
}

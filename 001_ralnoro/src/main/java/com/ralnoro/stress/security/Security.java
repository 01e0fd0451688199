package com.ralnoro.stress.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used for automatic ACL validation of service methods.
 * The aspect will use the return value to determine what should be returned to the user.
 * 
 * <blockquote><pre>
 * &#064;Security
 * public Resource createResource(Resource r) { }
 * 
 * &#064;Security
 * public List&lt;Resource&gt; listResources() { }
 * 
 * &#064;Security
 * public Resource getResource(final int id) {
 *     // the aspect checks the returned object
 * }
 * 
 * &#064;Security(Resource.class)
 * public void deleteResources(List&lt;Integer&gt; id) {
 *     // The aspect expects a Number or Integers as the first argument
 * }
 * 
 * &#064;Security
 * public void updateResource(Resource r) {
 *     // The aspect accesses the first argument to retrieve the interface methods
 * }
 * </pre></blockquote>
 * 
 * <p>
 * On create the value names the type of the parent ACL; if it is empty the new ACL
 * gets no parent.  On delete the value names the type of the deleted objects.
 * On get and list it overrides the type of the returned objects.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Security {

    /**
     * Value.
     *
     * @return the class<?>
     */
    Class<?> value() default Object.class; // Overload to handle children use cases.
}

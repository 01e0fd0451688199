package com.ralnoro.stress.util;

/**
 * Looks up beans of the application context from code that Spring does not create.
 */
public class BeanGetter {

	/**
	 * No instances; only the static lookup is used.
	 */
	private BeanGetter() {
	}

	/**
	 * @param name the bean name
	 * @return the bean of that name in the context that AppSpringContext holds
	 * @throws org.springframework.beans.factory.NoSuchBeanDefinitionException when there is no
	 *             such bean
	 */
	public static Object getBean(String name) {
		// Works only once AppSpringContext holds the application context.
		return AppSpringContext.getApplicationContext().getBean(name);
	}
}

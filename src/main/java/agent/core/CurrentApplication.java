/*
 * Returns the process's Application with no Context at hand, by reflectively calling the static
 * currentApplication method of the framework class ActivityThread.
 */
package agent.core;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.Logger;
import logging.LoggerFactory;

public class CurrentApplication {

	private static final Logger LOG = LoggerFactory.getLogger(CurrentApplication.class);

	public static Application getCurrentApplication() {
		try {
			Class<?> aClass = Class.forName("android.app.ActivityThread");
			Method currentApplication = aClass.getMethod("currentApplication");
			// The null receiver is required because the method is static; the returned object is
			// then cast to Application.
			return (Application) currentApplication.invoke(null);
		} catch (ClassNotFoundException e1) {
			LOG.logException('e', "Failed retrieving ActivityThread object", e1);
		} catch (NoSuchMethodException e1) {
			LOG.logException('e', "Failed retrieving method currentApplication from class ActivityThread", e1);
		} catch (InvocationTargetException e1) {
			LOG.logException('e', "Failed invoke method currentApplication from class ActivityThread", e1);
		} catch (IllegalAccessException e1) {
			LOG.logException('e', "Failed to invoke method currentApplication from class ActivityThread due to permission issues", e1);
		} catch (Exception ex)
		{
			LOG.logException('e', "General exception when trying to obtain Application object", ex);
		}
		// Any failure, including a failed cast caught by the general handler, is logged under its
		// own message and lands here, so callers must expect null.
		return null;
	}
}

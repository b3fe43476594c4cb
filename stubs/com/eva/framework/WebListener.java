/* Stand-in for the maker's in-house framework (com.eva.framework): the web app's context listener
 * that subclasses extend to start and stop their services. */
package com.eva.framework;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.eva.framework.utils.LoggerFactory;

public class WebListener implements ServletContextListener
{
	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		LoggerFactory.getLog().info("[WebListener] web app " + sce.getServletContext().getContextPath() + " starting");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		LoggerFactory.getLog().info("[WebListener] web app " + sce.getServletContext().getContextPath() + " stopping");
	}
}

/* Stand-in for the maker's in-house framework (com.eva.framework.utils): the project's logger
 * (commons-logging). */
package com.eva.framework.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerFactory
{
	private static final Log LOG = LogFactory.getLog("rainbowchat");

	public static Log getLog()
	{
		return LOG;
	}
}

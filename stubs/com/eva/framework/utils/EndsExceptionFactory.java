/* Stand-in for the maker's in-house framework (com.eva.framework.utils): the errors a controller or
 * processor throws for ids it has no route for. */
package com.eva.framework.utils;

public class EndsExceptionFactory
{
	public static RuntimeException INVALID_PROCESSOR_ID(int id)
	{
		return new IllegalArgumentException("Invalid processor id: " + id);
	}

	public static RuntimeException INVALID_JOB_DISPATCHER_ID(int id)
	{
		return new IllegalArgumentException("Invalid job dispatcher id: " + id);
	}

	public static RuntimeException INVALID_ACTION_ID(int id)
	{
		return new IllegalArgumentException("Invalid action id: " + id);
	}
}

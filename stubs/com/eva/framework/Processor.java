/* Stand-in for the maker's in-house framework (com.eva.framework): a job processor that
 * HttpController subclasses route requests to. */
package com.eva.framework;

public interface Processor
{
	Object process(int jobDispatchId, int actionId, Object newData, Object oldData, User user) throws Exception;

	/** Who sent the request (only the IP is known). */
	public static class User implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private String ip;

		public String getIp()
		{
			return ip;
		}

		public void setIp(String ip)
		{
			this.ip = ip;
		}
	}
}

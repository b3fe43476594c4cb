/* Stand-in for the maker's IM SDK: builds IM packets. */
package net.openmob.mobileimsdk.server.protocal;

public class ProtocalFactory
{
	public static Protocal createCommonData(String dataContent, String from, String to, boolean QoS, String fingerPrint, int typeu)
	{
		return new Protocal(Protocal.DATA, dataContent, from, to, QoS, fingerPrint, typeu);
	}
}

/* Stand-in for the maker's IM SDK (client side): where the IM server is. */
package net.openmob.mobileimsdk.android.conf;

public class ConfigEntity
{
	public static String serverIP = null;
	public static int serverPort = 9903;
}

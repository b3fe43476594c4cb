/* Stand-in for the maker's in-house framework (com.eva.framework.dto): an HTTP reply: whether it
 * succeeded (2xx), its body, and the cookies it set together with those sent. */
package com.eva.framework.dto;

import java.util.Map;

public class HttpCommonRes
{
	private boolean statu;
	private String result;
	private Map<String, String> cookieList;

	public boolean getStatu() { return statu; }
	public void setStatu(boolean statu) { this.statu = statu; }
	public String getResult() { return result; }
	public void setResult(String result) { this.result = result; }
	public Map<String, String> getCookieList() { return cookieList; }
	public void setCookieList(Map<String, String> cookieList) { this.cookieList = cookieList; }
}

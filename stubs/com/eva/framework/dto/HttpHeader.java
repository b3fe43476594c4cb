/* Stand-in for the maker's in-house framework (com.eva.framework.dto): request headers and cookies
 * for HttpRestHelper. */
package com.eva.framework.dto;

import java.util.Map;

public class HttpHeader
{
	private String domain;
	private String referer;
	private String contentType;
	private Map<String, String> cookieList;
	private Map<String, String> headerList;

	public void setDomain(String domain) { this.domain = domain; }
	public String getReferer() { return referer; }
	public void setReferer(String referer) { this.referer = referer; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public Map<String, String> getCookieList() { return cookieList; }
	public void setCookieList(Map<String, String> cookieList) { this.cookieList = cookieList; }
	public Map<String, String> getHeaderList() { return headerList; }
	public void setHeaderList(Map<String, String> headerList) { this.headerList = headerList; }
}

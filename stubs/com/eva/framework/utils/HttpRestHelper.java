/* Stand-in for the maker's in-house framework (com.eva.framework.utils): plain HTTP GET/POST with
 * the headers and cookies of an HttpHeader; the reply carries the cookies sent plus those set. */
package com.eva.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.eva.framework.dto.HttpCommonRes;
import com.eva.framework.dto.HttpHeader;

public class HttpRestHelper
{
	public HttpCommonRes Post(String url, HttpHeader header, String body)
	{
		return request("POST", url, header, body);
	}

	public HttpCommonRes Get(String url, HttpHeader header, String body)
	{
		return request("GET", url, header, body);
	}

	private HttpCommonRes request(String method, String url, HttpHeader header, String body)
	{
		HttpCommonRes res = new HttpCommonRes();
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		if (header != null && header.getCookieList() != null)
			cookies.putAll(header.getCookieList());
		res.setCookieList(cookies);
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod(method);
			if (header != null)
			{
				if (header.getReferer() != null)
					con.setRequestProperty("Referer", header.getReferer());
				if (header.getContentType() != null)
					con.setRequestProperty("Content-Type", header.getContentType());
				if (header.getHeaderList() != null)
					header.getHeaderList().forEach(con::setRequestProperty);
			}
			if (!cookies.isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				cookies.forEach((k, v) -> sb.append(sb.length() > 0 ? "; " : "").append(k).append('=').append(v));
				con.setRequestProperty("Cookie", sb.toString());
			}
			if (body != null && "POST".equals(method))
			{
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream())
				{
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = con.getResponseCode();
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) // header names are case-insensitive
					for (String sc : h.getValue())
						for (HttpCookie hc : HttpCookie.parse(sc))
							cookies.put(hc.getName(), hc.getValue());
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			if (in != null)
				try (InputStream i = in)
				{
					i.transferTo(bout);
				}
			res.setResult(bout.toString(StandardCharsets.UTF_8));
			res.setStatu(code >= 200 && code < 300);
		}
		catch (Exception e)
		{
			LoggerFactory.getLog().warn("[HttpRestHelper] " + method + " " + url + " failed: " + e);
			res.setStatu(false);
		}
		return res;
	}
}

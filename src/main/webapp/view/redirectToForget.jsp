<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.eva.epc.common.util.CommonUtils, com.renvovan.rainbowchat.http.logic.LogicProcessor2" %><%--
	The forgot-password mail (1008/3/9) links here with loginName (the uid) and verificationCode:
	a new password is stored only for the user whose verification_code matches, and the code is cleared.
--%><%
	request.setCharacterEncoding("UTF-8");
	String psw = request.getParameter("psw");
	String result = null;
	if ("POST".equals(request.getMethod()) && psw != null && psw.length() > 0)
		result = LogicProcessor2.db.update("update missu_users set user_psw=?, verification_code=null where user_uid=? and verification_code=?"
				, new Object[]{CommonUtils.encyptPassword(psw, ""), request.getParameter("loginName"), request.getParameter("verificationCode")}, false)
				? "Your password has been reset." : "The verification code is not valid; the password was not changed.";
%><html><head><title>RainbowChat: reset your password</title></head><body>
<% if (result != null) { %><p><%= result %></p><% } else { %>
<form method="post"><p>New password: <input type="password" name="psw"> <input type="submit" value="Reset"></p></form>
<% } %></body></html>

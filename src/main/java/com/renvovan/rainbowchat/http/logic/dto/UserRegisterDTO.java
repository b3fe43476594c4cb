/*
 * Registration form as the client submits it, filled by fastjson through the no-arg constructor
 * and setters; every value, the sex code included, is a string and is not checked here.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 用户注册时客户端提交的数据（由fastjson解析）.
 */
public class UserRegisterDTO implements Serializable
{
	/** 登陆用的邮件地址 */
	private String user_mail;
	/** 登陆密码（明文，入库前加密） */
	private String user_psw;
	/** 性别（"0"女，"1"男） */
	private String user_sex;
	/** 手机号 */
	private String user_phone;

	public String getUser_mail()
	{
		return user_mail;
	}

	public void setUser_mail(String user_mail)
	{
		this.user_mail = user_mail;
	}

	public String getUser_psw()
	{
		return user_psw;
	}

	public void setUser_psw(String user_psw)
	{
		this.user_psw = user_psw;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public void setUser_sex(String user_sex)
	{
		this.user_sex = user_sex;
	}

	public String getUser_phone()
	{
		return user_phone;
	}

	public void setUser_phone(String user_phone)
	{
		this.user_phone = user_phone;
	}
}

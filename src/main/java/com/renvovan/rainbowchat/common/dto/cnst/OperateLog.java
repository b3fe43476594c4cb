/*
 * Immutable record of one user operation, filled only through the constructor; every field has a
 * getter but none has a setter.
 */
package com.renvovan.rainbowchat.common.dto.cnst;

/**
 * 一条用户操作日志（对应表missu_oprlog）.
 * opr_type: "1" needs update, "2" login failed, "3" login OK, "4" IM logout, "5" logout.
 * The third constructor argument is the client's device info (empty for the IM logout); it is
 * kept as opr_content. opr_desc and opr_bz are left null.
 */
public class OperateLog
{
	/** 操作类型 */
	private String opr_type;
	/** 操作者uid（或登陆名） */
	private String user_uid;
	/** 操作描述 */
	private String opr_desc;
	/** 操作内容（客户端设备信息） */
	private String opr_content;
	/** 备注 */
	private String opr_bz;

	public OperateLog(String opr_type, String user_uid, String opr_content)
	{
		// The type code is stored as a string and is not checked against the listed codes.
		this.opr_type = opr_type;
		this.user_uid = user_uid;
		this.opr_content = opr_content;
	}

	public String getOpr_type()
	{
		return opr_type;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public String getOpr_desc()
	{
		return opr_desc;
	}

	public String getOpr_content()
	{
		return opr_content;
	}

	public String getOpr_bz()
	{
		return opr_bz;
	}
}

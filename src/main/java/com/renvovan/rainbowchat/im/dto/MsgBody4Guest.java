/*
 * Temporary chat body that adds the sender's nickname, avatar and ex15 to the shared fields; the
 * session list stores it as the extra object of a type 8 session and uses its f as that session's
 * key.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 临时聊天（游客）消息协议体：公共字段之外加发送方昵称、头像文件名及ex15.
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	/** 发送方昵称 */
	private String nickName;
	/** 发送方头像文件名 */
	private String userAvatarFileName;
	/** 发送方的ex15（用户等级） */
	private int ex15;

	/**
	 * 构造临时聊天消息.
	 *
	 * @param ty 消息类型
	 * @param fromUid 发送方uid
	 * @param fromNick 发送方昵称
	 * @param toUid 接收方uid
	 * @param msg 消息内容
	 * @param ex15 发送方的ex15
	 */
	public static MsgBody4Guest constructGuestChatMsgBody(int ty, String fromUid, String fromNick
			, String toUid, String msg, int ex15)
	{
		// The avatar file name is not set here and stays null unless the caller sets it.
		MsgBody4Guest body = new MsgBody4Guest();
		body.setTy(ty);
		body.setF(fromUid);
		body.setNickName(fromNick);
		body.setT(toUid);
		body.setM(msg);
		body.setEx15(ex15);
		return body;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public int getEx15()
	{
		return ex15;
	}

	public void setEx15(int ex15)
	{
		this.ex15 = ex15;
	}
}

/*
 * A serializable bean for one user as shown in a friend list: identity, login mail and phone,
 * password, profile text, level, token, version fields, extension fields and online state. Online
 * state changes go through setLiveStatus, which pushes the nickname, new status and uid to one
 * Observer held in a static field shared by every instance. As a result, online(), offline(),
 * clone() and any row converter that calls setLiveStatus all notify that observer. clone copies
 * field by field through setters and fills ex15 from user_level; getEx15 likewise reports
 * user_level rather than the stored ex15 value.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;
import java.util.Observer;

/**
 * 好友名单中的元素实体对应的java bean.
 * 
 *
 */
public class RosterElementEntity implements Serializable
{
	/** 版本号：4A_ANDROID */
	protected String mustVersion4A;
	/** 升级描述：4A_ANDROID */
	protected String mustVersionDesc4A;
	/** 用户头像图标的图片文件名 */
	protected String userAvatarFileName;
	/** 个性签名 */
	protected String whatsUp;
	/** 用户最大朋友数 */
	protected String maxFriend;
	/** 拓展字段 */
	protected String ex1;
	/** 拓展字段 */
	protected String ex10;
	/** 拓展字段 */
	protected String ex11;
	/** 拓展字段 */
	protected String ex12;
	/** 拓展字段 */
	protected String ex13;
	/** 拓展字段 */
	protected String ex14;
	/** 拓展字段 */
	protected String ex15;
	/** 用户简介 */
	protected String userDesc;
	/** 账户性质 */
	protected String userType;
	
///////////////////// 好友的基本属性 start ////////////////////////
	/** 性别-男 */
	public final static String SEX_MAN = "1";
	/** 性别-女 */
	public final static String SEX_WOMAN = "0";

	/**
	 * 在一些看情况无法确定UID的地方，本字段作为替代值来用.
	 */
	public final static String DEFAULT_INVALID_UID_VALUE = "-1";
	/** 用户唯一标识 **/
	protected String user_uid;
	/** 用户登陆时使用的邮件地址 **/
	protected String user_mail;
	/** 用户登陆时使用的密码 **/
	protected String user_psw;
	/** 用户等级*/
	protected int user_level;
	/** 用户绑定的手机号 */
	protected String user_phone;
	/** 用户显示在界面上的昵称 **/
	protected String nickname;
	/** 用户注册时填写的性别("0"表示女，"1"表示男) **/
	protected String user_sex;
	/** 用户注册时间 **/
	protected String register_time;
	/** 用户最近一次登陆时间 **/
	protected String latest_login_time;

	/**
	 * Session token that clone copies; it stays null until set.
	 */
	protected String token = null;
///////////////////// 好友的基本属性 end ////////////////////////
	
	/**
	 * @see #LIVE_STATUS_ONLINE
	 * @see #LIVE_STATUS_OFFLINE
	 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;
	/** 在线状态：在线 */
	public final static int LIVE_STATUS_ONLINE = 1;
	/** 在线状态：离线 */
	public final static int LIVE_STATUS_OFFLINE = 0;
	
	/** 在线状态变化观察者 */
	protected static transient Observer liveStatusChangeObs = null;
	
	public String getUser_psw() {
		return user_psw;
	}
	
	public void setUser_psw(String user_psw) {
		this.user_psw = user_psw;
	}

	public int getUser_level() {
		return user_level;
	}

	public void setUser_level(int user_level) {
		this.user_level = user_level;
	}

	public String getUser_phone() {
		return user_phone;
	}
	
	public void setUser_phone(String user_phone) {
		this.user_phone = user_phone;
	}
	
	public String getUser_uid() 
	{
		return this.user_uid;
	}
	
	/**
	 * Returns this so calls can be chained; only some setters do this, and setRegister_time, for
	 * example, returns nothing.
	 */
	public RosterElementEntity setUser_uid(String user_uid) 
	{
		this.user_uid = user_uid;
		return this;
	}
	
	public String getUser_mail() 
	{
		return this.user_mail;
	}
	public RosterElementEntity setUser_mail(String user_mail) 
	{
		this.user_mail = user_mail;
		return this;
	}

	public String getNickname() 
	{
		return this.nickname;
	}
	
	public RosterElementEntity setNickname(String nickname) 
	{
		this.nickname = nickname;
		return this;
	}
	
	public String getUser_sex() 
	{
		return this.user_sex;
	}
	public RosterElementEntity setUser_sex(String user_sex) 
	{
		this.user_sex = user_sex;
		return this;
	}


	public String getRegister_time()
	{
		return register_time;
	}

	public void setRegister_time(String register_time)
	{
		this.register_time = register_time;
	}

	public String getLatest_login_time() 
	{
		return this.latest_login_time;
	}
	
	public void setLatest_login_time(String latest_login_time) 
	{
		this.latest_login_time = latest_login_time;
	}
	
	public int getLiveStatus() 
	{
		return this.liveStatus;
	}
	
	/**
	 * Stores the value first and then, if an observer is registered, calls update with a null
	 * Observable and the array {nickname, status as text, user_uid}. The notification fires even
	 * when the status is unchanged, and any int is accepted without a range check.
	 */
	public RosterElementEntity setLiveStatus(int liveStatus) 
	{
		this.liveStatus = liveStatus;
		
		// 如果设置了有效的观察者，立即通知之
		if(getLiveStatusChangeObs() != null)
			getLiveStatusChangeObs().update(null, new String[]{nickname 
					, ""+liveStatus
					, user_uid});

		return this;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Only the value 1 counts as online; any other stored value, not just 0, reads as offline.
	 */
	public boolean isOnline() 
	{
		return this.liveStatus == LIVE_STATUS_ONLINE; 
	}
	
	/**
	 * Routes through setLiveStatus, so the registered observer is notified.
	 */
	public void online() 
	{
		setLiveStatus(LIVE_STATUS_ONLINE);
	}
	
	public void offline() 
	{
		setLiveStatus(LIVE_STATUS_OFFLINE);
	}
	
	/**
	 * The constant is on the left of equals, so a null sex simply returns false.
	 */
	public boolean isMan() 
	{
		return SEX_MAN.equals(this.user_sex);
	}
	
	/**
	 * Returns only the nickname, which can be null.
	 */
	@Override
	public String toString()
	{
		return this.nickname;
	}

	/** 拓展字段*/
	public String getEx1() {
		return this.ex1;
	}

	public void setEx1(String ex1) {
		this.ex1 = ex1;
	}

	public String getMustVersion4A() {
		return this.mustVersion4A;
	}

	public void setMustVersion4A(String mustVersion4A) {
		this.mustVersion4A = mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return this.mustVersionDesc4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A) {
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	public String getUserAvatarFileName() {
		return this.userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getWhatsUp() {
		return this.whatsUp;
	}

	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}

	public String getMaxFriend() {
		return this.maxFriend;
	}

	public void setMaxFriend(String maxFriend) {
		this.maxFriend = maxFriend;
	}

	public String getUserDesc() {
		return this.userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserType() {
		return this.userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
	/** 拓展字段*/
	public String getEx10() {
		return ex10;
	}

	public void setEx10(String ex10) {
		this.ex10 = ex10;
	}
	/** 拓展字段*/
	public Object getEx11() {
		return ex11;
	}

	public void setEx11(String ex11) {
		this.ex11 = ex11;
	}
	/** 拓展字段*/
	public String getEx12() {
		return ex12;
	}

	public void setEx12(String ex12) {
		this.ex12 = ex12;
	}
	/** 拓展字段*/
	public String getEx13() {
		return ex13;
	}

	public void setEx13(String ex13) {
		this.ex13 = ex13;
	}
	/** 拓展字段*/
	public String getEx14() {
		return ex14;
	}

	public void setEx14(String ex14) {
		this.ex14 = ex14;
	}
	/** 拓展字段，返回的是用户等级*/
	public String getEx15() {
		// Ignores the ex15 field that setEx15 sets and returns user_level as text; for example,
		// level 3 gives "3".
		return String.valueOf(user_level);
	}

	public void setEx15(String ex15) {
		this.ex15 = ex15;
	}

	/**
	 * 复制一份RosterElementEntity的实例（密码不复制）.
	 * */
	@Override
	public Object clone()
	{
		// The copy is built through setters; since the copied fields are Strings and ints, later
		// changes to this instance do not reach it.
		RosterElementEntity re_clone = new RosterElementEntity();
		re_clone.setEx1(ex1);
		re_clone.setEx10(ex10);
		re_clone.setEx11(ex11);
		re_clone.setEx12(ex12);
		re_clone.setEx13(ex13);
		re_clone.setEx14(ex14);
		re_clone.setEx15(String.valueOf(user_level));
		re_clone.setMustVersion4A(mustVersion4A);
		re_clone.setMustVersionDesc4A(mustVersionDesc4A);
		re_clone.setUserAvatarFileName(userAvatarFileName);
		re_clone.setWhatsUp(whatsUp);
		re_clone.setMaxFriend(maxFriend);
		re_clone.setUserDesc(userDesc);
		re_clone.setUserType(userType);
		re_clone.setUser_uid(user_uid);
		re_clone.setUser_mail(user_mail);
		re_clone.setNickname(nickname);
		re_clone.setUser_sex(user_sex);
		re_clone.setRegister_time(register_time);
		re_clone.setLatest_login_time(latest_login_time);
		// 用户属性
		re_clone.setLiveStatus(liveStatus);
		re_clone.setToken(token);
		// user_level is set after ex15 has already captured it as text, so both agree in the copy.
		re_clone.setUser_level(user_level);
		
		return re_clone;
	}
	
	/**
	 * 设置在线状态改变时要通知的观察者.
	 * 
	 * @param liveStatusChangeObs
	 */
	public static void setLiveStatusChangeObs(Observer liveStatusChangeObs)
	{
		// The field is static, so one observer serves every instance; setting a new one replaces
		// the old, and passing null stops notifications.
		RosterElementEntity.liveStatusChangeObs = liveStatusChangeObs;
	}
	
	/**
	 * 获取在线状态改变时要通知的观察者.
	 */
	public static Observer getLiveStatusChangeObs()
	{
		return liveStatusChangeObs;
	}
}

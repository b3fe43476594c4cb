/*
 * Handles group-chat requests: process routes dispatcher 24 to group changes (create, rename,
 * in-group nickname, notice, remove members, invite, transfer ownership, dismiss) and dispatcher
 * 25 to group queries, with the action ID choosing the operation inside each. Change actions
 * gather parameterized SQL into two parallel vectors, run them as one batch through the shared
 * DBShell, and then regenerate the group avatar, refresh or drop the group-info and group-member
 * caches, and send asynchronous notifications through GroupChatLogicManager. Query actions build
 * SQL strings with values quoted by sqlLiteral. Rows are mapped to GroupEntity or
 * GroupMemberEntity by fixed column position, so the SELECT column order and the mapping code must
 * change together. Results go back as JSON text or as short status codes such as "0", "1", "2" and
 * "3".
 */
package com.renvovan.rainbowchat.http.logic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.Processor;
import com.eva.framework.dbpool.DBDepend;
import com.eva.framework.dbpool.DBShell;
import com.eva.framework.dto.SysActionConst;
import com.eva.framework.utils.EndsExceptionFactory;
import com.eva.framework.utils.LoggerFactory;
import com.eva.framework.utils.SNHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.cache.GroupsInfoCacheProvider;
import com.renvovan.rainbowchat.cache.GroupsMembersCacheProvider;
import com.renvovan.rainbowchat.cache.dto.GroupMember4Cache;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.impl.GroupChatLogicManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * 群组有关逻辑操作Job的派发中心。
 */
public class GroupChatProcessor implements SysActionConst, Processor
{
	/** 自动生成的群组名称的截断长度（截断时追加"..."，末尾再加"等"）。*/
	public static final int GROUP_NAME_MAX_LENGTH = 29; 
	
    /** 数据库执行工具类实例 */
    public static DBShell db = new DBShell();
	
	/**
	 * Casts params to String, so every action here expects JSON text. Dispatcher 24 handles
	 * changes, 25 handles queries, and any other ID throws.
	 */
	@Override
	public Object process(int dispatcherID, int actionID, Object params, Object attachObject, User user)
			throws Exception {
		String jsonParams = (String)params;
		
		switch(dispatcherID)
		{
			// 群基本操作
			case 24:
				return maintainMgrGroupBaseJobDispatcher(actionID, jsonParams, attachObject, user);
			// 群数据查询
			case 25:
				return maintainMgrGroupQueryJobDispatcher(actionID, jsonParams, attachObject, user);
			default:
				throw EndsExceptionFactory.INVALID_JOB_DISPATCHER_ID(dispatcherID);
		}
	}
	
	/**
	 * 群的相关操作Job的派发中心。
	 * 
	 * @param actionID
	 * @param jsonParams
	 * @param attachObject
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public String maintainMgrGroupBaseJobDispatcher(int actionID,
			String jsonParams, Object attachObject,
			User user) throws Exception{

		// vecSQL and vecParams are parallel: entry i of vecParams holds the bind values for
		// statement i of vecSQL, so every add to one needs a matching add to the other.
		Vector<String> vecSQL = new Vector<String>(2);
		Vector<Object[]> vecParams = new Vector<Object[]>(2);
		
		switch(actionID)
		{
			// =====================================  B/S群组业务相关请求Action
			//** 创建群 */
			case 7:
			{
				// Create group: expects owner_uid, owner_nickname and members, where members is a
				// JSON array of GroupMemberEntity objects. Returns the new group as JSON, or "0"
				// when the list is empty or the group cannot be read back.
				JSONObject po = JSONObject.parseObject(jsonParams);
				
				String _ownerUid = po.getString("owner_uid");
				String _ownerName = po.getString("owner_nickname");
				String _membersStr = po.getString("members");
				
				LoggerFactory.getLog().debug("==【【【【【【【正在创建群。。。】】】】】】】==");
				
				GroupEntity _group = null;
				
				// TODO 上线前优化：此处检查组员信息的合格性
				Gson gson = new Gson();
				ArrayList<GroupMemberEntity> _members = gson.fromJson(_membersStr, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());  
				// An empty member list creates nothing, so _group stays null and "0" is returned.
				if(_members.size() > 0) {
	                String newGID = SNHelper.getSN("group_base_g_id");
	                String groupName = constructNewGroupName(_members);

	                // SQL：插入新群的记录（即作为群的基本信息）
	                vecSQL.add("INSERT INTO group_base("
	                		+"g_id,g_status,g_name,g_owner_user_uid,create_user_uid,create_time"
	                        + ") VALUES(?,?,?,?,?,"+DBDepend.getDefaultDatetimeFunc()+")");
	                // g_status is written as "1", and queryGroupInfo only finds groups with
	                // g_status=1, so the read-back below depends on this value.
	                vecParams.add(new Object[]{newGID, "1", groupName, _ownerUid, _ownerUid});
	                // SQL：插入新群的成员列表
	                for(GroupMemberEntity u : _members) {
	                	// Every listed member, the owner included if the client listed them, gets
	                	// a membership row whose inviter is the owner.
	                	prepareInsertMemberToGroup(vecSQL, vecParams, u.getUser_uid(), newGID, _ownerUid);
	                }
	                // 执行以上数据库操作
	                LogicProcessor2.db.update(vecSQL, vecParams, true);
	                // 查询刚创建的群信息，用于返回给创建者
	                _group = queryGroupInfo(newGID, null);     
	                // 生成一张群组头像备用
	                GroupAvatarHelper.generateGroupAvatar(newGID);                
	                // 重新加载groupInfoCache
	                GroupsInfoCacheProvider.getInstance().reloadOneFromDB(newGID);
	                // 发送广播组CMD通知：给所有群成员告之本群已经创建
	                GroupChatLogicManager.batchNotification4CreateGroupAsync(_ownerUid, _ownerName, _members, _group);
	                // 重新加载gm缓存
	                GroupsMembersCacheProvider.getInstance().reloadOneFromDB(newGID);
				}

				return (_group==null ? "0" : JSON.toJSONString(_group));
			}
			//** 修改群名 */
			case 8:
			{
				// Rename: the info cache is reloaded and members are notified even when the UPDATE
				// reports failure; only the returned code reflects the result ("1" on success, "0"
				// otherwise).
				LoggerFactory.getLog().debug("==【【【【【【【正在修改群名。。。】】】】】】】==");
				
				String _retStr = "0";
				JSONObject po = JSONObject.parseObject(jsonParams);

				String _modifyByUid = po.getString("modify_by_uid");
				String _modifyByNickname = po.getString("modify_by_nickname");
				String _groupName = po.getString("group_name");
				String _groupID = po.getString("gid");
				
				vecSQL.add("UPDATE group_base SET g_name=? WHERE g_id=?");
				vecParams.add(new Object[]{_groupName, _groupID});
				boolean boolRet = db.update(vecSQL, vecParams, true);
				
				// 重新加载groupInfoCache
                GroupsInfoCacheProvider.getInstance().reloadOneFromDB(_groupID);
                // 发送广播组CMD通知：给所有群成员告之本群的信息已被修改
    			GroupChatLogicManager.batchNotification4GroupNameChangedAsync("修改群名", _modifyByUid
    					, _modifyByNickname, _groupName
    					, GroupsMembersCacheProvider.getInstance().get(_groupID).values()
    					, _groupID);               
                
                if(boolRet) {
                	_retStr = "1";
                }
                return _retStr;
			}
			//** 修改我在群内的昵称 */
			case 9:
			{
				// Updates only the caller's own membership row, matched by gid and user_uid.
				// Returns "1" or "0" from the update result, and touches no cache or notification.
				JSONObject po = JSONObject.parseObject(jsonParams);

				vecSQL.add("UPDATE group_members SET nickname_ingroup=? WHERE g_id=? and user_uid=?");
				vecParams.add(new Object[]{po.getString("nickname_ingroup"), po.getString("gid"), po.getString("user_uid")});
				
				boolean boolRet = db.update(vecSQL, vecParams, true);
				return boolRet?"1":"0";
			}
			//** 修改群公告（仅群主可操作） */
			case 22:
			{
				// Notice update returns "2" when g_notice_updateuid is not the owner of g_id, "1"
				// on success and "-1" when the owner check passed but the update failed.
				JSONObject po = JSONObject.parseObject(jsonParams);

				String _updateUid = po.getString("g_notice_updateuid");
				String _groupID = po.getString("g_id");
				
				String _retStr = "-1";
				
				if(queryGroupOwner(_groupID, _updateUid)) {
					// The WHERE clause repeats the owner condition, so the row is left unchanged
					// if ownership moved after queryGroupOwner ran.
					vecSQL.add("UPDATE group_base SET g_notice=?,g_notice_updatetime="+DBDepend.getDefaultDatetimeFunc()
							+",g_notice_updateuid=? WHERE g_id=? and g_owner_user_uid=?");
					vecParams.add(new Object[]{po.getString("g_notice"), _updateUid, _groupID, _updateUid});
					if(db.update(vecSQL, vecParams, true)) {
						_retStr = "1";
					}
				}
				else
				{
					_retStr = "2";
				}
				
				return _retStr;
			}
			//** 删除群成员或退群 */
			case 23:
			{
				// Remove members or leave: any exception in the block below (bad JSON, a short
				// member array) is logged and turns into "0".
				boolean boolRet = false;

				try
				{
					LoggerFactory.getLog().debug("==【【【【【【【正在删除群成员或退群。。。】】】】】】】==");
					
					JSONObject po = JSONObject.parseObject(jsonParams);

					String _delOprUid = po.getString("del_opr_uid");
					String _delOprNickname = po.getString("del_opr_nickname");
					
					String _gid = po.getString("gid");
					String _gname = po.getString("gname");
					String _membersStr = po.getString("members");
					
					Gson gson = new Gson();
					// members is parsed as an array of arrays. Index 1 of each inner array is the
					// user uid and index 2 the nickname; index 0 is not read here.
					ArrayList<ArrayList> _membersArr = gson.fromJson(_membersStr, new TypeToken<ArrayList<ArrayList>>(){}.getType());  
					
					ArrayList<GroupMemberEntity> removedMembers = new ArrayList<GroupMemberEntity>();
					// TODO 上线前优化：此处检查组员信息的合格性
					if(_membersArr != null && _membersArr.size() > 0)
					{
						for(ArrayList<String> m : _membersArr)
						{
							// 代码优化：解析Action消息参数的这些代码应提取成公用方法
							String grouping_user_uid = m.get(1);
							// An inner array shorter than three elements throws
							// IndexOutOfBoundsException, which the catch below turns into "0".
							String grouping_user_nickname = m.get(2);
							GroupMemberEntity item = new GroupMemberEntity();
							item.setUser_uid(grouping_user_uid);
							item.setNickname(grouping_user_nickname);
							removedMembers.add(item);
							vecSQL.add("delete from group_members where g_id=? and user_uid=?");
			                vecParams.add(new Object[]{_gid, grouping_user_uid});
						}
					}

	                // 执行以上数据库操作
	                db.update(vecSQL, vecParams, false);
	                // The boolean returned by update is not read; reaching this line without an
	                // exception counts as success.
	                boolRet = true;
	                // 成员有变化，重新生成群头像
	                GroupAvatarHelper.generateGroupAvatar(_gid);
	                // 重新加载gm缓存
	                GroupsMembersCacheProvider.getInstance().reloadOneFromDB(_gid);
	                // 发送广播组CMD通知：给所有群成员告之本群有成员被移除
	    			GroupChatLogicManager.batchNotification4SomeoneBeRemovedAsync("删除群员", _delOprUid
	    					, _delOprNickname, removedMembers
	    					, GroupsMembersCacheProvider.getInstance().get(_gid).values()
	    					, _gid, _gname);                
				}
				catch(Exception e)
				{
					LoggerFactory.getLog().debug(e.getMessage(), e);
				}
				
				return (boolRet? "1" : "0");
			}
			//** 邀请入群 */
			case 24:
			{
				// Invite: expects invite_uid, invite_nickname, invite_to_gid and members, where
				// each member is an array of [gid, uid, nickname].
				LoggerFactory.getLog().debug("==【【【【【【【正在邀请入群群。。。】】】】】】】==");
				
				JSONObject po = JSONObject.parseObject(jsonParams);

				String _inviteUid = po.getString("invite_uid");
				String _inviteNickname = po.getString("invite_nickname");
				String _groupID = po.getString("invite_to_gid");
				String _membersStr = po.getString("members");
				
				ArrayList<GroupMemberEntity> invitedMembers = new ArrayList<GroupMemberEntity>();
				// Starts as an empty list, so the notification still gets a collection when no
				// member was invited.
				Collection<GroupMember4Cache> oldMembersList = new ArrayList<GroupMember4Cache>();
				
				Gson gson = new Gson();
				ArrayList<ArrayList> _membersArr = gson.fromJson(_membersStr, new TypeToken<ArrayList<ArrayList>>(){}.getType());

				// TODO 上线前优化：此处检查组员信息的合格性
				if(!CommonUtils.isStringEmpty(_inviteUid) && _membersArr != null && _membersArr.size() > 0)
				{
					// 取邀请发生之前的原始群员列表，后面的群成员通知需要用到
					oldMembersList = GroupsMembersCacheProvider.getInstance().get(_groupID).values();
					
					// 逐个处理被邀请的成员：尚不在群内的才插入
					for (ArrayList<String> m : _membersArr)
					{
						// The per-member gid at index 0 is used for the membership check and the
						// insert, while invite_to_gid (_groupID) drives the avatar, notification
						// and cache reload.
						String _gid = m.get(0);
						String grouping_user_uid = m.get(1);
						String grouping_user_nickname = m.get(2);

						GroupMemberEntity item = new GroupMemberEntity();
						item.setUser_uid(grouping_user_uid);
						item.setNickname(grouping_user_nickname);
						// Every listed user is added to invitedMembers for the notification,
						// including users already in the group; only the INSERT is skipped for
						// them.
						invitedMembers.add(item);

						@SuppressWarnings("rawtypes")
						Vector vec = db.queryData("select 1 from group_members where g_id="+sqlLiteral(_gid)+" and user_uid="+sqlLiteral(grouping_user_uid));
						// A user whose membership row already exists gets no INSERT, so inviting
						// someone twice does not duplicate their row.
						if (!(vec.size() > 0))
						{
							prepareInsertMemberToGroup(vecSQL, vecParams, grouping_user_uid, _gid, _inviteUid);
						}
					}
				}

				// Runs even when nothing was queued, for example when invite_uid is empty or
				// members is empty, and its result becomes the returned "1" or "0".
				boolean boolRet = db.update(vecSQL, vecParams, false);
				// 成员有变化，重新生成群头像
				GroupAvatarHelper.generateGroupAvatar(_groupID);
                // 执行邀请通知
				GroupChatLogicManager.batchNotification4InviteMembersAsync("群聊CMD-邀请通知", _inviteUid, _inviteNickname, invitedMembers, oldMembersList, queryGroupInfo(_groupID, null));
				// 重新加载gm缓存
				GroupsMembersCacheProvider.getInstance().reloadOneFromDB(_groupID);
                
                return boolRet ? "1" : "0";
			}
			//** 转让群 */
			case 25:
			{
				// Transfer ownership returns "2" when old_owner_uid does not own g_id, "3" when
				// the new owner is not a member, "1" on success and "-1" when the update failed.
				LoggerFactory.getLog().debug("==【【【【【【【正在转让群。。。】】】】】】】==");
				
				String _retStr = "-1";
				JSONObject po = JSONObject.parseObject(jsonParams);

				String _oldOwnerID = po.getString("old_owner_uid");
				String _oldOwnerName = po.getString("old_owner_nickname");
				String _newOwnerID = po.getString("new_owner_uid");
				String _newOwnerName = po.getString("new_owner_nickname");
				String _groupID = po.getString("g_id");
				String _groupName = po.getString("g_name");
				
				if(queryGroupOwner(_groupID, _oldOwnerID)) {
					@SuppressWarnings("rawtypes")
					Vector vec1 = db.queryData("select 1 from group_members where user_uid="+sqlLiteral(_newOwnerID)+" and g_id="+sqlLiteral(_groupID));
					if(vec1.size() > 0)
					{
						// The old owner is kept in the WHERE clause, so the ownership change
						// applies only while the old owner still owns the group.
						vecSQL.add("update group_base set g_owner_user_uid=? where g_id=? and g_owner_user_uid=?");
						vecParams.add(new Object[]{_newOwnerID, _groupID, _oldOwnerID});
						vecSQL.add("update group_members set be_owner_time="+DBDepend.getDefaultDatetimeFunc()+" where g_id=? and user_uid=?");
						vecParams.add(new Object[]{_groupID, _newOwnerID});
						boolean boolExecRet = db.update(vecSQL, vecParams, false);
						if(boolExecRet) {
							_retStr = "1";
						}
						
						// 发送广播组CMD通知：给所有群成员告之有人转让了群
						GroupChatLogicManager.batchNotification4CommonInfoAsync("转让群主", "\""+_newOwnerName+"\"已成为新群主"
								, GroupsMembersCacheProvider.getInstance().get(_groupID).values()
								, _groupID, _groupName, _oldOwnerID);                
					}
					else
					{
						_retStr = "3";
					}
				} 
				else
				{
					_retStr = "2";
				}
                
                return _retStr;
			}
			//** 解散群 */
			case 26:
			{
				// Dismiss returns "2" when owner_uid does not own g_id, "1" on success and "-1"
				// when the batch failed.
				LoggerFactory.getLog().debug("==【【【【【【【正在解散群。。。】】】】】】】==");
				String _retStr = "-1";

				JSONObject po = JSONObject.parseObject(jsonParams);
				String _oldOwnerID = po.getString("owner_uid");
				String _oldOwnerName = po.getString("owner_nickname");

				String _groupID = po.getString("g_id");
				String _groupName = po.getString("g_name");
				
				if(queryGroupOwner(_groupID, _oldOwnerID)) {

					// The member list is read from the cache before the membership rows are
					// deleted and the cache entry is removed, because the dismissal notification
					// below needs it.
					Collection<GroupMember4Cache> groupLogicMemberList = GroupsMembersCacheProvider.getInstance().get(_groupID).values();
					
					// 解散群时，也将该群的离线消息一并删除
					@SuppressWarnings("rawtypes")
					Vector vecTemp = db.queryData("select 1 from missu_offline_history where group_id="+sqlLiteral(_groupID));
					// The DELETE for offline history is queued only when such rows exist, and it
					// runs in the same batch as the member and group changes.
					if(vecTemp.size() > 0)
					{
						LoggerFactory.getLog().debug("[群解解散时]该群存在离线聊天记录，解散群时也将一并删除之...");
						vecSQL.add("delete from missu_offline_history where group_id=?");
						vecParams.add(new Object[]{_groupID});
					}
					// 删除该群的成员数据
					vecSQL.add("delete from group_members where g_id=?");
					vecParams.add(new Object[]{_groupID});
					// 更新该群的“逻辑属性”为已解散
					vecSQL.add("update group_base set g_status=-1,del_user_uid=?,del_time="+DBDepend.getDefaultDatetimeFunc()+" where g_id=?");
					vecParams.add(new Object[]{_oldOwnerID, _groupID});
					boolean boolExecRet = db.update(vecSQL, vecParams, true);
					if(boolExecRet) {
						_retStr = "1";
					}
					
					// 发送广播组CMD通知：给所有群成员告之本群已被解散
					GroupChatLogicManager.batchNotification4GroupDismissedAsync("群被解散", groupLogicMemberList, _groupID, _groupName, _oldOwnerID, _oldOwnerName);                

					// 清除相关的群成员缓存
					GroupsMembersCacheProvider.getInstance().remove(_groupID);
		            // 清除该缓存数据
					GroupsInfoCacheProvider.getInstance().remove(_groupID);
				} 
				else
				{
					_retStr = "2";
				}

                return _retStr;
			}
			// === 未匹配的Action则抛出异常
			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(actionID);
		}
	}
	
	/**
	 * 群的相关数据查询Job的派发中心。
	 * 
	 * @param actionID
	 * @param jsonParams
	 * @param attachObject
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public String maintainMgrGroupQueryJobDispatcher(int actionID,
			String jsonParams, Object attachObject,
			User user) throws Exception{

		// These vectors are not used by any query action below.
		Vector<String> vecSQL = new Vector<String>(2);
		Vector<Object[]> vecParams = new Vector<Object[]>(2);

		switch(actionID)
		{
			// =====================================  B/S群组业务相关请求Action
			//** 请求查询自已的所有群组信息 */
			case 7:
			{
				// The raw jsonParams string is passed unchanged as the uid argument of
				// queryGroupInfoList.
				return JSON.toJSONString(queryGroupInfoList(jsonParams));
			}
			//** 请求查询某一个的群组信息 */
			case 8:
			{
				JSONObject po = JSONObject.parseObject(jsonParams);
				// Passing my_user_id fills the caller's in-group nickname and membership flag;
				// when it is empty, those fields come back null and "-1".
				return JSON.toJSONString(queryGroupInfo(po.getString("gid"), po.getString("my_user_id")));
			}
			//** 请求查询某一个群组的群成员列表 */
			case 9:
			{
				return JSON.toJSONString(queryGroupMemberList(jsonParams));
			}

			// === 未匹配的Action则抛出异常
			default:
				throw EndsExceptionFactory.INVALID_ACTION_ID(actionID);
		}
	}
	
	/**
	 * 为新群生成它的名字
	 * 
	 * @param memberlists
	 * @return
	 */
	private String constructNewGroupName(ArrayList<GroupMemberEntity> memberlists) {
		// Takes up to three nicknames from the end of the list, joined by "、". For members with
		// nicknames A, B, C, D the loop gives "D、C、B", which is cut to GROUP_NAME_MAX_LENGTH and
		// then suffixed with "等", giving "D、C、B等".
		if(memberlists.size() > 0) {
			String name = "";
			
			int loop = 0;
			// Walks backwards from the last member, so later entries in the list come first in the
			// name.
			for(int i = memberlists.size() -1; i >= 0; i--) {
				name += (loop==0 ? "" : "、")+memberlists.get(i).getNickname();
				loop++;
				// loop counts appended nicknames, so the loop stops after three.
				if(loop >= 3) {
					break;
				}
			}
			System.out.println("【截断前】生成完成的群聊名称："+name);
			// 群名称过长时直接截断之
			name = CommonUtils.truncString(name, GROUP_NAME_MAX_LENGTH, "...");
			System.out.println("【截断后】生成完成的群聊名称："+name);
			
			// "等" is appended after truncation, so the final name can be one character longer than
			// the truncated string.
			return name + "等";
		} 
		else {
			return "未命名的群聊";
		}
	}
	
	/**
	 * 查询<b>某个</b>群的所有成员列表（含群内昵称及头像文件名）。
	 * 
	 * @param gid 群的g_id
	 * @return
	 * @throws Exception
	 */
	public static <T extends GroupMember4Cache> ArrayList<T> queryGroupMemberList(String gid) throws Exception {
		// For each member, the in-group nickname is used when set; otherwise the user's account
		// nickname from missu_users is used, and the result is returned as column nname.
		String f_nick = "\t,"+DBDepend.getNVLFunc("a.nickname_ingroup", "b.nickname")+" as nname ";
		StringBuffer subQueryBuffer = new StringBuffer();
		subQueryBuffer.append("\tselect user_uid,g_id,nickname_ingroup from group_members ");
		subQueryBuffer.append(" where g_id="+sqlLiteral(gid)+" ");
		
		StringBuffer finalQueryBuffer = new StringBuffer();
		finalQueryBuffer.append("select ");
		finalQueryBuffer.append("\ta.user_uid ");
		finalQueryBuffer.append("\t,a.g_id ");
		finalQueryBuffer.append(f_nick);
		finalQueryBuffer.append("\t,b.user_avatar_file_name ");
		// FROM子主表
		finalQueryBuffer.append(" FROM ("+subQueryBuffer.toString()+") a ");
		// FROM子子表
		finalQueryBuffer.append("left join missu_users b on a.user_uid=b.user_uid ");
		
		// Members of dismissed groups (g_status other than 1) are left out, so a dismissed gid
		// returns an empty list.
		finalQueryBuffer.append("where EXISTS (select 1 from group_base c where a.g_id=c.g_id and c.g_status=1) ");

		@SuppressWarnings("unchecked")
		Vector<Vector> groupList = db.queryData(finalQueryBuffer.toString());
		
		ArrayList<T> finalList = new ArrayList<T>();
		for(@SuppressWarnings("rawtypes") Vector v:groupList)
		{

			// Columns are read by position: 0 user_uid, 1 g_id, 2 nname, 3 avatar file name. Each
			// one is cast to String.
			GroupMemberEntity g = new GroupMemberEntity();
			g.setUser_uid((String)v.get(0));
			g.setG_id((String)v.get(1));
			g.setNickname((String)v.get(2));
			g.setUserAvatarFileName((String)v.get(3));

			// Every element is a GroupMemberEntity cast unchecked to T, so callers may only use T
			// as GroupMember4Cache or GroupMemberEntity.
			finalList.add((T)g);
		}
		return finalList;
	}
	
	/**
	 * 查询登陆用户的所有群信息。
	 * 
	 * @param uid 当前登陆用户的uid
	 * @return
	 * @throws Exception
	 * 
	 * @see #constructGroupEntityFromQueryRow(Vector)
	 */
	private ArrayList<GroupEntity> queryGroupInfoList(String uid) throws Exception {
		// The subquery limits the result to groups in which uid has a membership row.
		StringBuffer subQueryBuffer = new StringBuffer();
		subQueryBuffer.append("\tselect user_uid,g_id,nickname_ingroup	");
		subQueryBuffer.append(" from group_members where user_uid="+sqlLiteral(uid));
		
		// 主表查询内容
		StringBuffer finalQueryBuffer = new StringBuffer();
		finalQueryBuffer.append("select ");
		finalQueryBuffer.append("\ta.g_id");
		finalQueryBuffer.append("\t,b.g_status");
		finalQueryBuffer.append("\t,b.g_name");
		finalQueryBuffer.append("\t,b.g_owner_user_uid");
		finalQueryBuffer.append("\t,b.g_notice");
		finalQueryBuffer.append("\t,b.max_member_count");
		finalQueryBuffer.append("\t,b.g_member_count");
		finalQueryBuffer.append("\t,c.nickname ");
		finalQueryBuffer.append("\t,a.nickname_ingroup ");
		finalQueryBuffer.append("\t,b.g_notice_updatetime ");
		finalQueryBuffer.append("\t,b.g_notice_updateuid ");
		// Despite the alias, this is the nickname of the last notice editor. The mapper reads
		// columns by position, so the duplicate alias has no effect on the result.
		finalQueryBuffer.append("\t,d.nickname as nickname_ingroup ");
		finalQueryBuffer.append("\t,b.create_time ");
		// Always 1, because every row comes from the user's own membership.
		finalQueryBuffer.append("\t,1 as isInGroup ");
		// FROM子主表
		finalQueryBuffer.append("from ");	
		finalQueryBuffer.append("( ");
		finalQueryBuffer.append(subQueryBuffer.toString());	
		finalQueryBuffer.append(")a ");
		// FROM子子表
		finalQueryBuffer.append(" join group_base b on a.g_id=b.g_id and b.g_status=1 ");
		finalQueryBuffer.append("left join missu_users c on b.g_owner_user_uid=c.user_uid ");
		finalQueryBuffer.append("left join missu_users d on b.g_notice_updateuid=d.user_uid ");
		// Newest groups first; an empty list is returned when the user belongs to no active group.
		finalQueryBuffer.append("order by b.create_time desc ");

		Vector<Vector> sourceList = db.queryData(finalQueryBuffer.toString());
		ArrayList<GroupEntity> resultList = new ArrayList<GroupEntity>();
		for(@SuppressWarnings("rawtypes") Vector v:sourceList)
		{
			resultList.add(constructGroupEntityFromQueryRow(v));
		}

		return resultList;
	}
	
	/**
	 * 查询一个群的基本信息（如果uid不为null/empty，则返回的对象中还会含有该用户在群中的昵称
	 * 及该用户是否在群内的信息）。
	 * 
	 * @param gid
	 * @param uid
	 * 
	 * @return 本方法没有查询到群信息时则返回null
	 * @throws Exception
	 */
	private GroupEntity queryGroupInfo(String gid, String uid) throws Exception {
		// With an empty uid, column 8 becomes null and column 13 becomes -1 instead of the
		// per-user subqueries.
		boolean f_is_nick_ingroup_need = !CommonUtils.isStringEmpty(uid);
		String f_nick = ","+"(select nickname_ingroup from group_members \twhere g_id="+sqlLiteral(gid)+" and user_uid="+sqlLiteral(uid)+") as nickname_ingroup ";
		// NVL turns a missing membership row into 0, so isInGroup reads 1 for a member and 0 for a
		// non-member.
		String f_im_isingroup = ","+DBDepend.getNVLFunc("(select 1 from group_members where g_id="+sqlLiteral(gid)+" and user_uid="+sqlLiteral(uid)+")", "0")+" as isInGroup ";

		StringBuilder groupFinalQueryBuffer = new StringBuilder();
		groupFinalQueryBuffer.append("select b.g_id");
		groupFinalQueryBuffer.append("\t,b.g_status");
		groupFinalQueryBuffer.append("\t,b.g_name");
		groupFinalQueryBuffer.append("\t,b.g_owner_user_uid");
		groupFinalQueryBuffer.append("\t,b.g_notice");
		groupFinalQueryBuffer.append("\t,b.max_member_count");
		groupFinalQueryBuffer.append("\t,b.g_member_count ");
		groupFinalQueryBuffer.append("\t,c.nickname ");
		// This column must stay at index 8 and the isInGroup column at index 13, matching
		// constructGroupEntityFromQueryRow and the list query.
		groupFinalQueryBuffer.append(!f_is_nick_ingroup_need?"\t,null as  nickname_ingroup ":f_nick);
		groupFinalQueryBuffer.append("\t,b.g_notice_updatetime ");
		groupFinalQueryBuffer.append("\t,b.g_notice_updateuid ");
		groupFinalQueryBuffer.append("\t,d.nickname as nickname_ingroup ");
		groupFinalQueryBuffer.append("\t,b.create_time ");
		groupFinalQueryBuffer.append( !f_is_nick_ingroup_need?",-1 as isInGroup ":f_im_isingroup);
		// FROM子表
		groupFinalQueryBuffer.append("from ");	
		groupFinalQueryBuffer.append("(");	
		// Only an active group (g_status=1) matches, so a dismissed or unknown gid yields no row
		// and the method returns null.
		groupFinalQueryBuffer.append("\tselect * from group_base where g_id="+sqlLiteral(gid)+" and g_status=1 ");	
		groupFinalQueryBuffer.append(")b ");
		// FROM子子表
		groupFinalQueryBuffer.append("left join missu_users c on b.g_owner_user_uid=c.user_uid ");
		groupFinalQueryBuffer.append("left join missu_users d on b.g_notice_updateuid=d.user_uid ");
			
		Vector<Vector> rows = db.queryData(groupFinalQueryBuffer.toString());

		if(rows.size() > 0) {
			// g_id selects at most one group_base row in normal use, so only the first row is
			// mapped.
			return constructGroupEntityFromQueryRow(rows.get(0));
		}
		return null;
	}
	
	/**
	 * 从查询结果行中按字段顺序解析构造出{@link GroupEntity}对象的辅助方法。
	 * 
	 * @param v 群信息查询结果的一行
	 * @return
	 * 
	 * @see #queryGroupInfoList(String)
	 * @see #queryGroupInfo(String, String)
	 */
	private GroupEntity constructGroupEntityFromQueryRow(@SuppressWarnings("rawtypes") Vector v) {
		// Shared by queryGroupInfo and queryGroupInfoList; both must return these 14 columns in
		// this exact order. Every value is cast to String, so a column that comes back as another
		// type would throw ClassCastException.
		GroupEntity gItem = new GroupEntity();
		gItem.setG_id((String)v.get(0));
		gItem.setG_status((String)v.get(1));
		gItem.setG_name((String)v.get(2));
		gItem.setG_owner_user_uid((String)v.get(3));
		gItem.setG_notice((String)v.get(4));
		gItem.setMax_member_count((String)v.get(5));
		gItem.setG_member_count((String)v.get(6));
		gItem.setG_owner_name((String)v.get(7));
		gItem.setNickname_ingroup((String)v.get(8));
		gItem.setG_notice_updatetime((String)v.get(9));
		gItem.setG_notice_updateuid((String)v.get(10));
		gItem.setG_notice_updatenick((String)v.get(11));
		gItem.setCreate_time((String)v.get(12));
		gItem.setImIsInGroup((String)v.get(13));
		return gItem;
	}
	
	/**
	 * Queues one membership INSERT and its bind values together, which keeps vecSQL and vecParams
	 * aligned. join_time comes from the database's datetime function, and inviteUid is stored as
	 * be_invite_user_id.
	 */
	private static void prepareInsertMemberToGroup(Vector<String> vecSQL, Vector<Object[]> vecParams
			,String uid, String gid, String inviteUid) {
		// SQL：插入新的群成员记录
		vecSQL.add("INSERT INTO group_members(user_uid,g_id,join_time,be_invite_user_id"
				+") VALUES(?,?,"+DBDepend.getDefaultDatetimeFunc()+",?)");
		vecParams.add(new Object[]{uid, gid, inviteUid});
	}
	
	/**
	 * Returns true when group_base has a row with this g_id owned by ownerUid. The check ignores
	 * g_status, so it also matches a dismissed group.
	 */
	private static boolean queryGroupOwner(String gid, String ownerUid) throws Exception
	{
		@SuppressWarnings("rawtypes")
		Vector rows = db.queryData("select 1 from group_base where g_owner_user_uid="+sqlLiteral(ownerUid)+" and g_id="+sqlLiteral(gid));
		
		return rows.size() > 0;
	}
	
	/**
	 * Quotes a value as an SQL string literal by doubling backslashes and single quotes, so
	 * O'Brien becomes 'O''Brien'. A null value becomes the text 'null' through String.valueOf, not
	 * SQL NULL.
	 */
	private static String sqlLiteral(String value)
	{
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}
}

/*
 * Fans out group chat messages and group management notices to their recipients. Every public
 * method submits one Runnable to GroupSenderConcurrentExecutor and returns at once, so sending
 * happens off the caller's thread and failures inside are only logged at debug level. For a chat
 * message, recipients are either every online session (world channel) or the cached members of the
 * group. The sender is skipped, online members are sent the message in real time, offline members
 * of ordinary groups get an offline copy, and the message is then collected once. The notice
 * methods loop over member lists, skip the operator or excluded uid, and call the matching
 * MessageHelper send method.
 */
package com.renvovan.rainbowchat.im.impl;

import com.eva.framework.utils.LoggerFactory;
import com.renvovan.rainbowchat.cache.GroupsMembersCacheProvider;
import com.renvovan.rainbowchat.cache.dto.GroupMember4Cache;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.concurrent.GroupSenderConcurrentExecutor;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.util.ChatServerUtils;
import com.renvovan.rainbowchat.im.util.MessageHelper;
import com.renvovan.rainbowchat.im.util.UserMsgsCollectHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * 一个与群聊/世界频道消息有关的业务处理类，如群及世界频道的消息内容的转发也将在此类中处理。
 */
public class GroupChatLogicManager
{
    public static void processMT44_OF_GROUP$CHAT$MSG_A$TO$SERVER( final String dataContent, final UsersStatusManager liverUsersMgr)
    {
        // Parsing, recipient lookup and sending all run in this task, so the IM callback that
        // triggered it is not held up.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 解析收到的数据
                MsgBody4Group mb = MessageHelper.pareseGroupChatMsg_A$TO$SERVER_Message(dataContent);
                LoggerFactory.getLog().debug("[RBChat]【群聊/世界频道】《《《《《！收到了群发消息！》》》》》 ->" + mb);
                // If parsing yields null, the task ends without sending or collecting anything.
                if(mb != null)
                {
                    // The T field is used as the group id; it decides both the log tag and whether
                    // the recipients are all online users or the cached members of this group.
                    String gid = mb.getT();

                    /** 日志用的tag */
                    String TAG = GroupEntity.isWorldChat(gid) ? "世界频道" : "群聊("+gid+")" ;

                    //===================================================确定需要转发的接收人列表
                    // 群聊中的需要转发时接收人列表
                    Iterator membersToSend = null;
                    // 是世界频道
                    if (GroupEntity.isWorldChat(gid)) {
                        // 获得所有在线用户
                        ConcurrentHashMap<String, IoSession> onlineUserList = liverUsersMgr.getLiveUsers();
                        // 将在线用户作为此条消息的接受者
                        membersToSend = onlineUserList.keySet().iterator();
                    }
                    // 不是世界频道
                    else {
                        // If the cache lookup throws (a null result from get fails at keySet), the
                        // exception is logged and membersToSend stays null, which leads to the
                        // warning branch and no delivery.
                        try
                        {
                            // 基于群id得到该群的所有成员列表
                            membersToSend = GroupsMembersCacheProvider.getInstance().get(gid).keySet().iterator();
                        }
                        catch(Exception e)
                        {
                            // Logged at debug level only, so a failed member lookup is easy to
                            // miss in production logs.
                            LoggerFactory.getLog().debug("[RBChat]【"+TAG+"】" + e.getMessage(), e);
                        }
                    }
                    //===================================================确定需要转发的接收人列表 EOF

                    //===================================================【即时发送逻辑】开始
                    // 列表不为null,表示需要处理转发
                    if(membersToSend != null)
                    {
                        // 遍历这个群的所有人，以便将消息发到每个人
                        while(membersToSend.hasNext())
                        {
                            // For the world channel this walks the live online-session map, whose
                            // iterator is weakly consistent, so users connecting or leaving during
                            // the loop may or may not be reached.
                            String uid = (String)membersToSend.next();

                            // 自已发出来的消息，不需要再发给自已
                            if(uid.equals(mb.getF()))
                            {
                                // getF() is the sender's uid; the sender already has the message
                                // and is never sent a copy.
                                LoggerFactory.getLog().debug("[RBChat]【"+TAG+"】【无需发给自已END】在线用户"+uid+"就是消息发起人，不需要再由服务端转发该条BBS消息哦.");
                            }
                            //--------【转发逻辑】在线用户
                            else if(liverUsersMgr.isOnline(uid))// 在线用户处理逻辑
                            {
                                LoggerFactory.getLog().debug("[RBChat]【"+TAG+"】【在线发送中..】正在将消息转发给" + uid + "...");

                                // A failure for one member is logged and the loop continues, so
                                // one bad recipient does not stop delivery to the rest.
                                try
                                {
                                    // 尝试以在线（实时）方式将消息转发给对方
                                    boolean isSendSuccess = MessageHelper.sendGroupChatMsg_SERVER$TO$B_Message(uid, mb);

                                    // A false result only logs a warning; no offline copy is
                                    // stored for this member, because the offline path is taken
                                    // only when isOnline was false.
                                    if(isSendSuccess)
                                    {
                                        LoggerFactory.getLog().debug("[RBChat]【"+TAG+"】【在线发送OK】已成功将uid="
                                                + mb.getF() + "的消息实时发给成员：" + uid + ").");
                                    }
                                    else
                                    {
                                        LoggerFactory.getLog().warn("[RBChat]【"+TAG+"】【在线发送NO1】将uid=" + mb.getF()
                                                + "的消息实时发给成员：" + uid + "失败了！");
                                    }
                                }
                                catch(Exception e)
                                {
                                    LoggerFactory.getLog().warn("[RBChat]【"+TAG+"】【在线发送NO2】将uid="
                                            + mb.getF() + "的消息实时发给用户" + uid + "时出错了，原因是："
                                            + e.getMessage(), e);
                                }
                            }
                            //--------【转发逻辑】离线用户
                            else
                            {
                                // 世界频道消息不需要离线处理，普通群聊才需要
                                boolean needOfflineHandling = !GroupEntity.isWorldChat(gid);

                                // The flag logged here matches the condition checked just below:
                                // for offline users, world channel messages are dropped and
                                // ordinary group messages are stored.
                                LoggerFactory.getLog().debug("[RBChat]【"+TAG+"】uid="
                                        + mb.getF()+ "的群消息发送时，" + uid + "不在线，"
                                        + "马上考虑是否需要进行离线处理哦(需要？"+needOfflineHandling+")。。。。");

                                // The offline copy has the member as receiver and getF() as
                                // sender, with no fingerprint, and carries the Cy value and the
                                // group id T along with the raw content.
                                if(!GroupEntity.isWorldChat(gid))
                                {
                                    // 作为离线消息存储，待该用户上线后再获取
                                    ChatServerUtils.processOfflineTextMessage(uid, mb.getF(), dataContent, null, mb.getCy(), mb.getT());
                                }
                            }
                        }

                        // 异步收集本条群聊消息
                        UserMsgsCollectHelper.colectMsgAsync(MsgBody4Group.CHAT_TYPE_GROUP, dataContent);
                    }
                    else
                    {
                        // Reached only when the member lookup failed; the world channel always
                        // yields an iterator, even if no one is online.
                        LoggerFactory.getLog().warn("[RBChat]【"+TAG+"】uid=" + mb.getF() + "的群聊消息不需要发送，因为接收列表是null (membersToSend=null)！！");
                    }
                    //===================================================【即时发送逻辑】 EOF

                }
            }
        });
    }


    //===================================================【群管理、系统通知等消息通知实现】开始

    /**
     * 建群时的服务器端推送通知处理实现：为新加入的群成员（建群人除外）批量发出他们已加入新群的通知消息.
     * 建群时没有老群成员，因此不会发出老成员通知.
     *
     * @param invitedBeUid 建群人（邀请人）的uid
     * @param invitedBeNickName 建群人（邀请人）的昵称
     * @param newJoinedMemberList 此次加入本群的成员List
     * @param newGroupInfoReturn 新群信息
     * @see #batchNotification4InviteMembersAsync(String, String, String, ArrayList, Collection, GroupEntity)
     */
    public static void batchNotification4CreateGroupAsync(final String invitedBeUid
            , final String invitedBeNickName, final ArrayList<GroupMemberEntity> newJoinedMemberList, final GroupEntity newGroupInfoReturn)
    {
        // Delegates with a fixed log tag and a null old member list, so only the new-member
        // notices are sent.
        batchNotification4InviteMembersAsync("群聊CMD-建群通知",
                invitedBeUid, invitedBeNickName, newJoinedMemberList, null, newGroupInfoReturn);
    }

    /**
     * 批量邀请用户加入群聊时的服务器端推送通知处理实现.
     * <p>
     * 本方法的处理逻辑如下：<br>
     * <strong>1>为新加入的群成员（邀请人本人除外）批量发出他们已加入新群的通知消息;<br>
     * 2>为老群成员（邀请人本人除外）批量发出他们有新成员加入群聊的通知信息
     * </strong>;<br>
     * 消息均通过异步方式发送.
     * </p>
     *
     * @param logTAG 用于日志输出
     * @param invitedBeUid 邀请人的uid
     * @param invitedBeNickName 邀请人的昵称
     * @param newJoinedMemberList 此次被邀请加入本群的成员List
     * @param oldMemberList 老群成员列表，可为null
     * @param newGroupInfoReturn 群信息
     */
    public static void batchNotification4InviteMembersAsync(final String logTAG, final String invitedBeUid
            , final String invitedBeNickName, final ArrayList<GroupMemberEntity> newJoinedMemberList
            , final Collection<GroupMember4Cache> oldMemberList, final GroupEntity newGroupInfoReturn)
    {
        // Within the single task, new members are notified before old members; an exception stops
        // all remaining sends and is only logged.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Summary of the new members' names, built from the first member only; it is
                    // used in the notice to the old members.
                    String newFirstNickNames = null;

                    // 先向新加入此群的所有成员发出加群成功通知
                    if(newJoinedMemberList != null && newJoinedMemberList.size() > 0)
                    {
                        int size = newJoinedMemberList.size();

                        // Example: three new members, the first nicknamed Tom, give "Tom 等 3人"; a
                        // single member gives just "Tom".
                        newFirstNickNames = size > 1 ?
                                newJoinedMemberList.get(0).getNickname() + " 等 "+size+"人" : newJoinedMemberList.get(0).getNickname();

                        // The inviter may appear in this list, for example as the creator of a new
                        // group, and is skipped by the uid check below.
                        for(GroupMemberEntity gmei : newJoinedMemberList)
                        {
                            String newmemberUid = gmei.getUser_uid();

                            // 为除邀请人本人以外的所有新成员发出“你已进入新群聊”的群聊系统通知
                            if(!newmemberUid.equals(invitedBeUid)) {
                                MessageHelper.sendGroupSysCMD4MyselfBeInvited(newmemberUid, newmemberUid, invitedBeUid, invitedBeNickName, newGroupInfoReturn);
                            }
                        }
                    }
                    // 再向所有老成员发出“***加入了群聊”的通知
                    if(oldMemberList != null && oldMemberList.size() > 0)
                    {
                        // Example: inviter "Ann" and summary "Tom 等 3人" give the text "Ann"邀请"Tom
                        // 等 3人"加入了群聊, which is sent unchanged to every old member.
                        String noticeToAllOldMemberText = "\""+invitedBeNickName +"\"邀请\""+newFirstNickNames+"\"加入了群聊";

                        for(GroupMember4Cache gm : oldMemberList)
                        {
                            // 不用发给邀请人本人
                            if(!invitedBeUid.equals(gm.getUser_uid()))
                            {
                                // The group id and name come from newGroupInfoReturn, so it must
                                // be non-null whenever an old member list is passed.
                                MessageHelper.sendGroupSysCMD4CommonInfo(gm.getUser_uid(), noticeToAllOldMemberText, newGroupInfoReturn.getG_id(),newGroupInfoReturn.getG_name());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Members after the one whose send threw receive nothing; the error is visible
                    // only at debug level.
                    LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 向群成员批量发送通用的系统信息.
     *
     * @param logTAG 用于日志输出
     * @param systemInfo 要发送的系统消息内容
     * @param memberList 群成员列表，为null或空时不发送
     * @param excludeUid 要排除的用户uid，可以传null，如果不为null，则被排除的人不会收到本条系统提示信息
     */
    public static void batchNotification4CommonInfoAsync(final String logTAG, final String systemInfo,
                                                         final Collection<GroupMember4Cache> memberList, final String gid, final String gname, final String excludeUid)
    {
        // A null or empty list sends nothing; when excludeUid is non-null, the member whose uid
        // equals it exactly is skipped.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run(){
                try
                {
                    if(memberList != null && memberList.size() > 0) {
                        for(GroupMember4Cache gm : memberList) {
                            // With excludeUid null, every member in the list is sent the notice.
                            if(excludeUid != null) {
                                if(gm.getUser_uid().equals(excludeUid)) {
                                    continue ;
                                }
                            }
                            MessageHelper.sendGroupSysCMD4CommonInfo(gm.getUser_uid(), systemInfo, gid, gname);
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception ends the loop, so the remaining members are not notified.
                    LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 批量发出“群已被解散”的通知.
     *
     * @param logTAG 用于日志输出
     * @param memberList 原所在此群的成员列表
     * @param gid 被解散的群id
     * @param gname 该群群名
     * @param excludeUid 要排除的用户uid，可以传null，如果不为null，则被排除的人不会收到本条系统提示信息
     * @param dismissUserName 解散该群的人的名称
     */
    public static void batchNotification4GroupDismissedAsync(final String logTAG, final Collection<GroupMember4Cache> memberList
            , final String gid, final String gname, final String excludeUid, final String dismissUserName)
    {
        // Uses the same loop as the common-info method but sends the dismissal command, naming the
        // dismissing user, to each member except excludeUid.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run(){
                try
                {
                    if(memberList != null && memberList.size() > 0) {
                        for(GroupMember4Cache gm : memberList) {
                            if(excludeUid != null) {
                                if(gm.getUser_uid().equals(excludeUid)) {
                                    continue ;
                                }
                            }
                            MessageHelper.sendGroupSysCMD4Dismissed(gm.getUser_uid(), dismissUserName, gid, gname);
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception ends the loop, so the remaining members are not notified.
                    LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * 批量发出“成员被移出群聊”的通知.
     * <p>
     * 被移除的成员会收到“你被移出群聊”的通知（自已退群时除外），老群成员（操作人除外）会收到
     * “某人被移出群聊”的通知.
     * </p>
     *
     * @param logTAG             用于日志输出
     * @param removedOprUid      操作人uid
     * @param removedOprNickName 操作人昵称
     * @param beRemovedMemberList 被移除的成员列表
     * @param oldMemberList       需要通知的老群成员列表
     * @param gid 所在群的群id
     * @param gname 所在群的群名
     */
    public static void batchNotification4SomeoneBeRemovedAsync(final String logTAG, final String removedOprUid
        , final String removedOprNickName, final ArrayList<GroupMemberEntity> beRemovedMemberList
            , final Collection<GroupMember4Cache> oldMemberList, final String gid, final String gname)
    {
        // Removed members are handled before old members in the one task; one exception stops both
        // parts.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run(){
                try
                {
                    // Stays null when the removed list is null or empty, and is passed to the
                    // old-member notice as it is.
                    String removedPerson = null;
                    int size = beRemovedMemberList != null ? beRemovedMemberList.size() : 0;

                    // 只有一个被移除者且就是操作人本人时，表示是自已退群
                    boolean isSelfQuit = false;

                    // 被移除列表不为空
                    if(beRemovedMemberList != null && size > 0)
                    {
                        // Example: two removed members, the first nicknamed Tom, give "Tom 等 2人".
                        removedPerson = size > 1 ?
                                beRemovedMemberList.get(0).getNickname() + " 等 "+size+"人" : beRemovedMemberList.get(0).getNickname();

                        // A self-quit is detected only when exactly one member is removed and that
                        // member is the operator; removing the operator together with others is
                        // not treated as a quit.
                        if(size == 1 && beRemovedMemberList.get(0).getUser_uid().equals(removedOprUid))
                        {
                            isSelfQuit = true;
                        }

                        // In a self-quit, no one in this list is sent the removal notice, only a
                        // debug log is written; otherwise every listed member gets it, the
                        // operator included if present.
                        for(GroupMemberEntity gmei : beRemovedMemberList)
                        {
                            String removedMemberUid = gmei.getUser_uid();
                            // 向被移除的用户发出“你被移出群聊”的系统通知（自已退群时不需要）
                            if(isSelfQuit)
                            {
                                LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】用户"+removedOprNickName+"("+removedOprUid+")是自已退群的，本条通知不需要通知它自已了！");
                            }
                            else
                            {
                                MessageHelper.sendGroupSysCMD4YouBeRemoved(removedMemberUid, removedOprNickName, gid, gname);
                            }
                        }
                    }

                    // 向老成员发出“**被移出群聊”通知
                    if(oldMemberList != null && oldMemberList.size() > 0)
                    {
                        // The operator is skipped by uid, so in a self-quit the leaving user gets
                        // no notice from either loop.
                        for(GroupMember4Cache gm : oldMemberList)
                        {
                            // 不用发给操作人本人
                            if(!removedOprUid.equals(gm.getUser_uid()))
                            {
                                // isSelfQuit and removedPerson are both passed on, so the same
                                // call covers a member leaving and members being removed.
                                MessageHelper.sendGroupSysCMD4SomeoneRemoved(isSelfQuit, gm.getUser_uid(), removedOprNickName, removedPerson, gid, gname);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception ends the task, so members not yet reached get no notice.
                    LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】" + e.getMessage(), e);
                }
            }
        });
    }


    /**
     * 把“群名已改变“这条系统通知分发给群成员（修改人本人除外）.
     *
     * @param changedByUid 修改群名的人的uid
     * @param changedByNickName 修改群名的人的昵称
     * @param newGroupName 修改后新群名
     */
    public static void batchNotification4GroupNameChangedAsync(final String logTAG, final String changedByUid
            , final String changedByNickName, final String newGroupName, final Collection<GroupMember4Cache> memberList, final String gid)
    {
        // The changer is skipped only when changedByUid is non-null, and the changer's uid and
        // nickname are sent with every notice.
        GroupSenderConcurrentExecutor.getInstance().execute(new Runnable(){
            @Override
            public void run(){
                try
                {
                    if(memberList != null && memberList.size() > 0) {
                        for(GroupMember4Cache gm : memberList) {
                            if(changedByUid != null) {
                                if(gm.getUser_uid().equals(changedByUid)) {
                                    continue ;
                                }
                            }
                            MessageHelper.sendGroupSysCMD4GroupNameChanged(gm.getUser_uid(), changedByUid, changedByNickName, newGroupName, gid);
                        }
                    }

                }
                catch (Exception e)
                {
                    // Logged at debug level only; members after the failing one are not notified.
                    LoggerFactory.getLog().debug("[RBChat]【"+logTAG+"】" + e.getMessage(), e);
                }
            }
        });
    }


    //===================================================【群管理、系统通知等消息通知实现】结束 EOF

}

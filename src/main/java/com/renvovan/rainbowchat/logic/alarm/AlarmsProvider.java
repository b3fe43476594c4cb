/*
 * Keeps the session list in memory and in SQLite in step. Each session is keyed by its type plus
 * dataId, the peer uid or group id taken from its extra object; the table's primary key adds the
 * user uid. Incoming packets arrive through addIMMessageAlarm or addATempChatMsgAlarm and local
 * sends through addATempChatMsgAlarmForLocal. All of them end in addAlarm, which merges with an
 * existing session, saves the row and re-sorts through refresh. addAlarm loads the stored rows
 * first; removeAlarm, setAlwaysTop and setupReadOrUnread act on entries already in the list and so
 * rely on that load having happened.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 首页"消息"（会话）列表的数据：每个会话一行，存在本应用的SQLite（表alarms，按登录用户分开）中，
 * loadDatasOnce时读回内存。普通列表按置顶在前、时间新的在前排列；置顶列表是其中置顶的会话。
 * 列表变动后通知getAlarmsData()的观察者，所以各方法须在主线程调用。库只在每次读写时打开。
 */
public class AlarmsProvider
{
	private final static String TABLE = "alarms";

	/**
	 * Application context, used for the resource strings of the built-in sessions; the other
	 * methods use the context passed to them.
	 */
	private final Context context;
	private final SQLiteOpenHelper dbHelper;
	/** 当前登录用户的uid（会话按它分开存放） */
	private final String localUid;
	private final ArrayListObservable<AlarmMessageDto> alarmsData = new ArrayListObservable<AlarmMessageDto>();
	/**
	 * Rebuilt by refresh from the sorted main list and never notified on its own; observers learn
	 * of its changes through alarmsData.
	 */
	private final ArrayListObservable<AlarmMessageDto> alarmsSupperData = new ArrayListObservable<AlarmMessageDto>();
	/**
	 * Never reset; a new user gets a new AlarmsProvider instead.
	 */
	private boolean loaded = false;

	public AlarmsProvider(Context context, String localUid)
	{
		this.context = context.getApplicationContext();
		// An absent uid becomes an empty string, so the not-null local_uid column and the query's
		// selection arguments always get a value.
		this.localUid = localUid == null ? "" : localUid;
		this.dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), "rainbowchat_alarms.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// The primary key of user, type and data_id lets save overwrite a session's row
				// with CONFLICT_REPLACE instead of adding a second row.
				db.execSQL("create table " + TABLE + "(local_uid text not null, alarm_type integer not null, data_id text not null"
						+ ", title text, msg_content text, date integer, flag_num text, always_top integer, extra text"
						+ ", primary key(local_uid, alarm_type, data_id))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/** 普通会话列表（全部会话） */
	public ArrayListObservable<AlarmMessageDto> getAlarmsData()
	{
		return alarmsData;
	}

	/** 置顶会话列表 */
	public ArrayListObservable<AlarmMessageDto> getAlarmsSupperData()
	{
		return alarmsSupperData;
	}

	/** 从SQLite读回当前用户的会话（只读一次）；没有帮助（6）、问答（7）会话时加入（无时间，排在最后）. */
	public void loadDatasOnce()
	{
		if (loaded)
			return;
		loaded = true;
		try (Cursor c = dbHelper.getReadableDatabase().query(TABLE, new String[] { "alarm_type", "title", "msg_content", "date", "flag_num", "always_top", "extra" }
				, "local_uid=?", new String[] { localUid }, null, null, null))
		{
			while (c.moveToNext())
			{
				// extraFromText turns the extra column back into its typed object, so dataId
				// yields the same key after a reload as before saving.
				AlarmMessageDto dto = new AlarmMessageDto(c.getInt(0), c.getString(1), c.getString(2), c.getLong(3), c.getString(4)
						, extraFromText(c.getInt(0), c.getString(6)));
				dto.alwaysTop = c.getInt(5) == 1;
				alarmsData.getDataList().add(dto);
			}
		}
		finally
		{
			dbHelper.close();
		}
		// Added after the stored rows are read, so an already saved help or Q&A session is not
		// doubled; new ones get date 0, which sorts last and shows no time.
		addSystemDefineAlarm(6, context.getString(R.string.help_title), context.getString(R.string.main_alarms_help_msg));
		addSystemDefineAlarm(7, context.getString(R.string.main_alarms_qna_title), context.getString(R.string.main_alarms_qna_msg));
		refresh(true);
	}

	private void addSystemDefineAlarm(int messageType, String title, String msgContent)
	{
		for (AlarmMessageDto dto : alarmsData.getDataList())
		{
			if (dto.messageType == messageType)
				return;
		}
		// A null extra gives dataId "", so the row is stored under an empty data_id.
		AlarmMessageDto dto = new AlarmMessageDto(messageType, title, msgContent, 0, "0", null);
		alarmsData.getDataList().add(dto);
		save(dto);
	}

	/** 系统定义的会话（帮助6、问答7）不允许删除. */
	public static boolean isSystemDefineAlarm(int messageType)
	{
		return messageType == 6 || messageType == 7;
	}

	/**
	 * 加入一个会话并存入SQLite：同一对象（类型相同、对方uid或群id相同）已有会话时取而代之，
	 * 保留其置顶，未读数相加.
	 */
	public void addAlarm(Context context, AlarmMessageDto dto)
	{
		loadDatasOnce();
		ArrayList<AlarmMessageDto> list = alarmsData.getDataList();
		for (int i = 0; i < list.size(); i++)
		{
			AlarmMessageDto old = list.get(i);
			// A matching type and dataId identify the same session; the same uid under another
			// type is a separate session.
			if (old.messageType == dto.messageType && old.dataId().equals(dto.dataId()))
			{
				dto.alwaysTop = old.alwaysTop;
				// Unread counts add up: an old "2" plus a new "1" gives "3", while a local send
				// with "0" keeps "2".
				dto.flagNum = String.valueOf(CommonUtils.getIntValue(old.flagNum, 0) + CommonUtils.getIntValue(dto.flagNum, 0));
				// The old entry is dropped and the new one appended with its own title, content
				// and date; refresh then puts it back in order.
				list.remove(i);
				break;
			}
		}
		list.add(dto);
		save(dto);
		refresh(true);
	}

	/** 删除普通列表中第index个会话（连同SQLite中的）；notify为true时通知观察者. */
	public void removeAlarm(Context context, int index, boolean notify)
	{
		// index is a position in the main list as last sorted by refresh; an out-of-range index
		// throws before the database is touched.
		AlarmMessageDto dto = alarmsData.getDataList().remove(index);
		try
		{
			dbHelper.getWritableDatabase().delete(TABLE, "local_uid=? and alarm_type=? and data_id=?"
					, new String[] { localUid, String.valueOf(dto.messageType), dto.dataId() });
		}
		finally
		{
			dbHelper.close();
		}
		// With notify false the list is still re-sorted and the top list rebuilt, but observers
		// are not told.
		refresh(notify);
	}

	/** 置顶或取消置顶. */
	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmMessageDto dto)
	{
		// The dto is changed in place, so it must be the instance held in the list; save then
		// overwrites its row by key.
		dto.alwaysTop = alwaysTop;
		save(dto);
		refresh(true);
	}

	/** 设为已读（未读数清0）或未读（未读数为1）. */
	public void setupReadOrUnread(Context context, AlarmMessageDto dto, boolean read)
	{
		// Marking a session unread always sets exactly "1", whatever the count was before.
		dto.flagNum = read ? "0" : "1";
		save(dto);
		refresh(true);
	}

	/**
	 * 收到临时聊天消息后加入（或更新）与发送方的临时聊天会话（类型8）.
	 *
	 * @param flagNum 未读数：1为当前不在与发送方的聊天界面，0为正在
	 */
	public void addATempChatMsgAlarm(Context context, MsgBody4Guest msgBody4Guest, long timeStamp, int flagNum)
	{
		// The MsgBody4Guest becomes the extra object, so the session key is the sender uid in its
		// f.
		addAlarm(context, new AlarmMessageDto(8, msgBody4Guest.getNickName(), ChatDataHelper.getMessageForShow(msgBody4Guest.getTy(), msgBody4Guest.getM())
				, timeStamp, String.valueOf(flagNum), msgBody4Guest));
	}

	/**
	 * 收到IM消息后加入（或更新）会话，未读数加1：好友发来的聊天消息（from为发送方）为聊天（4）；服务端（from为null）
	 * 发来的加好友请求（7）为1，加好友被拒（12）为2，群聊消息及群通知（45～51）为群聊（9，标题为通知带来的或会话已有的群名，都没有时为群id）；
	 * 其它消息不加入.
	 */
	public void addIMMessageAlarm(Context context, int typeu, String dataContent, RosterElementEntity from)
	{
		// A known sender always passes. Without one, only types 7, 12 and 45 to 51 go on, so a
		// type 3 packet from the server, for example, is dropped.
		if (from == null && typeu != 7 && typeu != 12 && (typeu < 45 || typeu > 51))
			return;
		JSONObject body = JSON.parseObject(dataContent);
		long now = ToolKits.getTimeStamp();
		// A known sender always makes a chat session, type 4, keyed by the sender uid whatever
		// typeu is; the shown text comes from the body's ty and m.
		if (from != null)
			addAlarm(context, new AlarmMessageDto(4, from.getNickname(), ChatDataHelper.getMessageForShow(body.getIntValue("ty"), body.getString("m")), now, "1", from));
		else if (typeu == 7)
			addAlarm(context, new AlarmMessageDto(1, context.getString(R.string.verification_reminders_title)
					, MessageFormat.format(context.getString(R.string.main_alarms_friend_request_msg), body.getString("nickname")), now, "1", null));
		else if (typeu == 12)
		{
			// The whole body is read as the rejecting user's profile, which becomes the extra
			// object and therefore the session key.
			RosterElementEntity rejecter = body.toJavaObject(RosterElementEntity.class);
			addAlarm(context, new AlarmMessageDto(2, rejecter.getNickname(), context.getString(R.string.main_alarms_friend_reject_msg), now, "1", rejecter));
		}
		else
		{
			// Each packet type carries the group id under its own key. Type 46 uses the group
			// entity's g_id and g_name, 51 the rename notice's gid and nnewGroupName, and the rest
			// the chat body's t with no name.
			String gid = typeu == 46 ? body.getString("g_id") : typeu == 51 ? body.getString("gid") : body.getString("t");
			String gname = typeu == 46 ? body.getString("g_name") : typeu == 51 ? body.getString("nnewGroupName") : null;
			// Loaded here because the group name is looked up in the list before addAlarm would
			// load it.
			loadDatasOnce();
			for (AlarmMessageDto old : alarmsData.getDataList())
			{
				// Used only when the packet brought no name. For example, a type 45 packet for
				// group "g1" takes the title of an existing "g1" session, and with no such session
				// the title becomes "g1".
				if (gname == null && old.messageType == 9 && old.dataId().equals(gid))
					gname = old.title;
			}
			// Only a group chat message is formatted by message type; type 51 shows the notice
			// text and the other notices show their raw m.
			String msg = typeu == 45 ? ChatDataHelper.getMessageForShow(body.getIntValue("ty"), body.getString("m"))
					: typeu == 51 ? body.getString("notificationContent") : body.getString("m");
			addAlarm(context, new AlarmMessageDto(9, gname != null ? gname : gid, msg, now, "1", gid));
		}
	}

	/** 本地发出临时聊天消息后加入（或更新）与对方（uid、昵称nickName）的临时聊天会话（类型8，无未读）. */
	public static void addATempChatMsgAlarmForLocal(Context context, int msgType, String uid, String nickName, String msg)
	{
		MsgBody4Guest peer = new MsgBody4Guest();
		// The peer uid goes into f, where a received temporary message carries its sender, so
		// local and incoming messages with one peer merge into one session.
		peer.setF(uid);
		peer.setNickName(nickName);
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAlarm(context
				, new AlarmMessageDto(8, nickName, ChatDataHelper.getMessageForShow(msgType, msg), ToolKits.getTimeStamp(), "0", peer));
	}

	private void save(AlarmMessageDto dto)
	{
		ContentValues v = new ContentValues();
		v.put("local_uid", localUid);
		v.put("alarm_type", dto.messageType);
		v.put("data_id", dto.dataId());
		v.put("title", dto.title);
		v.put("msg_content", dto.msgContent);
		v.put("date", dto.date);
		v.put("flag_num", dto.flagNum);
		v.put("always_top", dto.alwaysTop ? 1 : 0);
		// Strings such as a group id are stored as they are and objects as fastjson text;
		// extraFromText reverses this by session type.
		v.put("extra", dto.extraObj == null || dto.extraObj instanceof String ? (String) dto.extraObj : JSON.toJSONString(dto.extraObj));
		try
		{
			dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally
		{
			dbHelper.close();
		}
	}

	/** 重排普通列表（置顶在前，新的在前）、重建置顶列表；notify为true时通知观察者. */
	private void refresh(boolean notify)
	{
		ArrayList<AlarmMessageDto> list = alarmsData.getDataList();
		Collections.sort(list, new Comparator<AlarmMessageDto>()
		{
			@Override
			public int compare(AlarmMessageDto a, AlarmMessageDto b)
			{
				// Pinned sessions come first, then newer before older by date: a pinned session
				// dated 100 precedes an unpinned one dated 500, and between two with equal
				// pinning, 500 precedes 100.
				return a.alwaysTop != b.alwaysTop ? (a.alwaysTop ? -1 : 1) : Long.compare(b.date, a.date);
			}
		});
		// Rebuilt from the sorted list, so pinned sessions keep the same order in both lists.
		alarmsSupperData.getDataList().clear();
		for (AlarmMessageDto dto : list)
		{
			if (dto.alwaysTop)
				alarmsSupperData.getDataList().add(dto);
		}
		if (notify)
			alarmsData.notifyObservers(null);
	}

	private static Object extraFromText(int messageType, String text)
	{
		// Types 2 and 4 hold a profile and type 8 a temporary chat body; every other type keeps
		// the text, which for a group session is its id.
		if (text == null)
			return null;
		if (messageType == 2 || messageType == 4)
			return JSON.parseObject(text, RosterElementEntity.class);
		if (messageType == 8)
			return JSON.parseObject(text, MsgBody4Guest.class);
		return text;
	}

	/**
	 * 一个会话：类型（1好友请求、2加好友被拒、4聊天、6帮助、7问答、8临时聊天、9群聊）、标题、最后一条消息、时间、
	 * 未读数、是否置顶，及按类型而定的一个附加对象：对方的RosterElementEntity（2、4）、MsgBody4Guest（8）或群id（9）.
	 */
	public static class AlarmMessageDto
	{
		private final int messageType;
		private final String title;
		private final String msgContent;
		private final long date;
		/**
		 * Only flagNum and alwaysTop change after construction, both through the provider's
		 * methods.
		 */
		private String flagNum;
		private boolean alwaysTop = false;
		private final Object extraObj;

		public AlarmMessageDto(int messageType, String title, String msgContent, long date, String flagNum, Object extraObj)
		{
			this.messageType = messageType;
			this.title = title;
			this.msgContent = msgContent;
			this.date = date;
			this.flagNum = flagNum;
			this.extraObj = extraObj;
		}

		/** 会话对象的id：对方uid或群id（一类只有一个会话的为""） */
		private String dataId()
		{
			// For example, a type 4 session whose profile has uid "u1" gives "u1", a type 9
			// session with extra "g1" gives "g1", and a null extra gives "".
			if (extraObj instanceof RosterElementEntity)
				return ((RosterElementEntity) extraObj).getUser_uid();
			if (extraObj instanceof MsgBody4Guest)
				return ((MsgBody4Guest) extraObj).getF();
			return extraObj instanceof String ? (String) extraObj : "";
		}

		public int getMessageType()
		{
			return messageType;
		}

		public String getTitle()
		{
			return title;
		}

		public String getMsgContent()
		{
			return msgContent;
		}

		/** 今天的显示时:分，今年的显示月-日，更早的显示年-月-日；无时间（帮助、问答）的为"" */
		public String getDateHuman()
		{
			if (date <= 0)
				return "";
			Calendar now = Calendar.getInstance(), d = Calendar.getInstance();
			d.setTimeInMillis(date);
			// Days are compared only when the years match, so DAY_OF_YEAR is never compared across
			// years. Today shows HH:mm, another day this year MM-dd, and an earlier year
			// yyyy-MM-dd.
			String pattern = now.get(Calendar.YEAR) != d.get(Calendar.YEAR) ? "yyyy-MM-dd"
					: now.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd";
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date));
		}

		public String getFlagNum()
		{
			return flagNum;
		}

		public boolean isAlwaysTop()
		{
			return alwaysTop;
		}

		public Object getExtraObj()
		{
			return extraObj;
		}

		/** 聊天消息（4）的对方 */
		public RosterElementEntity getExtraObj_for_reviceMessage()
		{
			return extraObj instanceof RosterElementEntity ? (RosterElementEntity) extraObj : null;
		}

		/** 加好友被拒（2）的对方：与getExtraObj_for_reviceMessage是同一个附加对象 */
		public RosterElementEntity getExtraObj_for_addFriendBeReject()
		{
			return getExtraObj_for_reviceMessage();
		}

		public MsgBody4Guest getExtraObj_for_tempChatMessage()
		{
			return extraObj instanceof MsgBody4Guest ? (MsgBody4Guest) extraObj : null;
		}

		/** 群聊消息（9）的群id */
		public String getExtraObj_for_groupChatMessage()
		{
			// The type check is needed because extraFromText leaves the extra of every type other
			// than 2, 4 and 8 as a string.
			return messageType == 9 && extraObj instanceof String ? (String) extraObj : null;
		}
	}
}

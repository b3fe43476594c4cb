/*
 * Shows the home message list as two list views: one is backed by the alarms provider's super data
 * list, and the other by its ordinary alarm list. A single Observer is registered on the ordinary
 * alarm data, and it repaints both adapters. initViews wires the screen in a fixed order: first
 * the list views and adapters, then one load of provider data, the network hint bar, the
 * long-press float menu and a receiver that clears cached group avatars. A tap routes by message
 * type to the matching screen. A long press saves the row index, which the float menu's action
 * later uses to read the row back from the provider.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.LaguageHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * IM消息列表界面。
 *
 */
public class AlarmsActivity extends DataLoadableActivity{
	private final static String TAG = AlarmsActivity.class.getSimpleName();

	/** 数据绑定listView及其适配器 */
	private ListView listView;
	/**
	 * Adapter for the ordinary rows. Its notifyDataSetChanged override also sets the visibility of
	 * the empty hint and of both list views.
	 */
	private AlarmsListAdapter listAdapter;

	/**
	 * Second list, fed by the provider's super data list. Its rows always show the pin icon and
	 * never an unread badge, and no long-press or tap listener is attached to it.
	 */
	private ListView listView_supper;
	private AlarmsListAdapter listAdapter_supper;

	/** 长按listView弹出的浮动菜单时的“删除”，单击后删除此消息记录 */
	private final int CONTEXT_MENU_ID_DELETE$ALARMS = 1;
	/** 长按listView弹出的浮动菜单时的“置顶”，单击后此消息记录被置顶 */
	private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS = 2;
	/** 长按listView弹出的浮动菜单时的“取消置顶”，单击后此消息记录被取消置顶 */
	private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS = 3;
	/** 长按listView弹出的浮动菜单时的“设为已读”，单击后此消息记录被标记为已读 */
	private final int CONTEXT_MENU_ID_SETUP$HAS$READ = 4;
	/** 长按listView弹出的浮动菜单时的“设为未读”，单击后此消息记录被标记为未读 */
	private final int CONTEXT_MENU_ID_SETUP$UN$READ = 5;

	/** 记录用户选中context menu时的当前listView的行索引position */
	private int current_position_index = -1;
	/**
	 * Raw screen position of the latest ACTION_DOWN, written in dispatchTouchEvent. The long-press
	 * float menu opens at this point. The same Point object is updated in place on each touch.
	 */
	private Point floatMenuShowPoint = new Point();

	/** 数据变动观察者对象：当被观察者（此Activity中即为List数据）有变动时，此对象的update就会被回调 */
	private Observer listDatasObserver = null;

	/**
	 * Logged-in user's info, fetched again from the IM client manager on each chat tap just before
	 * the private-chat permission check.
	 */
	private RosterElementEntity localUserInfo;

	/** 用以当没有消息的时候显示的提示View */
	private LinearLayout llNoAlarms = null;
	/**
	 * Created in _initOtherUI and refreshed by the network status observer, which checks it for
	 * null before use.
	 */
	private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;

	@Override
	protected void initViews() {
		// Assigned before setContentView and before any getCustomeTitleBar call below, since those
		// calls work on the title bar this id names.
		customeTitleBarResId = R.id.main_alarms_list_titleBar;
		
		setContentView(R.layout.main_alarms_list_view);
		
	    setTitle(R.string.portal_activity_news);
		
		// The back button is hidden and the right button shows only its background drawable with
		// its text cleared. Its click opens friend search, wired in initListeners.
		getCustomeTitleBar().getLeftBackButton().setVisibility(View.GONE);
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		getCustomeTitleBar().getRightGeneralButton().setText("");
		getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_alarms_head_right_btn);
		
		llNoAlarms = (LinearLayout)this.findViewById(R.id.main_alarms_list_noAlarmsLL);

		// Order matters here. _initListView creates listView and both adapters, and
		// _initContexMenu, the list observer and the broadcast receiver all dereference those.
		// llNoAlarms must already be found, because the adapters' notifyDataSetChanged touches it.
		_initListView();
		_initExtraDatas();
		_initOtherUI();
		
		_initContexMenu();
		
		_initBroadCastReciever();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back on this screen logs the user out through LoginActivity instead of just finishing
		// the activity.
		LoginActivity.doLogout(this, true, null);
	}
	
	private void _initListView() {

		// Attached only to the ordinary alarm data and removed again in onDestroy, so the provider
		// stops holding this activity once it closes.
		listDatasObserver = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// The super adapter is notified first and the ordinary adapter second. Both run
				// the same visibility override, so the ordinary adapter's row count decides the
				// final state of the empty hint and listView.
				listAdapter_supper.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
			}
		};
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData().addObserver(listDatasObserver);

		//***************************************** [开始] 构造超级管理员的置顶
		listView_supper = (ListView) this.findViewById(R.id.main_alarms_supper);

		// The two-argument constructor sets up its own inflater, item layout and data list. With
		// is_supper true, createListData returns the provider's super list.
		listAdapter_supper = new AlarmsListAdapter(this, true);
		listView_supper.setAdapter(listAdapter_supper);

		// Runs the visibility override once. listView is still null at this point, which is why
		// that override checks it for null.
		listAdapter_supper.notifyDataSetChanged();
		//***************************************** [结束] 构造超级管理员的置顶

		// 普通消息列表
		listView = (ListView) this.findViewById(R.id.main_alarms_list_listView);

		// The one-argument constructor passes the item layout to the base class. is_supper stays
		// false, so createListData selects the ordinary alarm list.
		listAdapter = new AlarmsListAdapter(this);
		listView.setAdapter(listAdapter);

		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The wrapper's constructor finds the hint bar, attaches its click listener and sets its
	 * visibility right away. The observer below then refreshes it on each network status change.
	 * It is handed over through a setter rather than added, and onDestroy sets that slot back to
	 * null.
	 */
	private void _initOtherUI()
	{
	    /*(1) 初始化底部“无网络查看提示”UI包围封包对象及相关代码 */
		netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(this);
	    
		/**
		 * 当观察者（本实例中为网络状态）有变动时此回调就会被执行.
		 */
		Observer networkStatusObserver = new Observer(){
			@Override
			public void update(Observable o, Object obj)
			{
				if(netConnectionFaildHintWrapper != null)
				{
					netConnectionFaildHintWrapper.refreshUI();
				}
			}
		};
		MyApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver(networkStatusObserver);
	}
	

	/**
	 * Only the ordinary list gets a long-press handler. Each press builds a fresh FloatMenu for
	 * that row and shows it at the point recorded by dispatchTouchEvent.
	 */
	private void _initContexMenu() {

		// 长按列表项时弹出浮动菜单
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 防空指针判断
				if(listAdapter.checkIndexValid(position))
				{
					// Saved for fireContextMenuItemSelected, which looks the row up again by this
					// index when a menu item is chosen.
					current_position_index = position;
					listAdapter.setSelectedListViewIndex(position);

					final AlarmsProvider.AlarmMessageDto dto = listAdapter.getListData().get(current_position_index);

					final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
					// Chat-type rows get a pin toggle and a read toggle before Delete. All other
					// rows get only Delete.
					addContextMenuItems(menuItemList, dto);

					FloatMenu menu = new FloatMenu(AlarmsActivity.this);
					menu.items(menuItemList);
					menu.setOnItemClickListener(new FloatMenu.OnItemClickListener (){
						@Override
						public void onClick(View view, int index)
						{
							// The float menu reports a position. It maps back into the list built
							// above, and the item's action id picks the branch in
							// fireContextMenuItemSelected.
							MenuItem mi = menuItemList.get(index);
							if(mi != null)
								fireContextMenuItemSelected(mi);
						}
					});
					menu.show(floatMenuShowPoint);
				}
				// 本Activity中onItemLongClick总是返回true
				return true;
			}
		});
	}

	/**
	 * A tap stores the row as the selected index and reads it back through getItem. A null item is
	 * ignored. Unknown message types only show a toast.
	 */
	@Override
	protected void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listAdapter.setSelectedListViewIndex(position);

				AlarmsProvider.AlarmMessageDto item = (AlarmsProvider.AlarmMessageDto) listAdapter.getItem(listAdapter.getSelectedListViewIndex());
				if (item == null) {
					return;
				}

				if (item.getMessageType() == 1) { // 加好友请求
					// 跳转到好友验证（VerificationRemindersActivity.java）界面
					startActivity(IntentFactory.createVerificationRemindersActivityIntent(AlarmsActivity.this));
				}
				else if(item.getMessageType() == 8) //临时聊天消息（游客）
				{
					final MsgBody4Guest extraObj_for_tempChatMessage = item.getExtraObj_for_tempChatMessage();
					if (extraObj_for_tempChatMessage != null) {

						// The uid from getF is used as the peer for both the permission check and
						// the chat that opens.
						String peerUid = extraObj_for_tempChatMessage.getF();

				  	    localUserInfo = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getLocalUserInfo();
				  	    RosterElementEntity peer = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getUserInfoById(peerUid);
				  	    
				  	    // 本人ex15为"1"或对方用户等级为1时才允许私聊
				  	    if(localUserInfo.getEx15().equalsIgnoreCase("1") || peer.getUser_level() == 1){

					// Roster members open the normal chat. Everyone else opens a temp chat
					// labelled with the guest message's nickname.
					if (MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(peerUid)) {
						// 好友
						startActivity(IntentFactory.createChatIntent(AlarmsActivity.this, peerUid));
					} else {
						// 临时聊天
						startActivity(IntentFactory.createTempChatIntent(AlarmsActivity.this, peerUid, extraObj_for_tempChatMessage.getNickName()));
					}
				  	    }else{
				  		  WidgetUtils.showToast(AlarmsActivity.this, "您无权限私聊！", WidgetUtils.ToastType.INFO);
				  		  return;
				  	    }
				    }
					} else if (item.getMessageType() == 4) { // 聊天消息
					// 好友聊天信息
					final RosterElementEntity extraObj_for_reviceMessage = item.getExtraObj_for_reviceMessage();
					if (extraObj_for_reviceMessage != null) {
						Log.d(TAG, "1对1消息权限: "+extraObj_for_reviceMessage.getEx15()+","+extraObj_for_reviceMessage.getUser_level());
						localUserInfo = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getLocalUserInfo();
						// The peer is looked up again by uid, and that result is used for the
						// level check. The entity attached to the message is only logged above.
						RosterElementEntity peer = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getUserInfoById(extraObj_for_reviceMessage.getUser_uid());

						// 本人ex15为"1"或对方用户等级为1时才允许私聊
						if(localUserInfo.getEx15().equalsIgnoreCase("1") || peer.getUser_level() == 1){

							// Same routing as the guest branch: friends get a normal chat, others
							// a temp chat using the entity's nickname.
							if (MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(extraObj_for_reviceMessage.getUser_uid())) {
								// 好友
								startActivity(IntentFactory.createChatIntent(AlarmsActivity.this, extraObj_for_reviceMessage.getUser_uid(  )));
							} else {
								// 临时聊天
								startActivity(IntentFactory.createTempChatIntent(AlarmsActivity.this, extraObj_for_reviceMessage.getUser_uid(),  extraObj_for_reviceMessage.getNickname()));
							}
						}else{
							WidgetUtils.showToast(AlarmsActivity.this, "您无权限私聊！", WidgetUtils.ToastType.INFO);
							return;
						}
					}
				}else if (item.getMessageType() == 2) { // 加好友被拒
					// 好友资料信息
					final RosterElementEntity extraObj_for_addFriendBeReject = item.getExtraObj_for_addFriendBeReject();
					// Nothing opens when the row carries no rejecting user's entity.
					if (extraObj_for_addFriendBeReject != null) {
						// 显示该人资料信息
						startActivity(IntentFactory.createFriendInfoIntent(AlarmsActivity.this, extraObj_for_addFriendBeReject));
					}
				} else if (item.getMessageType() == 9) { // 群聊消息
					// The row title doubles as the group name. Both it and the group id must be
					// non-null, otherwise the tap does nothing.
					String gid = item.getExtraObj_for_groupChatMessage();
					String gname = item.getTitle();

					Log.i(TAG, "从首页点击进入群聊：gid="+gid+", gname="+gname);

					if(gid != null && gname != null)
					{
						startActivity(IntentFactory.createGroupChatIntent(AlarmsActivity.this, gid, gname));
					}
				} else if(item.getMessageType() == 6) // 帮助类消息
				{
					startActivity(IntentFactory.createHelpActivityIntent(AlarmsActivity.this, 0, true));
				}else if(item.getMessageType() == 7) // 问答类消息
				{
					// Simplified Chinese locales get the Chinese Q&A URL, and every other locale
					// gets the English one.
					startActivity(IntentFactory.createCommonWebActivityIntent(AlarmsActivity.this
							, LaguageHelper.isChinese_SimplifiedChinese() ? MyApplication.RBCHAT_QNA_CN_URL : MyApplication.RBCHAT_QNA_EN_URL));
				} else {
					WidgetUtils.showToast(AlarmsActivity.this, "Temporarily do not have this function.");
				}
			}
		});



		// 新增“+”按钮的点击事件监听
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmsActivity.this.startActivity(
						IntentFactory.createFindFriendIntent(AlarmsActivity.this));
			}
		});
	}

	/**
	 * Nothing is fetched through the base class's loader, because the rows come from the alarms
	 * provider. So this yields null and refreshToView has nothing to draw.
	 */
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView) {
	}

	/**
	 * 加载一次消息列表数据.
	 */
	protected void _initExtraDatas() {

		// Triggers the provider's one-time load. New rows reach the screen through the list
		// observer registered in _initListView, not through queryData.
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().loadDatasOnce();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only the ordinary adapter is refreshed on resume. Its override also resets the empty
		// hint and list visibility.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 不显示选项菜单.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	/**
	 * Undoes each registration made during initViews before super.onDestroy: the network observer
	 * slot is cleared, the list observer removed (guarded against a null list or observer), and
	 * the group-avatar receiver unregistered.
	 */
	@Override
	protected void onDestroy()
	{
		// 解绑当前Activity对网络状态的监听（以确保可以析构掉不再占内存的Activity对象）
		MyApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver(null);

		ArrayListObservable<AlarmsProvider.AlarmMessageDto> alarmsData = MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData();
		if(alarmsData != null && listDatasObserver != null)
			alarmsData.removeObserver(listDatasObserver);

		BroadcastToolKits.resetGroupAvatarCache_UNREGISTER(this, resetGroupAvatarCacheBR);

		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN updates the point, so the menu opens where the finger first touched.
		// Every event is passed on unchanged.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			floatMenuShowPoint.x = (int) ev.getRawX();
			floatMenuShowPoint.y = (int) ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}

	// context menu //
	protected void addContextMenuItems(ArrayList<MenuItem> menuItemList, AlarmsProvider.AlarmMessageDto dto) {
		// A null list is ignored. dto must not be null, since its message type is read without a
		// check.
		if (menuItemList == null) {
			return;
		}
		// 群聊、聊天、临时聊天消息
		if (dto.getMessageType() == 9 ||
				dto.getMessageType() == 4 ||
				dto.getMessageType() == 8) {
			// The pin item offers the opposite of the row's current state.
			if (dto.isAlwaysTop()) {
				menuItemList.add(new MenuItem().setItem("取消置顶").setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS));
			} else {
				menuItemList.add(new MenuItem().setItem("置顶聊天").setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS));
			}
			// flagNum is parsed with 0 as the fallback value. For example, "3" offers
			// mark-as-read, while "0" offers mark-as-unread.
			if (CommonUtils.getIntValue(dto.getFlagNum(), 0) > 0){
				menuItemList.add(new MenuItem().setItem("设为已读").setItemActionId(CONTEXT_MENU_ID_SETUP$HAS$READ));
			}else{
				menuItemList.add(new MenuItem().setItem("设为未读").setItemActionId(CONTEXT_MENU_ID_SETUP$UN$READ));
			}
		}
		// Delete is offered on every row, including system-defined ones, which
		// fireContextMenuItemSelected refuses with a toast.
		menuItemList.add(new MenuItem().setItem($$(R.string.general_delete)).setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS));
	}

	protected void fireContextMenuItemSelected(MenuItem mi) {
		AlarmsProvider dataOpenProvider = MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider();
		// Reads from the provider's ordinary list at the index saved on long press. That list must
		// still hold the same row at that index when the menu item is tapped.
		AlarmsProvider.AlarmMessageDto dto = dataOpenProvider.getAlarmsData().getDataList().get(current_position_index);

		switch (mi.getItemActionId()) {
			case CONTEXT_MENU_ID_DELETE$ALARMS:
				// 系统定义的消息不允许删除
				if (dto != null && AlarmsProvider.isSystemDefineAlarm(dto.getMessageType()))
				{
					WidgetUtils.showToast(this, getString(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
					return;
				}
				// Removal goes by the saved index, not by dto. Unlike the other branches, no
				// adapter refresh is called here.
				dataOpenProvider.removeAlarm(this, this.current_position_index, true);
				break;
			case CONTEXT_MENU_ID_ALWAYSTOP$ALARMS:
				// Pin and read changes are handed to the provider along with the dto. Only the
				// ordinary adapter is then repainted.
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setAlwaysTop(this, true, dto);
				listAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS:
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setAlwaysTop(this, false, dto);
				listAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU_ID_SETUP$HAS$READ:
			{
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setupReadOrUnread(this, dto, true);
				listAdapter.notifyDataSetChanged();
			}
				break;
			case CONTEXT_MENU_ID_SETUP$UN$READ:
			{
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setupReadOrUnread(this, dto, false);
				listAdapter.notifyDataSetChanged();
			}
				break;
			default:
				break;
		}
	}

	//  把底部“网络断开”提示UI部分用到的资源提成包围类以方便重用：1、外部只需要用到此类的构造器，即new XXX()即可；2、外部将不再关心功能的流程等内部事务。
	private static class NetConnectionFaildHintWrapper {

		/**
		 * The activity whose view tree holds the hint bar. The constructor runs initViews,
		 * initListeners and refreshUI in that order, because the last two use the layoutOfNetFaild
		 * found by the first.
		 */
		private Activity parentActivity = null;
		private ViewGroup layoutOfNetFaild = null;

		public NetConnectionFaildHintWrapper(Activity context) {
			this.parentActivity = context;

			initViews();
			initListeners();

			refreshUI();
		}

		private void initViews() {
			layoutOfNetFaild = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_list_netFaildRL);
		}

		private void initListeners() {
			layoutOfNetFaild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the bar opens the system settings screen.
					parentActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
		}

		public void refreshUI() {
			// Visibility follows the IM SDK's connection state at the moment of the call. The
			// observer's arguments are not consulted.
			if (!ClientCoreSDK.getInstance().isConnectedToServer()) {
				layoutOfNetFaild.setVisibility(View.VISIBLE);
			} else {
				layoutOfNetFaild.setVisibility(View.GONE);
			}
		}

	}

	//  把BBS聊天内容消息提醒用到的资源提成包围类以方便重用：1、外部只需要用到此类的构造器，即new XXX()即可；2、外部将不再关心功能的流程等内部事务。
	private static class BBSAlarmUIWrapper {

		private Activity parentActivity = null;
		private ViewGroup layoutOfBBSAlarm = null;
		/** 通知界面布局 */
		private ViewGroup layoutOfMessage = null;
		/** 无通知界面布局 */
		private ViewGroup layoutOfClickHint = null;
		private ImageView viewMessageAlarmHeadIcon = null;
		private TextView viewMessageAlarmDate = null;
		private TextView viewMessageAlarmFlagNum = null;
		private TextView viewMessageAlarmTitle = null;
		private TextView viewMessageAlarmMsg = null;
		private ImageView viewSilence = null;
		/** 用于异步加载消息提醒中的头像 */
		protected AsyncBitmapLoader asyncLoader = null;

		public BBSAlarmUIWrapper(Activity context) {
			this.parentActivity = context;
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context), 1024);
			initViews();
			initListeners();
		}

		private void onParentResume() {
			this.refreshSilenceUI();
		}

		private void initViews() {
		}

		private void initListeners() {
		}

		private void refreshSilenceUI() {
		}

		private void setMessageAlarmVisible(boolean visible) {
			if (visible) {
				// 显示类型为消息
				this.layoutOfMessage.setVisibility(View.VISIBLE);
				this.layoutOfClickHint.setVisibility(View.GONE);
			} else {
				// 显示类型为点击提示
				this.layoutOfMessage.setVisibility(View.GONE);
				this.layoutOfClickHint.setVisibility(View.VISIBLE);
			}
		}

		public void refreshData(AlarmsProvider.AlarmMessageDto dto) {
			// 有消息才做UI刷新，不然就不处理了
			if (dto != null) {
				this.viewMessageAlarmDate.setText(dto.getDateHuman());
				this.viewMessageAlarmFlagNum.setText(dto.getFlagNum());
				this.viewMessageAlarmTitle.setText(dto.getTitle());
				this.viewMessageAlarmMsg.setText(dto.getMsgContent());

				// 没有新消息就不显示更新个数圈圈
				this.viewMessageAlarmFlagNum.setVisibility(CommonUtils.getIntValue(dto.getFlagNum()) <= 0 ? View.GONE : View.VISIBLE);

				Bitmap headIcon = asyncLoader.loadBitmap(viewMessageAlarmHeadIcon
						, AvatarHelper.getUserAvatarDownloadURL(this.parentActivity, (String) dto.getExtraObj())
						, null
						, new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(ToolKits.toRound(parentActivity, bitmap));
					}
				}, 100, 100);
				headIcon = ToolKits.toRound(this.parentActivity, headIcon);
				if (headIcon == null) {
					viewMessageAlarmHeadIcon.setImageResource(R.drawable.bbs_chatting_layout_avatar_defaulthed_img);
				} else {
					viewMessageAlarmHeadIcon.setImageBitmap(headIcon);
				}

				setMessageAlarmVisible(true);
			} else
				setMessageAlarmVisible(false);
		}

	}


	/**
	 * 重置群头像缓存的广播接收器
	 */
	private BroadcastReceiver resetGroupAvatarCacheBR = null;
	protected void _initBroadCastReciever()
	{
		/** 广播的接收处理处 */
		resetGroupAvatarCacheBR = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The group id arrives in the "gid" extra and is passed straight to
				// clearGroupAvatarCache. The receiver is registered here and unregistered in
				// onDestroy.
				String gid = intent.getStringExtra("gid");

				Log.i(TAG, "【首页\"消息\"-收到重置群组"+gid+"头像缓存的广播！】");
				// Only the ordinary adapter's loader is cleared. The super adapter keeps its own
				// loader and cache.
				listAdapter.clearGroupAvatarCache(gid);
			}};

		// 注册广播
		BroadcastToolKits.resetGroupAvatarCache_REGISTER(this, resetGroupAvatarCacheBR);
	}


	/**
	 * One class serves both lists. is_supper picks the backing list in createListData, and in
	 * getView it decides whether rows show the pin icon or the unread badge.
	 */
	private class AlarmsListAdapter extends AListAdapter2<AlarmsProvider.AlarmMessageDto>
	{
		protected int selectedListViewIndex = -1;
		/** 专用于异步加载头像，本对象被所有的item对象共用 */
		private AsyncBitmapLoader asyncLoader = null;

		/**
		 * Boxed Boolean. Every check tests for null before comparing, so null behaves like false.
		 */
		private Boolean is_supper = false;

		public AlarmsListAdapter(Activity context)
		{
			super(context, R.layout.main_alarms_list_item2);
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
		}

		/**
		 * The base class gets is_supper, and the remaining fields are set by hand. createListData
		 * runs only after is_supper is assigned, because it reads that flag.
		 */
		public AlarmsListAdapter(Activity context, Boolean is_supper) {
			super(context, is_supper);
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
			this.itemResId = R.layout.main_alarms_list_item2;
			this.is_supper = is_supper;

			this.listData = createListData();

			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
		}

		@Override
		protected ArrayList<AlarmsProvider.AlarmMessageDto> createListData() {
			// 置顶
			if (is_supper != null && is_supper == true){
				// The super list comes from getAlarmsSupperData, a separate observable from the
				// ordinary alarm data the list observer watches.
				return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsSupperData().getDataList();
			}
			// 普通
			return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList();
		}

		/**
		 * Builds one row in this order: texts, then badge and pin, then an icon chosen by message
		 * type, then an optional avatar. For types 2, 4, 8 and 9 an async load may replace the
		 * type icon. The loader's immediate result, when non-null, is shown at once; otherwise the
		 * callback sets the image later and repaints the list.
		 */
		@Override
		public View getView(int position, View currentView, ViewGroup parent)
		{
			// 该变量决定是否以默认图片显示资源来显示
			boolean useDefaultImage = true;
			// 头像所属用户的uid
			String uid = null;
			// 头像标识
			String avatarFileName = null;
			// 头像加载后的回调（方法），可传参自定义加工处理之
			Observer avatarLoadedObs = null;

			//① 获得并复用层次结构中的各控件引用对象
			boolean reuse = currentView == null;

			AlarmsProvider.AlarmMessageDto mi = listData.get(position); // 拿到当前要显示的bean对象

			// reuse is true only when no recycled view came in, and only then is a new row
			// inflated. Every field below is set on each call because a recycled row keeps its
			// previous state.
			if(reuse)
				currentView = layoutInflater.inflate(itemResId, null);

			//② 取出并加工化数据和相关元素的引用
			TextView oneLineTitleView = currentView.findViewById(R.id.main_alarms_list_item_titleView);
			TextView oneLineSubTitleView = currentView.findViewById(R.id.main_alarms_list_item_msgView);
			TextView dateView = currentView.findViewById(R.id.main_alarms_list_item_dateView);
			TextView flagNum = currentView.findViewById(R.id.main_alarms_list_item_flagNumView);
			ImageView listViewItemIcon = currentView.findViewById(R.id.main_alarms_list_item_iconView);
			ImageView silence = currentView.findViewById(R.id.main_alarms_list_item_silentIconView);
			ImageView alwayTop = currentView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);

			oneLineTitleView.setText(mi.getTitle());
			oneLineSubTitleView.setText(mi.getMsgContent());
			dateView.setText(mi.getDateHuman());


			// Super rows never show the unread badge and always show the pin icon.
			if (is_supper != null && is_supper == true){
				// 置顶
				flagNum.setVisibility(View.GONE);
				alwayTop.setVisibility(View.VISIBLE);
			}else{
				// flagNum goes through Integer.parseInt, so a non-empty value must hold digits.
				// For example, "5" shows the badge with 5, while "" or "0" hides it.
				if (mi.getFlagNum() != null && mi.getFlagNum().length() > 0 && Integer.parseInt(mi.getFlagNum()) > 0){
					flagNum.setVisibility(View.VISIBLE);
					flagNum.setText(mi.getFlagNum());
				}else{
					flagNum.setVisibility(View.GONE);
				}
				// 设置置顶显示
				alwayTop.setVisibility(mi.isAlwaysTop() ? View.VISIBLE : View.GONE);
			}
			// 免打扰图标只有群聊消息才可能显示（复用的行也要先隐藏）
			silence.setVisibility(View.GONE);

			// 加好友被拒消息或聊天消息
			if(mi.getMessageType() == 2 || mi.getMessageType() == 4)
			{
				if(mi.getMessageType() == 2)
				{
					listViewItemIcon.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
				}
				else if(mi.getMessageType() == 4)
				{
					listViewItemIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);
				}

				// An avatar is loaded only when the peer entity has a non-blank avatar file name.
				// Otherwise the type icon set just above stays.
				RosterElementEntity peer = mi.getExtraObj_for_reviceMessage();
				if(peer != null)
				{
					avatarFileName = peer.getUserAvatarFileName();
					// fn为空，则说明头像在服务端没有被更改过
					if(!CommonUtils.isStringEmpty(avatarFileName, true))
					{
						uid = peer.getUser_uid();
						useDefaultImage = false;
					}
				}
			}
			// 临时聊天消息（游客）
			else if(mi.getMessageType() == 8)
			{
				listViewItemIcon.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);

				final MsgBody4Guest msgBody4Guest = mi.getExtraObj_for_tempChatMessage();
				if(msgBody4Guest != null)
				{
					// Guest rows always attempt an avatar load once the message body exists, even
					// when its file name is null.
					uid = msgBody4Guest.getF();
					avatarFileName = msgBody4Guest.getUserAvatarFileName();

					//a)构建头像加载后的回调对象
					avatarLoadedObs = new Observer(){
						@Override
						public void update(Observable observable, Object data)
						{
							String fileName = (String) data;
							if(fileName != null)
								msgBody4Guest.setUserAvatarFileName(fileName);
						}};

					useDefaultImage = false;
				}
			}
			// 群聊消息
			else if(mi.getMessageType() == 9)
			{
				String gid = mi.getExtraObj_for_groupChatMessage();
				listViewItemIcon.setImageResource(R.drawable.groupchat_groups_icon_default);

				if(gid != null)
				{
					// 显示免打扰图标
					if(PreferencesToolkits.isGroupMsgToneOpen(context, gid))
						silence.setVisibility(View.GONE);
					else
						silence.setVisibility(View.VISIBLE);

					// Group avatars use this adapter's loader with the group's URL. A later
					// arrival sets the image and repaints the whole adapter, which also reruns the
					// visibility override.
					Bitmap groupAvatarBitmp = asyncLoader.loadBitmap(listViewItemIcon, GroupsActivity.getGroupAvatarDownloadURL(context, gid), null, new AsyncBitmapLoader.ImageCallBack()
					{
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap)
						{
							imageView.setImageBitmap(bitmap);
							AlarmsListAdapter.this.notifyDataSetChanged();
						}
					}, null, 100, 100, true);
					if(groupAvatarBitmp != null)
						listViewItemIcon.setImageBitmap(groupAvatarBitmp);
				}
			}
			// 加好友请求
			else if(mi.getMessageType() == 1)
				listViewItemIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			// 帮助类消息
			else if(mi.getMessageType() == 6)
				listViewItemIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			// 问答类消息
			else if(mi.getMessageType() == 7)
				listViewItemIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			else
				listViewItemIcon.setImageResource(R.drawable.main_alarms_system_message_icon);


			// 用户头像加载代码块
			{
				// Runs only when a branch above cleared useDefaultImage and found a uid.
				// avatarLoadedObs is non-null only for guest rows.
				if(!useDefaultImage && uid != null)
				{
					Bitmap headIcon = asyncLoader.loadBitmap(listViewItemIcon, AvatarHelper.getUserAvatarDownloadURL(context, uid), avatarFileName, new AsyncBitmapLoader.ImageCallBack()
					{
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap)
						{
							imageView.setImageBitmap(bitmap);
							AlarmsListAdapter.this.notifyDataSetChanged();
						}
					}, avatarLoadedObs, 100, 100, false);

					if(headIcon != null)
						listViewItemIcon.setImageBitmap(headIcon);
				}
			}

			return currentView;
		}

		public int getSelectedListViewIndex() {
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex) {
			this.selectedListViewIndex = selectedListViewIndex;
		}

		/**
		 * Runs for both adapters. With zero rows the empty hint shows and the ordinary list hides;
		 * the super list stays visible in both branches. Example: if the super list has 1 row and
		 * the ordinary list 0, the super call hides the hint, then the ordinary call shows it
		 * again and hides listView.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (this.getCount() <= 0){
				llNoAlarms.setVisibility(View.VISIBLE);
				if (listView_supper != null){
					listView_supper.setVisibility(View.VISIBLE);
				}
				if (listView != null){
					listView.setVisibility(View.GONE);
				}
			}else {
				llNoAlarms.setVisibility(View.GONE);
				if (listView_supper != null){
					listView_supper.setVisibility(View.VISIBLE);
				}
				if (listView != null){
					listView.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Builds the same URL that getView passes to the loader for group avatars, so the cache
		 * entry cleared here is the one getView filled.
		 */
		public void clearGroupAvatarCache(String gid) {
			String url = GroupsActivity.getGroupAvatarDownloadURL(context, gid);
			asyncLoader.clearCache(url);
		}
	}
}

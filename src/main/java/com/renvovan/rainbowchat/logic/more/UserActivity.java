/*
 * Shows the signed-in user's profile and lets them edit the nickname, gender, phone, password,
 * what's-up text and caption through dialogs, then submits each change to the server. initViews
 * reads the local user record into userInfo, and refreshDatas copies it into the labels. Each
 * dialog's save button validates its input and starts a DataAsyncTask whose first parameter is an
 * IS_CHANGE_* action code. On success the task writes the new values back into userInfo and calls
 * refreshDatas again, so the screen and the shared record stay in step. Photo and voice counts
 * come from a background query and from the results of the viewer screens this activity starts.
 */
package com.renvovan.rainbowchat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

/**
 * Profile editing screen; the loading framework of the base class is switched off and all server
 * calls go through the inner DataAsyncTask.
 */
@SuppressWarnings("serial")
public class UserActivity extends DataLoadableActivity {
	private final static String TAG = UserActivity.class.getSimpleName();

	
	/**
	 * Used as request codes for startActivityForResult, not as result codes; onActivityResult
	 * routes on these two values.
	 */
	public static final int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
	public static final int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;

	
	/**
	 * Action codes passed as params[0] to DataAsyncTask; they pick both the server call in
	 * doInBackground and the local update in onPostExecuteImpl.
	 */
	private final static int IS_CHANGE_BASE_INFO = 0;

	private final static int IS_CHANGE_PASSWORD = 1;

	private final static int IS_CHANGE_WHATSUP = 2;
	
	private final static int IS_CHANGE_OTHERCAPTION = 3;
	
	/**
	 * Phone change carries nickname, gender, uid and phone, five parameters in all, unlike the
	 * four of IS_CHANGE_BASE_INFO.
	 */
	private final static int IS_CHANGE_BASE_INFO_Phone = 4;

	private TextView nameTextView;
	private TextView uidTextView;
	private TextView emailTextView;
	private TextView sexTextView;
	private Button changePswBtn;
	private Button nickNameBtn;
	/**
	 * Despite the names, the uid and email labels are filled with the mail address and the phone
	 * number in refreshDatas.
	 */
	private Button sexBtn;
	private Button whatsupBtn;
	private Button othercaptionBtn;
	private Button profilePhotoBtn;
	private Button profileVoiceBtn;
	
	private TextView viewPhotosCount;
	private TextView viewPVoiceCount;

	private ImageView viewAvatar = null;
	
	private TextView whatsupTextView;
	private TextView othercaptionTextView;
	private Button changePhone;
	
	/**
	 * The shared local user record, not a copy made here, so the setters in onPostExecuteImpl
	 * change what the rest of the app sees; null if no user is loaded.
	 */
	private RosterElementEntity userInfo;
	
	/**
	 * Receives every activity result whose request code is not one of the two upload codes.
	 */
	private ProfileAvatarChangeWrapper profilePhotoWrapper = null;

	@Override
	protected void initViews() {
		customeTitleBarResId = R.id.user_info_title_bar;

		setContentView(R.layout.user_info);

		nameTextView = (TextView) findViewById(R.id.user_info_name_text);
		uidTextView = (TextView) findViewById(R.id.user_info_uid_text);
		emailTextView = (TextView) findViewById(R.id.user_info_email_text);
		sexTextView = (TextView) findViewById(R.id.user_info_sex_text);
		changePswBtn = (Button) findViewById(R.id.user_info_update_psw_btn);
		whatsupTextView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		othercaptionTextView=(TextView) findViewById(R.id.user_info_update_othercaption_text);
		viewPhotosCount = (TextView)findViewById(R.id.user_info_photos_count);
		viewPVoiceCount = (TextView)findViewById(R.id.user_info_voices_count);
		viewAvatar = (ImageView) findViewById(R.id.main_more_settings_avatarView);
		changePhone=(Button) findViewById(R.id.user_info_phoneBtn);
		
		nickNameBtn = (Button) findViewById(R.id.user_info_nick_nameBtn);
		sexBtn = (Button) findViewById(R.id.user_info_sexBtn);
		whatsupBtn = (Button) findViewById(R.id.user_info_what_s_up_btn);
		othercaptionBtn = (Button) findViewById(R.id.user_info_other_captionBtn);			
		profilePhotoBtn = (Button) findViewById(R.id.user_info_photosBtn);
		profileVoiceBtn = (Button) findViewById(R.id.user_info_profilevoicesBtn);

		setTitle(R.string.user_info_title);
		// Turned off because queryData and refreshToView below do no work; the screen is filled
		// from the local user record instead.
		setLoadDataOnCreate(false);
		
		// Must be read before refreshDatas, which leaves every label untouched when userInfo is
		// null.
		userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		refreshDatas();

		// Created before any result can arrive, since onActivityResult forwards other request
		// codes to it without a null check.
		profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.user_info_MainLL));
		
		// Runs after refreshDatas, so a cached avatar, if one is shown, replaces the default
		// drawable set there.
		loadAvatar();
	}

	@Override
	protected void initListeners() {
		viewAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the record afresh on each click rather than using the userInfo field.
				RosterElementEntity logonedUser = MyApplication.getInstance(UserActivity.this).getIMClientManager().getLocalUserInfo();
				if(logonedUser != null)
					AvatarHelper.showAvatarImage(UserActivity.this, logonedUser.getUser_uid(), null);
			}
		});
		
		changePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = UserActivity.this.getLayoutInflater();
				// Reuses the nickname dialog layout, which is why the hint is replaced on the next
				// lines.
				final View layout = factory.inflate(R.layout.user_info_update_user_nickname, (LinearLayout) findViewById(R.id.user_info_update_user_nickname_LL));

				final EditText phoneView = (EditText) layout.findViewById(R.id.user_info_update_user_nicknameView);
				phoneView.setHint(new SpannableString("请输入您的手机号码！"));
				phoneView.setText(userInfo == null ? "" : userInfo.getUser_phone());
				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_phone)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// The empty check uses the raw text, while the format check and
								// the comparison below use the trimmed text.
								if (CommonUtils.isStringEmpty(phoneView.getText().toString()))
								{
									Toast.makeText(UserActivity.this, "手机号码不能为空！", Toast.LENGTH_LONG).show();
								}else
								{
									if(isPhone(phoneView.getText().toString().trim()))
									{
										// An unchanged number sends nothing and shows no toast;
										// the dialog just closes.
										if(!phoneView.getText().toString().trim().equals(userInfo.getUser_phone()))
										{
											// Nickname and gender are resent unchanged because the
											// server call for a phone change also takes the base
											// profile fields.
											new DataAsyncTask().execute(IS_CHANGE_BASE_INFO_Phone, userInfo.getNickname(), userInfo.getUser_sex(),
													userInfo.getUser_uid(), phoneView.getText().toString().trim());
										}
										
									}else
									{
										Toast.makeText(UserActivity.this, "请输入正确的手机号码！", Toast.LENGTH_LONG).show();
									}
								}
							}
						})
						
						.setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});
		
		nickNameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = UserActivity.this.getLayoutInflater();
				final View layout = factory.inflate(R.layout.user_info_update_user_nickname, (LinearLayout) findViewById(R.id.user_info_update_user_nickname_LL));

				final EditText nicknameView = (EditText) layout.findViewById(R.id.user_info_update_user_nicknameView);
				
				nicknameView.setText(userInfo == null ? "" : userInfo.getNickname());
				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_update_nick_name_title)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// Blank input only shows a toast; the dialog still closes, so the
								// user must open it again.
								if (CommonUtils.isStringEmpty(nicknameView.getText().toString()))
								{
									
									Toast.makeText(UserActivity.this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG)
											.show();
								}else
								{
									// The comparison trims the input, but the untrimmed text is
									// what gets sent and later stored in userInfo.
									if(!userInfo.getNickname().equals(nicknameView.getText().toString().trim()))
									{
										new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, nicknameView.getText().toString(), userInfo.getUser_sex(),
												userInfo.getUser_uid());
									}
								}
							}
						})
						
						.setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});

		// Unlike nickname and phone, this dialog has no empty check, so an empty what's-up text
		// can be submitted.
		whatsupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = UserActivity.this.getLayoutInflater();
				final View layout = factory.inflate(R.layout.user_info_update_whatsup, (LinearLayout) findViewById(R.id.user_info_update_what_s_up_LL));

				final EditText whatsupView = (EditText) layout.findViewById(R.id.user_info_update_whatsupView);
				whatsupView.setText(userInfo == null ? "" : userInfo.getWhatsUp());
				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_what_s_up)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Sent when the trimmed input differs from the stored what's-up text (or none is stored).
								if (!whatsupView.getText().toString().trim().equals(userInfo.getWhatsUp())) {
									new DataAsyncTask().execute(IS_CHANGE_WHATSUP, whatsupView.getText().toString(),
											userInfo.getUser_uid());
								}
							}
						})
						
						.setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});

		othercaptionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = UserActivity.this.getLayoutInflater();
				final View layout = factory.inflate(R.layout.user_info_update_othercaption, (LinearLayout) findViewById(R.id.user_info_update_othercaption_LL));

				final EditText othercaptionView = (EditText) layout.findViewById(R.id.user_info_update_othercaptionView);
				// Prefilled from the user description, which is the field this dialog updates.
				othercaptionView.setText(userInfo == null ? "" : userInfo.getUserDesc());
				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_other_caption)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Sent when the trimmed input differs from the stored caption (or none is stored).
								if (!othercaptionView.getText().toString().trim().equals(userInfo.getUserDesc())) {
									new DataAsyncTask().execute(IS_CHANGE_OTHERCAPTION, othercaptionView.getText().toString(),
											userInfo.getUser_uid());
								}
							}
						})
						
						.setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});

		sexBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View layout = UserActivity.this.getLayoutInflater().inflate(
						R.layout.user_info_update_gender, (RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));

				final RadioButton maleBtn = (RadioButton) layout.findViewById(R.id.user_info_update_gender_male);
				final RadioButton femaleBtn = (RadioButton) layout.findViewById(R.id.user_info_update_gender_female);

				// With no user loaded, or a user who is not male, the female option starts
				// checked.
				if (userInfo != null && userInfo.isMan()) {
					maleBtn.setChecked(true);
				} else {
					femaleBtn.setChecked(true);
				}

				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_update_gender_title)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The request is skipped only when the stored gender is male and
								// male stays checked; every other case submits, including female
								// left as female. The gender goes out as "1" for male and "0"
								// otherwise.
								if(!userInfo.isMan() || !maleBtn.isChecked()) {
									new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, userInfo.getNickname(), maleBtn.isChecked() ? "1" : "0",
											userInfo.getUser_uid());
								}
							}
						})
						
						.setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});

		changePswBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = UserActivity.this.getLayoutInflater();
				final View layout = factory.inflate(R.layout.user_info_update_user_psw, (LinearLayout) findViewById(R.id.user_info_update_user_psw_LL));
				final EditText oldPswTextView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_old_psw);
				final EditText newPswTextView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_new_psw);
				final EditText reNewPswTextView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

				// Fields are cleared each time because a new layout is inflated per click.
				oldPswTextView.setText("");
				newPswTextView.setText("");
				reNewPswTextView.setText("");
				
				new AlertDialog.Builder(UserActivity.this)
						.setTitle($$(R.string.user_info_update_psw_title)).setView(layout)
						
						.setPositiveButton($$(R.string.general_save), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// On failure the dialog is kept open so the error marks set by
								// checkPasswordValide stay visible for correction.
								if (checkPasswordValide(oldPswTextView, newPswTextView, reNewPswTextView)) {
									String newPsw = String.valueOf(newPswTextView.getText());
									String oldPsw = String.valueOf(oldPswTextView.getText());

									new DataAsyncTask().execute(IS_CHANGE_PASSWORD, oldPsw, newPsw, userInfo.getUser_uid());
									// Sets the flag back to true so the normal dismiss after this
									// click closes the dialog.
									allowCloseDialog(dialog, true);
								} else {
									allowCloseDialog(dialog, false);
								}
							}

						})
						
						.setNegativeButton($$(R.string.general_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Needed because a failed save earlier may have left the flag
								// false, which would stop cancel from closing the dialog.
								allowCloseDialog(dialog, true);
							}
						}).show();
			}
		});
		
		this.profilePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo != null) {
					// The request code chosen here decides which count label onActivityResult
					// updates when the viewer returns.
					Intent i = IntentFactory.createPhotosViewActivityIntent(UserActivity.this, userInfo.getUser_uid(), true);
					UserActivity.this.startActivityForResult(i, RESULT_CODE_FOR_UPLOAD_PHOTOS);
				}
			}
		});
		
		this.profileVoiceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo != null) {
					Intent i = IntentFactory.createPVoiceViewActivityIntent(UserActivity.this, userInfo.getUser_uid(), true);
					UserActivity.this.startActivityForResult(i, RESULT_CODE_FOR_UPLOAD_PVOICES);
				}
			}
		});

		super.initListeners();
	}
	
	/**
	 * Returns false at once for any length other than 11, e.g. a 10-digit "1380000000", before
	 * compiling the pattern. Otherwise the whole string must match a fixed three-digit prefix from
	 * the allowed set followed by exactly eight digits.
	 */
	public boolean isPhone(String tel) {
		if(tel.length()!=11)
			return false;
		String telRegex = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$";

		return Pattern.compile(telRegex).matcher(tel).matches();
	}

	/**
	 * Copies userInfo into the labels; called once from initViews and again after every successful
	 * edit.
	 */
	private void refreshDatas() {
		Log.e(TAG, "----> u="+userInfo);
		
		if (userInfo != null) {
			Log.e(TAG, "----> u is not null");
			nameTextView.setText(userInfo.getNickname());
			uidTextView.setText(userInfo.getUser_mail());
			emailTextView.setText(userInfo.getUser_phone());
			sexTextView.setText(userInfo.isMan() ? $$(R.string.user_info_sex_male) : $$(R.string.user_info_sex_female));
			
			// Blank or whitespace-only values show the prompt text in place of the value.
			if (!CommonUtils.isStringEmpty(userInfo.getWhatsUp(), true)) {
				whatsupTextView.setText(userInfo.getWhatsUp());
			} else {
				whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
			}
			if (!CommonUtils.isStringEmpty(userInfo.getUserDesc(), true)) {
				othercaptionTextView.setText(userInfo.getUserDesc());
			} else {
				othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));
			}
			
			Log.e(TAG, "----> u.getUserAvatarFileName="+userInfo.getUserAvatarFileName()+", isNull?"+(userInfo.getUserAvatarFileName() == null));
			// The default head drawable is set only when there is no avatar file name; otherwise
			// the image view is left for loadAvatar to fill.
			if(CommonUtils.isStringEmpty(userInfo.getUserAvatarFileName())) {
				Log.e(TAG, "----> u.isMan?"+userInfo.isMan());
				if(userInfo.isMan())
					viewAvatar.setImageResource(R.drawable.head_man_online);
				else
					viewAvatar.setImageResource(R.drawable.head_woman_online);
			}
			
			// Every refresh also restarts the background count query.
			loadPhotosAndVoicesCount();
		}
	}

	/**
	 * Loads the cached avatar at 120 by 120 into the same image view that viewAvatar refers to.
	 */
	private void loadAvatar() {
		if(userInfo != null) {
			new ShowUserAvatar(this, userInfo.getUser_uid(), (ImageView)this.findViewById(R.id.main_more_settings_avatarView)
					, false, 120, 120).showCahedAvatar();
		}
	}
	
	/**
	 * Only a positive count is written, so a count of zero leaves whatever text the label already
	 * had. Reads userInfo without a null check, so it relies on refreshDatas having checked it
	 * first.
	 */
	private void loadPhotosAndVoicesCount() {
		
		(new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, userInfo.getUser_uid()) {

			@Override
			protected void onPostExecute_findPhotoCount(int count) {
				if(count > 0) {
					viewPhotosCount.setText(String.valueOf(count));
				}
			}

			@Override
			protected void onPostExecute_findPVoiceCount(int count) {
				if(count > 0) {
					viewPVoiceCount.setText(String.valueOf(count));
				}
			}
			
		}).execute();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS || requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES) {
			if (resultCode == Activity.RESULT_OK) {
				// Runs only for RESULT_OK; a null result intent in that case would throw here.
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					// Bundle.getInt returns 0 if the key is missing, so the label would then show
					// "0".
					int currentCount = bundle.getInt("__current_count_");
					if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS) {
						viewPhotosCount.setText(String.valueOf(currentCount));
					}
					else if(requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES) {
						viewPVoiceCount.setText(String.valueOf(currentCount));
					}
				}
			}
		}
		else {
			this.profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
		}
	}

	
	@Override
	public void finish() {
		// Every way of leaving the screen reports RESULT_OK to the caller, whether or not anything
		// was changed.
		this.setResult(Activity.RESULT_OK);
		super.finish();
	}
	
	// Sets the dialog's private "mShowing" flag so a button click can keep the dialog open
	private void allowCloseDialog(DialogInterface dialog, boolean allowed) {
		try {
			// Looks the field up on the direct superclass of the dialog's runtime class; if it is
			// not there, the exception is only logged and the dialog closes as usual.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, allowed);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, so only one error case is
	 * flagged at a time. Mismatch is tested before length: new "abc12" with repeat "abc12" passes
	 * the match and then fails length, 5 < 6. Passwords are not trimmed.
	 */
	private boolean checkPasswordValide(TextView oldPswTextView, TextView newPswTextView, TextView reNewPswTextView) {
		String oldPsw = String.valueOf(oldPswTextView.getText());
		String newPsw = String.valueOf(newPswTextView.getText());
		String repeatPsw = String.valueOf(reNewPswTextView.getText());
		if (CommonUtils.isStringEmpty(oldPsw)) {
			oldPswTextView.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		} else if (CommonUtils.isStringEmpty(newPsw)) {
			newPswTextView.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		} else if (CommonUtils.isStringEmpty(repeatPsw)) {
			reNewPswTextView.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		} else if (!newPsw.equals(repeatPsw)) {
			newPswTextView.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			reNewPswTextView.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		} else if (newPsw.length() < 6) {
			newPswTextView.setError($$(R.string.user_info_update_user_psw_length));
			return false;
		} else if (oldPsw.equals(newPsw)) {
			newPswTextView.setError($$(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}

		return true;
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object result) {
	}

	/**
	 * Submits one profile change off the UI thread; the parameter layout is fixed per action code,
	 * e.g. phone change is [4, nickname, sex, uid, phone].
	 */
	protected class DataAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
		/**
		 * Saved in doInBackground so onPostExecuteImpl can tell which change ran and read back the
		 * values it sent.
		 */
		private int sysActionConst = 0;
		private Object[] params = null;

		public DataAsyncTask() {
			super(UserActivity.this, UserActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			this.params = params;
			sysActionConst = (Integer) params[0];
			if (sysActionConst == IS_CHANGE_PASSWORD) {
				return HttpRestHelper.submitUserPasswordModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
			} else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				// Parameters here are nickname, gender code and uid, in the order the nickname and
				// gender dialogs pass them.
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
			} else if (sysActionConst == IS_CHANGE_BASE_INFO_Phone) {
				// Same server call as the base-info branch with the trimmed phone number added as
				// a fourth argument.
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String) params[1], (String) params[2], (String) params[3], (String) params[4]);
			} else if (sysActionConst == IS_CHANGE_WHATSUP) {
				return HttpRestHelper.submitUserWhatsUpModifiyToServer((String) params[1], (String) params[2]);
			} else if (sysActionConst == IS_CHANGE_OTHERCAPTION) {
				return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String) params[1], (String) params[2]);
			}
			

			else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				DataFromServer dataFromServer = new DataFromServer();
				dataFromServer.setSuccess(false);
				return dataFromServer;
			}
			// An action code outside these branches returns null.
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result) {
			// The server result is handled as a string; "1" alone counts as success.
			String userResult = (String) result;
			// This special result shows its own toast first, and since it is not "1" the failure
			// toast at the end follows it.
			if(userResult.equalsIgnoreCase("-1x1"))
			{
				Toast.makeText(UserActivity.this, "手机号码已绑定！", Toast.LENGTH_LONG).show();
			}
			
			boolean isSuccess = "1".equals(userResult); 
			int msgResId = isSuccess ? R.string.user_info_update_success : R.string.general_error;

			if (sysActionConst == IS_CHANGE_PASSWORD) {
				// For a password change the result "2" picks a separate message; any other
				// non-success keeps the general error text.
				if ("2".equals(userResult)) {
					msgResId = R.string.user_info_update_user_psw_old_psw_false;
				}
			} else if (sysActionConst == IS_CHANGE_BASE_INFO) {
				if (isSuccess) {
					// The local record changes only after the server reports success, then
					// refreshDatas redraws the labels and requeries counts.
					userInfo.setNickname((String) params[1]);
					userInfo.setUser_sex((String) params[2]);
					refreshDatas();
				} else {
					msgResId = R.string.user_info_update_failure;
				}
			} else if (sysActionConst == IS_CHANGE_BASE_INFO_Phone) {
				if (isSuccess) {
					userInfo.setNickname((String) params[1]);
					userInfo.setUser_sex((String) params[2]);
					// params[3] is the uid and is skipped; the phone sits at index 4.
					userInfo.setUser_phone((String) params[4]);
					refreshDatas();
				} else {
					msgResId = R.string.user_info_update_failure;
				}
			} else if (sysActionConst == IS_CHANGE_WHATSUP) {
				// A failed what's-up or caption update keeps the general error message, not the
				// update-failure one used for base info.
				if (isSuccess) {
					userInfo.setWhatsUp((String) params[1]);
					refreshDatas();
				}
			} else if (sysActionConst == IS_CHANGE_OTHERCAPTION) {
				if (isSuccess) {
					userInfo.setUserDesc((String) params[1]);
					refreshDatas();
				}
			}
			
			
			
			// Exactly one result toast is shown for every completed task, after any local update.
			Toast.makeText(UserActivity.this, msgResId, Toast.LENGTH_LONG).show();
		}
	}
}

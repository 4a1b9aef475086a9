/*
 * Shows a dial pad and a call log, and places calls through a number that a server hands out.
 * Digit buttons play a DTMF tone and build dialedNumber. The dial button or a tap on a log row
 * asks for phone permission, then bindPhone posts both numbers. On success, startCall dials the
 * returned middleNumber, saves it as a contact when allowed, and puts the target at the top of a
 * log kept as JSON in preferences. When the call activity returns with request code 101,
 * cancelBinding posts the same pair with middleNumber.
 */
package com.tortelix.dicall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.adapter.CallLogAdapter;
import com.tortelix.dicall.application.AppConstants;
import com.tortelix.dicall.bean.CallLogInfo;
import com.tortelix.dicall.util.ContactsHelper;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.Permissions;
import com.tortelix.dicall.util.RequestSigner;
import com.tortelix.dicall.util.UiUtils;
import com.hjq.toast.ToastUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DialActivity extends BaseActivity
{
	/**
	 * Guards toneGenerator, which is created in onCreate, used by playDtmfTone and released in
	 * onDestroy, so a tone is not started while the generator is being released.
	 */
	private Object toneLock = new Object();
	/**
	 * Set in onCreate and returned by getInstance; null until the first onCreate, afterwards the
	 * most recently created instance until it is destroyed.
	 */
	private static DialActivity instance;
	private boolean keyToneEnabled; // 键盘音效提示
	/**
	 * Static, so it holds the value read by the latest onCreate; it is false when reading the
	 * setting or building the generator threw.
	 */
	private static boolean dtmfToneSupported;// 系统是否开启拨号按键音

	private EditText numberInput;
	/**
	 * Digits typed on the pad, with separating spaces; it drives the field text, while the dial
	 * button reads the field text back.
	 */
	private String dialedNumber = "";
	private ToneGenerator toneGenerator;
	private ListView callLogList;
	private LinearLayout emptyView;
	private CallLogAdapter callLogAdapter;
	private List<CallLogInfo> callLogs;
	private TextView hintView;
	/**
	 * Number the user wants to reach, set from the field or a log row before bindPhone; bindPhone,
	 * startCall and cancelBinding all read it.
	 */
	private String targetNumber;
	/**
	 * Number returned by the last bind response; startCall dials it and cancelBinding sends it
	 * back. It stays empty until a response carries it.
	 */
	private String middleNumber = "";
	/**
	 * Row chosen by the last long press; the delete dialog removes this row.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		setContentView(R.layout.a_dial);
		instance = this;
		findById();
		onClickListener();
		// loadCallLog must follow findById, which creates the adapter and emptyView that
		// loadCallLog fills.
		loadCallLog();

		// Up to API 10 the field gets no input type, so no keyboard appears. Later versions hide
		// the keyboard and turn off show-on-focus by reflection, so digits come only from the
		// on-screen pad.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{ // 系统版本小于等于10时，隐藏系统软键盘
			numberInput.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			try
			{
				Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(true);
				// 禁用软键盘，即使长按也不会弹出软键盘
				method.invoke(numberInput, false);
			}
			catch (Exception e)
			{
				// A failed reflective call is only printed; onCreate carries on with tone setup.
				e.printStackTrace();
			}
		}

		// 初始化DTMF音效
		try
		{
			// 检查系统是否开启拨号按键音
			dtmfToneSupported = 1 == Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
			// A missing system setting counts as enabled (default 1). The generator plays on the
			// DTMF stream at 3/5 of MAX_VOLUME, that is 60 of 100, and the volume keys then adjust
			// that stream.
			synchronized (toneLock)
			{
				if (dtmfToneSupported && toneGenerator == null)
				{ // 已开启拨号按键音且toneGenerator为空则初始化toneGenerator
					// 用指定音量和流初始化ToneGenerator：STREAM_DTMF是电话键盘的音量
					// 音量ToneGenerator.MAX_VOLUME=100
					toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME * 3 / 5);
					// 音量键调节DTMF音量流
					setVolumeControlStream(AudioManager.STREAM_DTMF);
				}
			}
		}
		catch (Exception e)
		{
			// If reading the setting or building the generator throws, tones are switched off and
			// playDtmfTone returns at once.
			dtmfToneSupported = false;
			toneGenerator = null;
		}
		// Contacts permission is asked on every creation, and both outcomes are ignored here;
		// startCall checks WRITE_CONTACTS itself before saving the contact.
		Acp acp = Acp.getInstance(mContext);
		AcpOptions.Builder builder = new AcpOptions.Builder();
		builder.setPermissions(Permissions.contactPermissions);
		builder.j(mContext.getString(R.string.permissions_read_contact_rationale));
		builder.l(mContext.getString(R.string.permissions_read_contact_det));
		AcpOptions options = builder.build();
		acp.request(options, new AcpListener()
		{
			@Override
			public void onGranted()
			{
			}

			@Override
			public void onDenied(List<String> deniedPermissions)
			{
			}
		});
	}

	@Override
	protected void onResume()
	{
		// 读取键盘音效提示
		super.onResume();
		// Read on every resume, so a change to the dial tone setting applies when the user
		// returns; the default is on.
		keyToneEnabled = mPreferences_setting.getBoolean(AppConstants.KEY_DIAL_TONE, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		synchronized (toneLock)
		{
			if (toneGenerator != null)
			{
				toneGenerator.release();
				toneGenerator = null;
			}
		}
		// Cleared only when no newer instance has replaced this one in onCreate.
		if (instance == this)
		{
			instance = null;
		}
	}

	private void findById()
	{
		toolbar_title.setText(R.string.dial_title);
		callLogList = (ListView) findViewById(R.id.callLogList);
		LinearLayout deleteView = (LinearLayout) findViewById(R.id.deleteView);
		numberInput = (EditText) findViewById(R.id.numberInput);
		emptyView = (LinearLayout) findViewById(R.id.emptyView);
		hintView = (TextView) findViewById(R.id.hintView);
		hintView.setText(R.string.dial_hint);
		// callLogs is still null here; loadCallLog, called later in onCreate, gives the adapter
		// its list.
		callLogAdapter = new CallLogAdapter(mContext, callLogs);
		callLogList.setAdapter(callLogAdapter);
	}

	private void onClickListener()
	{
		callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Login comes first; a logged-out tap only shows the login prompt.
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				CallLogInfo callLogInfo = callLogAdapter.getData().get(position);
				Acp acp = Acp.getInstance(mContext);
				AcpOptions.Builder builder = new AcpOptions.Builder();
				builder.setPermissions(Permissions.phonePermissions);
				builder.j(mContext.getString(R.string.permissions_phone_rationale));
				builder.l(mContext.getString(R.string.permissions_phone_det));
				AcpOptions options = builder.build();
				// The row's number becomes targetNumber only after phone permission is granted; a
				// denial does nothing.
				acp.request(options, new AcpListener()
				{
					@Override
					public void onGranted()
					{
						targetNumber = callLogInfo.getNumber();
						bindPhone();
					}

					@Override
					public void onDenied(List<String> deniedPermissions)
					{
					}
				});
			}
		});
		callLogList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Kept for showDeleteDialog, which removes the row only after the user confirms.
				// Returning true consumes the long press, so no click follows it.
				selectedPosition = position;
				showDeleteDialog();
				return true;
			}
		});
	}

	// 取消号码对通话
	private void cancelBinding()
	{
		// Posts the same user, both numbers and the last middleNumber, with a fresh timestamp and
		// a token signed from the user id and that time. The response is ignored.
		long time = new Date().getTime();
		Map<String, String> params = new HashMap();
		params.put("userid", "" + mUserId);
		params.put("timestamp", "" + time);
		params.put("phonea", mPhoneNum);
		params.put("phoneb", targetNumber);
		params.put("middlenumber", middleNumber);
		params.put("token", RequestSigner.signRequest(mUserId, time));
		HttpPoster.post(mContext, "DCPhoneCancel.ashx", params, new HttpCallback()
		{
			@Override
			public void onResult(String response)
			{
			}
		});
	}

	private void bindPhone()
	{
		// Timestamp and token are made new for each request; phonea is the user's own number and
		// phoneb is the target.
		long time = new Date().getTime();
		Map<String, String> params = new HashMap();
		params.put("userid", "" + mUserId);
		params.put("timestamp", "" + time);
		params.put("phonea", mPhoneNum);
		params.put("phoneb", targetNumber);
		params.put("token", RequestSigner.signRequest(mUserId, time));
		HttpPoster.post(mContext, "DCPhoneBind.ashx", params, new HttpCallback()
		{
			@Override
			public void onResult(String response)
			{
				String des = "";
				// -999 survives only when the body can't be parsed as JSON, and a reply without a
				// code counts as 1. MiddleNumber is read last, so a reply without a result still
				// keeps its code and des, and middleNumber keeps its old value.
				int code = -999;
				try
				{
					JSONObject json = new JSONObject(response);
					code = json.optInt("code", 1);
					des = json.optString("des");
					JSONObject result = json.optJSONObject("result");
					middleNumber = result.optString("MiddleNumber");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// Any positive code leads to a call. Example: code 1 with KEY_FIRST_CALL never
					// set shows the confirm dialog first; after that, later binds call startCall
					// at once.
					if (code > 0)
					{ // 成功
						// 判断是否为首次呼号
						boolean isFirstCall = mPreferences_setting.getBoolean(AppConstants.KEY_FIRST_CALL, true);
						if (isFirstCall)
						{
							showCallConfirm();
						}
						else
						{
							startCall();
						}
					}
					else
					{

						// -9 shows the VIP prompt. Other non-positive codes show des in a dialog,
						// or nothing at all if des is empty.
						if (code == -9)
						{
							showVipPrompt(des);
						}
						else if (code == -999)
						{
							ToastUtils.show(R.string.request_failed);
						}
						else
						{
							if (!TextUtils.isEmpty(des))
							{
								showErrorDialog(des);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void startCall()
	{
		// Saving the contact depends only on WRITE_CONTACTS; the call is placed either way.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			// 保存联系人
			ContactsHelper.saveContact(mContext, getResources().getString(R.string.middle_number_contact_name), middleNumber);

		}
		// 拨打电话
		Intent target = new Intent(Intent.ACTION_CALL);
		target.setData(Uri.parse("tel:" + middleNumber));
		// Request code 101 links the end of this call to cancelBinding in onActivityResult.
		startActivityForResult(target, 101);

		// 记录拨号记录
		String callLogStr = mPreferences_userinfo.getString("key_calllog", "");
		// The log is read again from preferences rather than taken from callLogs. A null parse
		// result becomes an empty list. The new entry goes in at index 0, so the newest call is
		// first.
		callLogs = JSON.parseArray(callLogStr, CallLogInfo.class);
		if (callLogs == null)
		{
			callLogs = new ArrayList<>();
		}
		CallLogInfo callLogInfo = new CallLogInfo();
		callLogInfo.setNumber(targetNumber);
		callLogInfo.setDate(System.currentTimeMillis());
		callLogs.add(0, callLogInfo);
		callLogAdapter.setData(callLogs);
		callLogStr = JSON.toJSONString(callLogs);
		// commit writes the log at once. Since it now holds an entry, emptyView is hidden.
		mPreferences_userinfo.edit().putString("key_calllog", callLogStr).commit();
		emptyView.setVisibility(View.GONE);
	}

	public static DialActivity getInstance()
	{
		return instance;
	}

	public void doClick(View view)
	{
		// Digits require login, but delete and notice don't; both delete and notice play the 0
		// tone.
		switch (view.getId())
		{
			case R.id.delete_iv:
			{
				playDtmfTone(ToneGenerator.TONE_DTMF_0);
				if (dialedNumber.length() > 0)
				{
					// Delete runs only on a non-empty number, which updateDialedNumber needs
					// before it cuts characters.
					updateDialedNumber("", true);
				}
			}
			break;
			case R.id.one_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_1);
				inputDigit("1");
				break;
			case R.id.two_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_2);
				inputDigit("2");
				break;
			case R.id.three_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_3);
				inputDigit("3");
				break;
			case R.id.four_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_4);
				inputDigit("4");
				break;
			case R.id.five_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_5);
				inputDigit("5");
				break;
			case R.id.six_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_6);
				inputDigit("6");
				break;
			case R.id.seven_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_7);
				inputDigit("7");
				break;
			case R.id.eight_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_8);
				inputDigit("8");
				break;
			case R.id.nine_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_9);
				inputDigit("9");
				break;
			case R.id.zero_tv:
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				playDtmfTone(ToneGenerator.TONE_DTMF_0);
				inputDigit("0");
				break;
			case R.id.notice_tv:
				playDtmfTone(ToneGenerator.TONE_DTMF_0);
				showNoticeDialog();
				break;
			case R.id.dial_view:
			{
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				// Removes the spaces that updateDialedNumber added: "138 0013 8000" becomes
				// "13800138000". An empty result returns silently.
				targetNumber = numberInput.getText().toString().replace(" ", "").trim();
				if (TextUtils.isEmpty(targetNumber))
				{
					return;
				}
				Acp acp = Acp.getInstance(mContext);
				AcpOptions.Builder builder = new AcpOptions.Builder();
				builder.setPermissions(Permissions.phonePermissions);
				builder.j(mContext.getString(R.string.permissions_phone_rationale));
				builder.l(mContext.getString(R.string.permissions_phone_det));
				AcpOptions options = builder.build();
				acp.request(options, new AcpListener()
				{
					@Override
					public void onGranted()
					{
						bindPhone();
					}

					@Override
					public void onDenied(List<String> deniedPermissions)
					{
					}
				});
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code of the ACTION_CALL in startCall, so the binding is cancelled
		// whatever resultCode the call returns with.
		if (requestCode == 101)
		{
			cancelBinding();
		}
	}

	protected void playDtmfTone(int toneType)
	{
		// No tone plays when the system setting is off, the app setting is off, the ringer is
		// silent or on vibrate, or the generator is gone; otherwise the tone lasts 120 ms.
		if (!dtmfToneSupported)
		{
			return;
		}
		if (keyToneEnabled)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
			{
				return;
			}
			synchronized (toneLock)
			{
				if (toneGenerator == null)
				{
					return;
				}
				// The null check runs under the lock, because onDestroy nulls the generator under
				// the same lock.
				toneGenerator.startTone(toneType, 120);
			}
		}
	}

	/**
	 * 输入数字
	 */
	private void inputDigit(String num)
	{
		updateDialedNumber(num, false);
	}

	/**
	 * 输入或删除数字，号码按3-4-4位以空格分隔
	 */
	private void updateDialedNumber(String num, boolean isDeleteOperation)
	{
		// dialedNumber, not the field text, is the source of truth. Adding at length 3 or 8
		// inserts a space first: "138" + "0" gives "138 0". Deleting at length 5 or 10 also drops
		// that space: "138 0" gives "138". Delete requires a non-empty number.
		if (!isDeleteOperation)
		{
			if (dialedNumber.length() == 3 || dialedNumber.length() == 8)
			{
				dialedNumber = dialedNumber + " " + num;
			}
			else
			{
				dialedNumber = dialedNumber + num;
			}
		}
		else
		{
			if (dialedNumber.length() == 5 || dialedNumber.length() == 10)
			{
				dialedNumber = dialedNumber.substring(0, dialedNumber.length() - 2);
			}
			else
			{
				dialedNumber = dialedNumber.substring(0, dialedNumber.length() - 1);
			}
		}
		numberInput.setText(dialedNumber);
		// Moves the caret to the end, so each new digit appears after the last one.
		numberInput.setSelection(numberInput.length());
	}

	public void loadCallLog()
	{
		String callLogStr = mPreferences_userinfo.getString("key_calllog", "");
		callLogs = JSON.parseArray(callLogStr, CallLogInfo.class);
		// A null parse result becomes an empty list, so the size check and the adapter always get
		// a list.
		if (callLogs == null)
		{
			callLogs = new ArrayList<>();
		}
		if (callLogs.size() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
		callLogAdapter.setData(callLogs);
	}

	private void showErrorDialog(String des)
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(des).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.delete_call_log_confirm).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				// Removes the long-pressed row through the adapter, then saves callLogs as JSON
				// and sets emptyView by its size.
				callLogAdapter.removeItem(selectedPosition);
				mPreferences_userinfo.edit().putString("key_calllog", JSON.toJSONString(callLogs)).commit();
				if (callLogs.size() == 0)
				{
					emptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showNoticeDialog()
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dial_notice).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showCallConfirm()
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		// The middleNumber is put into the first_call_confirm text. The dialog can't be cancelled,
		// and KEY_FIRST_CALL turns false only after the user confirms and startCall has run.
		builder.setMessage(mContext.getResources().getString(R.string.first_call_confirm, middleNumber)).setPositiveButton(R.string.determine,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						startCall();
						mPreferences_setting.edit().putBoolean(AppConstants.KEY_FIRST_CALL, false).commit();
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	// 显示开通VIP弹窗
	private void showVipPrompt(String des)
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		// Uses vip_required when the server sent no des; the positive button opens
		// VipCenterActivity.
		builder.setMessage(TextUtils.isEmpty(des) ? mContext.getResources().getString(R.string.vip_required) : des)
				.setPositiveButton(R.string.open_vip, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						Intent intent = new Intent(mContext, VipCenterActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}

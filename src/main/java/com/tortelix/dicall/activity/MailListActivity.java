/*
 * Lists the device's contacts that have phone numbers and places a call through a server-assigned
 * middle number. Once the contact permission is granted, a worker thread reads the contacts, sorts
 * them by initial letter and hands them to a filterable adapter. Above the list sit a search
 * header and a letter index. Tapping a contact requires a login and phone permissions, then
 * bindPhone asks the server to bind the user's number to the contact's. A successful bind dials
 * the middle number, with a one-time confirmation, and records the call in a preference log. When
 * the dialler returns, cancelBind asks the server to drop the binding.
 */
package com.tortelix.dicall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.adapter.ContactAdapter;
import com.tortelix.dicall.application.AppConstants;
import com.tortelix.dicall.bean.CallLogInfo;
import com.tortelix.dicall.bean.ContactMember;
import com.tortelix.dicall.util.ContactsHelper;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.Permissions;
import com.tortelix.dicall.util.RequestSigner;
import com.tortelix.dicall.util.UiUtils;
import com.tortelix.dicall.view.MyLetterView;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.hjq.toast.ToastUtils;
import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MailListActivity extends BaseActivity
{
	/**
	 * Built on a worker thread by loadContacts and handed to the adapter through updateList. It is
	 * still unset when findById creates the adapter.
	 */
	private List<ContactMember>	contacts;
	/**
	 * Call history, read from and written back to the "key_calllog" preference as a JSON array,
	 * newest first.
	 */
	private List<CallLogInfo>	callLogs;
	private ContactAdapter		contactAdapter;

	private MyLetterView		letterView;
	private RelativeLayout		contentLayout;
	private ListView			contactList;
	private TextView			loadingText, overlayText;
	private ImageButton			clearButton;
	private EditText			searchEdit;

	private View				headerView;

	/**
	 * Together with middleNumber, carries one call across methods: the tapped contact's number and
	 * the middle number returned by bindPhone. Both are reused by callDirectly and cancelBind.
	 */
	private String				contactPhone	= "";
	private String				middleNumber	= "";

	private void findById()
	{
		toolbar_title.setText(R.string.mail_list);

		contentLayout = (RelativeLayout) findViewById(R.id.ll_content);
		contactList = (ListView) findViewById(R.id.lv_contact);
		loadingText = (TextView) findViewById(R.id.tv_loading);

		overlayText = (TextView) findViewById(R.id.tv_overlay);
		letterView = (MyLetterView) findViewById(R.id.mlv);

		// letterView shows the touched letter in overlayText and reports it to
		// LetterSelectListener, which scrolls the list.
		letterView.setTextView(overlayText);
		letterView.setOnTouchingLetterChangedListener(new LetterSelectListener());

		headerView = LayoutInflater.from(mContext).inflate(R.layout.item_list_header, null);
		searchEdit = (EditText) headerView.findViewById(R.id.et_search);
		clearButton = (ImageButton) headerView.findViewById(R.id.ib_clear);

		// The header holding the search box becomes list position 0; the item-click handler and
		// the letter handler both allow for it.
		contactList.addHeaderView(headerView);
		contactAdapter = new ContactAdapter(mContext, contacts);
		contactList.setAdapter(contactAdapter);
	}

	private void onClickListener()
	{
		contactList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Hides the keyboard as soon as the user starts dragging the list.
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
				{
					searchEdit.clearFocus();
					UiUtils.hideKeyboard(mContext, searchEdit);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				try
				{
					// The filter runs on every change, and any exception from it is swallowed so
					// typing carries on. The clear button shows only while the text is non-empty.
					contactAdapter.getFilter().filter(s.toString());
				}
				catch (Exception e)
				{

				}

				if (s.length() > 0)
				{
					clearButton.setVisibility(View.VISIBLE);
				}
				else
				{
					clearButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiUtils.hideKeyboardForFocus(mContext);
				searchEdit.getText().clear();
			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Exactly one header view is added, so list row n maps to adapter index n-1, and
				// row 0, the search header, is ignored.
				position = position - 1;

				if (position < 0)
				{
					return;// 排除header的点击事件
				}

				// The login check comes before the permission request.
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}

				// Read from getItems(), so the index refers to the filtered list the user
				// currently sees.
				final ContactMember contact = contactAdapter.getItems().get(position);

				Acp acp = Acp.getInstance(mContext);
				AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
				// 设置权限集合
				optionsBuilder.setPermissions(Permissions.phonePermissions);
				optionsBuilder.j(mContext.getString(R.string.permission_denied_please_go_to_the_settings_to_open));
				optionsBuilder.l(mContext.getString(R.string.if_the_permissions_are_not_turned_on));
				acp.request(optionsBuilder.build(), new AcpListener()
				{
					@Override
					public void onGranted()
					{
						// The number is stored only once the phone permissions are granted; a
						// denial does nothing.
						contactPhone = contact.getPhoneNum();

						bindPhone();
					}

					@Override
					public void onDenied(List<String> permissions)
					{

					}
				});
			}
		});
	}

	/**
	 * 绑定
	 */
	private void bindPhone()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<>();
		params.put("userid", mUserId + "");
		params.put("timestamp", timestamp + "");
		// A端号码
		params.put("phonea", mPhoneNum);
		// B端号码
		params.put("phoneb", contactPhone);
		// The token signs only the user id and the timestamp, not the two numbers.
		params.put("token", RequestSigner.signRequest(mUserId, timestamp));

		HttpPoster.post(mContext, "DCPhoneBind.ashx", params, new HttpCallback()
		{
			@Override
			public void onResult(String result)
			{
				int code = -999;
				String des = "";
				try
				{
					JSONObject obj = new JSONObject(result);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
					// 中间号码
					JSONObject object = obj.optJSONObject("result");
					// The middle number comes from result.MiddleNumber in the reply and is the
					// number that is actually dialled.
					middleNumber = object.optString("MiddleNumber");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					if (code > 0)
					{
						// The confirmation dialog shows while KEY_SHOW_CALL_TIP is true, which is
						// also the value when it was never set. Confirming once sets it to false,
						// so later binds dial at once.
						if (mPreferences_setting.getBoolean(AppConstants.KEY_SHOW_CALL_TIP, true))
						{
							showBindConfirmDialog();
						}
						else
						{
							callDirectly();
						}
					}
					else
					{
						// -9 means a membership is required. An unreadable answer shows
						// request_failed; other failures show des only when it is non-empty.
						if (code == -9)
						{
							// 需要开通VIP
							showVipDialog(des);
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

	/**
	 * 删除绑定关系
	 */
	private void cancelBind()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<>();
		params.put("userid", mUserId + "");
		params.put("timestamp", timestamp + "");
		// A端号码
		params.put("phonea", mPhoneNum);
		// B端号码
		params.put("phoneb", contactPhone);
		// 中间号码
		params.put("middlenumber", middleNumber);
		// Sends the same pair of numbers plus the middle number from the last bind so that the
		// server can drop that binding; the reply is ignored.
		params.put("token", RequestSigner.signRequest(mUserId, timestamp));

		HttpPoster.post(mContext, "DCPhoneCancel.ashx", params, new HttpCallback()
		{
			@Override
			public void onResult(String result)
			{
				// 删除绑定关系不处理请求结果
			}
		});
	}

	/**
	 * 绑定关系建立完成后直接拨打
	 */
	private void callDirectly()
	{
		// 将拨打的中间号保存至通讯录
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			// The middle number is saved as a contact named after the app only when WRITE_CONTACTS
			// is granted; dialling goes ahead either way.
			ContactsHelper.saveContact(mContext, getResources().getString(R.string.app_name), middleNumber);
		}

		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + middleNumber);
		intent.setData(data);
		// Request code 101 ties this call to onActivityResult, which cancels the binding when the
		// dialler returns.
		startActivityForResult(intent, 101);

		callLogs = JSON.parseArray(mPreferences_userinfo.getString("key_calllog", ""),
				CallLogInfo.class);

		// A null parse result, such as from an empty stored string, is replaced with a new list.
		if (null == callLogs)
			callLogs = new ArrayList<CallLogInfo>();

		CallLogInfo callLog = new CallLogInfo();
		// The log records the contact's own number, not the middle number, and inserts it at index
		// 0 so the newest call comes first.
		callLog.setNumber(contactPhone);
		callLog.setDate(System.currentTimeMillis());
		callLogs.add(0, callLog);

		// commit writes synchronously, before DialActivity, if it exists, reloads its call log.
		mPreferences_userinfo.edit().putString("key_calllog", JSON.toJSONString(callLogs)).commit();

		if (DialActivity.getInstance() != null)
		{
			DialActivity.getInstance().loadCallLog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result code for request 101 cancels the binding, whether or not the call connected.
		if (requestCode == 101)
		{
			cancelBind();
		}
	}

	private class LetterSelectListener implements MyLetterView.LetterChangedListener
	{
		@Override
		public void onTouchingLetterChanged(String s)
		{
			// getPositionForLetter returns -1 when no contact has that initial, and then the list
			// does not move. Otherwise the header count is added, because adapter positions do not
			// include the search header.
			int position = contactAdapter.getPositionForLetter(s.charAt(0));

			if (position != -1)
			{
				contactList.setSelection(position + contactList.getHeaderViewsCount());
			}
		}
	}

	/**
	 * 异常弹窗
	 */
	private void showErrorDialog(String des)
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(des).setPositiveButton(R.string.all_right, new DialogInterface.OnClickListener()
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

	/**
	 * 呼叫号码提示
	 */
	private void showBindConfirmDialog()
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);

		// The dialog is not cancelable, so the user must press OK. OK dials and then turns this
		// prompt off for later calls.
		builder.setMessage(mContext.getResources().getString(R.string.will_be_dialed_to_the_far_end, middleNumber))
				.setPositiveButton(R.string.all_right, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						callDirectly();// 继续拨打电话

						// Stored only after callDirectly, so the first successful bind always
						// passes through this dialog.
						mPreferences_setting.edit().putBoolean(AppConstants.KEY_SHOW_CALL_TIP, false).commit();
					}
				}).setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 获取联系人名称首字母
	 */
	private String getPinyinInitial(String str)
	{
		StringBuffer pinyin = new StringBuffer();
		// Only the first character counts, and callers must pass a non-empty string; loadContacts
		// skips empty names. A Chinese character gives the first letter of its first pinyin
		// reading: "张" yields "zhang1", so "Z". Any other character is kept as is, so "alice"
		// gives "A" and "3rd" gives "#".
		char ch = str.charAt(0);
		String[] tmp = PinyinHelper.toHanyuPinyinStringArray(ch);
		if (tmp != null)
		{
			pinyin.append(tmp[0].charAt(0));
		}
		else
		{
			pinyin.append(ch);
		}

		String py = pinyin.toString().toUpperCase(Locale.CHINESE);

		if (!py.matches("[A-Z]"))// 首字母不是A-Z时归为#
		{
			py = "#";
		}

		return py;
	}

	/**
	 * 充值 Vip 弹窗
	 */
	private void showVipDialog(String message)
	{
		AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
		// An empty server message falls back to the dial_requires_a_membership string. The
		// positive button opens VipCenterActivity.
		builder.setMessage(TextUtils.isEmpty(message) ? mContext.getResources().getString(R.string.dial_requires_a_membership) : message)
				.setPositiveButton(R.string.preferential_membership, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						Intent intent = new Intent(mContext, VipCenterActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel1, new DialogInterface.OnClickListener()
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

	public class ContactComparator implements Comparator<ContactMember>
	{
		@Override
		public int compare(ContactMember first, ContactMember second)
		{
			// "#" sorts before every letter, and letters compare as strings. Because
			// Collections.sort is stable, contacts that share an initial keep the cursor's
			// sort_key order.
			if (first.getFirstLetter().equals("#"))
			{
				return second.getFirstLetter().equals("#") ? 0 : -1;
			}
			else if (second.getFirstLetter().equals("#"))
			{
				return 1;
			}
			else
			{
				return first.getFirstLetter().compareTo(second.getFirstLetter());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mIsStatusBar = false;
		setContentView(R.layout.activity_mail_list);

		findById();
		onClickListener();

		// Contacts are read only after the contact permission is granted. The reading runs on a
		// new thread because loadContacts runs a phone query for each contact. On denial the list
		// is hidden and loadingText is shown instead.
		Acp acp = Acp.getInstance(mContext);
		AcpOptions.Builder optionsBuilder = new AcpOptions.Builder();
		optionsBuilder.setPermissions(Permissions.contactPermissions);// 设置权限集合
		optionsBuilder.j(mContext.getString(R.string.contacts_permission_denied));
		optionsBuilder.l(mContext.getString(R.string.contacts_permission_rationale));
		acp.request(optionsBuilder.build(), new AcpListener()
		{
			@Override
			public void onGranted()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						loadContacts();
					}
				}).start();
			}

			@Override
			public void onDenied(List<String> permissions)
			{
				contentLayout.setVisibility(View.GONE);
				// 权限被拒绝
				loadingText.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 加载联系人数据
	 */
	public void loadContacts()
	{
		// Each run replaces the field with a fresh list, which is sorted before the UI thread
		// hands it to the adapter.
		contacts = new ArrayList<>();

		try
		{
			// 获得所有联系人Cursor
			Cursor contactCursor = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					"sort_key COLLATE LOCALIZED asc");

			String contactName;
			String sortKey;
			long contactID;
			int hasPhoneNumber;

			if (contactCursor != null)
			{
				// 遍历联系人Cursor
				while (contactCursor.moveToNext())
				{
					// 联系人姓名
					contactName = contactCursor.getString(contactCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// Unnamed contacts are skipped, which also keeps getPinyinInitial from reading
					// an empty name.
					if (TextUtils.isEmpty(contactName))
					{
						continue;
					}

					// 联系人ID
					contactID = contactCursor.getLong(contactCursor.
							getColumnIndex(ContactsContract.Contacts._ID));

					sortKey = contactCursor
							.getString(contactCursor
									.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));

					// 联系人是否有电话号码
					hasPhoneNumber = contactCursor.getInt(contactCursor.
							getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// 获取联系人名称首字母
					String firstLetter = getPinyinInitial(contactName);

					// HAS_PHONE_NUMBER gates the query of the Phone table by this contact's
					// CONTACT_ID.
					if (hasPhoneNumber > 0)
					{
						// 创建一个查找phone表的游标
						Cursor phoneCursor = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID,
										null,
										null);

						if (phoneCursor != null && phoneCursor.moveToFirst())
						{
							String phoneNumber;
							// Reads each phone row, starting after moveToFirst. Every non-empty
							// number becomes a separate ContactMember, so a contact with two
							// numbers appears twice, with the same name and initial.
							for (; ; )
							{
								// 获取手机号
								phoneNumber = phoneCursor
										.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
								if (!TextUtils.isEmpty(phoneNumber))
								{
									// 格式化手机号码
									phoneNumber = phoneNumber.replace(" ", "").replace("-", "").replace("+86", "");
									ContactMember contact = new ContactMember();
									contact.setContactId(contactID);
									contact.setContactName(contactName);
									contact.setPhoneNum(phoneNumber);
									contact.setFirstLetter(firstLetter);
									contacts.add(contact);
								}

								if (!phoneCursor.moveToNext())
								{
									break;
								}
							}
						}
						phoneCursor.close();// 关闭Phone Cursor
					}
				}

				contactCursor.close();// 关闭联系人Cursor
			}

			Collections.sort(contacts, new ContactComparator());// 排序

			// The adapter and visibility changes are posted to the UI thread because this method
			// runs on the worker thread started in onCreate.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					contactAdapter.updateList(contacts);
					contentLayout.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.GONE);
				}
			});
		}
		catch (Exception e)
		{
			// A failure while querying or sorting is printed, and the UI update is then skipped.
			e.printStackTrace();
		}
	}
}

/*
 * Logs a user in with a phone number and an SMS code. onCreate calls findById and then
 * onClickListener, and that order matters because the listeners use the views and the timer that
 * findById looks up. The phone field is regrouped as 3-4-4 while the user types, and the spaces
 * are stripped again whenever the phone is read. Asking for a code disables the button and, on
 * success, starts a shared 30-second countdown that re-enables it. Submitting posts the phone, the
 * code and a signed token, and a positive reply code stores the returned user info and closes the
 * screen.
 */
package com.tortelix.dicall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.bean.UserInfo;
import com.tortelix.dicall.openudid.OpenUdid;
import com.tortelix.dicall.util.CountdownTimer;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;
import com.tortelix.dicall.util.UiUtils;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseSimpleActivity
{
	private EditText	phoneEdit, codeEdit;
	private TextView	agreementText, getCodeButton, submitButton;

	/**
	 * Space-stripped, trimmed copies of both fields. Each watcher and click handler refreshes them
	 * before use, and the request methods read these fields rather than the views.
	 */
	private String		phone	= "";
	private String		code	= "";

	/**
	 * Created in register's onStart and dismissed in onResult on both the success and the failure
	 * branch.
	 */
	private ProgressDialog	progressDialog	= null;

	/**
	 * Taken from CountdownTimer.getInstance() in findById; onClickListener attaches its listener.
	 */
	private CountdownTimer	countdownTimer;

	// 倒计时秒数
	private static long	countdownSeconds	= 30;

	private void findById()
	{
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.login);

		// Must be assigned here because onClickListener, called straight after findById, sets the
		// listener on it.
		countdownTimer = CountdownTimer.getInstance();

		phoneEdit = (EditText) findViewById(R.id.et_phone);
		codeEdit = (EditText) findViewById(R.id.et_code);
		getCodeButton = (TextView) findViewById(R.id.tv_get_code);
		submitButton = (TextView) findViewById(R.id.tv_submit);
		agreementText = (TextView) findViewById(R.id.tv_agreement);

		submitButton.setText(R.string.login);

		// The agreement text gets two clickable ranges counted back from its end, so the offsets
		// depend on the wording of the string resource; both ranges open the same page in
		// WebViewActivity.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getResources().getString(R.string.user_agreement));

		ClickableSpan span1 = new ClickableSpan()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app.example/rule.html");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				// Draws the range bold and orange, without the default underline.
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(mContext.getResources().getColor(R.color.orange_f16600));
			}
		};

		ClickableSpan span2 = new ClickableSpan()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app.example/rule.html");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setFakeBoldText(true);
				ds.setColor(mContext.getResources().getColor(R.color.orange_f16600));
			}
		};

		// For a 20-character string, span1 covers characters 14 to 19 and span2 covers 7 to 12,
		// which leaves character 13 unlinked between them.
		builder.setSpan(span1, builder.length() - 6, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(span2, builder.length() - 13, builder.length() - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the text
		// shows only the styling.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		agreementText.setText(builder);
	}

	private void onClickListener()
	{
		phoneEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				// The submit button is enabled only while both the space-stripped phone and the
				// trimmed code are non-empty. The code field's watcher repeats the same check, so
				// a change in either field can flip the button.
				phone = phoneEdit.getText().toString().replace(" ", "").trim();
				code = codeEdit.getText().toString().trim();

				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code))
				{
					submitButton.setEnabled(false);
				}
				else
				{
					submitButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			// count is the number of characters just inserted. Typing a fourth character, as in
			// "1381", rewrites the text as "138 1" with the cursor at 5. Typing a ninth, as in
			// "138 12345", gives "138 1234 5" with the cursor at 10.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// 按 3-4-4 格式插入或删除空格
				if (count == 1)
				{
					if (s.length() == 4)
					{
						phoneEdit.setText(s.subSequence(0, 3) + " " + s.charAt(3));
						phoneEdit.setSelection(5);
					}
					if (s.length() == 9)
					{
						phoneEdit.setText(s.subSequence(0, 8) + " " + s.charAt(8));
						phoneEdit.setSelection(10);
					}
				}
				else if (count == 0)
				{
					// count 0 means a deletion. In formatted text, a length of 4 or 9 here means
					// the text now ends in a separator space: deleting "1" from "138 1" leaves
					// "138 ". That space is dropped too and the cursor is moved to the new end.
					if (s.length() == 4)
					{
						phoneEdit.setText(s.subSequence(0, s.length() - 1));
						phoneEdit.setSelection(3);
					}
					if (s.length() == 9)
					{
						phoneEdit.setText(s.subSequence(0, s.length() - 1));
						phoneEdit.setSelection(8);
					}
				}
			}
		});

		codeEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				phone = phoneEdit.getText().toString().replace(" ", "").trim();
				code = codeEdit.getText().toString().trim();

				if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code))
				{
					submitButton.setEnabled(false);
				}
				else
				{
					submitButton.setEnabled(true);
				}
			}
		});

		getCodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phone = phoneEdit.getText().toString().replace(" ", "").trim();

				// Only emptiness is checked. The code field gets focus and the keyboard opens
				// before the request is sent.
				if (TextUtils.isEmpty(phone))
				{
					ToastUtils.show(R.string.phone_number_can_not_be_empty);
					return;
				}

				codeEdit.requestFocus();
				UiUtils.showKeyboardDelayed(codeEdit);

				requestVerifyCode();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phone = phoneEdit.getText().toString().replace(" ", "").trim();
				code = codeEdit.getText().toString().trim();

				register();
			}
		});

		countdownTimer.setListener(new CountdownTimer.CountdownListener()
		{
			@Override
			public void onTick(final long secondsUntilFinished)
			{
				// runOnUiThread puts the label changes on the main thread, whichever thread the
				// timer calls back on.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getCodeButton.setText(getResources().getString(R.string.retry_the_code, secondsUntilFinished));
						getCodeButton.setEnabled(false);
					}
				});
			}

			@Override
			public void onFinish()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getCodeButton.setText(getResources().getString(R.string.get_code));
						getCodeButton.setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private void requestVerifyCode()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<>();
		String deviceID = OpenUdid.getUdid();

		params.put("timestamp", timestamp + "");
		params.put("phone", phone);
		// The device id goes into the token but is not sent as a parameter of its own; the token
		// covers the timestamp, the phone and the device id, in that order.
		params.put("token", RequestSigner.signParts(timestamp + "", phone, deviceID));

		// Disabled before posting so that repeated taps send nothing more. It stays disabled
		// through the countdown on success and is re-enabled here only on failure.
		getCodeButton.setEnabled(false);

		HttpPoster.post(mContext, "DCSetMobileCode.ashx", params, new HttpCallback()
		{
			@Override
			public void onResult(String result)
			{
				// -999 remains only when the body does not parse as JSON. A parsed body without
				// "code" falls back to 1, so it counts as success.
				int code = -999;
				String des = "";
				try
				{
					JSONObject obj = new JSONObject(result);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					if (code > 0)
					{
						// Starts the shared countdown: its onTick keeps the button disabled and
						// its onFinish restores the get_code label.
						countdownTimer.start(countdownSeconds);

						if (!TextUtils.isEmpty(des))
						{
							ToastUtils.show(des);
						}
					}
					else
					{
						getCodeButton.setEnabled(true);

						if (code == -999)
						{
							// 返回值为空或其他未知情况
							ToastUtils.show(R.string.return_response_is_empty);
						}
						else
						{
							if (!TextUtils.isEmpty(des))
							{
								ToastUtils.show(des);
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
	 * 注册
	 */
	private void register()
	{
		long timestamp = new Date().getTime();

		Map<String, String> params = new HashMap<>();
		String deviceID = OpenUdid.getUdid();

		params.put("timestamp", timestamp + "");
		params.put("phone", phone);
		params.put("code", code);
		// The token signs only the timestamp, the phone and the device id; the entered code is
		// sent alongside it but is not part of it.
		params.put("token", RequestSigner.signParts(timestamp + "", phone, deviceID));

		HttpPoster.post(mContext, "DCRegister.ashx", params, new HttpCallback()
		{
			@Override
			public void onStart(com.lzy.okgo.request.base.Request request)
			{
				super.onStart(request);
				// Dismissed when the response arrives, before the activity finishes on success.
				progressDialog = UiUtils.showProgressDialog(mContext, R.string.submitting_please_wait, false);
			}

			@Override
			public void onResult(String result)
			{
				// This local code shadows the field that holds the entered code. As in
				// requestVerifyCode, -999 marks an unparseable body and a missing "code" reads as
				// 1.
				int code = -999;
				String des = "";
				try
				{
					JSONObject obj = new JSONObject(result);
					code = obj.optInt("code", 1);
					des = obj.optString("des");
					// 用户信息
					userInfo = JSON.parseObject(obj.optString("result"), UserInfo.class);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (code > 0)
				{
					try
					{
						// On success the dialog is dismissed, the parsed UserInfo is stored
						// through UiUtils.saveUserInfo, and then the activity finishes.
						UiUtils.dismissDialogSafely(progressDialog, LoginActivity.this);
						UiUtils.saveUserInfo(mContext, userInfo);
						LoginActivity.this.finish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						// Each failure step has its own try block, so an error while dismissing
						// the dialog still lets the toast show.
						UiUtils.dismissDialogSafely(progressDialog, LoginActivity.this);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						if (code == -999)
						{
							// 返回值为空或其他未知情况
							ToastUtils.show(R.string.return_response_is_empty);
						}
						else
						{
							if (!TextUtils.isEmpty(des))
							{
								ToastUtils.show(des);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Holds the user parsed from the "result" field of the register reply; it is passed to
	 * UiUtils.saveUserInfo on success.
	 */
	private UserInfo	userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findById looks up the views in it.
		setContentView(R.layout.activity_login);

		findById();
		onClickListener();
	}
}

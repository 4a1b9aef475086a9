/*
 * Reuses the web page screen and adds two entries gated by login: the toolbar's right text opens
 * MyFeedBackActivity and adviceEntry opens AdviceActivity.
 */
package com.tortelix.dicall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.tortelix.dicall.R;
import com.tortelix.dicall.util.UiUtils;

public class HelpAndFeedbackActivity extends WebViewActivity
{
	private LinearLayout adviceEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		findById();
		onClickListener();
	}

	private void findById()
	{
		toolbar_tv_right.setText(R.string.my_feedback);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		adviceEntry = (LinearLayout) findViewById(R.id.adviceEntry);
		adviceEntry.setVisibility(View.VISIBLE);
	}

	private void onClickListener()
	{
		toolbar_tv_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A user id of zero or less means the user is logged out; the login prompt shows
				// and no screen opens.
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				Intent intent = new Intent(mContext, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});
		adviceEntry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mUserId <= 0)
				{
					UiUtils.promptLogin(mContext);
					return;
				}
				Intent intent = new Intent(mContext, AdviceActivity.class);
				startActivity(intent);
			}
		});
	}
}

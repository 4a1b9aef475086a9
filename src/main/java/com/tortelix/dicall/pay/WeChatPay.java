/*
 * Runs an in-app WeChat payment in two stages. pay() checks that WeChat is installed and starts
 * PrepayTask, which posts a signed unified-order XML off the UI thread and parses the XML reply
 * into a map. onPostExecute stores that map in prepayResult and calls fillPayRequest, which signs
 * a PayReq built from the returned prepay_id and hands it to the WeChat app. The static callback
 * is shared by all instances and is only stored and returned here.
 */
package com.tortelix.dicall.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.tortelix.dicall.R;
import com.tortelix.dicall.util.HashUtil;
import com.tortelix.dicall.util.UiUtils;
import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;


import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("DefaultLocale")
public class WeChatPay
{
	/**
	 * Static, so setting it for one payment replaces it for every instance.
	 */
	private static PayCallback callback = null;
	
	private IWXAPI wxApi;
	PayReq payReq;
	private String apiKey;
	private Activity activity;
	Map<String, String> prepayResult;
	private boolean allowCredit;
	private String partnerId;
	private String body;
	private String outTradeNo;
	private String totalFee;
	
	/**
	 * Keeps the order details for buildUnifiedOrderXml and registers the app with the WeChat API
	 * that pay() later queries.
	 */
	public WeChatPay (Activity activity, String partnerId, String apiKey, String body, String outTradeNo, String totalFee, boolean allowCredit)
	{
		this.activity = activity;
		this.partnerId = partnerId;
		this.apiKey = apiKey;
		this.body = body;
		this.outTradeNo = outTradeNo;
		this.totalFee = totalFee;
		this.allowCredit = allowCredit;
		wxApi = WXAPIFactory.createWXAPI(activity, null);
		payReq = new PayReq();
		wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
	}
	
	// Signs the parameters joined as name=value& followed by the API key
	private String signPayRequest (List<NameValuePair> params)
	{
		// Parameters are joined in list order, so callers must add them already sorted by name.
		// For appid=a and noncestr=b the hashed text is appid=a&noncestr=b&key= followed by the
		// API key.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < params.size(); i++)
		{
			builder.append(params.get(i).getName());
			builder.append('=');
			builder.append(params.get(i).getValue());
			builder.append('&');
		}
		builder.append("key=");
		builder.append(apiKey);
		String sign = HashUtil.hash(builder.toString().getBytes());
		Log.e("orion", sign);
		return sign;
	}
	
	private String createNonceStr ()
	{
		// Hashes 16 random bytes, so each call yields a fresh value. fillPayRequest and
		// buildUnifiedOrderXml each call this separately and get independent nonces.
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HashUtil.hash(bytes);
	}
	
	// Same as signPayRequest, but the result is upper-cased
	private String signUnifiedOrder (List<NameValuePair> params)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < params.size(); i++ )
		{
			builder.append(params.get(i).getName());
			builder.append('=');
			builder.append(params.get(i).getValue());
			builder.append('&');
		}
		builder.append("key=");
		builder.append(apiKey);
		String sign = HashUtil.hash(builder.toString().getBytes()).toUpperCase();
		Log.e("orion", sign);
		return sign;
	}
	
	private void fillPayRequest ()
	{
		// Needs prepayResult set first. The prepay_id goes raw into prepayId and prefixed into
		// packageValue, so an ID p gives prepay_id=p.
		payReq.appId = "WECHAT_APP_ID_PLACEHOLDER";
		payReq.partnerId = partnerId;
		payReq.prepayId = prepayResult.get("prepay_id");
		payReq.packageValue = "prepay_id=" + prepayResult.get("prepay_id");
		payReq.nonceStr = createNonceStr();
		payReq.timeStamp = String.valueOf(getTimeStamp());
		// The six entries are added in name order, and their values are the PayReq fields just
		// set, so the signature covers exactly what is sent.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", payReq.appId));
		signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
		signParams.add(new BasicNameValuePair("package", payReq.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));
		payReq.sign = signPayRequest(signParams);
		sendPayRequest();
	}
	
	private String buildUnifiedOrderXml ()
	{
		try
		{
			String noncestr = createNonceStr();
			List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
			packageParams.add(new BasicNameValuePair("appid", "WECHAT_APP_ID_PLACEHOLDER"));
			packageParams.add(new BasicNameValuePair("body", body));
			packageParams.add(new BasicNameValuePair("input_charset", "UTF-8"));
			// limit_pay falls between input_charset and mch_id, so the name order holds whether or
			// not it is added.
			if (!allowCredit)
				packageParams.add(new BasicNameValuePair("limit_pay", "no_credit"));
			packageParams.add(new BasicNameValuePair("mch_id", partnerId));
			packageParams.add(new BasicNameValuePair("nonce_str", noncestr));
			packageParams.add(new BasicNameValuePair("notify_url", "http://notify.example/notify_url_wx.aspx"));
			packageParams.add(new BasicNameValuePair("out_trade_no", outTradeNo));
			packageParams.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));
			packageParams.add(new BasicNameValuePair("total_fee", totalFee));
			packageParams.add(new BasicNameValuePair("trade_type", "APP"));
			// Signed before the sign entry is appended, so the sign does not cover itself.
			String sign = signUnifiedOrder(packageParams);
			packageParams.add(new BasicNameValuePair("sign", sign));
			String xmlstring = toXml(packageParams);
			// Re-reads the platform-default bytes as ISO8859-1, one char per byte. Any exception
			// in this method returns null instead.
			return new String(xmlstring.getBytes(), "ISO8859-1");
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private long getTimeStamp ()
	{
		// Whole seconds: 12345678 ms gives 12345.
		return System.currentTimeMillis() / 1000;
	}
	
	public static PayCallback getCallback ()
	{
		return callback;
	}
	
	private void sendPayRequest ()
	{
		wxApi.sendReq(payReq);
	}
	
	public static void setCallback(PayCallback callback)
	{
		WeChatPay.callback = callback;
	}
	
	private String toXml (List<NameValuePair> params)
	{
		StringBuilder builder = new StringBuilder();
		// Wraps each pair as <name>value</name> inside one xml root, in list order; [(a,1)] gives
		// <xml><a>1</a></xml>.
		builder.append("<xml>");
		for (int i = 0; i < params.size(); i++)
		{
			builder.append("<" + params.get(i).getName() + ">");
			builder.append(params.get(i).getValue());
			builder.append("</" + params.get(i).getName() + ">");
		}
		builder.append("</xml>");
		Log.e("orion", builder.toString());
		return builder.toString();
	}
	
	public Map<String, String> parseXml (String content)
	{
		try
		{
			Map<String, String> xml = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String nodeName = parser.getName();
				switch (event)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				// Each start tag except the root is stored with its text from nextText. A repeated
				// tag keeps its last value, and a parse exception returns null.
				case XmlPullParser.START_TAG:
					if (!"xml".equals(nodeName))
					{
						xml.put(nodeName, parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
			return xml;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void pay ()
	{
		// Without WeChat installed, a toast is shown and no request is posted.
		if (!wxApi.isWXAppInstalled())
		{
			ToastUtils.show(R.string.msg_no_wechat);
			return;
		}
		new PrepayTask().execute();
	}
	
	private class PrepayTask extends AsyncTask<Void, Void, Map<String, String>>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected Map<String, String> doInBackground (Void... params)
		{
			// Runs off the UI thread; the reply bytes are decoded with the platform default
			// charset before parsing.
			byte[] buffer = HttpUtil.post("https://api.mch.weixin.qq.com/pay/unifiedorder", buildUnifiedOrderXml());
			String content = new String(buffer);
			Log.e("orion", content);
			return parseXml(content);
		}
		
		@Override
		protected void onPostExecute (Map<String, String> result)
		{
			// Back on the UI thread the dialog closes first, then the parsed map feeds
			// fillPayRequest, which sends the pay request.
			UiUtils.dismissDialogSafely(progressDialog, activity);
			prepayResult = result;
			fillPayRequest();
		}
		
		@Override
		protected void onCancelled ()
		{
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute ()
		{
			progressDialog = UiUtils.showProgressDialogWithMessage(activity, activity.getString(R.string.progress_post), false);
		}
	}
	
	/**
	 * WeChatPay never calls onComplete itself; it only stores the instance for getCallback.
	 */
	public static interface PayCallback {
		public void onComplete ();
	}
}

/*
 * Logs a user into a remote account page and shows the returned table. onCreate calls dispForm,
 * which shows a notice dialog, fetches a verification image through LoadImg, and wires the query
 * button. LoadImg also stores that response's session cookie in sessionId, so the later query
 * matches the image. The query posts the form through HttpUtil.connPost on a worker thread, then
 * parses the HTML with fineData on the UI thread via mHandler. A successful query switches to the
 * result layout through dispResult, and its back button re-runs dispForm.
 */
package com.ralnonix.apk.gjjquery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class gjj extends Activity {
	// serverside address
	private final String urlCode = "http://www.gzgjj.gov.cn/web/ImageServlet";
	private final String urlAPI = "http://www.gzgjj.gov.cn/web/dynamic/gzgjj/userInfoAction$getUserLogin.action";
	/**
	 * Holds only the name=value part of the cookie; while it is still empty, the query goes out
	 * without a Cookie header.
	 */
	String sessionId = "";
	String pData = "";
	TextView tvOut;
	Button btQuery,btBack,btExit;
	EditText etName,etAccount,etPassword,etImgCode;
	ImageView ivImgCode, ivl1,ivl2,ivl3,ivl4;
	TextView tvtitle, tvl1,tvl2,tvl3,tvl4;
	ProgressDialog pd;
	/**
	 * Created while the activity is built on the UI thread, so runnables posted from worker
	 * threads update views there.
	 */
	Handler mHandler = new Handler();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dispForm();
	}
	
	/**
	 * Races a fetch thread against a 9900 ms timer; whichever finishes first decides whether the
	 * image appears or a dialog offers only to close the app.
	 */
	private void LoadImg(final String urlstr)
	{
		final Timer tmImgCode = new Timer();
		pd.setMessage("获取验证码...");
		pd.show();
		
		// get verify code image
		final Thread tImgCode = new Thread(new Runnable(){
			public void run()
			{
				URL url = null;
				try {
					url = new URL(urlstr);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				try {
					final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(false);
					conn.connect();
					final InputStream is = conn.getInputStream();
					final Bitmap bm = BitmapFactory.decodeStream(is);
					pd.dismiss();
					// Cancelling here keeps the timeout dialog from appearing after a successful
					// load.
					tmImgCode.cancel();
					mHandler.post(new Runnable(){public void run()
					{ivImgCode.setImageBitmap(bm); }
					} );
					if (conn != null) {
						// keep the session cookie for the query request
						String key;
						// Index 0 holds the status line, so the scan starts at 1. A later
						// set-cookie overwrites an earlier one, and the split drops attributes:
						// "SID=abc; Path=/web" becomes "SID=abc".
						for (int i = 1; (key = conn.getHeaderFieldKey(i)) != null; i++) {
							if (key.equalsIgnoreCase("set-cookie")) {
								sessionId = conn.getHeaderField(key);
								sessionId = sessionId.split(";")[0];
							}
						}
					}
					
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		});

		// give up when the image has not arrived in time
		tmImgCode.schedule(new TimerTask(){
			@Override
			public void run() {
				tmImgCode.cancel();
				// The visible progress dialog acts as the not-finished flag; if the fetch thread
				// already dismissed it, the timer does nothing.
				if( pd.isShowing() )
				{
					pd.dismiss();
					try{tImgCode.stop();}catch(Exception e){}
					mHandler.post(new Runnable(){
						public void run()
						{
							AlertDialog.Builder ab = new AlertDialog.Builder(gjj.this);
							ab.setCancelable(false);
							ab.setMessage("无法更新数据，稍后重试或检查网络是否已连接");
							ab.setNegativeButton("退出", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}} );
							ab.show();
						}
					});
				}
				
			}
		}, 9900);
		// The timer is scheduled before the thread starts, so the thread's cancel never precedes
		// the schedule call, which would make that call throw.
		tImgCode.start();
	}

	/**
	 * Returns null when the marker is absent. Otherwise it splits the table text on "</td>" and
	 * keeps what follows the last '>' in each piece. For example,
	 * 'id="x"><tr><td>A</td><td>B</td></tr>' gives "A", "B" and a trailing "".
	 */
	private String[] fineData(String strIn)
	{
		int iOffset = strIn
				.indexOf("id=\"catalog_details_zongzhang\"");
		String strOut = "";
		String[] splitData = null;
		if (iOffset != -1) {
			int iEnd = strIn.indexOf("</table>", iOffset);
					
			String strSegment = strIn.substring(iOffset, iEnd);
			splitData = strSegment.split("</td>");
			strOut = "";
			for(int i=0;i<splitData.length;i++)
			{
				int iCutHead = splitData[i].lastIndexOf(">"); 
				splitData[i] = splitData[i].substring( iCutHead+1 );
				splitData[i] = splitData[i].replace("&nbsp;", " ");
				strOut += "\n["+String.valueOf(i)+"] "+splitData[i];
			}
		}
		return splitData;
	}

	/**
	 * UTF-8 is supported on every Java platform, so the raw-value fallback is not reached in
	 * practice.
	 */
	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void dispForm()
	{
		// Re-inflating means every view field is rebound to fresh views each time, including when
		// the back button calls this.
		setContentView(R.layout.main);
		
		// Built before LoadImg runs below, because LoadImg shows it at once.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		tvOut = (TextView) findViewById(R.id.tv_html);
		etName = (EditText) findViewById(R.id.et_name);
		etAccount= (EditText) findViewById(R.id.et_account);
		etPassword = (EditText) findViewById(R.id.et_pw);
		etImgCode = (EditText) findViewById(R.id.et_code);
		ivImgCode = (ImageView) findViewById(R.id.iv_code);
		
		AlertDialog.Builder b = new AlertDialog.Builder(gjj.this);
		b.setCancelable(false);
		b.setMessage("告别通知" +
				"\n\n" +
				"因2013年7月1日公积金管理系统改版后采用IE控件验证登录，本应用已不能查询。这个问题在一段时间内无法解决，请移步官方网站查询。\nhttp://www.gzgjj.gov.cn/ " +
				"\n\n" +
				"广州公积金查询 的这个版本将是最终版，更新内容仅是追加了这个弹出的告别通告，以免不断有老用户误会自己账号密码错误。谢谢每一位用户对本人及这个粗糙应用一直以来的支持，谢谢大家。——2013/8/20" +
				"" +
				"\n\n" +
				"");
		b.setNegativeButton("关闭应用", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}} );
		// show returns immediately, so the image still loads behind the notice.
		b.show();

			
		LoadImg(urlCode);
		
		btQuery = (Button) findViewById(R.id.Button01);
		
		ivImgCode.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				LoadImg(urlCode);				
			} } );
		
		btQuery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Each field is trimmed and URL-encoded, while baseurl is appended as is; pData is
				// written here and read by the worker thread.
				pData = "xm="+encodeParam(etName.getText().toString().trim()) ;
				pData += "&baseurl=http://www.gzgjj.gov.cn:80/web/";
				pData += "&grdjh="+encodeParam(etAccount.getText().toString().trim()) ;
				pData += "&password="+encodeParam(etPassword.getText().toString().trim());
				pData += "&isValidImageCode="+encodeParam(etImgCode.getText().toString().trim());
				
				pd.setMessage("正在查询...");
				pd.show();
				
				final Thread tQuery = new Thread(new Runnable(){
					public void run()
					{
						// The cookie note that connPost appends comes after the closing table tag,
						// so it never reaches the parsed segment.
						final String strOut = HttpUtil.connPost(urlAPI, pData, sessionId);
						pd.dismiss();
						mHandler.post(new Runnable(){
							public void run()
							{				
								String[] result = fineData(strOut) ;
								// Fewer than eight pieces counts as failure, which also covers a
								// missing marker.
								if(result == null || result.length<8)
									tvOut.setText("查询失败，检查提交资料是否正确。\n如长时间查询不成功，联系作者查错 author@mail.example");
								else {
									dispResult();
									tvtitle.setText(etName.getText()+"的查询结果");
									// Consecutive pieces form label/value pairs; with 9 pieces, j
									// runs from 0 to 3, using pieces 0 to 7 and leaving the
									// unpaired last one out.
									for(int j=0; j*2+1<result.length;j++)
									{
										
										tvl1.append("\n"+result[2*j]+"： "+result[2*j+1]);
									}
								}
							}
						});
					}
				});
				tQuery.start();
			}
		});
	}
	/**
	 * Must run before tvtitle or tvl1 is used, since they are only bound here; only tvl1 receives
	 * text from the query.
	 */
	private void dispResult()
	{
		setContentView(R.layout.queryresult);
		tvtitle = (TextView) findViewById(R.id.tv_resulttitle);
		tvl1 = (TextView) findViewById(R.id.tv_line1);
		tvl2 = (TextView) findViewById(R.id.tv_line2);
		tvl3 = (TextView) findViewById(R.id.tv_line3);
		tvl4 = (TextView) findViewById(R.id.tv_line4);

		ivl1 = (ImageView) findViewById(R.id.iv_line1);
		ivl2 = (ImageView) findViewById(R.id.iv_line2);
		ivl3 = (ImageView) findViewById(R.id.iv_line3);
		ivl4 = (ImageView) findViewById(R.id.iv_line4);		
		
		btBack = (Button) findViewById(R.id.bt_back);
		btExit = (Button) findViewById(R.id.bt_exit);
		
		btBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dispForm();				
			} } );
		btExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			} } );

	}
}

/*
 * Runs a network request in the background and feeds the XML reply to a handler. A subclass's
 * doInBackground calls connectNetwork (GET), connectNetworkPost (form POST) or connectCustomPhoto
 * (multipart POST); each checks connectivity, sends the request and streams the reply through the
 * given XmlDataBase handler. Network and parse failures return false and leave NO_NETWORK or
 * SERVICE_BROKEN in mErrorCode, a field subclasses also fill with server status codes. Afterwards,
 * on the UI thread, connectServiceSuccess turns mErrorCode into success or failure and sets
 * mErrorMsg for a toast.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public abstract class AsyncNetworkTask extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "AsyncNetworkTask";

	/**
	 * Milliseconds (30 s), applied only as the connection timeout.
	 */
	public static final int TIME_OUT = 30000;

	protected int mTimeOUt = TIME_OUT;

	protected Context mContext;

	/**
	 * Starts at 0 and holds NO_NETWORK or SERVICE_BROKEN after a local failure; subclasses may
	 * store a server status here, and connectServiceSuccess reads any value but those two as
	 * success.
	 */
	protected int mErrorCode;

	/**
	 * A string resource id set only by connectServiceSuccess, so that call must come before
	 * showErrorMsg or a toast uses it.
	 */
	protected int mErrorMsg;

	protected boolean mDebug = false;

	static final int NO_NETWORK = 1000;

	static final int SERVICE_BROKEN = 1001;

	static final int SUCCESS = 1002;

	public AsyncNetworkTask(Context ctx) {
		mContext = ctx;
	}

	protected boolean connectServiceSuccess() {
		switch (mErrorCode) {
		case NO_NETWORK:
			mErrorMsg = R.string.no_net_connect;
			return false;
		case SERVICE_BROKEN:
			mErrorMsg = R.string.service_broken;
			return false;
		default:
			return true;
		}
	}
	
	protected void showErrorMsg() {
		CommonModule.showToastLong(mContext, mErrorMsg);
	}

	/**
	 * Returns this for chaining; it must be set before execute() for doInBackground to use it.
	 */
	public AsyncNetworkTask setTimeOut(int time) {
		mTimeOUt = time;
		return this;
	}
	
	/**
	 * With nameValuePairs it POSTs them form-encoded in UTF-8 to uri; with null it sends a GET; it
	 * returns true once the reply has been parsed into xmlData.
	 */
	protected boolean connectCustom(String uri, 
			XmlDataBase<?> xmlData, 
			List<NameValuePair> nameValuePairs) {
		if (!CommonModule.isNetworkAvailable(mContext)) {
			mErrorCode = NO_NETWORK;
			return false;
		}
		
		HttpUriRequest httpUriRequest;
	
		if (nameValuePairs != null) {
			// The query-string form of the pairs is built only for the log line; the request
			// itself goes to the bare uri with the pairs in its body.
			String url = uri;
			for (NameValuePair nameValuePair : nameValuePairs) {
				url += CommonModule.httpExtraData(nameValuePair.getName(), nameValuePair.getValue());
			}
			Log.d(TAG, "httpget " + url);

			httpUriRequest = new HttpPost(uri);
			httpUriRequest.setHeader("Content-Type", 
					"application/x-www-form-urlencoded");
			
			try {
				((HttpPost) httpUriRequest).setEntity(
						new UrlEncodedFormEntity(
						nameValuePairs,
						HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure the POST goes out with no body.
				e.printStackTrace();
				Log.e(TAG, e.toString());
		    }
		} else {
			httpUriRequest = new HttpGet(uri);
		}

		InputStream instream = null;
		DefaultHttpClient dhc = new DefaultHttpClient(); 
		try {
			dhc.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, mTimeOUt);
			// Asks for gzip; the reply is unwrapped below whenever any Content-Encoding header is
			// present, whatever its value.
			httpUriRequest.addHeader("Accept-Encoding", "gzip");
			HttpResponse httpResponse = dhc.execute(httpUriRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				instream = httpEntity.getContent();
				
				Header[] contentEncoding = 
					httpResponse.getHeaders("Content-Encoding");
				
				if (contentEncoding.length > 0) {
					instream = new GZIPInputStream(instream);
				}
				
			}
		} catch (Exception e) {
			// Any failure to connect or to read the reply closes the client and counts as
			// SERVICE_BROKEN.
			e.printStackTrace();
			dhc.getConnectionManager().shutdown();
			mErrorCode = SERVICE_BROKEN;
			return false;
		}
		
		// Debug mode prints the raw reply instead of parsing it, so xmlData stays unfilled while
		// true is still returned.
		if (mDebug) {
			CommonModule.displayInputStream(instream);
		} else {
			try {
				// Decodes as UTF-8; xmlData's listeners fill its result as each element ends.
				Xml.parse(instream, Xml.Encoding.UTF_8, 
					xmlData.getRootContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed reply counts the same as an unreachable service.
				mErrorCode = SERVICE_BROKEN;
				return false;
			} finally {
				// closes the connection, and the reply's stream with it
				dhc.getConnectionManager().shutdown();
			}
		}
		return true;
	}
	
	
	public String getRealPathFromURI(Context context, Uri contentUri) {
		if(contentUri.getScheme().equals("file")) {
			String strUri = contentUri.toString();
			return strUri.substring(7, strUri.length());
		}
		
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    String realPath = cursor.getString(column_index);
	    cursor.close();
	    return realPath;
	}
	
	/* 用post提交网络数据 并且有图片(图片可以为空)*/
	public boolean connectCustomPhoto(Context ctx, String uri, 
			XmlDataBase<?> xmlData, 
			String[] keys,
			String[] texts,
			Uri url) {
		if (!CommonModule.isNetworkAvailable(ctx)) {
			mErrorCode = NO_NETWORK;
			return false;
		}
		
		HttpUriRequest httpUriRequest = new HttpPost(uri);
		String printUri = uri;
		for (int i = 0; i < keys.length - 1; i++) {
			printUri = printUri + "&" + keys[i] + "="
					+ texts[i];
		}
		Log.d(TAG, "httpget " + printUri);

		// keys needs an entry for every text, plus one more when url is not null; each text passes
		// through CommonModule.encode before it becomes a multipart string part.
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			int i;
			for (i = 0; i < texts.length; i++) {
				reqEntity.addPart(keys[i], new StringBody(CommonModule.encode(texts[i])));	
			}
			if(url != null) {
				// the image uses the key following the last text key
				reqEntity.addPart(keys[i], new FileBody(new File(getRealPathFromURI(ctx, url))));	
			}
			((HttpPost)httpUriRequest).setEntity(reqEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
	    }
		

		InputStream instream = null;
		DefaultHttpClient dhc = new DefaultHttpClient(); 
		try {
			dhc.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, mTimeOUt);
			

			// Reply handling matches connectCustom: a non-200 status leaves instream null, and any
			// exception closes the client and sets SERVICE_BROKEN.
			HttpResponse httpResponse = dhc.execute(httpUriRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				instream = httpEntity.getContent();
				
				Header[] contentEncoding = 
					httpResponse.getHeaders("Content-Encoding");
				
				if (contentEncoding.length > 0) {
					instream = new GZIPInputStream(instream);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			dhc.getConnectionManager().shutdown();
			mErrorCode = SERVICE_BROKEN;
			return false;
		}
		
		if (!mDebug) {
			try {
				Xml.parse(instream, Xml.Encoding.UTF_8, 
						xmlData.getRootContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
				mErrorCode = SERVICE_BROKEN;
				return false;
			} finally {
				// closes the connection, and the reply's stream with it
				dhc.getConnectionManager().shutdown();
			}
		} else {
			CommonModule.displayInputStream(instream);
		}

		return true;
	}

	/**
	 * Same as connectCustom with xmlData as the first argument; a null list makes it a GET.
	 */
	protected boolean connectNetworkPost(XmlDataBase<?> xmlData, String uri, 
			List<NameValuePair> nameValuePairs) {
		return connectCustom(uri, xmlData, nameValuePairs);
	}
	
	protected boolean connectNetwork(String uri, XmlDataBase<?> xmlData) {
		return connectCustom(uri, xmlData, null);
	}
}

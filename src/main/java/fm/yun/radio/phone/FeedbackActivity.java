/*
 * A screen for writing and sending user feedback. The draft is restored from UserInfo in onCreate
 * and written back in onPause and on OK, so it survives leaving the screen. OK with non-empty text
 * shows a non-cancelable progress dialog and runs UploadFeedback, which posts the encoded comment
 * with device, account email, app version and current station id. A server result of 1 clears the
 * draft and closes the screen; on every path the dialog is dismissed and a toast shows mErrorMsg.
 */
package fm.yun.radio.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.MusicUtils;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.AsyncNetworkTask;
import fm.yun.radio.common.nettask.XmlDataBase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;

public class FeedbackActivity extends Activity{
	
	final static String TAG = "FeedbackActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "10105");
        setContentView(R.layout.feedback_activity);
        mTextView = (TextView)findViewById(R.id.edit_feedback);
        String str = UserInfo.getFeedback(this);
        mTextView.setText(str);
        mTextView.requestFocus();
    }
	
	@Override
	protected void onPause() { 
		super.onPause();
		String feedback = mTextView.getText().toString();
		UserInfo.setFeedback(this, feedback);
	}
	
    public void onClickCannel(View view) {
    	onBackPressed();
    }
    
    @Override
	public void onBackPressed() {
    	// The keyboard is hidden first; the transition override comes after super.onBackPressed so
    	// it applies to the closing animation.
    	CommonModule.popSoftkeyboard(this, mTextView, false);
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in,
				R.anim.push_right_out);		
	}
    
    public void onClickOk(View view) {
    	//收回软键盘
    	CommonModule.popSoftkeyboard(this, mTextView, false);
    	String feedback = mTextView.getText().toString();
    	// Saved before the empty check, so an emptied box also clears the stored draft.
    	UserInfo.setFeedback(FeedbackActivity.this, feedback);
    	if (feedback.length() == 0) {
    		Toast.makeText(this, R.string.feedback_is_empty, Toast.LENGTH_LONG).show();
    	} else {
			try {
	            // The last argument makes it non-cancelable, so the user waits until onPostExecute
	            // cancels it.
	            mWaitDialog = ProgressDialog.show(this, "", getString(R.string.wait_feedback), false, false);
	            UploadFeedback task = new UploadFeedback(this, feedback);
	            task.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
    	}
    }
    
	ProgressDialog mWaitDialog;
    TextView mTextView;
    
    class UploadFeedback extends AsyncNetworkTask{
        String mDevice = "androidphone";
        String mUserId = "";
        String mBundleVer = "";
        String mStationId = "";
        String mLocation = "PLY";
        String mComment = "";
        
        int mResult = -1;
        public UploadFeedback(ContextWrapper ctx, String comment) throws UnsupportedEncodingException {
            super(ctx);
            mUserId = UserInfo.getAccount(mContext).mEmail;
            mBundleVer = CommonModule.getAppVersion(mContext);
            mStationId = MusicUtils.getInstance().getMusicStatioinId();
            // The comment is encoded here, on the UI thread, before the background post.
            mComment = CommonModule.encode(comment);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The box and stored draft are cleared before finish, so the onPause that follows
            // saves an empty string rather than the sent text.
            if (connectServiceSuccess()) {
            	mTextView.setText("");
                UserInfo.setFeedback(FeedbackActivity.this, "");
                finish();
            }
            // Runs on both paths, so the user gets a toast whether or not the send worked.
            mWaitDialog.cancel();
            CommonModule.showToastLong(mContext, mErrorMsg);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String uri = CommonModule.getHttpFeedbackUri();
            List<NameValuePair> nameValuePairs = CommonModule.getHttpFeedback(
                    mDevice,
                    mUserId,
                    mBundleVer,
                    mStationId,
                    mLocation,
                    mComment);
            XmlDataBase.XmlBasicStatus basic = new XmlDataBase.XmlBasicStatus();
            if (connectNetworkPost(basic, uri, nameValuePairs)) {
                mResult = basic.getResult();
                // The server's result code becomes mErrorCode, which connectServiceSuccess maps to
                // a message.
                mErrorCode = mResult;
            }
            return null;
        }
        
        @Override
        protected boolean connectServiceSuccess() {
            if (super.connectServiceSuccess()) {
                boolean isSuccess = false;
                // 0 gives the failure message and 1 success; any other code keeps the earlier
                // mErrorMsg and counts as failure.
                switch(mErrorCode)
                {
                    case 0:
                        mErrorMsg = R.string.feedback_fail;
                        break;
                    case 1:
                        isSuccess = true;
                        mErrorMsg = R.string.feedback_success;
                        break;
                }
                return isSuccess;
            }

            return false;
        }

    }
}

/*
 * doInBackground first copies the _id and Action of every row into mUploaded. It then builds the
 * XML with one addItem call per action kind, posts it, and keeps the response body in
 * mUploadResult when the HTTP status is 200. onPostExecute, on the main thread, parses that body
 * and deletes the copied rows when the playlog status is "0". A null mUploadResult means no parse
 * and no deletion.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.RadioDataBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Uploads the recorded like, dislike, skip and play actions as one XML playlog. If the server
 * replies with status 0, it then clears the actions it sent.
 */
public class UploadUserAction extends AsyncTask<Void, Void, Void> {
    Context mContext;
    private static final String kRoot = "yunfm";
    private static final String kPlaylog = "playlog";
    private static final String kGood = "like";
    private static final String kBad = "dislike";
    private static final String kSkip = "skip";
    private static final String kFinish = "play";
    private static final String kSid = "sid";
    /**
     * Stays null unless the POST returned HTTP 200; onPostExecute treats null as nothing to
     * confirm, so every row stays in the table.
     */
    InputStream mUploadResult = null;
    /** {_id, Action} of each row as doInBackground found it before sending. */
    final List<String[]> mUploaded = new ArrayList<String[]>();
    static final String TAG = "UploadUserAction";

    public UploadUserAction(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // The status is looked up at yunfm/playlog/status; a reply without that element fires no
        // listener and deletes nothing.
        RootElement root = new RootElement(kRoot);
        Element playlogElement = root.getChild(kPlaylog);
        Element statusElement = playlogElement.getChild("status");
        statusElement.setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String text) {
                        // the uploaded actions are cleared only once the server accepted them
                        if (text.equals("0")) {
                            // the rows as they were sent: actions recorded or changed since stay for the next upload
                            for (String[] row : mUploaded) {
                                mContext.getContentResolver().delete(RadioDataBase.UserActionColumns.CONTENT_URI, "_id=? and Action=?", row);
                            }
                        } else {
                            Log.e(TAG, "upload action fail");
                        }
                    }
                });
        
        try {
            if (mUploadResult != null) {
                // Parse errors are only printed; rows stay unless the status listener had already
                // run before the error.
                Xml.parse(mUploadResult, Xml.Encoding.UTF_8, root.getContentHandler());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes one element named tag, with a sid child holding the TrackID of each row whose Action
     * equals action; for example, rows with TrackID 7 and 9 give
     * <like><sid>7</sid><sid>9</sid></like>. With no matching row nothing is written, not even an
     * empty tag.
     */
    private void addItem(XmlSerializer xmlSerializer, String tag, int action) 
        throws IllegalArgumentException, IllegalStateException, IOException {
        Cursor c = mContext.getContentResolver()
        .query(RadioDataBase.UserActionColumns.CONTENT_URI, new String[]{"TrackID"}, "Action=" + action, null, null);
        if (c.moveToFirst()) {
            xmlSerializer.startTag(null, tag);
            do {
                String id = c.getString(0);
                xmlSerializer.startTag(null, kSid);
                xmlSerializer.text(id);
                xmlSerializer.endTag(null, kSid);
            } while (c.moveToNext());
            xmlSerializer.endTag(null, tag);
        }
        c.close();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This copy is taken before the XML is built, and addItem queries the table again for each
        // action, so the deletion list and the sent sids come from separate reads.
        Cursor rows = mContext.getContentResolver().query(RadioDataBase.UserActionColumns.CONTENT_URI, new String[] {"_id", "Action"}, null, null, null);
        while (rows.moveToNext()) {
            mUploaded.add(new String[] {rows.getString(0), rows.getString(1)});
        }
        rows.close();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startTag(null, kRoot);
            xmlSerializer.startTag(null, kPlaylog);
            
            // The sections appear in the fixed order like, dislike, skip, play; an action kind
            // with no rows is left out.
            addItem(xmlSerializer, kGood, CommonModule.Action.MUSIC_GOOD);
            addItem(xmlSerializer, kBad, CommonModule.Action.MUSIC_BAD);
            addItem(xmlSerializer, kSkip, CommonModule.Action.MUSIC_JUMP);
            addItem(xmlSerializer, kFinish, CommonModule.Action.MUSIC_FINISH);
            
            xmlSerializer.endTag(null, kPlaylog);
            xmlSerializer.endTag(null, kRoot);
            xmlSerializer.endDocument();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            // The whole XML is sent as the value of a single playlog form field, under the
            // form-urlencoded content type set below.
            String uploadData = "playlog=" + stringWriter.toString();
            HttpEntity httpEntity = new StringEntity(uploadData);
            HttpPost httpPost = new HttpPost(CommonModule.getHttpPlaylog());
            Log.d(TAG, "uploadData = " + uploadData + " uri " + httpPost.getURI().toString());
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setEntity(httpEntity);
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Any other HTTP status leaves mUploadResult null, so onPostExecute deletes nothing
            // and the rows stay stored.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // read whole here, off the main thread, which parses it in onPostExecute
                mUploadResult = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
            }
            // The client is shut down only after the body has been read into memory, because the
            // entity's stream belongs to the client's connection.
            httpClient.getConnectionManager().shutdown();
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each exception above is printed and not rethrown; the task still ends normally, and
        // onPostExecute runs with whatever mUploadResult holds.
        return null;
    }
}

/*
 * Fetches nearby users for a location, grouped by distance. doInBackground posts the x and y
 * coordinates to the stat-around endpoint, and the XmlStatearound handler reads yunfm/stataround.
 * Status goes into the inherited mErrorCode. Each distance element becomes a StatearoundDistance
 * appended to mResult, and each useritem inside it becomes a StatearoundUser added to that group.
 * The two temporary fields carry the open group and the open user between listener calls.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class StatearoundTask extends AsyncNetworkTask {

    /**
     * One nearby user. mDistance is copied from the enclosing group's name when the user element
     * closes, and mIsFriend stays false unless an isfriend element says otherwise.
     */
    public static class StatearoundUser {
        public String mDistance = "";
        public String mNickname = "";
        public String mUserid = "";
        public String mUserphoto = "";
        public boolean mIsFriend = false;
    }

    /**
     * One distance group: its label plus the users listed under it, in reply order.
     */
    public static class StatearoundDistance {
        public String mDistance = "";
        public List<StatearoundUser> mUsers = new ArrayList<StatearoundUser>();
    }

    /**
     * Groups are appended in reply order. Nothing in this class clears the list, so it only grows
     * during parsing.
     */
    protected List<StatearoundDistance> mResult = new ArrayList<StatearoundDistance>();

    /**
     * These hold the open user and group. Each start replaces them, so user listeners always write
     * into the most recently opened group.
     */
    private StatearoundUser mTempUser;
    private StatearoundDistance mTempDistance;
    /**
     * The coordinates are kept as strings and passed unchanged to the parameter builder.
     */
    String mX, mY;

    public StatearoundTask(Context context, String x, String y) {
        super(context);
        mX = x;
        mY = y;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        XmlStatearound xml = new XmlStatearound();
        connectNetworkPost(xml, CommonModule.getHttpStatearound(),
                CommonModule.getHttpStatearoundParams(mX, mY));
        return null;
    }

    class XmlStatearound implements XmlDataBase<Integer> {

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");
            Element stataround = root.getChild("stataround");
            Element status = stataround.getChild("status");
            status.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Non-numeric status text throws NumberFormatException before mErrorCode is
                    // assigned.
                    mErrorCode = Integer.valueOf(body);
                }
            });

            Element distance = stataround.getChild("distance");
            distance.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTempDistance = new StatearoundDistance();
                }

                @Override
                public void end() {
                    mResult.add(mTempDistance);
                }
            });
            // The group's label is read from its name child.
            Element name = distance.getChild("name");
            name.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTempDistance.mDistance = body;
                }
            });

            Element userItem = distance.getChild("useritem");
            userItem.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTempUser = new StatearoundUser();
                }

                @Override
                public void end() {
                    // The label is copied when the user closes, so a name placed after a useritem
                    // leaves that user with the empty default. Example:
                    // <distance><name>1km</name><useritem>…</useritem></distance> gives the user
                    // mDistance "1km".
                    mTempUser.mDistance = mTempDistance.mDistance;
                    mTempDistance.mUsers.add(mTempUser);
                }
            });
            Element nickname = userItem.getChild("nickname");
            nickname.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTempUser.mNickname = body;
                }
            });
            // The id comes from userid_md5, and the photo below from usrphoto, as the reply spells
            // them.
            Element userid = userItem.getChild("userid_md5");
            userid.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTempUser.mUserid = body;
                }
            });
            Element isfriend = userItem.getChild("isfriend");
            isfriend.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // The Integer is unboxed for the comparison, so "1" gives true while "0" or
                    // "2" gives false. Non-numeric text throws NumberFormatException.
                    mTempUser.mIsFriend = (Integer.valueOf(body) == 1);
                }
            });
            Element userphoto = userItem.getChild("usrphoto");
            userphoto.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTempUser.mUserphoto = body;
                }
            });

            return root.getContentHandler();
        }
    }
}

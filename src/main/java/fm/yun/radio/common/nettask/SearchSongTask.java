/*
 * Runs a search query against the search endpoint with a GET request and sorts the XML reply into
 * five lists: title, artist, genre, mood and rank matches. doInBackground builds the URL from the
 * query and the hasPub flag, logs it, and hands an XmlSearch handler to connectNetwork. The
 * handler registers one listener set per section under yunfm. Each item start creates a fresh
 * SearchStationItem in the shared mTemp, its child elements fill fields, and the item's end
 * appends mTemp to the list for that section in mResult.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import fm.yun.radio.common.CommonModule;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class SearchSongTask extends AsynManyTask {

    /**
     * One search hit. mType records which section produced it: "title", "artist", or "station" for
     * genre, mood and rank. mTitle and mArtist are filled only for items in the title section. Any
     * absent element leaves its field as an empty string.
     */
    public static class SearchStationItem {
        public String mType = "";
        public String mId = "";
        public String mName = "";
        public String mAlias = "";
        public String mIcon = "";

        public String mTitle = "";
        public String mArtist = "";
    }

    /**
     * The lists are created up front, so a section missing from the reply leaves an empty list
     * rather than null. mStyles receives the items from the genre section.
     */
    public static class SearchStationResult {
        public List<SearchStationItem> mTitles = new ArrayList<SearchStationItem>();
        public List<SearchStationItem> mArtists = new ArrayList<SearchStationItem>();
        public List<SearchStationItem> mStyles = new ArrayList<SearchStationItem>();
        public List<SearchStationItem> mMoods = new ArrayList<SearchStationItem>();
        public List<SearchStationItem> mRanks = new ArrayList<SearchStationItem>();
    }

    private String mSearchString;
    private boolean mHasPub;

    /**
     * The parser fills this as it goes, appending items within each section in document order.
     */
    protected SearchStationResult mResult = new SearchStationResult();

    /**
     * The query and the hasPub flag are stored only so doInBackground can build the URL from them.
     */
    public SearchSongTask(Context context, String search, boolean hasPub) {
        super(context);
        mSearchString = search;
        mHasPub = hasPub;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        String url = CommonModule.getHttpSearch(mSearchString, mHasPub);
        // Logs the full URL, query included, at debug level under the tag TAG.
        Log.d("TAG", "http search " + url);
        XmlSearch xml = new XmlSearch();
        // Unlike the POST tasks in this package, this call passes only the URL to connectNetwork.
        // There is no connectServiceSuccess override, and no status element is read from the
        // reply.
        connectNetwork(url, xml);
        return null;
    }

    class XmlSearch implements XmlDataBase<List<SearchStationItem>> {

        /**
         * These are instance strings rather than constants. kTitle and kArtist also serve as the
         * mType values written into items.
         */
        private String kTitle = "title";
        private String kArtist = "artist";
        private String kStyle = "genre";
        private String kItem = "item";
        private String kId = "id";
        private String kName = "name";
        private String kAlias = "alias";
        private String kIcon = "icon";

        /**
         * Holds the item currently being parsed and relies on only one item being open at a time.
         * Each start replaces it, so child listeners write into the same object that the matching
         * end appends.
         */
        SearchStationItem mTemp;

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement("yunfm");

            Element title = root.getChild(kTitle);
            Element item = title.getChild(kItem);
            // Example: <yunfm><title><item><id>5</id><title>Song</title></item></title></yunfm>
            // calls start (a new item with mType "title"). The id and title listeners then set mId
            // to "5" and mTitle to "Song", and end leaves one entry in mTitles.
            item.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTemp = new SearchStationItem();
                    mTemp.mType = kTitle;
                }

                @Override
                public void end() {
                    // Appends the reference itself. Earlier entries are not overwritten because
                    // the next start allocates a new object.
                    mResult.mTitles.add(mTemp);
                }
            });
            // Child listeners fire as each element closes, so the order of fields inside an item
            // does not matter. A repeated child overwrites the earlier value.
            Element alias = item.getChild(kAlias);
            alias.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mAlias = body;
                }
            });
            Element icon = item.getChild(kIcon);
            icon.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mIcon = body;
                }
            });
            Element id = item.getChild(kId);
            id.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            Element name = item.getChild(kName);
            name.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mName = body;
                }
            });
            // This inner title is matched by its full path yunfm/title/item/title, so it does not
            // collide with the section element of the same name. Likewise, the inner artist below
            // is separate from the yunfm/artist section.
            Element title2 = item.getChild("title");
            title2.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mTitle = body;
                }
            });
            Element artist = item.getChild("artist");
            artist.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mArtist = body;
                }
            });

            // In the artist section only id, name, alias and icon are captured. Any title or
            // artist children of these items trigger no listener.
            Element artist2 = root.getChild(kArtist);
            Element item2 = artist2.getChild(kItem);
            item2.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTemp = new SearchStationItem();
                    // Tags the item with the literal "artist" through kArtist, so callers can tell
                    // artist hits from title hits in a mixed list.
                    mTemp.mType = kArtist;
                }

                @Override
                public void end() {
                    mResult.mArtists.add(mTemp);
                }
            });
            Element id2 = item2.getChild(kId);
            id2.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            Element name2 = item2.getChild(kName);
            name2.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mName = body;
                }
            });
            Element alias2 = item2.getChild(kAlias);
            alias2.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mAlias = body;
                }
            });
            Element icon2 = item2.getChild(kIcon);
            icon2.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mIcon = body;
                }
            });

            // The genre section feeds mStyles. Genre, mood and rank items are all tagged "station"
            // and capture the same four fields.
            Element style = root.getChild(kStyle);
            Element item3 = style.getChild(kItem);
            item3.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTemp = new SearchStationItem();
                    mTemp.mType = "station";
                }

                @Override
                public void end() {
                    mResult.mStyles.add(mTemp);
                }
            });
            Element id3 = item3.getChild(kId);
            id3.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            Element name3 = item3.getChild(kName);
            name3.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mName = body;
                }
            });
            Element alias3 = item3.getChild(kAlias);
            alias3.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mAlias = body;
                }
            });
            Element icon3 = item3.getChild(kIcon);
            icon3.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mIcon = body;
                }
            });

            // The mood section has the same shape as genre and appends to mMoods.
            Element mood = root.getChild("mood");
            Element item4 = mood.getChild(kItem);
            item4.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTemp = new SearchStationItem();
                    mTemp.mType = "station";
                }

                @Override
                public void end() {
                    mResult.mMoods.add(mTemp);
                }
            });
            Element id4 = item4.getChild(kId);
            id4.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            Element name4 = item4.getChild(kName);
            name4.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mName = body;
                }
            });
            Element alias4 = item4.getChild(kAlias);
            alias4.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mAlias = body;
                }
            });
            Element icon4 = item4.getChild(kIcon);
            icon4.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mIcon = body;
                }
            });

            // The rank section has the same shape and appends to mRanks.
            Element rank = root.getChild("rank");
            Element item5 = rank.getChild(kItem);
            item5.setElementListener(new ElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mTemp = new SearchStationItem();
                    mTemp.mType = "station";
                }

                @Override
                public void end() {
                    mResult.mRanks.add(mTemp);
                }
            });
            Element id5 = item5.getChild(kId);
            id5.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mId = body;
                }
            });
            Element name5 = item5.getChild(kName);
            name5.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mName = body;
                }
            });
            Element alias5 = item5.getChild(kAlias);
            alias5.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mAlias = body;
                }
            });
            Element icon5 = item5.getChild(kIcon);
            icon5.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mTemp.mIcon = body;
                }
            });

            // One ContentHandler covers all five sections. Elements outside the registered paths
            // produce no callbacks.
            return root.getContentHandler();
        }
    }
}

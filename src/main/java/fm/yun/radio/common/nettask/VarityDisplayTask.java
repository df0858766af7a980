/*
 * Fetches the seed list of one station and whether that list is full. doInBackground posts the
 * station id, through CommonModule's get-seed parameters, with an XmlVarityDisplay handler. The
 * handler keeps yunfm/status in the inherited mErrorCode, sets mIsFull from yunfm/seeds/isfull and
 * builds one Seed per yunfm/seeds/seed. The add and delete tasks reuse this Seed type for their
 * own lists.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class VarityDisplayTask extends AsyncNetworkTask {
	String  mStationId;
	/**
	 * Each field starts as an empty string, so a seed element lacking seedtype, seedid or seedname
	 * leaves that field as "" rather than null.
	 */
	public static class Seed {
		public String mType = "";
		public String mId = "";
		public String mName = "";
	};
	protected ArrayList<Seed> mSeeds = new ArrayList<Seed>();
	/**
	 * The seed under construction; it is replaced at each seed start and added to mSeeds at that
	 * seed's end.
	 */
	Seed mTemp; 
	protected boolean mIsFull;
	
	
	public VarityDisplayTask(Context context, String id) {
		super(context);
		mStationId = id;
	}

	@Override
	protected Void doInBackground(Void... params) {
		XmlVarityDisplay xml = new XmlVarityDisplay();
		connectNetworkPost(xml, CommonModule.getHttpGetseed(), CommonModule.getHttpGetseedParams(mStationId));
		return null;
	}
	
	class XmlVarityDisplay  implements XmlDataBase<Seed>{
		@Override
		public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement(kRoot);
            root.getChild(kStatus).setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            mErrorCode = Integer.valueOf(text);
                        }
                    });
            
            Element seedsElement = root.getChild("seeds");
            seedsElement.getChild("isfull").setEndTextElementListener(
            		new EndTextElementListener() {
						
						@Override
						public void end(String text) {
							// Nonzero text means full; for example, "1" gives true and "0" gives
							// false.
							mIsFull = (Integer.valueOf(text) != 0);
						}
					});
            Element seedElement = seedsElement.getChild("seed");
            seedElement.setElementListener(new ElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					mTemp = new Seed();
				}
				
				@Override
				public void end() {
					// The Seed is added on close, so the object in the list already carries every
					// child text read inside its element.
					mSeeds.add(mTemp);
				}
			});
            seedElement.getChild("seedtype").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mTemp.mType = text;
						}
					});
            seedElement.getChild("seedid").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mTemp.mId = text;
						}
					});
            seedElement.getChild("seedname").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String text) {
							mTemp.mName = text;
						}
					});
            
            return root.getContentHandler();
		}
	}
}

/*
 * Asks the server to add a seed, given by mId and mType, to the station mStation, and collects the
 * station's seed list from the reply. doInBackground posts the three values, through
 * CommonModule's add-seed parameters, with an XmlSeedAdd handler. The handler stores yunfm/status
 * in the inherited mErrorCode and yunfm/seeds/isfull in mIsFull. It turns each yunfm/seeds/seed
 * into a VarityDisplayTask.Seed and appends it to mSeeds.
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

public class VarityAddTask extends AsyncNetworkTask {
	private String  mStation;
	private String  mId;
	private String  mType;
	/**
	 * Grows by one entry for each seed element parsed and is not cleared here, so after a parse it
	 * holds the reply's seeds in document order.
	 */
	protected ArrayList<VarityDisplayTask.Seed> mSeeds = new ArrayList<VarityDisplayTask.Seed>();
	/**
	 * The Seed being filled between the start and end of one seed element; it has a meaning only
	 * while that element is open.
	 */
	VarityDisplayTask.Seed mTemp; 
	protected boolean mIsFull;
	
	public VarityAddTask(Context context, String station, String id, String type) {
		super(context);
		mStation = station;
		mId = id;
		mType = type;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		XmlSeedAdd data = new XmlSeedAdd();
		
		
		connectNetworkPost(data, CommonModule.getHttpAddseed(), CommonModule.getHttpAddseedParams(mStation, mId, mType));
		return null;
	}
	
	class XmlSeedAdd implements XmlDataBase<VarityDisplayTask.Seed>{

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
						public void end(String text) {
							// Any nonzero number means full: "0" gives false, and "1" or "2" give
							// true; non-numeric text throws NumberFormatException.
							mIsFull = (Integer.valueOf(text) != 0);
						}
					});
			
			Element seedElement = seedsElement.getChild("seed");
			// start makes a fresh Seed before any child's end listener runs, and end appends it,
			// so each seed element yields one list entry whatever the order of its children.
			seedElement.setElementListener(new ElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					mTemp = new VarityDisplayTask.Seed();
				}
				
				@Override
				public void end() {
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
			return  root.getContentHandler();
		}
	}
}

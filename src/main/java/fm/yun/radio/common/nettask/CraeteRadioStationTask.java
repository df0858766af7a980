/*
 * Asks the server to create a radio station from a source and source id, sent as a multipart POST
 * through connectCustomPhoto with no image. CreateStationParams carries the request and can be
 * written to and read from a Parcel. XmlCreateStation fills a CreateStationResult from the yunfm
 * reply. When the exchange completes, that result replaces mResult and its status goes into
 * mErrorCode.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import fm.yun.radio.common.CommonModule;

import org.xml.sax.ContentHandler;

public class CraeteRadioStationTask extends AsyncNetworkTask {
	public static class CreateStationParams implements Parcelable {
		public static enum CREATE_TYPE {
			artist_sid, title_sid, station,
		}

		public String mSource = "";
		public String mId = "";
		public String mName = "";
		public String mDescribe = "";
		public String mImageUrl = "";

		public CreateStationParams() {
		}
		
		/**
		 * Reads the fields in the same order writeToParcel writes them (source, id, name,
		 * describe, image url); changing one order without the other mixes the fields up.
		 */
		private CreateStationParams(Parcel parcel) {
			mSource = parcel.readString();
			mId = parcel.readString();
			mName = parcel.readString();
			mDescribe = parcel.readString();
			mImageUrl = parcel.readString();
		}
		
		/**
		 * Argument order differs from field order: type is stored in mSource.
		 */
		public CreateStationParams(String id, String name, String msg,
				String type, String imageUrl) {
			mId = id;
			mName = name;
			mDescribe = msg;
			mSource = type;
			mImageUrl = imageUrl;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mSource);
			dest.writeString(mId);
			dest.writeString(mName);
			dest.writeString(mDescribe);
			dest.writeString(mImageUrl);
		}
		
		public static final Creator<CreateStationParams> CREATOR = 
			new Creator<CreateStationParams>() {
			
			@Override
			public CreateStationParams[] newArray(int size) {
				return new CreateStationParams[size];
			}
			
			@Override
			public CreateStationParams createFromParcel(Parcel source) {
				return new CreateStationParams(source);
			}
		};
	}

	public static class CreateStationResult {
		/**
		 * Stays -1 until the reply's status element is parsed.
		 */
		public int mStatus = -1;
		public String mStationId = "";
		public String mStationName = "";
		public String mIconUrl = "";
		public String mAlias = "";
		public String mMsg = "";
		public int mIsPub = 0;
	}

	protected CreateStationParams mParams;
	protected CreateStationResult mResult = new CreateStationResult();
	static final String sType = "";

	public CraeteRadioStationTask(Context ctx, CreateStationParams params) {
		super(ctx);

		mParams = params;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String uri = CommonModule.getHttpCreate();
		// Seven keys against six values: index 6, icon, is the slot connectCustomPhoto gives an
		// image part, and since null is passed as the image, no icon part is sent.
		String[] keys = { "source", "sourceid", "alias", "msg", "ostype", "ispub",
				"icon" };
		String[] values = { mParams.mSource, mParams.mId,
				mParams.mName, mParams.mDescribe,
				"android", "1" };
		
		// With no name, only source, sourceid and ispub=1 are sent, plus an empty vvv part; alias,
		// msg and ostype are left out.
		if (mParams.mName.length() == 0) {
			keys = new String[] { "source", "sourceid", "ispub", "vvv" };
			values = new String[] { mParams.mSource, mParams.mId,
					"1", "" };
		}

		XmlCreateStation xmlData = new XmlCreateStation();

		boolean connectSuccess = connectCustomPhoto(mContext,uri, xmlData, keys, values,null);
		// Only a finished exchange replaces mResult; the server status then sits in mErrorCode,
		// where the base connectServiceSuccess counts any value other than 1000 and 1001,
		// including -1 for a missing status, as success.
		if (connectSuccess) {
			mResult = xmlData.getResult();
			mErrorCode = mResult.mStatus;
		}
		return null;
	}

	public static class XmlCreateStation implements
			XmlDataBase<CreateStationResult> {
		CreateStationResult mResult = new CreateStationResult();

		public CreateStationResult getResult() {
			return mResult;
		}

		/**
		 * Each listener copies the text of one direct child of yunfm into mResult when it ends;
		 * children that never appear keep their defaults, so a reply without stationid leaves an
		 * empty id.
		 */
		public ContentHandler getRootContentHandler() {
			RootElement root = new RootElement("yunfm");
			Element status = root.getChild("status");
			status.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mStatus = Integer.valueOf(body);
				}
			});

			Element stId = root.getChild("stationid");
			stId.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mStationId = body;
				}
			});

			Element stName = root.getChild("stationname");
			stName.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mStationName = body;
				}
			});

			Element iconUrl = root.getChild("icon");
			iconUrl.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mIconUrl = body;
				}
			});

			Element alias = root.getChild("alias");
			alias.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mAlias = body;
				}
			});
			Element msg = root.getChild("msg");
			msg.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mMsg = body;
				}
			});
			Element isPub = root.getChild("ispub");
			isPub.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					mResult.mIsPub = Integer.valueOf(body);
				}
			});
		

			return root.getContentHandler();
		}
	}
}

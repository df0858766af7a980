// Stand-in for the Renren SDK's users.UserInfo: a Renren profile (name and head picture URL).
package com.renren.api.connect.android.users;

public class UserInfo {
	private final String mName;
	private final String mHeadurl;

	public UserInfo(String name, String headurl) {
		mName = name;
		mHeadurl = headurl;
	}

	public String getName() {
		return mName;
	}

	public String getHeadurl() {
		return mHeadurl;
	}
}

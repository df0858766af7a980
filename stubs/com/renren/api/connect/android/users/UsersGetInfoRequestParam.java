// Stand-in for the Renren SDK's UsersGetInfoRequestParam: the uids whose profiles are asked for.
package com.renren.api.connect.android.users;

public class UsersGetInfoRequestParam {
	private final String[] mUids;

	public UsersGetInfoRequestParam(String[] uids) {
		mUids = uids;
	}

	public String[] getUids() {
		return mUids;
	}
}

// Stand-in for the Tencent QQ SDK's IUiListener: the answer to a login or a QZone share.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(String message);
}

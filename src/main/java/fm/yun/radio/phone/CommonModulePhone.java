/*
 * Extends CommonModule with phone-side helpers: launching the station-creation screen from a
 * fragment, and one-button warning dialogs built with AlertDialog.Builder whose OK button has a
 * null listener and so only dismisses.
 */
package fm.yun.radio.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.nettask.CraeteRadioStationTask;
import fm.yun.radio.phone.activity.StationCreateActivity;
import fm.yun.radio.phone.modifysta.StationModifyActivity;

public class CommonModulePhone extends CommonModule{

	/**
	 * 静态方法：打开创建电台页面
	 * 
	 * @return true，已打开创建页面；false，我的电台已满
	 */
	static public boolean createStationJumpToPlay(
		Fragment ctx, 
		CraeteRadioStationTask.CreateStationParams params, 
		int jump)
	{
		// When isMyStationFillToast reports true for the hosting activity, nothing is started and
		// false tells the caller no screen opened.
		if( CommonModule.isMyStationFillToast(ctx.getActivity()))
			return false;
		Intent i = new Intent(ctx.getActivity(),StationCreateActivity.class);
		i.putExtra(CommonModule.IntentExtra.CREATE_STATION_PARAMS, params);
		// jump travels under StationModifyActivity's extra key, not a key defined by
		// StationCreateActivity.
		i.putExtra(StationModifyActivity.INTENT_EXTRA_JUMP_TO_MY_RADIO, jump);
		ctx.startActivity(i);
		return true;
	}

	
	/**
	 * The message is set as the title only, with no body text.
	 */
	public static void showWarningDialog(
		Context ctx,
		String msg)
	{
		new AlertDialog.Builder(ctx)
		.setTitle(msg)
		.setPositiveButton(R.string.button_ok, null)
		.create().show();	
	}
	
	public static void showWarningDialog(
			Context ctx,
			String title,
			String msg)
		{
			new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.button_ok, null)
			.create().show();	
		}

	
	/**
	 * Same as the String variant, but the title is a string resource id.
	 */
	public static void showWarningDialog(
			Context ctx,
			int msg)
		{
			new AlertDialog.Builder(ctx)
			.setTitle(msg)
			.setPositiveButton(R.string.button_ok, null)
			.create().show();	
		}
}

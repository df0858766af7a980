/*
 * Social page: a user header sits above a FragmentTabHost whose four child fragments are switched
 * by three radio buttons instead of the hidden tab strip. The recent, friends and around tabs each
 * have a button. The fourth tab, a friend's radio list, is reached only through jumpToStations and
 * left through returnToParent, which picks the tab of whichever button is checked. Login state,
 * checked on each click, sends the user to the login screen in place of profile or friend-finder
 * pages, and onResume refreshes the header whenever the fragment comes back.
 */
package fm.yun.radio.phone.tabitem;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.common.UserInfo;
import fm.yun.radio.common.nettask.GetuserinfoTask;
import fm.yun.radio.common.nettask.ImageManager;
import fm.yun.radio.phone.FriendFindActivity;
import fm.yun.radio.phone.FriendRadioListFragment;
import fm.yun.radio.phone.R;
import fm.yun.radio.phone.activity.UserLoginActivity;
import fm.yun.radio.phone.setting.UpdateuserActivity;
import fm.yun.radio.phone.tabitem.social.AroundFragment;
import fm.yun.radio.phone.tabitem.social.FriendsFragment;
import fm.yun.radio.phone.tabitem.social.RecentFragment;

public class SocialFragment extends Fragment implements FriendRadioListFragment.JumpToRadioList{
    /**
     * The same string RotateCircle passes to goToMain for slot 1.
     */
    public final static String TAG = "SocialCommonFragment";
    
    /**
     * Header text used when logged out and when the account's signature is empty.
     */
    final static String nameNologing = "未登录";
    final static String signatureDef = "暂无个性签名";

    protected FragmentTabHost mTabHost;

    View mLoginPrompt;
    RadioButton mRadioRecent;
    RadioButton mRadioFriends;
    RadioButton mRadioAround;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// An analytics event is sent each time the view is created.
    	MobclickAgent.onEvent(getActivity(), "10107");
        // Inflated with no parent, so the root's XML layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.social_fragment, null);
        // Friend search requires login, otherwise the login screen opens; both slide in from the
        // right.
        v.findViewById(R.id.imageViewFindFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonModule.isLogining()) {
                    CommonModule.startActivity(getActivity(), FriendFindActivity.class);
                } else {
                    CommonModule.startActivity(getActivity(), UserLoginActivity.class);
                }
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
        mTabHost = (FragmentTabHost)v.findViewById(R.id.real_tab_content);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.modifysta_activity);
        // The tab strip is hidden; the radio buttons below drive tab changes.
        mTabHost.getTabWidget().setVisibility(View.GONE);
        mTabHost.addTab(mTabHost.newTabSpec(RecentFragment.TAG).setIndicator(RecentFragment.TAG),
                RecentFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(FriendsFragment.TAG).setIndicator(FriendsFragment.TAG),
                FriendsFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(AroundFragment.TAG).setIndicator(AroundFragment.TAG),
                AroundFragment.class, null);
        
        // This tab has no radio button; only jumpToStations shows it, and returnToParent leaves
        // it.
        mTabHost.addTab(mTabHost.newTabSpec("FriendRadioListActivity").setIndicator("FriendRadioListActivity"),
                FriendRadioListFragment.class, null);
        
        v.findViewById(R.id.layout_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonModule.isLogining()) {
                    CommonModule.startActivity(getActivity(), UpdateuserActivity.class);
                } else {
                    CommonModule.startActivity(getActivity(), UserLoginActivity.class);
                }
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
        mRadioRecent = (RadioButton)v.findViewById(R.id.radioRecent);
        mRadioRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MobclickAgent.onEvent(getActivity(), "10407");
                mTabHost.setCurrentTabByTag(RecentFragment.TAG);
            }
        });
        mRadioFriends = (RadioButton)v.findViewById(R.id.radioFriends);
        mRadioFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MobclickAgent.onEvent(getActivity(), "10402");
                // Friends and Around call their static needUpdate() before switching, while Recent
                // switches without it.
                FriendsFragment.needUpdate();
                mTabHost.setCurrentTabByTag(FriendsFragment.TAG);
            }
        });
        mRadioAround = (RadioButton)v.findViewById(R.id.radioAround);
        mRadioAround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MobclickAgent.onEvent(getActivity(), "10405");
                AroundFragment.needUpdate();
                mTabHost.setCurrentTabByTag(AroundFragment.TAG);
            }
        });

        mLoginPrompt = v.findViewById(R.id.layout_login_prompt);
        // Only visible when logged out, per displayUserinfo.
        mLoginPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonModule.startActivity(getActivity(), UserLoginActivity.class);
            }
        });
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // The header is refreshed on every resume, so a login or profile edit made in another
        // activity shows up on return.
        displayUserinfo();
    }
    
    /**
     * Uses getView(), so it is only valid after onCreateView has returned the view.
     */
    void displayUserinfo() {
        // INVISIBLE keeps the prompt's space in the layout.
        mLoginPrompt.setVisibility(CommonModule.isLogining() ? View.INVISIBLE : View.VISIBLE);
        
        String name, signature;
        String imageUrl = "";
        if (CommonModule.isLogining()) {
            GetuserinfoTask.XmlResultGetuserinfo account =  UserInfo.getAccount(getActivity());
            if (account != null) {
                name = account.mName;
                signature = account.mSignature;
                imageUrl = account.mUserPhoto;
                // An empty signature is replaced by the default text. A login with no stored
                // account shows a blank name and signature and uses an empty photo URL.
                if (signature.length() == 0) {
                    signature = signatureDef;
                }
            } else {
                name = "";
                signature = "";
            }
        } else {
            name = nameNologing;
            signature = "";
        }
        ((TextView)getView().findViewById(R.id.textViewNickname)).setText(name);
        ((TextView)getView().findViewById(R.id.textViewMsg)).setText(signature);
        final ImageView userPhoto = (ImageView)getView().findViewById(R.id.imageViewUser);
        
        // The drawable from getDrawable is shown at once, and onResult replaces it whenever
        // ImageManager delivers one, through the final userPhoto captured here.
        ImageManager userImageManager = new ImageManager(getActivity(), imageUrl, ImageManager.ImageDir.User) {
            @Override
            protected void onResult(Drawable result) {
                userPhoto.setImageDrawable(result);
            }
        };
        userPhoto.setImageDrawable(userImageManager.getDrawable());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the AroundFragment child receives activity results; other children and super are
        // not called.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(AroundFragment.TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void jumpToStations(String userId) {
		// The friend id is stored through the static setter before the hidden fourth tab is shown.
		FriendRadioListFragment.setFriendId(userId);
		
		mTabHost.setCurrentTabByTag("FriendRadioListActivity");
	}

	@Override
	public void returnToParent() {
        // Returns to the tab whose radio button is checked, falling back to Recent when neither
        // Friends nor Around is checked.
        if (mRadioFriends.isChecked()) {
            mTabHost.setCurrentTabByTag(FriendsFragment.TAG);
        } else if (mRadioAround.isChecked()) {
            mTabHost.setCurrentTabByTag(AroundFragment.TAG);
        } else {
            mTabHost.setCurrentTabByTag(RecentFragment.TAG);
        }
	}
}

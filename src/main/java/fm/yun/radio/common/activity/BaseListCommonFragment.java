/*
 * Base list fragment whose subclass supplies the layout resource through getActivityLayout and
 * fills the list in setList. Once the host activity is created, initControls runs before setList,
 * and each resume redraws the rows.
 */
package fm.yun.radio.common.activity;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListCommonFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getActivityLayout(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initControls();
        setList();
    }

    
    @Override
	public void onResume() {
    	super.onResume();
    	// Redraws the visible rows so data changed while the fragment was paused shows up.
    	this.getListView().invalidateViews();	
	}

	public void initControls(){

	}
    
	/***
	 * 设置列表数据
	 */
	public abstract void setList();
	
	public abstract int getActivityLayout();
}

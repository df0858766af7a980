/*
 * Lets the user pick a location from a two-level list of provinces and their cities, read from the
 * bundled city.xml asset. onCreate parses the asset into a list of Provice objects, each holding a
 * list of City objects, before the adapter is attached. The adapter then serves that list directly
 * by position. Tapping a city returns a three-element string array of country, province and city
 * to the caller as the activity result and closes the screen. The cancel handler closes it without
 * result data.
 */
package fm.yun.radio.phone.setting;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fm.yun.radio.phone.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ProvinceCityActivity extends ExpandableListActivity{
	
	public static final String INTENT_PARAM = "intent_parm";
	public static final String INTENT_RESULT = "intent_result";
	
	/**
	 * Indexed by group position; each entry's child list supplies that group's child rows.
	 */
	List<Provice> mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mData = getCityAndProvince(this);
		
		setContentView(R.layout.province_city_activity);

		MyAdapter adapter = new MyAdapter();
		setListAdapter(adapter);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		String country;
		String province;
		String city;
		
		// In the default case the country is the localized name for China, and the tapped group
		// and child names give the province and city.
		country = getString(R.string.china);
		province = ((Provice)getExpandableListAdapter().getGroup(groupPosition)).getName();
		city = ((City)getExpandableListAdapter().getChild(groupPosition, childPosition)).getName();
		
		// The group titled with the localized "other" string lists countries rather than cities,
		// so the tapped name becomes the country and the other two fields are blank; tapping an
		// entry named X under that group returns {X, "", ""}.
		if(province.equals(getString(R.string.other))){
			country = city;
			province = "";
			city = "";
		}
		
		Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT, new String[]{country, province, city});
		// Result code 0 marks the pick; callers read the array under INTENT_RESULT.
		setResult(0, intent);
		
		finish();
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public int getChildrenCount(int pos) {
            return mData.get(pos).child.size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getChild().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, and they stay stable because mData is only
            // assigned in onCreate.
            return groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one; every row, group or child, is the same plain
            // TextView, so any recycled view can be cast and relabelled.
            View ret = convertView;
            if (ret == null) {
                ret = getGenericView();
            }
            ((TextView) ret).setText(((Provice)getGroup(groupPosition)).getName());
            return ret;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (ret == null) {
                ret = getGenericView();
            }
            String s = ((City)getChild(groupPosition, childPosition)).getName(); 
            ((TextView) ret).setText(s);
            return ret;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Rows are 64 pixels high and indented 80 pixels on the left, in raw pixels rather than
         * density-scaled units.
         */
        public TextView getGenericView() {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    64);
            TextView textView = new TextView(ProvinceCityActivity.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(80, 0, 0, 0);
            
            return textView;
        }
    }
	
    @SuppressWarnings("unchecked")
    public List<Provice> getCityAndProvince(Context context) {
        @SuppressWarnings("rawtypes")
		HashMap city = new HashMap();
        List<Provice> provinceList = null;
        AssetManager am = context.getAssets();
        // Try-with-resources closes the asset whether parsing succeeds or throws.
        try (InputStream inStream = am.open("city.xml")) {
          XmlPullParser xmlPullParser = Xml.newPullParser();
          xmlPullParser.setInput(inStream, "UTF-8");
          Provice province = null;
          List<City> cityList = null;
          City item = null;
          for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser
        		  .next()) {
        	  switch (event) {
        	  case XmlPullParser.START_DOCUMENT:
        		  provinceList = new ArrayList<Provice>();
        		  break;
        	  case XmlPullParser.START_TAG:
        		  String tag = xmlPullParser.getName();
        		  // Each element tag starts a province; children starts its city list and each
        		  // child tag starts a new City.
        		  if (tag.equalsIgnoreCase("element")) {
        			  province = new Provice();
        		  } else if (province != null) {
        			  // The item==null check makes name and value tags inside an open child go to
        			  // the City instead of overwriting the province's own fields.
        			  if (tag.equalsIgnoreCase("name")&&item==null) {
        				  province.setName(xmlPullParser.nextText());
        			  }
        			  else if(tag.equalsIgnoreCase("value")&&item==null) {
        				  province.setValue(xmlPullParser.nextText());
        			  }
        			  else if(tag.equalsIgnoreCase("children")) {
        				  cityList = new ArrayList<City>();
        			  }
        			  else if(tag.equalsIgnoreCase("child")) {
        				  item = new City();
        			  }
        			  else if( item != null) {
        				  if (tag.equalsIgnoreCase("name")) {
            				  item.setName(xmlPullParser.nextText());
        				  }else if (tag.equalsIgnoreCase("value")) {
        					  item.setValue(xmlPullParser.nextText());
        				  }
        			  }
        		  }
        		  break;
        	  // On closing tags, the finished City is appended to the current list, the list is
        	  // attached to its province when children closes, and the province is added to the
        	  // result when element closes.
        	  case XmlPullParser.END_TAG:
        		  if (xmlPullParser.getName().equalsIgnoreCase("element") && province != null) {
        			  provinceList.add(province);
        			  province = null;
        		  }else if(xmlPullParser.getName().equalsIgnoreCase("child") && province != null) {
        			  cityList.add(item);
        			  item = null;
        		  }else if(xmlPullParser.getName().equalsIgnoreCase("children")) {
        			  province.setChild(cityList);
        		  }
        		  break;
        	  }
          }
          return provinceList;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return provinceList;
    }
    
    /**
     * Holder for one list entry: a display name and the value string read beside it in the asset.
     */
    public class City {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
    /**
     * A top-level group holding its name, its value and the City list read from its children tag.
     */
    public class Provice {
        private String name;
        private String value;
        private List<City> child;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<City> getChild() {
            return child;
        }

        public void setChild(List<City> child) {
            this.child = child;
        }

    }
	
    //event handle
    public void onClickCannel(View v) {
    	finish();
    }
}

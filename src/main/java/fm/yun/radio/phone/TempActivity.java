/*
 * Test screen that opens MainActivityPhone as if a push had arrived, with a fixed id and message
 * and a push type chosen by stepping a counter up or down.
 */
package fm.yun.radio.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 *
 * 测试用：切换推送类型并打开主界面。
 *
 */
public class TempActivity extends Activity {

    int i= 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temp_activity);
    }
    
    public void onClick1(View v){
    	
    	// The second increment at the end makes i rise by two per tap: starting from 3, taps send
    	// 4, then 6, then 6 again, because 8 is clamped.
    	i++; 
    	if (i > 6) {
			i= 6;
		}
    	Toast.makeText(this, String.valueOf(i), Toast.LENGTH_SHORT).show();
    	
		Intent intentMain = new Intent(this, MainActivityPhone.class);
		intentMain.putExtra(MainActivityPhone.PUSH_TYPE, translatePushType(String.valueOf(i)));
		intentMain.putExtra(MainActivityPhone.PUSH_ID, "119582");
		intentMain.putExtra(MainActivityPhone.PUSH_MSG, "msg");
		startActivity(intentMain);
		
    	i++;
    }
    
    public void onClick2(View v){
    	i--;
    	if (i < -1) {
			i= -1;
		}
    	Toast.makeText(this, String.valueOf(i), Toast.LENGTH_SHORT).show();

		Intent intentMain = new Intent(this, MainActivityPhone.class);
		intentMain.putExtra(MainActivityPhone.PUSH_TYPE, translatePushType(String.valueOf(i)));
		intentMain.putExtra(MainActivityPhone.PUSH_ID, "119582"); 
		intentMain.putExtra(MainActivityPhone.PUSH_MSG, "msg");
		startActivity(intentMain);
    }
    
    PushReceiver.PushType translatePushType(String typeStringNumber) {
    	// Values 0 to 6 index sTYPE, so that array needs at least seven entries; -1 gives
    	// createSta and anything else gives doNothing.
    	int type = Integer.valueOf(typeStringNumber);
    	
    	if (type < -1 || type > 6) {
			return PushReceiver.PushType.doNothing;
		}
    	
    	if (type == -1) {
			return PushReceiver.PushType.createSta;
		}
    	
    	return PushReceiver.sTYPE[type];
    }
}

/*
 * Runs the screen-mirroring client screen, where the user picks a receiver from a device grid
 * filled by "refresh.device.broadcast.info" broadcasts, or types an IP. Start releases
 * ScreenRecordUtil and starts capture toward that address through VideoRecordUtilHA2, and end
 * stops it. Quality choices persist as 1, 2 or 4 under "mirror_quality" in the "record"
 * preferences. String events on EventBus can close the screen, and onDestroy stops capture and
 * undoes the receiver and EventBus registrations made in onCreate.
 */
package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.activity.MediaProjectionActivity;
import com.belrenex.screenshort.utils.CommonUtils;
import com.belrenex.screenshort.utils.ScreenRecordUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClientStartActivity extends Activity {

	Button startBtn, endBtn;
	VideoRecordUtilHA2 videoRecordUtil;
	private TextView targetIpText;
	private GridView mirrorDeviceList;
	/**
	 * Starts empty and is replaced by each device broadcast, so item clicks index the same list
	 * the adapter shows.
	 */
	private List<Map<String,Object>> mirrorList = new ArrayList<>();
	private CommonBrocast brocastreceiver;
	private SharedPreferences sp;
	MirrorDeviceListAdapter adapter;
	private LinearLayout mirrorProgressLayout;
	private RadioGroup mirrorRadioGroup;
	private RadioButton normalBtn,superBtn,highBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netty_client_start);
		// The same preferences object is passed to CommonUtils.setTitle in onResume.
		sp=getSharedPreferences("record", Context.MODE_PRIVATE);
		videoRecordUtil = VideoRecordUtilHA2.getInstance(this);
		
		targetIpText = (TextView) findViewById(R.id.targetIpText);
		startBtn = (Button) findViewById(R.id.nettyClientStart);
		endBtn = (Button) findViewById(R.id.nettyClientEnd);
		
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String hostAddress = targetIpText.getText().toString().trim();
				if (!"".equals(hostAddress) && hostAddress != null) {
					// Frees any session held by the ScreenRecordUtil singleton before mirror
					// capture starts.
					ScreenRecordUtil.getInstance(ClientStartActivity.this).release();
					videoRecordUtil.startScreenCapture(hostAddress);
					
					// Exactly one of start and end is visible, matching whether capture was
					// started.
					startBtn.setVisibility(View.INVISIBLE);
					endBtn.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(ClientStartActivity.this, getString(R.string.mirror_ip_tips), Toast.LENGTH_LONG).show();
				}
			}
		});

		endBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoRecordUtil.stopScreenCapture();
				
				startBtn.setVisibility(View.VISIBLE);
				endBtn.setVisibility(View.INVISIBLE);
			}
		});
		
		EventBus.getDefault().register(this);
		
		brocastreceiver = new CommonBrocast();
		IntentFilter filter=new IntentFilter();
		// Only this action is registered, for device-list updates.
		filter.addAction("refresh.device.broadcast.info");
		registerReceiver(brocastreceiver, filter);
		
		mirrorDeviceList=(GridView) findViewById(R.id.mirrorDeviceList);
		adapter=new MirrorDeviceListAdapter(this, mirrorList);
		mirrorDeviceList.setAdapter(adapter);
		mirrorProgressLayout = (LinearLayout) findViewById(R.id.mirrorProgressLayout);
		mirrorDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Device maps must carry "address" and "name"; the chosen device fills the IP
				// field and both button labels.
				String ip=mirrorList.get(position).get("address").toString();
				targetIpText.setText(ip);
				String deviceName=mirrorList.get(position).get("name").toString();
				startBtn.setText(getString(R.string.mirror_start)+deviceName);
				endBtn.setText(getString(R.string.mirror_stop)+deviceName);
			}
		});
		superBtn=(RadioButton) findViewById(R.id.mirrorRadioSuper);
		highBtn=(RadioButton) findViewById(R.id.mirrorRadioHigh);
		normalBtn=(RadioButton) findViewById(R.id.mirrorRadioNormal);
		// Defaults to 4, Normal; any stored value other than 1, 2 or 4 leaves no button checked.
		int quality = sp.getInt("mirror_quality", 4);
		switch (quality) {
		case 1:
			superBtn.setChecked(true);
			break;
		case 2:
			highBtn.setChecked(true);
			break;
		case 4:
			normalBtn.setChecked(true);
			break;
		}
		mirrorRadioGroup=(RadioGroup) findViewById(R.id.mirrorRadioGroup);
		// Stores 1 for super, 2 for high and 4 for normal, the same codes read above; commit
		// writes synchronously.
		mirrorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.mirrorRadioSuper:
					sp.edit().putInt("mirror_quality", 1).commit();
					break;
				case R.id.mirrorRadioHigh:
					sp.edit().putInt("mirror_quality", 2).commit();
					break;
				case R.id.mirrorRadioNormal:
					sp.edit().putInt("mirror_quality", 4).commit();
					break;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.setTitle(this, getString(R.string.mirror_wlan),View.VISIBLE,View.GONE,sp);
		// Hides MediaProjectionActivity's static floating button while this screen is shown.
		if(MediaProjectionActivity.btn_floatView!=null){
			MediaProjectionActivity.btn_floatView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 means no permission and -2 means the user refused; other values are only logged.
		int result = videoRecordUtil.doActivityResult(requestCode, resultCode, data);
		if (result == -1) {
			Toast.makeText(this, getString(R.string.no_auth), Toast.LENGTH_SHORT).show();
		} else if (result == -2) {
			Toast.makeText(this, getString(R.string.refuse_auth), Toast.LENGTH_SHORT).show();
		}
		System.out.println("onActivityResult----" + result);
	}
	
	/**
	 * Delivered on the main thread, so finishing the activity and showing toasts are allowed here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
	public void onEventMainThread(String msg) {
		System.out.println("msg......."+msg);
		if("sink".equals(msg)){
			Toast.makeText(this, getString(R.string.mirror_sink_tip), Toast.LENGTH_LONG).show();
			ClientStartActivity.this.finish();
		}else if(msg.contains("minus")){
			String[] split = msg.split("#");
			int minus = Integer.parseInt(split[1]);
			System.out.println("minus is:"+minus);
		}else{
			// Any other message closes the screen.
			ClientStartActivity.this.finish();
		}
	}

	/**
	 * Handles the device-list action that is registered in onCreate.
	 */
	class CommonBrocast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("virtualdisplay_brocast_msg_exception".equals(intent.getAction())) {
				String exception = intent.getStringExtra("exception");
				System.out.println(exception + ".........................");
			} else if (intent.getAction().equals("refresh.device.broadcast.info")) {
				// Replaces the field itself, so the item click listener reads from the new list.
				mirrorList=(List<Map<String, Object>>) intent.getSerializableExtra("deviceList");
				adapter.refresh(mirrorList);
				// The progress layout stays visible while no devices are known.
				if(mirrorList.size()>0){
					mirrorProgressLayout.setVisibility(View.GONE);
				}else{
					mirrorProgressLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("++++++++", "ondestroy");
		// Capture is stopped when the screen is destroyed, whether or not it was started.
		videoRecordUtil.stopScreenCapture();
		if (brocastreceiver != null) {
			unregisterReceiver(brocastreceiver);
		}
		EventBus.getDefault().unregister(this);
	}

}

package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrenex.screenshort.R;

/**
 * Entry screen. It chooses the receiver (sink) or the source side and keeps the sound setting.
 */
public class WelcomeNettyActivity extends Activity {

    SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.netty_welcome_show);

        //接收端
        findViewById(R.id.nettyWelcomeSink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ServerShowActivity.class);
                startActivity(intent);
            }
        });

        //源
        findViewById(R.id.nettyWelcomeSource).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ClientStartActivity.class);
                startActivity(intent);
            }
        });

        sp = getSharedPreferences("netty_config", Context.MODE_PRIVATE);

        //是否支持声音
        CheckBox voiceCheckBox = (CheckBox) findViewById(R.id.nettyWelcomeSinkVoice);
        voiceCheckBox.setChecked(sp.getBoolean("voice",false));
        // The handler's static flag is loaded at start, so the saved setting applies before the
        // checkbox is touched.
        HelloServerHandler.voice = sp.getBoolean("voice",false);
        // The listener is attached after setChecked, so restoring the saved value does not write
        // it back.
        voiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is on disk before the flag changes.
                sp.edit().putBoolean("voice",isChecked).commit();
                HelloServerHandler.voice = isChecked;
            }
        });


        // Runs on every creation. Starting a service that is already running only delivers another
        // start command.
        startService(new Intent(this, BackNettyService.class));

    }

}

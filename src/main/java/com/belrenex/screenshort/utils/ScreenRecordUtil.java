/*
 * Records the device screen to an MP4 file on Android by feeding a MediaProjection's virtual
 * display into a MediaRecorder's input surface. One shared instance, built from an Activity, holds
 * the capture size, the projection and the recorder. The expected order is: request capture
 * permission, pass the result to doActivityResult from onActivityResult, call
 * startRealScreenCapture, and later stopScreenCapture or release. Orientation, audio and bitrate
 * settings are read from the "record" preferences.
 */
package com.belrenex.screenshort.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.belrenex.screenshort.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScreenRecordUtil{
	/**
	 * Capture width and height in pixels; startRealScreenCapture overwrites them from the real
	 * display size, and setWH can preset them.
	 */
	public int sW;
    public int sH;
    private int screenDensity;
    public static final String DEFAULT_VIDEO_PATH = 
    		Environment.getExternalStorageDirectory()+"/feifei_videoRecord/";
    /**
     * Path of the latest output file, set by record and handed to the media scanner when recording
     * stops.
     */
    String videoOutPath;
    private Activity mActivity;
    private MediaProjectionManager manager;
    private final static int PERMISSION_CODE = 1;

    private MediaRecorder mediarecorder;
    private MediaProjection projection;
    private VirtualDisplay display;
    /**
     * Input surface of the prepared recorder that the virtual display draws into; null after a
     * failed prepare or start.
     */
    private Surface mSurface;
	private SharedPreferences sp;

    
    /**
     * Permission result stored through the setters; startRealScreenCapture builds a projection
     * from it only when the code is nonzero and the intent is non-null.
     */
    private Intent mIntent;
    private int mresultCode;
	public void setmIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}
	public void setMresultCode(int mresultCode) {
		this.mresultCode = mresultCode;
	}
	public void setWH(int sW, int sH) {
		this.sW = sW;
		this.sH = sH;
	}
	private ScreenRecordUtil(Activity activity){
		mActivity = activity;
    	DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    	Point size = new Point();
    	activity.getWindowManager().getDefaultDisplay().getRealSize(size);
    	sW = size.x;
    	sH = size.y;
    	screenDensity =metrics.densityDpi;
    	sp =activity.getSharedPreferences("record", Context.MODE_PRIVATE);
    	// The projection service is fetched only above KITKAT_WATCH; on older versions manager
    	// stays null and getPermissionForCapture does nothing.
    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH){
    		manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    	}
    	
    }
    private static ScreenRecordUtil screenRecordUtil; 
	/**
	 * Lazily created and not synchronized; later calls ignore their activity and return the
	 * instance bound to the first one until release clears it.
	 */
	public static ScreenRecordUtil getInstance(Activity activity) {
		if(screenRecordUtil==null){
			screenRecordUtil = new ScreenRecordUtil(activity);
		}
		return screenRecordUtil;
	}
    
	/**
	 * 只用在SDK版本大于20以上的情况
	 */
	public void getPermissionForCapture(){
    	if(null!=manager&&null==projection){
			Intent intent = manager.createScreenCaptureIntent();
			mActivity.startActivityForResult(intent, PERMISSION_CODE);
    	}
    }

    public void startRealScreenCapture(){  
    	// imageor 0 forces portrait and 1 forces landscape by swapping sides; the default 2 keeps
    	// the real size. Example: a 1080x2340 screen with imageor 1 becomes sW 2340 and sH 1080.
    	int imageor = sp.getInt("imageor", 2);
    	Point size = new Point();
    	mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
    	sW = size.x;
    	sH = size.y;
    	if(imageor==0){//竖屏
    		if(sW>sH){
    			int t = sW;
    			sW = sH;
    			sH = t;
    		}
    	}else if(imageor==1){//横屏
    		if(sW<sH){
    			int t = sH;
    			sH = sW;
    			sW = t;
    		}
    	}
    	System.out.println("sW:"+sW+"---sH"+sH+"---imageor:"+imageor);	

        // Three paths: reuse the existing projection, build one from a stored permission result,
        // or ask for permission again.
        if(null!=projection){
        	
        	setUpVirtualDisplay();
        }else {
        	if(mresultCode!=0&&mIntent!=null){
        		projection = manager.getMediaProjection(mresultCode, mIntent);
        		setUpVirtualDisplay();
        	}else{
        		Intent intent = manager.createScreenCaptureIntent();
    			mActivity.startActivityForResult(intent, PERMISSION_CODE);
        	}
        }
    }
    /**
     * 在activity的onActivityResult调用
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public int doActivityResult(int requestCode,int resultCode,Intent data){
    	// Returns -1 for another request code and -2 when capture is refused, stopping any capture
    	// in both cases; otherwise it returns the request code. A first grant only creates the
    	// projection, while a grant with a projection already present starts recording at once.
    	mresultCode = resultCode;
    	if(requestCode!=PERMISSION_CODE){
    		stopScreenCapture();
        	return -1;
    	}
        if (resultCode != Activity.RESULT_OK) {
        	stopScreenCapture();
        	return -2;
        }
        if(projection==null){
        	projection = manager.getMediaProjection(resultCode, data);
        }else{
        	setUpVirtualDisplay();
        }
        return requestCode;
    }
    
    public void setUpVirtualDisplay(){
    	Log.e("当前宽高", sW+"--"+sH);
    	Toast.makeText(mActivity, mActivity.getString(R.string.record_start), Toast.LENGTH_SHORT).show();
    	//这里最小化
    	mActivity.moveTaskToBack(true);
    	// record has to run first because it sets mSurface, the surface the virtual display
    	// renders into.
    	record(sW,sH,false);
		display = projection.createVirtualDisplay("screen-mirror",
	            sW, sH, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
	            mSurface, new VirtualDisplay.Callback() {
	                @Override
	                public void onResumed() {
	                	System.out.println("111111111111111111111111111111");
	                    super.onResumed();
	                }
	            }, null);
	}
    
    
    public void record(int width,int height,boolean nosetAudioSa){
    	System.out.println(width+"----"+height);
    	// A reused recorder is reset to its initial state, so every setting below must be applied
    	// again.
    	if(mediarecorder!=null){
    		mediarecorder.reset();
    		System.out.println("正在重置");
    	}else
		mediarecorder = new MediaRecorder();
		mediarecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		// The audio source and encoder are set only when enableVoice is true, so without it the
		// file has no audio track.
		if(sp.getBoolean("enableVoice", false))
		mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediarecorder.setVideoSize(width, height);
		mediarecorder.setVideoFrameRate(60);
		int image = sp.getInt("imageQuality", 4);
		// imageQuality is scaled by 1024*1024 to bits per second; the default 4 gives 4,194,304
		// bps.
		mediarecorder.setVideoEncodingBitRate(image*1024*1024);
		mediarecorder.setAudioEncodingBitRate(128000);
		mediarecorder.setAudioSamplingRate(44100);
		if(sp.getBoolean("enableVoice", false))
		mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		videoOutPath = getFileName();
		mediarecorder.setOutputFile(videoOutPath);
		try {
			mediarecorder.prepare();
			// The recorder's surface is fetched after prepare and before start.
			mSurface = mediarecorder.getSurface();
			mediarecorder.start();
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			// A recorder that failed to prepare or start can't be stopped; drop it and its surface.
			mediarecorder.release();
			mediarecorder = null;
			mSurface = null;
		}
    }
    /**
     * 在后台停止录屏
     */
    public void stopScreenCapture() {
        if (display != null) {
            display.release();//停止显示剪切
        }
        if(mediarecorder!=null){
        	mediarecorder.setOnErrorListener(null);
        	mediarecorder.setOnInfoListener(null);
            mediarecorder.setPreviewDisplay(null);
            mediarecorder.stop();//停止录制
            mediarecorder.release();//释放
            mediarecorder=null;
	    }
        // Lets the media scanner index the file so it shows in the gallery; there is none before
        // the first recording.
        if(videoOutPath!=null){
        	MediaScannerConnection.scanFile(mActivity,new String[]{videoOutPath}, null, null);//把视频插入到相册中
        }
    }
    /**
     * 
     * @param type 当type == M 时返回年月，否则返回日时分秒
     * @return
     */
    public String getDate(String type){
    	// Calendar.MONTH counts from zero, hence the +1 for the "M" label; any type other than "M"
    	// returns the day-and-time text.
    	Calendar instance = Calendar.getInstance();
    	int year = instance.get(Calendar.YEAR);
    	int month = instance.get(Calendar.MONTH)+1;
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd日HH时mm分ss秒");
		String format = simpleDateFormat.format(instance.getTime());
		if(type.equals("M")){
			return year+"年"+month+"月";
		}
		return format;
    }
	
	/**
	 * 获得当前的视频文件路径
	 */
	@SuppressLint("SimpleDateFormat")
	public String getFileName(){

		// Files go in a per-month folder named from getDate("M") and are named by day and time to
		// the second, so two recordings in the same second share one path.
		String videoDirPath = DEFAULT_VIDEO_PATH+getDate("M")+"/";
		String videoPath = videoDirPath+getDate("A")+".mp4";
		
		File file = new File(videoDirPath);
		try {
			if(!file.exists()){
				file.mkdirs();//如果当前没有这个目录就创建它
				file.createNewFile();
			}
			return videoPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when creating the folder throws IOException; record then passes null to
		// setOutputFile.
		return null;
	}
    public void release(){
    	// Clearing the static field first makes the next getInstance build a new instance, while
    	// this object still frees its own resources below.
    	if(null!=screenRecordUtil){
    		screenRecordUtil = null;
    	}
    	if(null!=mediarecorder){
    		// A recording still running is stopped so its file is complete.
    		stopScreenCapture();
    	}
        if(null!=display){
            display.release();//停止显示剪切
        }
        if(null!=projection){
        	// Stopping the projection ends the capture grant; it is nulled so the next start
        	// builds a projection from the stored result or asks for permission again.
        	projection.stop();//停止录屏
        	projection =null;
        }
    }
}

/*
 * Drives an LED-sign controller over Wi-Fi: the user types text and picks font, size, colour and
 * show options, and DrawView draws the preview. On send, socketThread resizes the shared sum frame
 * with WHhandler, packs DrawView pixels into bits with handlerPixles, and fills the header, pixel
 * planes and checksum with parameterHandler. It then runs a reply-driven exchange on TCP port
 * 25622. Spinner listeners, onResume and the settings-screen result write parameter bytes straight
 * into sum and into the "RHXled" preferences, which onCreate and saveUserSet read back. Module
 * selection and sends run on background threads and report back through SelectHandler and
 * MyHandler, which dismiss their progress dialogs and show the outcome.
 */
package com.example.rhxtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Receives result codes from the worker threads on the UI thread: 1 error, 2 OK, 3 socket
	 * error, 4 file not found.
	 */
	MyHandler handler;
	private WifiService mWifiService;
	/**
	 * Latest Wi-Fi scan results, filled by MyScanOnClickListener.
	 */
	List<ScanResult> list;
	private WifiManager.WifiLock wifiLock;
	private Button  scanWifiButton;
	String moduleName;
	SelectHandler sHandler;

    private DrawView drawView;
    
    private int width;
    private int height;
    
    private static final String TAG = "MainActivity";

    // frame sent to the controller: header, display parameters, pixel data, end marker and checksum
    private byte[] sum;
    
    /**
     * Settings returned by the settings activity; indices 1 to 6 are read, index 0 is not.
     */
    private int[] backData;
    private int border;
    /**
     * Fixed command packets that share a four-byte header and differ in byte 6; command is sent
     * before each frame or file, the others go out alone through commandThread or the timing
     * command.
     */
    private byte[] command; 
    private byte[] command_open;
    private byte[] command_close;
    private byte[] command_timing;
    private Button send,systemSet;
    private byte[] pix;
    private EditText message;
    private EditText password;
 
    /**
     * Length of the pixel section of sum; parameterInit sets it from the preview size, and
     * WHhandler resets it before each send.
     */
    private int dataByte ;
    private Spinner fontSelect,sizeSelect;
    private Spinner stop,show,speed;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    ProgressDialog pd;
	AlertDialog.Builder dialog ;
    private FileInputStream fis;
    private Socket  socket;
    private PrintStream ps;
    /**
     * Appended to the external-storage path; pcdataThread streams this file, and socketThread
     * streams FILE_NAME_CLOCK when a clock is shown.
     */
    final String FILE_NAME="/LedRom";
    final String FILE_NAME_CLOCK="/sum.bin";
	private ImageButton ImageBorderButton;
	/**
	 * Set to 1 once socketThread has opened socket and ps, so onDestroy knows there is a stream to
	 * close.
	 */
	private int sendFlag =0;
	private boolean borderFlag = false;
	/**
	 * Border direction and colour picked in the border dialog; setBorder packs them into sum[48].
	 */
	byte move = 0;
	byte color =1;
	private EditText oldpassword,newpassword,nextpassword;
	private int count =0;
	
	private ImageButton up,down;
	/**
	 * True when the phone was on a network other than a control module at start-up; onDestroy then
	 * stores userSSID and starts MyService instead of turning Wi-Fi off.
	 */
	private boolean userWifiFlag =false;
	private String userSSID;
	
	private String tempPassword = "12345678";
	
	private WifiInfo mWifiInfo;
	private TextView wifiname;
	private TextView currentwifiname;
	private Spinner colorSpinner;
	private int fontColor ;
	
	private int informationW;
	private int informationH;
	
	private String wifipassword;
	
	View vLower;
	View vTop;
	PopupWindow popLower,popTop;
	/**
	 * True while the top popup is hidden; the clock-select button in the bottom bar flips it on
	 * each press.
	 */
	boolean PopLowerFlag = true;
	boolean PopTopFlag = true;
	
    /**
     * parameterInit must run before anything writes into sum, because it allocates the array that
     * saveUserSet, the spinner listeners and onResume then fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        systemSet = (Button)findViewById(R.id.set);
        send = (Button)findViewById(R.id.send);
        message = (EditText)findViewById(R.id.message);
        password = (EditText)findViewById(R.id.password);
        
        drawView =(DrawView)findViewById(R.id.drawView);
        parameterInit();
        fontSelect = (Spinner)findViewById(R.id.fontselect);
        sizeSelect = (Spinner)findViewById(R.id.sizeselect);
        show = (Spinner)findViewById(R.id.showselect);
        speed = (Spinner)findViewById(R.id.speedselect);
        stop = (Spinner)findViewById(R.id.stopselect);
        scanWifiButton = (Button)findViewById(R.id.select);
        
        up = (ImageButton)findViewById(R.id.up);
        down = (ImageButton)findViewById(R.id.down);
        colorSpinner = (Spinner)findViewById(R.id.fontcolorselect);
        wifiname = (TextView)findViewById(R.id.wifiname);
        dialog = new AlertDialog.Builder(this);
        systemSet.setOnClickListener(new MySysSetOnClickListener());
        send.setOnClickListener(new MySendOnClickListener());
        message.addTextChangedListener(new MyTextWatcher());
        fontSelect.setOnItemSelectedListener(new MyFontOnItemSelectedListener());
        sizeSelect.setOnItemSelectedListener(new MySizeOnItemSelectedListener());
        show.setOnItemSelectedListener(new MyShowOnItemSelectedListener());
        speed.setOnItemSelectedListener(new MySpeedOnItemSelectedListener());
        stop.setOnItemSelectedListener(new MyStopOnItemSelectedListener());
        scanWifiButton.setOnClickListener(new MyScanOnClickListener());
        up.setOnClickListener(new MyUpOnClickListener());
        down.setOnClickListener(new MyDonwOnClickListener());
        colorSpinner.setOnItemSelectedListener(new colorSpinnerListener());
        // Builds both popups and queues the bottom bar to appear once drawView is attached.
        popupWindowset();
        
        
        // Bytes 4 and 5 of these packets stay 0 from array creation; only the header and the
        // command byte are set.
        command = new byte[8];    
        command[0] =(byte)0xaa;
        command[1] =(byte)0x55;
        command[2] =(byte)0xaa;
        command[3] =(byte)0x55;
        command[6] =(byte)0x78;         
        command[7] = 4;
        command_open = new byte [7];    
        command_open[0] =(byte)0xaa;
        command_open[1] =(byte)0x55;
        command_open[2] =(byte)0xaa;
        command_open[3] =(byte)0x55;
        command_open[6] =(byte)0x08;         
        command_close = new byte [7];    
        command_close[0] =(byte)0xaa;
        command_close[1] =(byte)0x55;
        command_close[2] =(byte)0xaa;
        command_close[3] =(byte)0x55;
        command_close[6] =(byte)0x09;         
        command_timing = new byte [7];    
        command_timing[0] = (byte)0xaa;
        command_timing[1] = (byte)0x55;
        command_timing[2] = (byte)0xaa;
        command_timing[3] = (byte)0x55;
        command_timing[6] = (byte)0x07;  
        
        
        mWifiService = new WifiService(this);
        handler = new MyHandler();
        sHandler = new SelectHandler();
        pd = new ProgressDialog(this);
        // pdSelect is created before any listener can call dismiss on it.
        pdSelect = new ProgressDialog(this);    
        mWifiService.openWifi();	
        
        
        // All settings, per-module passwords and the controller address live in this one private
        // preferences file.
        preferences = getSharedPreferences("RHXled", Activity.MODE_PRIVATE);
        editor = preferences.edit();
        
        
        // The saved text is given to both the preview and the edit box, so the text watcher
        // redraws with the same string.
        drawView.setText(preferences.getString("editText", ""));
        drawView.invalidate();
        message.setText(preferences.getString("editText", ""));
 
        // saveuserWifi must read the SSID before the user switches to a module, so it records the
        // network in use at launch.
        saveuserWifi();
        saveUserSet();
    }
  

	/**
	 * Restores the spinners and border from preferences; each setSelection makes its listener run,
	 * which writes the matching byte into sum and stores the value again.
	 */
	private void saveUserSet() {

    	fontSelect.setSelection(preferences.getInt("font", 0));
    	sizeSelect.setSelection(preferences.getInt("fontsize", 6));
    	show.setSelection(preferences.getInt("show", 19));
    	speed.setSelection(preferences.getInt("speed", 4));
    	stop.setSelection(preferences.getInt("stop",0));
    	colorSpinner.setSelection(preferences.getInt("fontColor", 0));

    	
    	// borderFlag is loaded before setBorder, which reads it to decide whether sum[48] gets the
    	// packed value or 0.
    	borderFlag = preferences.getBoolean("borderFlag", false);
    	
    	// move and borderColor default to 0 here; the border dialog itself always stores a colour
    	// of at least 1.
    	setBorder((byte)preferences.getInt("move", 0),(byte)preferences.getInt("borderColor", 0));
    	Log.i(TAG, "borderFlag = " + borderFlag);
    	Log.i(TAG, "move = " + preferences.getInt("move", 0) + ", color = " + preferences.getInt("borderColor", 0));
    }
    
    /**
     * The bottom popup holds the clock-select button; the top popup holds the clock button handled
     * by clockOnClickListener.
     */
    private void popupWindowset(){    

        vLower = getLayoutInflater().inflate(R.layout.poplower,null);
        vTop = getLayoutInflater().inflate(R.layout.poptop,null);
        popLower = new PopupWindow(vLower);
        popLower.setWidth(LayoutParams.MATCH_PARENT);
        popLower.setHeight(LayoutParams.WRAP_CONTENT);
        popTop = new PopupWindow(vTop);
        popTop.setWidth(LayoutParams.MATCH_PARENT);    
        popTop.setHeight(LayoutParams.WRAP_CONTENT);
      
        Log.i(TAG, "vLower.width = " + vLower.getWidth());
        
        // Shows the top popup 50 px above the bottom edge on the first press and dismisses it on
        // the next.
        vLower.findViewById(R.id.clockSelect).setOnClickListener(new View.OnClickListener() {    
            @Override    
            public void onClick(View v) {      
            	if(PopLowerFlag){
            		   popTop.showAtLocation(vLower,Gravity.BOTTOM,0,50);
            		   PopLowerFlag = false;     	
            	}
            	else{
            		popTop.dismiss();
            		PopLowerFlag = true;

            	}
            }      
        });
        vTop.findViewById(R.id.clockImageButton).setOnClickListener(new clockOnClickListener());
        // The bottom bar needs the window's token, which exists once the views are attached.
        drawView.post(new Runnable() {
            @Override
            public void run() {
                popLower.showAtLocation(drawView, Gravity.BOTTOM, 0, 0);
            }
        });
    }
    
    /**
     * Stores the default password "12345678" under the given key, the same value waitThread and
     * the password dialog fall back to.
     */
    private void initPassword(String name){
    	editor.putString(name, "12345678");
        editor.commit();
    }
    
	/**
	 * Decides whether the network in use at start-up is the user's own or a control module.
	 * getSSID returns the name in double quotes, so "RHX" is checked at offset 0 and at offset 1.
	 * Example: "\"RHX01\"" has RHX at 1 to 4 and sets the flag to false, while "\"Home\"" sets it
	 * to true and keeps the name.
	 */
	private void saveuserWifi() {

        mWifiInfo = mWifiService.getWifiInfo();
        String s = mWifiInfo.getSSID();
        Log.i(TAG, "s = "+ s);
         // Not connected: null on old systems, "<unknown ssid>" on newer ones.
         if(s != null && !s.equals(WifiManager.UNKNOWN_SSID))
        {
            // Names of 4 characters or fewer are taken as user networks before the substring
            // calls, which need at least 4 characters for substring(1, 4).
            if(s.length() <= 4){
            	userSSID = s;
            	userWifiFlag = true;
            	Log.i(TAG, "s.len = " + s.length() + ">>>>>> " + userSSID);       	
            }
            else if((s.substring(0, 3).equals("RHX")) || (s.substring(1, 4).equals("RHX")))
              {
            	userWifiFlag = false;
              }
            else {
               userSSID = s;
               userWifiFlag = true;
            } 	          
        }  
        else
        {
        	userWifiFlag = false;
        }
        
	}

	/**
	 * Back must be pressed twice within 2000 ms to finish; mExitTime starts at 0, so the first
	 * press always shows the toast and starts the window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag ;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       if ((System.currentTimeMillis() - mExitTime) > 2000) {
	        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	        mExitTime = System.currentTimeMillis();
	      } else {
              pd.dismiss();
	          finish();
	      }
	    flag = true;
	    }
	    else{
	    	flag = super.onKeyDown(keyCode, event);
	    }
	    return flag;
	}
	private long mExitTime;

	/**
	 * Only request code 0 is handled, which matches the settings activity started from
	 * MySysSetOnClickListener, and only when it returns result code 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && resultCode == 0)
		{
			// Applies the returned values to DrawView and to sum bytes 13 to 16, then saves them
			// under the keys onResume reads, so they survive a restart.
			backData = data.getIntArrayExtra("HelloWorld");
			setWidth(backData[1]);
			setOEPolarity(backData[2]);
			setHeight(backData[3]);	
			setDataOEPolarity(backData[4]);
			setScan(backData[5]);	
			setColor(backData[6]);
			for(int i =0;i<backData.length;i++){
		    	Log.i(TAG, "---->temp[" + i +"] = " + backData[i]);    	
		    }
			
			editor.putInt("width",backData[1]);
			editor.putInt("height",backData[3]);
			editor.putInt("OE",backData[2]);
			editor.putInt("data",backData[4]);
			editor.putInt("scan",backData[5]);
			editor.putInt("color",backData[6]);
			editor.commit();
			drawView.postInvalidate();
			
			
		}
	}


	/**
	 * Changes only the preview size; the width and height bytes in sum are written later by
	 * parameterHandler during a send.
	 */
	private void setWidth(int i) {
	drawView.mSetWidth(i);
	drawView.invalidate();
	}
	private void setHeight(int i) {
	drawView.mSetHeight(i);
	drawView.invalidate();
	}


	
	/**
	 * Sends only when Wi-Fi is on and the current SSID carries the RHX prefix at offset 0 or 1;
	 * otherwise it turns Wi-Fi on or asks the user to pick a module.
	 */
	private void sendMessageModule(){
		
    	if(!mWifiService.getWifiManager().isWifiEnabled()){
    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    		builder.setIcon(R.drawable.ic_launcher).setTitle("警告！").setMessage("wifi正在努力打开...");
    		builder.create().show();
    		mWifiService.openWifi();
    	}
    	else{
            String temp = mWifiService.getWifiInfo().getSSID();
	   		Log.i(TAG, "++++++>>> " + temp);
	   		// The length check comes first so the substring calls cannot fail; for example
	   		// "\"RHX7\"" passes on the offset-1 test.
	   		if((temp != null) && (temp.length() >= 4)&& (temp.substring(0, 3).equals("RHX")||temp.substring(1, 4).equals("RHX"))){
                 // The dialog shown here is dismissed by MyHandler when socketThread reports any
                 // result.
                 pd = ProgressDialog.show(MainActivity.this, "发送中", "正在发送...");
	   		      new socketThread().start();
	   		}
	   		else{
	   			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    		builder.setIcon(R.drawable.ic_launcher).setTitle("警告！").setMessage("请选择控制卡！");
	    		builder.create().show();
	   		}
    	}

	}
	/**
	 * Lets worker threads report to the UI thread by posting code i to MyHandler.
	 */
	private void MessageType(int i) {
        Message msg = handler.obtainMessage(i);
        handler.sendMessage(msg);
	}

	/**
	 * Blocks the calling thread; an interrupt only ends the sleep early and is logged.
	 */
	private void delay(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Sends the drawn frame. It connects, rebuilds sum, writes command, and after 3 s expects the
	 * byte 0x03. It then sends sum or the clock file, waits again, and treats 0x88 as success. No
	 * reply at any step posts error code 1.
	 */
	class socketThread extends Thread
    {

		@Override
		public void run() {
			try 
			{   
				socket= new Socket();
			    // Each send opens a fresh socket to the controller's address (the "address"
			    // setting, 192.168.47.1 by default) with a 5 s connect timeout; a timeout or
			    // refusal ends up in the IOException branch as message 3.
			    InetSocketAddress isa = new InetSocketAddress(preferences.getString("address", "192.168.47.1"),25622);
			    socket.connect(isa, 5000);
        		ps=new PrintStream(socket.getOutputStream());
                // Recorded so onDestroy closes this socket and stream.
                sendFlag = 1;
	    		// Order matters: WHhandler resizes sum and dataByte, handlerPixles then fills pix,
	    		// and parameterHandler needs both to copy pixels and compute the checksum.
	    		WHhandler();
	    		handlerPixles();
	    		parameterHandler();
	    		

	    		ps.write(command);
	    		InputStream is = socket.getInputStream();
	    		while(true){ 
	    		// Gives the controller 3 s to answer; available() == 0 afterwards counts as no
	    		// reply.
	    		delay(3000);
	    		if(is.available() ==0){
	    			Log.i(TAG,"------------>command");
	    			MessageType(1);
	    			break;
	    		}
	    		else{
		    		// Any first byte other than 0x03 posts code 1 without leaving the loop, so the
		    		// loop waits another 3 s and reads the next byte.
		    		if(is.read() == 0x03){
		    			
		    		
		    			// With a clock shown, the prepared sum.bin file from external storage is
		    			// streamed in 1 KB chunks instead of the in-memory frame.
		    			if(drawView.clockFlag!= 0){
		    				drawView.sendInfoInit();
		    				
		    				try {
		    					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){          	
		    					 File sdCardDir=Environment.getExternalStorageDirectory();
		    					 fis = new FileInputStream(sdCardDir.getCanonicalPath()+FILE_NAME_CLOCK);
			    				 byte value[] = new byte[1024];
			    				 int length;
				    			 while((length = fis.read(value)) != -1){
				    					ps.write(value, 0, length);
				    				}
				    			 fis.close();
				    			 MessageType(2);
		    					 }
		    					else{
		    						MessageType(4);
		    					}
		    				}
		    				catch(IOException e){
		    					e.printStackTrace();
		    					MessageType(4);
		    			}
		    			}
		    			else{
                            ps.write(sum);
		    			}
		    			
		    			// The wait grows with the frame size: a 585-byte sum gives 585/5 + 1000 =
		    			// 1117 ms.
		    			int len = sum.length;
		    			delay(len/5 + 1000);  		
		    			Log.i(TAG,"is.availabie = " + is.available());
		    			if(is.available() ==0){
			    			Log.i(TAG,"------------>sum");
			    			MessageType(1);
			    			break;
			    		}
		    			else{
			    			// 0x88 is the only reply treated as success for the frame; any other
			    			// byte gives code 1.
			    			if(is.read() == 0x88){
			    			MessageType(2);
			    			break;
			    			}  
			    			else{
			    				MessageType(1);
			    				break;
			    			}
		    			}
		    		}
		    		else{
		    			MessageType(1);
		    		}    	    			
	    	    	}    		
	    	     	}
	    		// Reached only after a break; socket and ps stay referenced in the fields for
	    		// onDestroy.
	    		socket.close();
			}catch (UnknownHostException e) 
			{
				 e.printStackTrace();
			} catch (IOException e) {
				pd.dismiss();
				Log.i(TAG, "socket error!");
				MessageType(3);
			}
			
		}
    	
    }
	/**
	 * Streams the LedRom file from external storage to the controller after sending command and
	 * waiting 3 s; no reply is read. Success posts code 2, and a missing medium or any IOException
	 * posts code 4.
	 */
	class pcdataThread extends Thread
    {

		@Override
		public void run() {
				try {
				 	socket=new Socket(preferences.getString("address", "192.168.47.1"),25622);
				    // This local ps hides the field, so onDestroy never closes this stream.
				    PrintStream ps=new PrintStream(socket.getOutputStream());
				    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){          	
					 File sdCardDir=Environment.getExternalStorageDirectory();
					 // The file is opened before command is written, so a missing file fails
					 // before anything is sent.
					 fis = new FileInputStream(sdCardDir.getCanonicalPath()+FILE_NAME);
					 ps.write(command);
                     delay(3000);
    				 byte value[] = new byte[1024];
    				 int length;
	    			 while((length = fis.read(value)) != -1){
    					ps.write(value, 0, length);
	    				}
	    			 fis.close();
	    			 MessageType(2);
					 	}
			            else{
				        	MessageType(4);
			          }
				    socket.close();
				} catch (IOException e) {
					e.printStackTrace();
					MessageType(4);
				}
	    	     	
			}
    	
    }
	/**
	 * Opens its own socket, writes one command packet and closes it without reading a reply;
	 * errors are only logged.
	 */
	class commandThread extends Thread
    {
		private byte[] order;

		commandThread(byte[] order) {
			this.order = order;
		}

		@Override
		public void run() {
			try {
				Socket socket= new Socket(preferences.getString("address", "192.168.47.1"),25622);
				PrintStream ps=new PrintStream(socket.getOutputStream());
				ps.write(order);
				socket.close();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    }
	// packs the drawn pixels into bytes, one bit per pixel, most significant bit first
	private void handlerPixles() {
		// Each pixel value from DrawView becomes one bit: pixel i lands in bit 7 - i%8 of
		// pix[i/8]. The pixel count is expected to be a multiple of 8.
		int []b = drawView.getBitmapPixle();
		int length = b.length;
		pix = new byte[length/8];
		int j = 0;
		// j moves to the next byte on each multiple of 8 after the first byte, without shifting,
		// since the new byte is still 0. Example: pixels 1,0,1,1,0,0,0,0 give pix[0] = 0xB0.
		for(int i =0;i<length;i++){
			if(i <=7)
				pix[j] <<= 1;
			else if(i%8 != 0)
			pix[j] <<= 1;
		    else
			{
				j++;
			}
			
			if(b[i] != 0){	
				pix[j] |= 0x01;}
			else
				pix[j] &= 0xfe;
		}
		
	}
	

	
	
	/**
	 * These four setters write into the current sum; WHhandler copies bytes 0 to 66 into its new
	 * array, so their values survive a send, except that sum[16] becomes 3 for colour screens.
	 */
	private void setOEPolarity(int i) {
		sum[14] = (byte) i;
		
	}
	private void setDataOEPolarity(int i) {
		sum[15] = (byte) i;
		
	}
	private void setColor(int i) {
		sum[13] = (byte) i;
		
	}
	private void setScan(int i) {
		sum[16] = (byte)i;
	}
	
          
    /**
     * Asks for a password with the shared dialog builder; the right entry opens the settings
     * activity for result, which onActivityResult handles under request code 0.
     */
    public class MySysSetOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			   LinearLayout  login =(LinearLayout) getLayoutInflater().inflate(R.layout.password, null);
			   dialog.setView(login)
			   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog,  int which) {
		        	// The field password is pointed at the dialog's own edit box, so later reads
		        	// of password see this view.
		        	password = (EditText) login.findViewById(R.id.password);
		        	if(password.getText().toString().equals("888")){
		        		 Intent intent = new Intent(MainActivity.this,set.class);
				         startActivityForResult(intent,0);
		        	}

		        	else{
		        		password.setText("");
		        		Toast.makeText(MainActivity.this, "密码错误！",Toast.LENGTH_LONG).show();
		        	}
		        }
		   })   .setNegativeButton("取消",new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
				   dialog.show();
			}
    	
    }
    public class MySendOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			sendMessageModule();
		}
    	
    }
    /**
     * Every message first dismisses pd, whether it came from a send, the pcdata upload or a socket
     * error.
     */
    class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			switch(msg.what){
			case 1:
				Toast.makeText(MainActivity.this, "ERROR!",  Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(MainActivity.this, "OK!",  Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(MainActivity.this, "wifi ERROR!", Toast.LENGTH_LONG).show();
				break;
			
			// Code 4 also falls into default, which does nothing more.
			case 4:
				Toast.makeText(MainActivity.this,"没有发现文件！", Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
    	
    }
    /**
     * Only onTextChanged acts, reading the whole text from the edit box and redrawing the preview
     * on each change.
     */
    public class MyTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String temp = message.getText().toString();
			drawView.setText(temp);
			drawView.invalidate();
		}
    	
    }
    /**
     * Positions are stored under the keys saveUserSet reads back on the next start.
     */
    public class MyFontOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			drawView.setType(position);
			editor.putInt("font", position);
			editor.commit();
			drawView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
    public class MySizeOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			drawView.setSize(position);
			editor.putInt("fontsize", position);
			editor.commit();
			drawView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
    /**
     * Polls the scan results every 100 ms on the UI thread until scanWifi returns a list. It then
     * shows a chooser with only the SSIDs starting with "RHX". Scan results carry the name
     * unquoted, so only offset 0 is checked.
     */
    public class MyScanOnClickListener implements View.OnClickListener{


		@Override
		public void onClick(View v) {
			mWifiService.openWifi();
				for(;;){ 	
					if((list = mWifiService.scanWifi()) != null){   
						List<String> items = new ArrayList<String>();
						for(ScanResult temp : list)
						{
							String s = temp.SSID;
							Log.i(TAG, "s = " + s);
							// SSIDs that are null or shorter than 3 characters are skipped.
							if((s!= null)&&(s.length()>=3)){	
								if(s.substring(0, 3).equals("RHX"))	
								items.add(s);
							}
							} 			
						// The list is copied into an array because setItems takes an array; an
						// empty list still shows the dialog with no entries.
						String[] mitems = new String[items.size()]; 
						int i=0;
						for(String s:items)
							mitems[i++] = s; 
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setIcon(R.drawable.wifi).setTitle("选择模块")
						.setItems(mitems,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen name is kept in moduleName for waitThread, for the
							// password key and for the label SelectHandler sets.
							moduleName = mitems[which];
                            pdSelect = ProgressDialog.show(MainActivity.this, "wait", "正在努力连接...");                      
				    		new waitThread().start();
						}
					});
					builder.create().show();
					  break;
					}
						delay(100);
				 }
			}
		}
    /**
     * Connects to moduleName with WPA and polls every 100 ms. Success, meaning the supplicant
     * state is COMPLETED and the SSID has the RHX prefix, sends 1 to SelectHandler. After 80
     * polls, about 8 s, it sends 2, which makes SelectHandler ask for a password.
     */
    class waitThread extends Thread
	{

		@Override
		public void run() {
			String s;
			// The password is stored per module name and defaults to "12345678".
			String password = preferences.getString(moduleName, "12345678");
			
			// passwords shorter than 8 characters are padded with '~'
			if(password.length() <8){
				 s="~~~~~~~~";
				 // Example: "abc" needs 8 - 3 = 5 padding characters and becomes "abc~~~~~", the
				 // same padding displayChangeWIFIpassword puts in its packet.
				 int value = 8-password.length();
				String password_new = password+ s.substring(0, value);
				mWifiService.Connect(moduleName, password_new, WifiService.WifiCipherType.WIFICIPHER_WPA);
			}      
			else{
				mWifiService.Connect(moduleName, password, WifiService.WifiCipherType.WIFICIPHER_WPA);
			}
			int tries = 0;
			for(;;){
			    delay(100); 
                 s = mWifiService.getWifiInfo().getSSID();
                  if((mWifiService.getWifiInfo().getSupplicantState() == SupplicantState.COMPLETED)&&(s!=null)&&(s.length()>=4)&&((s.substring(0, 3).equals("RHX"))||s.substring(1, 4).equals("RHX")))
				{
			   Message msg= sHandler.obtainMessage(1);
			   sHandler.sendMessage(msg);
			   break;
				}
                if(++tries==80){
            	   Message msg= sHandler.obtainMessage(2);
       		       sHandler.sendMessage(msg);
       		       break;  
                 }
			}

		}
	}
	/**
	 * Progress dialog for module connection, shown by the chooser and the password retry and
	 * dismissed by SelectHandler.
	 */
	ProgressDialog pdSelect;
	/**
	 * Handles the connect result from waitThread: 1 labels the connected module, and 2 asks for
	 * its password, saves it under moduleName and starts waitThread again.
	 */
	class  SelectHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
            pdSelect.dismiss();
			switch(msg.what){
			case 1:
				wifiname.setText(moduleName);
				Toast.makeText(MainActivity.this,"已连接！", Toast.LENGTH_LONG).show();
				break;
			case 2:
				   LinearLayout  inputpassword =(LinearLayout) getLayoutInflater().inflate(R.layout.inputpassword, null);
				   AlertDialog.Builder buidler = new AlertDialog.Builder(MainActivity.this);
				   buidler.setTitle("输入密码：").setView(inputpassword).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog,  int which) {
			                EditText input=(EditText)inputpassword.findViewById(R.id.inputpassword);
			                tempPassword = input.getText().toString();
			                // The entered password replaces the stored one, so the retry reads it
			                // from preferences and pads it the same way.
			                editor.putString(moduleName,input.getText().toString());
			                editor.commit();
			                pdSelect = ProgressDialog.show(MainActivity.this, "wait", "正在努力连接...");                      
				    		new waitThread().start();
						        	
		        }
				   });
				   buidler.create().show();

				break;		
			}			
			
		}
		
	}
	
    /**
     * The stop, speed and show spinners write their positions straight into frame bytes 57, 56 and
     * 55, which WHhandler does not carry into the resized frame.
     */
    public class MyStopOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			sum[57] = (byte)position;
			editor.putInt("stop", position);
			editor.commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
    public class MySpeedOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			sum[56] = (byte)position;
			editor.putInt("speed", position);
			editor.commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
    public class MyShowOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			sum[55] = (byte) position;
			// The show position also drives drawView.showEffect, which getInformationWH and
			// parameterHandler compare against 0x0d..0x14.
			drawView.showEffect = position;
			editor.putInt("show", position);
			editor.commit();
			drawView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
    /**
     * Moves the drawn text up one row; onPause stores drawView.y.
     */
    public class MyUpOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			drawView.y-- ;
			drawView.invalidate();
		}
    	
    }
    public class MyDonwOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			drawView.y++ ;
			drawView.invalidate();
		}
    	
    }
    

	/**
	 * Sizes sum from the preview at start-up: 128 by 32 gives 512 pixel bytes and a 585-byte
	 * array, the 73 extra bytes being 68 header bytes, one end marker and four checksum bytes.
	 */
	public void parameterInit(){
		width = drawView.mGetWidth();
		height = drawView.mGetHeight();
		dataByte = width*height/8;
		sum = new byte[dataByte +73];
		Log.i(TAG, "width:" + width);
		Log.i(TAG,"height" + height);
	 }
	 /**
	  * Fills the frame before a send, using dataByte from WHhandler and pix from handlerPixles.
	  * Dimensions are big-endian 16-bit pairs. Pixel data starts at 68 and is followed by the
	  * marker 4 and a 32-bit checksum. Monochrome screens, with preference color 0, get one plane;
	  * others get two planes laid out by fontColor and the show effect.
	  */
	 public void parameterHandler(){
		 // The length field counts dataByte + 70 bytes as a 24-bit big-endian value: 512 + 70 =
		 // 582 = 0x000246 gives sum[0] = 0, sum[1] = 0x02, sum[2] = 0x46.
		 int count = dataByte+70;
		 width = drawView.mGetWidth();
		 height = drawView.mGetHeight();
		 byte HWidth = (byte)(width>>8);
		 byte LWidth = (byte)(width);
		 byte HHeight = (byte)(height>>8);
		 byte LHeight = (byte)(height);
		
	        sum[2] = (byte)(count);                           //data length
	        sum[1] =(byte)(count>>8);
	        sum[0] =(byte)(count>>16);
	        sum[3] = 100;				                 //command head
	        sum[4] = -1;
	        
	        sum[8] = 0x11;	
	        sum[9] = HWidth;
	        sum[10] = LWidth;
	        sum[11] = HHeight;
	      
	        sum[12] = LHeight;
	        sum[17] = 1;
	        sum[18] = 1;
	        sum[22] = 22;
	        sum[23] = 1;
	        sum[28] = 0x25;
	        sum[38] = 1;
	        
	        sum[39] = HWidth;
	        sum[40] = LWidth;
	        sum[41] = HHeight;
	        sum[42] = LHeight;
	        sum[43] = HWidth;
	        sum[44] = LWidth;
	        

	        sum[47] = (byte) 0x01;	
	        
	        
	        sum[54] = 0x36;
	        
	        // Writes sum[60..63] before the pixel data is copied from index 68.
	        getInformationWH();
	        sum[67] = (byte) 0x43;	
	    if(preferences.getInt("color",0) == 0){
	        for(int i =0 ;i<pix.length;i++){
	        	sum[i+68] = pix[i];
	        }
	        
	        sum[pix.length+68] =  4;                    //"symbol"
            int temp =0;          
            int len = pix.length+68;    
	        // Sums bytes 3 through the end marker as unsigned values; a byte with the top bit set
	        // is negative in Java, so 0x100 is added, turning 0xFF (-1) into 255.
	        for(int i =3;i<=len;i++){
	    		if ((sum[i]&0x80)== 0)
	    			temp += sum[i];
	    		else
	    			temp += (sum[i] + 0x100);
	    	}             
	        // The 32-bit sum goes big-endian into the four bytes after the marker, filling sum up
	        // to pix.length + 73 bytes.
	        sum[pix.length+68+1] =(byte)(temp >>24);
	        sum[pix.length+68+2] =(byte)(temp >>16);     
	        sum[pix.length+68+3] =(byte)(temp >>8); 
	        sum[pix.length+68+4] =(byte)(temp);         
	    }
	    else{	    
       // For effects other than 0x0d to 0x14, each of drawView.screenNum screens gets its own two
       // planes of count1 bytes. For those effects, all of pix fills one plane and then the
       // second.
       if(!((sum[55] == 0xd)||(sum[55] == 0xe)||(sum[55] == 0xf)||(sum[55] == 0x10)||(sum[55] == 0x11)||(sum[55] == 0x12)||(sum[55] == 0x13)||(sum[55] == 0x14)))
       {	   
    	   // For screen j, plane one starts at 68 + 2*j*count1 and plane two at count1 after it.
    	   int count1 = width*height/8;
    	int group = drawView.screenNum;
    	// fontColor 0 puts the pixels in plane one, 1 in plane two, and 2 in both; the other plane
    	// is zeroed.
    	switch(fontColor){
    	case 0:
	        for(int j=0;j<group;j++){
	        	for(int i =0 ;i<count1;i++){
	        		sum[j*2*count1+68+i] = pix[j*count1+i]; 
	        		sum[j*2*count1+68+count1+i] = 0;
	        	}
	        }
	        break;
	        
    	case 1:
    		for(int j=0;j<group;j++){
	        	for(int i =0 ;i<count1;i++){
	        		sum[j*2*count1+68+i] = 0;
	        		sum[j*2*count1+68+count1+i] = pix[j*count1+i]; 
	        	}
	        }
    		break;
    		
    	case 2:
    		for(int j=0;j<group;j++){
	        	for(int i =0 ;i<count1;i++){
	        		sum[j*2*count1+68+i] = pix[j*count1+i]; 
	        		sum[j*2*count1+68+count1+i] = pix[j*count1+i]; 
	        	}
	        }
    		break;
    	}
       }else{
    	   switch(fontColor){
       	case 0:
   	        for(int i =0 ;i<pix.length;i++){
   	          	  sum[i+68] = pix[i];   
   	        	  sum[pix.length+i+68] = 0;
   	        }
   	        break;
   	        
       	case 1:
    		for(int i =0 ;i<pix.length;i++){
	          	  sum[i+68] = 0;   
	        	  sum[pix.length+i+68] = pix[i]; 
	        }
    		break;
    		
    	case 2:
    		for(int i =0 ;i<pix.length;i++){
	          	  sum[i+68] = pix[i];   
	        	  sum[pix.length+i+68] = pix[i]; 
	        }
    		break;
    	}	
       }
        // Same marker and checksum as the monochrome case, with the data section twice pix.length
        // long.
        sum[pix.length*2+68] =  4;                    //"symbol"
        int temp =0;          
        int len = pix.length*2+68;    
        for(int i =3;i<=len;i++){
    		if ((sum[i]&0x80)== 0)
    			temp += sum[i];
    		else
    			temp += (sum[i] + 0x100);
    	}             
        sum[pix.length*2+68+1] =(byte)(temp >>24);
        sum[pix.length*2+68+2] =(byte)(temp >>16);
     
        sum[pix.length*2+68+3] =(byte)(temp >>8); 
        sum[pix.length*2+68+4] =(byte)(temp);
	   }         
}
   
	/**
	 * Writes the display-area width and height big-endian into sum[60..63] and stores them in
	 * preferences. Which sizes are used depends on the screen count and the show effect in
	 * drawView.showEffect.
	 */
	private void getInformationWH() {
		// With one screen, the height field is 1 unless the show effect is between 0x0d and 0x14,
		// when DrawView's information height is used.
		if(drawView.screenNum ==1){
		   informationW = drawView.getInformationW();
		   switch(drawView.showEffect){
			   case 0x0d:
			   case 0x0e:
			   case 0x0f:
			   case 0x10:
			   case 0x11:
			   case 0x12:
			   case 0x13:
			   case 0x14:
					   informationH = drawView.getInformationH();
					   break;
			   default:
				       informationH = 1;
					  break;
		   }
		   
		}else{	
			// With several screens, effects 0x0d, 0x0e, 0x11 and 0x12 multiply the height by the
			// screen count, 0x0f and 0x10 multiply the width, and any other effect multiplies the
			// width and sends the screen count as the height.
			switch(drawView.showEffect){
			   case 0x0d:
			   case 0x0e:
			   case 0x11:
			   case 0x12:
				      informationW = drawView.mGetWidthA();
		              informationH = drawView.screenNum*(drawView.mGetHeight());			
				      break;
			   case 0x0f:
			   case 0x10:
				      informationW = drawView.screenNum*(drawView.mGetWidthA());
		              informationH = drawView.mGetHeight();		
				      break;
			   default:
				      informationW = drawView.screenNum*(drawView.mGetWidthA());
		              informationH = drawView.screenNum;	
		              
			}
		    
		}
		Log.i(TAG,"------>informationW:"+informationW);
		Log.i(TAG,"------>informationH:"+informationH);
	
		// Example: informationW 256 gives sum[60] = 0x01 and sum[61] = 0x00.
		sum[60] = (byte)(informationW>>8);
		sum[61] = (byte)(informationW);
		sum[62] = (byte)(informationH>>8);                  
		sum[63] = (byte)(informationH);
		editor.putInt("informationW", informationW);
		editor.putInt("informationH", informationH);
		editor.commit();
		Log.i(TAG,"editor.informationW = " + preferences.getInt("informationW", 10));
		Log.i(TAG,"editor.informationH = " + preferences.getInt("informationH", 10));
	}

	/**
	 * Resizes sum to match DrawView's information size before each send. Colour screens double the
	 * pixel bytes: 128 by 32 gives 512, doubled to 1024, for an array of 1097. Bytes 0 to 66 are
	 * copied into the new array, so parameters already written survive and the rest is rebuilt by
	 * parameterHandler.
	 */
	private void WHhandler(){
		informationW = drawView.getInformationW();
		informationH = drawView.getInformationH();
			if(preferences.getInt("color",0) == 0){
				dataByte = informationW * informationH/8;
			}
			else{              
				dataByte = (informationW * informationH/8)*2;
				// Written before the copy below, so this 3 reaches the new array and replaces the
				// scan byte from setScan.
				sum[16] = 3;
			}
			
	    	byte temp[] = new byte [dataByte+73];
	    	for(int i=0;i<67;i++)
	    		temp[i]=sum[i];		  	
	    	sum = temp;
	    	Log.i(TAG, "sum.len: " + sum.length);
	    	Log.i(TAG, "dataByte = " + dataByte);
	}
	/**
	 * Packs the border into sum[48]: bit 0 turns it on, direction from bit 1 and colour from bit
	 * 4. Example: move 2 and colour 3 give 0x01 | 0x04 | 0x30 = 0x35. With borderFlag false the
	 * byte is 0.
	 */
	private void setBorder(byte move,byte color){
		if(borderFlag){
			sum[48] = 0x01;
			sum[48] |= (move << 1);
			sum[48] |=(color<<4);
		}
		else sum[48] = 0;
        editor.putInt("border", sum[48]);
        editor.commit();
        Log.i(TAG, "sum[48] = " + sum[48]);
		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.command, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu commands use the same checks as sending; without Wi-Fi or an RHX network, false is
    	// returned.
    	boolean flag =false;
    	if(!mWifiService.getWifiManager().isWifiEnabled()){
    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    		builder.setIcon(R.drawable.ic_launcher).setTitle("警告！").setMessage("wifi正在努力打开...");
    		builder.create().show();
    		mWifiService.openWifi();
    	}
    	else{
    				String temp = mWifiService.getWifiInfo().getSSID();
    				// Menu commands need an SSID with the controller prefix; open and close
    				// each send their command on a new socket of their own, off the UI thread.
    				if((temp != null) && (temp.length()>=4)&& (temp.substring(0, 3).equals("RHX")||temp.substring(1, 4).equals("RHX"))){
    			switch (item.getItemId()) {
    			case R.id.open:
    				new commandThread(command_open).start();
    				flag = true;
    				break;
    			
    			case R.id.close:
    				new commandThread(command_close).start();
    				flag = true;
    				break;

    			// Border and password changes open dialogs; only open, close and pcdata start
    			// network threads here.
    			case R.id.border:
    				displayBorderDialog();
    				flag = true;
    				break;   
     			case R.id.changeWIFIpassword:
     			    displayChangeWIFIpassword();
    				flag = true;
    				break;
                // Shares pd with sending, so MyHandler's dismiss also closes this dialog.
                case R.id.pcdata:
                	pd = ProgressDialog.show(MainActivity.this, "发送中", "正在发送...");  
                	new pcdataThread().start();
                	flag = true;
                	break;
    			default: 
    				flag = super.onOptionsItemSelected(item);
    				break;
    				}
    				}
    	else{
    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    		builder.setIcon(R.drawable.ic_launcher).setTitle("警告！").setMessage("请选择控制卡！");
    		builder.create().show();	
    	}
    	}
    	return flag;
    }
	/**
	 * Spinner picks only update move, color and preferences; sum[48] changes when Add or Cancel is
	 * pressed, and Cancel clears the border whatever was picked.
	 */
	private void displayBorderDialog() {

		LinearLayout  borderLayout =(LinearLayout) getLayoutInflater().inflate(R.layout.border, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(borderLayout)
			   .setNegativeButton("撤销",new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
           	borderFlag = false;
           	 setBorder(move,color);
           	 editor.putBoolean("borderFlag", borderFlag);
             editor.commit();
           }
       		}).setPositiveButton("添加", new DialogInterface.OnClickListener() {
	   @Override
	   public void onClick(DialogInterface arg0, int arg1) {
		   			borderFlag = true;	 					           			 
		   			setBorder(move,color);
		   			editor.putBoolean("borderFlag", borderFlag);
		   			editor.commit();
					  }
			});	
		builder.create().show();
		
		    // Listeners are attached after show(); setting them makes the spinners report their
		    // first item, so move and color take the shown selections.
		    Spinner moveType = (Spinner) borderLayout.findViewById(R.id.borderDirection);
		    moveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		      @Override
			  public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				        move = (byte)position;
					    editor.putInt("move", position);
						editor.commit();
				}
			  @Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		    });
             Spinner borderColor = (Spinner) borderLayout.findViewById(R.id.bordercolor);
             borderColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            	 @Override
			  public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				    // Stored as position + 1, so a chosen border colour is never 0.
				    color = (byte) (position+1);
					editor.putInt("borderColor", position+1);
					editor.commit();
				}
			  @Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		    });
	}
	
	/**
	 * Changes the module's Wi-Fi password. The old entry must match the stored one and the two new
	 * entries must agree. Then a password packet goes to the controller, Wi-Fi is restarted and
	 * the new password is saved under the module name.
	 */
	private void displayChangeWIFIpassword() {
        LinearLayout  wifipassword =(LinearLayout) getLayoutInflater().inflate(R.layout.changewifipassword,null);
		AlertDialog.Builder wifipasswordDialog = new AlertDialog.Builder(this);
		wifipasswordDialog.setTitle("修改wifi密码！").setView(wifipassword).setPositiveButton("修改", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,  int which) {
			// getSSID() gives the name in double quotes; the password is kept under the plain
			// module name, as SelectHandler saves it and waitThread reads it.
			String name = mWifiService.getWifiInfo().getSSID().replace("\"", "");
			boolean flag ;
				// With no stored entry the old password must be "12345678", the same default
				// waitThread uses.
				if(preferences.getString(name, "12345678").equals(oldpassword.getText().toString()))
	            {
					if(newpassword.getText().toString().equals(nextpassword.getText().toString())) 
						flag =true;		        	
					else
					    flag =false;
	            }
	            else
	            { 
	               	flag =false;
	            }

                 // On a mismatch all three boxes are cleared and the dialog is kept open for
                 // another try.
                 if(!flag) {
     				oldpassword.setText("");
     				newpassword.setText("");
     				nextpassword.setText("");
     				try {
     					 Field field;
						 field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						 field.setAccessible(true);
						 // clearing mShowing keeps the dialog open after the button click
						 field.set(dialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

     				
     			}
     			else{
     				String s = newpassword.getText().toString();
        			int value;
        			if(s.length()<8){
        				value  = 8;
        			}
        			else value = s.length();
        			Log.i(TAG, "value : "+value);
        			// The packet is the four-byte header, two zero bytes, command 0x77, a length
        			// byte and at least 8 password bytes. Example: "abc" gives 16 bytes, length 8,
        			// then 'a', 'b', 'c' and five 0x7e.
        			byte command_password[]=new byte[value+8];

        				command_password[0] =(byte)0xaa;
        				command_password[1] =(byte)0x55;
        		        command_password[2] =(byte)0xaa;
        		        command_password[3] =(byte)0x55;
        			    command_password[4] =0x00;
        		        command_password[5] =0x00;
        			    command_password[6] =(byte)0x77;	
        	   if(s.length()<8){
       		        command_password[7] =(byte)8;
        		        
						for(int i =0;i<s.length();i++){
						    command_password[i+8] = (byte)s.charAt(i);
						}
						// pad short passwords with '~' up to 8 characters
						for(int i = 0;i<(8-s.length());i++){
							command_password[i+8+s.length()] = (byte)(0x7e);
						}
						Log.i(TAG, "<<<<<< 8");
        				}
        			else{
        				command_password[7] =(byte)s.length();
        				for(int i =0;i<s.length();i++){
    					    command_password[i+8] = (byte)s.charAt(i);
    					}
    					Log.i(TAG, ">>>>> 8");
        			}

        			// The packet, the wait for the module's answer and the Wi-Fi restart below run
        			// off the UI thread, in that order.
        			new Thread() {
        				@Override
        				public void run() {
        			try {
        				// A new socket replaces the field socket, so onDestroy may close this one
        				// instead of the send socket.
        				socket= new Socket(preferences.getString("address", "192.168.47.1"),25622);
		        		ps=new PrintStream(socket.getOutputStream());
		        		ps.write(command_password);
		        		InputStream is = socket.getInputStream();
		        		// The reply byte after 4 s is only logged; Wi-Fi is restarted whether the
		        		// write worked or not.
		        		delay(4000);
			        	Log.i(TAG, "--->>> is.read = " + is.read());
			        	socket.close();
		    		} catch (UnknownHostException e) {
		    			e.printStackTrace();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
        			mWifiService.closeWifi();
        			mWifiService.openWifi();
        				}
        			}.start();
        			// Saved without padding; waitThread adds the same '~' padding on the next
        			// connect, so both sides agree.
        			editor.putString(name, s);
        			editor.commit();
        			
        			Log.i(TAG, "name :"+name);
        			try {
       				 	Field field;
							// Puts mShowing back to true so the dialog closes normally after this
							// click.
							field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							 field.setAccessible(true);
							 field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
        			Log.i(TAG, "hehehehehehheheheh");
        		}
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int which) {
		     			try {
		     				 	Field field;
									field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
									 field.setAccessible(true);
									 field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
		     		   
			}
		});
		wifipasswordDialog.create().show();
		// The edit boxes are looked up after show(); button handlers run later and read these
		// fields, so the next call replaces them.
		currentwifiname = (TextView)wifipassword.findViewById(R.id.currentwifiname);
		currentwifiname.setText("当前wifi模块名： "+mWifiService.getWifiInfo().getSSID());
		oldpassword = (EditText)wifipassword.findViewById(R.id.oldpassword);
		newpassword = (EditText)wifipassword.findViewById(R.id.newpassword);
		nextpassword = (EditText)wifipassword.findViewById(R.id.nextpassword);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

    /**
     * Runs after onCreate and after each return from settings, putting the saved size and bytes 13
     * to 16 into DrawView and sum; the defaults are a 128 by 32 monochrome screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setWidth(preferences.getInt("width", 128));
		setHeight(preferences.getInt("height", 32));
		setOEPolarity(preferences.getInt("OE", 1));
		setDataOEPolarity(preferences.getInt("data", 0));
		setScan(preferences.getInt("scan", 1));	
		setColor(preferences.getInt("color", 0));
		
	}

	/**
	 * Hands out the activity's own preferences file without a name argument.
	 */
	public SharedPreferences getSharedPreferences(){
	return	preferences;
	}


	@Override
	protected void onPause() {
		// clockFlag and y are saved here; reading them back is left to the code that uses these
		// keys.
		editor.putInt("clockFlag",drawView.clockFlag);
        editor.putInt("y",drawView.y);
		editor.commit();
		super.onPause();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}
	

    
	@Override
	protected void onDestroy() {
		// Only a send opens socket and ps, so they are closed only after one.
		if(sendFlag == 1){
			try {
				socket.close();
				ps.close();		
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		else
			sendFlag = 0;
		// The text is saved for the next start, where onCreate puts it back in the preview and
		// edit box.
		saveEditText();
		// A user network seen at launch is stored and MyService is started; otherwise Wi-Fi is
		// switched off.
		if(userWifiFlag){
			editor.putString("userSSID", userSSID);
			editor.commit();
			Log.i(TAG, "userSSID = "+userSSID);
			Intent intent=new Intent();
			intent.setClass(MainActivity.this,MyService.class);
			startService(intent);
        }
		 else {
			    mWifiService.closeWifi();
		    }	
		 // DrawView's two files are deleted; any failure is only logged.
		 try{
		    if(drawView.fileName.exists())
		    	drawView.fileName.delete();
		    if(drawView.fileNameSum.exists())
		    	drawView.fileNameSum.delete();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		  super.onDestroy();
	}
    private void saveEditText() {
    	String s;
    	  s = message.getText().toString();
          editor.putString("editText", s);
          editor.commit();
	}

	/**
	 * Cycles clockFlag through 0, 1 and 2 on each press; a non-zero value makes socketThread send
	 * sum.bin instead of the frame. Screens lower than 32 rows are refused with a toast.
	 */
	private class clockOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(drawView.mGetHeight() >= 32){
				drawView.clockFlag++;
				if(drawView.clockFlag == 3)
					drawView.clockFlag = 0;
				drawView.invalidate();
			}
			else{
				Toast.makeText(getApplicationContext(), "高度必须在32以上！", Toast.LENGTH_LONG).show();
			}
		}
    	
    }
	
    /**
     * The position picks the preview paint colour and fontColor, which selects the plane layout
     * parameterHandler uses on colour screens.
     */
    public class colorSpinnerListener implements  AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			drawView.setPaintColor(position);
			fontColor = position;
			editor.putInt("fontColor", position);
			editor.commit(); 
			drawView.invalidate();			
			
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    	
    }
}

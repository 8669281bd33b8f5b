/*
 * An Android settings screen that collects display parameters from spinners and either returns
 * them to the calling activity or sends a file from external storage to a control card over TCP.
 * Each spinner listener writes its selection into the shared data array, and the back key and OK
 * button both return that array as a result and finish. The upload menu item runs only when Wi-Fi
 * is on and the SSID carries "RHX". It then shows a progress dialog and starts a background thread
 * that sends a command header, waits, streams the file and dismisses the dialog. Saved preferences
 * set the starting spinner positions.
 */
package com.example.rhxtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class set extends Activity {
	private final static String TAG="set";
	
	private Spinner OE,color,scan,width,height,dataOE;
 	private Button OK;	
 	/**
 	 * Filled by the listeners: slot 1 width in pixels, 2 OE position, 3 height in pixels, 4 dataOE
 	 * position, 5 scan position, 6 color position; returned under the "HelloWorld" extra.
 	 */
 	private int [] data;
	WifiService mWifiService; 
 	Socket socket;
 	PrintStream ps;
 	
 	FileInputStream fis;
 
 	final String UP_FILE_NAME="/RH-64WAPP.bin";
 	ProgressDialog pd;
 	MainActivity.MyHandler handler;
 	byte [] command_upcard;
 	byte [] command;
 	SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
	
    	OE=(Spinner) this.findViewById(R.id.OE);
		OK=(Button) this.findViewById(R.id.OK);
		dataOE=(Spinner) this.findViewById(R.id.dataOE);
		color=(Spinner) this.findViewById(R.id.color);
		scan=(Spinner) this.findViewById(R.id.scan);
		width=(Spinner) this.findViewById(R.id.width1);
		height=(Spinner) this.findViewById(R.id.height1);

		
    	data=new int[7];
		
 		
 		mWifiService = new WifiService(this); 
 		// Eight-byte header written before the file contents; it differs from command only in its
 		// seventh byte.
 		command_upcard=new byte[]{
 				(byte) 0xAA,
 				(byte) 0x55,
 				(byte) 0xAA,
 				(byte) 0x55,
 				(byte) 0x00,
 				(byte) 0x00,
 				(byte) 0x79,
 				(byte) (0x04) 
 				};
 		command=new byte[]{
 				(byte) 0xAA,
 				(byte) 0x55,
 				(byte) 0xAA,
 				(byte) 0x55,
 				(byte) 0x00,
 				(byte) 0x00,
 				(byte) 0x78,
 				(byte) (0x04) 
 				};
 		OE.setOnItemSelectedListener(new MyOEOnItemSelectedListener());
		OK.setOnClickListener(new MyOKOnClickListener());
		dataOE.setOnItemSelectedListener(new MyDataOEOnItemSelectedListener());
		color.setOnItemSelectedListener(new MyColorOnItemSelectedListener());
		scan.setOnItemSelectedListener(new MyScanOnItemSelectedListener());
		// Width offers 256 entries (8 to 2048) and height 8 entries (8 to 64), both in steps of 8.
		MySpinnerData(width,256);
		MySpinnerData(height,8);
		width.setOnItemSelectedListener(new MyWOnItemSelectedListener());
		height.setOnItemSelectedListener(new MyHOnItemSelectedListener());
		
		preferences=getSharedPreferences("RHXled", Context.MODE_PRIVATE);
		// Turns stored pixel sizes back into list indexes, the inverse of (i+1)*8; the default 128
		// gives 128/8-1 = 15, the entry showing "128".
		width.setSelection(preferences.getInt("width", 128)/8-1);
		height.setSelection(preferences.getInt("height", 32)/8-1);
		
		// These positions reach data only through the listeners registered above.
		OE.setSelection(preferences.getInt("OE", 1));
		dataOE.setSelection(preferences.getInt("data", 0));
		scan.setSelection(preferences.getInt("scan", 1));
		color.setSelection(preferences.getInt("color", 0));
		
		
    }
    private void MySpinnerData(Spinner s,int len)
    {
    	String [] sizes=new String[len];
		int i=0;
		for(i=0;i<sizes.length;i++)
		{
			// Entry i shows (i+1)*8, so index 0 is "8" and index 15 is "128".
			sizes [i] =String.valueOf((i+1)*8); 
		}
		ArrayAdapter <String> sizeList=new ArrayAdapter<String>(this.getApplicationContext(),R.layout.simple_myspinner, sizes);
		sizeList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(sizeList);
    }
    /**
     * Runs the upload off the UI thread, because it does socket I/O and a three-second sleep.
     */
    class upcardThread extends Thread{
    	@Override
    	public void run()
    	{
    		try {
				// Card address comes from preferences with a fallback; the port is fixed.
				socket = new Socket(preferences.getString("address", "192.168.47.1"), 25622);
				PrintStream ps=new PrintStream(socket.getOutputStream());
				
				// If external storage isn't mounted, no bytes are sent; the socket is just closed
				// and the dialog dismissed.
				if ( Environment.getExternalStorageState().equals(
						   Environment.MEDIA_MOUNTED) ) 
						  {
						   File sdCardDir = Environment.getExternalStorageDirectory();
				
							fis = new FileInputStream(sdCardDir.getCanonicalPath()+UP_FILE_NAME);
						
							ps.write(command_upcard);
					    	// Pause between the header and the file data.
					    	delay(3000);
					    	byte buffer[]=new byte[1024];
					    	int length;
			
					    	// Copies the file in chunks of up to 1024 bytes until read returns -1.
					    	while((length=fis.read(buffer))!=-1)
					    	{
					    		ps.write(buffer,0,length);
					    	}
					    	fis.close();
					    	
					    	pd.dismiss();
					    	} 
						  socket.close();
						  pd.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				// Dismissing here as well keeps the progress dialog from staying up when the
				// connection or file open fails.
				pd.dismiss();
			}
    	}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns the current settings through rebackData before the default handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			rebackData();
		return super.onKeyDown(keyCode, event);
		
	}

	/**
	 * Packs data into a result intent with code 0 and closes the screen.
	 */
	private void rebackData()
	{
		Intent mIntent = new Intent();  
    	mIntent.putExtra("HelloWorld",data); 

    	setResult(0, mIntent); 
    	finish(); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		// With Wi-Fi off, the screen warns, starts enabling Wi-Fi and returns false without acting
		// on the item.
		if(!mWifiService.getWifiManager().isWifiEnabled())
		{
			AlertDialog.Builder builder =new AlertDialog.Builder(set.this);
			builder.setIcon(R.drawable.ic_launcher).setTitle("警告！")
			.setMessage("wifi正在努力打开...");
			builder.create().show();
			mWifiService.openWifi();
		}
		else
		{
			String temp=mWifiService.getWifiInfo().getSSID();
			// The SSID must be at least 4 characters with "RHX" at index 0 or 1; a quoted name
			// like "\"RHX-01\"" passes through substring(1, 4).
			if(temp==null||temp.length()<4||(!(temp.substring(0, 3).equals("RHX")||temp.substring(1, 4).equals("RHX"))))
			{
				AlertDialog.Builder builder =new AlertDialog.Builder(set.this);
				builder.setIcon(R.drawable.ic_launcher).setTitle("警告！")
				.setMessage("请选择控制卡！");
    			builder.create().show();
			}
			else
			{
				switch (item.getItemId())
				{
				case R.id.upcard:
					// pd is assigned before the thread starts because the thread dismisses it.
					pd=	ProgressDialog.show(set.this, "发送中","正在发送...");
		
					new upcardThread().start();
					ret=true;
					break;
				default:
					ret = super.onOptionsItemSelected(item);
					break;
				
				}
			}
			}
		return ret;
	}
	/**
	 * Blocks the calling thread; an interrupt is printed and the wait ends early.
	 */
	private void delay(long millis) {
		try {
			Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
	}
	public class MyOEOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			data[2]=position;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
	public class MyOKOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			
			rebackData();
		}
		
	}
	public class MyDataOEOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			data[4]=position;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
	public class MyScanOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			data[5]=position;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
	public class MyColorOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			data[6]=position;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
	public class MyWOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			// Stores pixels rather than the index: position 15 gives (15+1)*8 = 128.
			data[1]=(position+1)*8;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
	public class MyHOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    
			// Same conversion as width: position 3 gives 32, the default height.
			data[3]=(position+1)*8;
		       
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		
		}
		
	}
    
}

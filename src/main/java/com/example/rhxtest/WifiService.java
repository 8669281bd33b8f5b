/*
 * Wraps the system WifiManager to turn Wi-Fi on or off, request scans, join saved networks and add
 * new ones. Connect runs the add path: it enables Wi-Fi, waits while enabling is in progress,
 * builds a configuration with CreateWifiInfo, removes any saved entry with the same SSID, then
 * adds and enables the new one. The saved-network list is kept in mWifiConfigurations, which
 * scanWifiConfiguration fills and the index overload of connetionConfiguration reads.
 * checkNetworkConnection is static and needs only a Context.
 */
package com.example.rhxtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiService 
{
	private static final String TAG = "WifiService"; /**Wifi管理类*/
	private WifiManager mWifiManager; /**Wifi信息类*/
	private WifiInfo mWifiInfo; /**扫描出的网络连接列表*/
	private List<ScanResult> mScanResult; /**网络连接列表*/
	/**
	 * Filled only by scanWifiConfiguration, so it stays null until that method has run.
	 */
	private List<WifiConfiguration> mWifiConfigurations; /** 定义几种加密方式，一种是WEP，一种是WPA，还有没有密码的情况 */
	public enum WifiCipherType 
	{
		WIFICIPHER_WEP,WIFICIPHER_WPA,WIFICIPHER_NOPASS,WIFICIPHER_INVALID
	}
	
	public WifiService(Context context) 
	{
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**打开Wifi*/
	public boolean openWifi() 
	{
		if (!mWifiManager.isWifiEnabled()) 
		{
			mWifiManager.setWifiEnabled(true);
		}
		return true;
	}
	
	/**关闭Wifi*/
	public void closeWifi() 
	{
		if (mWifiManager.isWifiEnabled()) 
		{
			mWifiManager.setWifiEnabled(false);
		}
	}
	
	/**检查当前Wifi状态*/
	public int checkWifi() 
	{
		return mWifiManager.getWifiState();
	}
	
	/**扫描周围网络*/
	public List<ScanResult> scanWifi() 
	{
		openWifi();
		// startScan only requests a scan, so getScanResults returns whatever results the system
		// already holds, which may come from an earlier scan.
		mWifiManager.startScan();
		mScanResult = mWifiManager.getScanResults();
		return mScanResult;
	}
	public List<WifiConfiguration>scanWifiConfiguration()
	{
		mWifiManager.startScan();
		// The returned list holds networks saved on the device, not networks seen by the scan.
		mWifiConfigurations = mWifiManager.getConfiguredNetworks();
		return mWifiConfigurations;
	}
	/**连接已有的无线网络*/
	public boolean connetionConfiguration(int index)
	{
		// Call scanWifiConfiguration first so the list exists; a position past the end returns
		// false, e.g. index 3 on a list of 3 entries.
		if(index >= mWifiConfigurations.size())
			return false;		
		// The index is a position in the list; enableNetwork takes that network's id.
		return mWifiManager.enableNetwork(mWifiConfigurations.get(index).networkId, true);
	}
	/**连接已有的无线网络*/
	public boolean connetionConfiguration(String ssid)
	{
		int netId=-1;
		scanWifiConfiguration();
		for(WifiConfiguration temp:mWifiConfigurations)
		{
			// Saved SSIDs are stored wrapped in double quotes, so abc must be compared as "abc".
			if (temp.SSID.equals("\""+ssid+"\""))
			{
				netId = temp.networkId;
				break ;
			}		
		}
		// If no saved network matches, netId stays -1, which names no network.
		return mWifiManager.enableNetwork(netId,true);		
	}
	/**得到Wifi管理类*/
	public WifiManager getWifiManager() 
	{
		return mWifiManager;
	}
	
	/**得到连接的信息*/
	public WifiInfo getWifiInfo() 
	{
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo;
	}
	
	/**添加一个网络并连接*/
	public  boolean Connect(String SSID, String Password, WifiCipherType Type) 
	{
		boolean bRet = false;
		if(!this.openWifi())
		{
			Log.i(TAG, "wifi isn't opened!");
			return bRet; 
		}
		
		// 等待Wifi开启完成
		while(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
		{
			// Polls every 100 ms while the state stays ENABLING, so this call blocks its thread
			// until enabling finishes.
			try 
			{
				Thread.sleep(100);
			}
			catch(InterruptedException ie)
			{
			}	
		}
		
		// CreateWifiInfo returns null for the WEP and INVALID types, so only WPA and open networks
		// get past this check.
		WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, Type);
		if(wifiConfig == null) 
		{
			Log.i(TAG, "wifiConfig");
			return bRet;
		}
		
		// Removing the saved entry for this SSID before adding keeps one entry per SSID and lets
		// the new password replace the old one.
		WifiConfiguration tempConfig = this.IsExsits(SSID);
		if(tempConfig != null) 
		{
			mWifiManager.removeNetwork(tempConfig.networkId);
		}
		
		// addNetwork returns the new network id, or -1 if the system rejects the configuration;
		// passing true to enableNetwork disables the other saved networks so the device joins this
		// one.
		int netID = mWifiManager.addNetwork(wifiConfig);
		Log.i(TAG, "netID: " + netID);
		bRet = mWifiManager.enableNetwork(netID, true);
		Log.i(TAG, "bRet: " + bRet);
		return bRet;
	}
	
	private WifiConfiguration IsExsits(String SSID) 
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) 
		{
			if (existingConfig.SSID.equals("\""+SSID+"\"")) return existingConfig;
		}
		return null;
	}
		
	/**创建要连接的无线网配置*/
	private WifiConfiguration CreateWifiInfo(String SSID, String Password, WifiCipherType Type) 
	{
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// WifiConfiguration takes a text SSID wrapped in double quotes, the same form IsExsits and
		// connetionConfiguration compare against.
		config.SSID = "\"" + SSID + "\"";
		
		config.priority = 100;
		config.hiddenSSID = false;
		
		// 指定及其所有可能的加密模式的组
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		
		// 支持的密钥交换协议,这里只支持WPA
		// 即公钥进行预共享密钥（WPA - PSK，WPA - Personal）或企业（WPA - EAP，WPA企业）
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		
		// 支持的安全协议，在这里设置包括WPA，既支持WPA也支持RSN
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		
		// The cipher and protocol sets above apply to every type; only the key management and the
		// password differ between the cases.
		switch (Type) 
		{
			case WIFICIPHER_WPA:
				// A quoted preSharedKey marks the value as an ASCII passphrase rather than a hex
				// key.
				config.preSharedKey = "\"" + Password + "\"";
				
				// 支持的密钥管理协议有以下三种
				// NONE - 只能是静态的无线网
				// WPA_PSK - 预共享密钥用于WPA（动态密钥移动无线网，一般密钥不需要用户输入，Android 系统自动完成）
				// WPA_EAP - 增强的app验证用于WPA（动态密钥移动无线网，一般密钥需要用户输入）
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				
				break ;
				
			case WIFICIPHER_NOPASS:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
				
			// WEP and INVALID both end here, and Connect treats the null as failure and returns
			// false.
			default:
				return null;
		}
		
		return config;
	}
    /**
     * Check for network connectivity
     *
     * @return true if there is connectivity, false otherwise
     */
    public static boolean checkNetworkConnection(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Reports whether a Wi-Fi connection is possible, not whether the device is connected now.
        return wifi.isAvailable();
    }
}

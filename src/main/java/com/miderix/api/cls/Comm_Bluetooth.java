/*
 * Adapts the Android Bluetooth adapter to the Communication interface for two link types, classic
 * (type 2, driven through BlueTooth_C) and BLE (type 4, driven through BlueTooth4_C). Discovery
 * reports each found device as a CommBlueDev to a SearchCallback, from the broadcast receiver for
 * classic and from the LE scan callback for BLE. Connect records the address and type only on
 * success, and later send, read, clear and UUID calls branch on that recorded type. BLE
 * notification bytes arrive through listener Bdel into the queue LB, which RevdData and ToMatch
 * poll. State strings update connectstate and are forwarded to listeners of the ESO event source.
 */
package com.miderix.api.cls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.Functional;
import com.tool.log.LogD;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The class registers itself as the broadcast receiver for classic events, so one instance serves
 * as both the Communication link and the receiver.
 */
public class Comm_Bluetooth extends BroadcastReceiver implements Communication
{
	/**
	 * Receives one CommBlueDev for each ACTION_FOUND broadcast and for each LE scan result while
	 * the matching search is running.
	 */
	public static interface SearchCallback
	{
		void OnSearch(CommBlueDev cbd);
	}
	
	/**
	 * Bit flags that StartSearch and StopSearch test with &. Blue and BLE OR together into ALL
	 * (3), which valueOf(int) maps to null along with any other value.
	 */
	public enum SearchOption
	{
		Blue(0x1),
		BLE(0x2);

		int value;
		SearchOption(int value){
			this.value=value;
		}
		public int value(){ return this.value; }
		public static SearchOption valueOf(int value) { 
			switch(value) 
			{ 
				case 0x1: 
					return SearchOption.Blue; 
				case 0x2: 
					return SearchOption.BLE; 
				default: 
					return null; 
			} 
		} 
	}

	/**
	 * These masks are instance fields, not static, so they are read through an instance.
	 */
	public final int ONLYBLUE=SearchOption.Blue.value();
	public final int ONLYBLE=SearchOption.BLE.value();
	public final int ALL=ONLYBLUE|ONLYBLE;
	/**
	 * ResetBlueTooth and Enable may replace this field with a fresh getDefaultAdapter result.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The BLE characteristic that SendData writes to. It is chosen by the three-argument
	 * SetServiceUUIDs or by SetUUID with writeable set, and stays null until then.
	 */
	BluetoothGattCharacteristic CurBGC;
	/**
	 * Set by Bdel when BlueTooth4_C reports STATE_WRITESUS, and cleared before each BLE frame in
	 * the framed SendData. It is volatile so that send loop's busy wait sees the change.
	 */
	public volatile boolean writeready;
	/**
	 * The values of connectstate. They are static but not final.
	 */
	public static  int DISCONNECTED=0;
	public static int CONNECTING=1;
	public static int CONNECTED=2;
	
	/**
	 * Replace the raw ACL connect and disconnect actions in the strings that onReceive forwards
	 * through ESO.
	 */
	public static String STATE_CONNECTED="STATE_CONNECT";
	public static String STATE_DISCONNECTED="STATE_DISCONNECT";
	/**
	 * These key strings match the literals that GetUUID compares against.
	 */
	public final String UUID_SERVICE="UUID_SERVICE";
	public final String UUID_READ="UUID_READ";
	public final String UUID_WRITE="UUID_WRITE";
	public final String UUID_PASS="UUID_PASS";
	/**
	 * Written by Connect, DisConnect, onReceive and Bdel, possibly from different threads, hence
	 * volatile.
	 */
	private volatile int connectstate;
	/**
	 * cetaddress and cetbluetype are updated only when Connect returns 0. Before that they are
	 * null and 0, and every method that branches on the type does nothing for 0.
	 */
	private String cetaddress;
	private int cetbluetype;
	Context Act;
	IntentFilter intentFilter;
	/**
	 * islis2 tracks whether this receiver is registered with Act, and islis4 tracks whether Bdel
	 * is attached to Btc4's event source. ishadsearch records whether an LE scan has run since
	 * construction or the last ResetBlueTooth.
	 */
	boolean islis2;
	boolean islis4;
	boolean ishadsearch;
	SearchCallback SCallback;
	/**
	 * Holds the mask from the last StartSearch. StopSearch uses it to decide which scans to stop.
	 */
	int cursearchoption;
	Blue2StateCallback BSCallback;
	public static interface Blue2StateCallback
	{
		void OnState(String state);
	}
	BlueTooth4_C Btc4;
	BlueTooth_C Btc;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * The BLE receive queue. Bdel appends to it, RevdData and ToMatch take bytes from its front,
	 * and Comm_Clear empties it. Changes to its contents are made while holding the
	 * Comm_Bluetooth.class lock.
	 */
	List<Byte> LB;
	/**
	 * readtimeout (5000 ms) bounds how long the BLE branches of RevdData and ToMatch wait for
	 * queued bytes.
	 */
	private int readtimeout;
	private int writetimeout;
	/**
	 * Returned by Comm_EventObject. Both onReceive and Bdel notify it with DataEvents that carry
	 * state strings.
	 */
	EventSourceObject ESO;
	/**
	 * Stores every Comm_SetParam value except command_stop_revd, and is read back by
	 * Comm_GetParam.
	 */
	private Map<String,Object> paramo;
	/**
	 * Becomes true after either SetServiceUUIDs passes its empty-string checks for a BLE link, and
	 * false again in ResetUUID.
	 */
	private boolean setuuid;
	/**
	 * framec is the frame size in bytes, framet the longest wait in ms for the write callback
	 * after each frame, and framesw the sleep in ms between frames. With framec 0, Comm_Write
	 * sends in one call.
	 */
	int framec;
	int framesw;
	int framet;

	
	/**
	 * RevdData adds the length of each queue snapshot it copies, and Comm_ResetStatistics sets it
	 * back to 0.
	 */
	long revcount;
	@Override
	public Object  Comm_EventObject(){return ESO;	}
	public int ConnectState(){return connectstate;}
	/**
	 * Turns the adapter on and builds both drivers. The receiver and the BLE listener are not
	 * attached here; StartSearch and Connect attach them as needed.
	 */
	public Comm_Bluetooth(Context act)
	{
		LB=new ArrayList<Byte>();
		readtimeout=5000;
		writetimeout=3000;
		ESO=new EventSourceObject();
		paramo=new HashMap<String,Object>();
		setuuid=false;
		framec=0;
		framesw=0;
		framet=0;
		revcount=0;

		// Takes the device name from the BluetoothDevice and falls back to the name parsed from
		// the advertisement record. The CommBlueDev is built with a name only when one of the two
		// is non-null.
		mLeScanCallback =
                new BluetoothAdapter.LeScanCallback()
                {
    				@Override
    				public void onLeScan(final BluetoothDevice device, final int rssi,  final byte[] scanRecord) 
                    {
                		BleAdvertisedData badata=BleUtil.parseAdertisedData(scanRecord);
                		String deviceName=device.getName();
                		if(deviceName==null) deviceName=badata.getName();
                		CommBlueDev cbd=null;
                		if(deviceName!=null)
                		{
                			cbd=new CommBlueDev(device, rssi, deviceName);
                		}
                		else
                		{
                			cbd=new CommBlueDev(device, rssi);
                		}
                		if (SCallback!=null)  
                		{
                			SCallback.OnSearch(cbd);
                		}
                     }
    			};
		Act=act;
		islis2=false;
		islis4=false;
		ishadsearch=false;
		// The constructor calls enable on the default adapter without checking whether the adapter
		// is already on.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.enable();
		Btc = new BlueTooth_C(mBluetoothAdapter);
		
		// This filter is registered later, in StartSearch or Connect, and never in the
		// constructor.
		intentFilter =new  IntentFilter();  
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);//搜到周边的蓝牙   
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//状态改变     
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙已经连接 
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//蓝牙已经断开连接
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);//搜索蓝牙模式改变
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙开关广播  
		
		//ACTION_CONNECTION_STATE_CHANGED
		intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
		
		// Btc4 gets its own event source here, and Bdel is the listener that later attaches to and
		// detaches from it.
		Btc4=new BlueTooth4_C(Act, mBluetoothAdapter);
		Btc4.eobject=Btc4.new BLEEventSourceObject();
		// Byte-array payloads are appended to LB. String payloads set connectstate when they end
		// with BlueTooth4_C's connect or disconnect suffix. STATE_WRITESUS only sets writeready,
		// and every other string, including connect and disconnect, is forwarded to ESO. Payloads
		// of any other class are ignored.
		Bdel=Btc4.new BleDataEventListener()
		{
			@Override
			public void fireCusEvent(BlueTooth4_C.BLEDataEvent e)
			{
				if(e.getSource().getClass()==byte[].class)
				{
					// Locking on the class object means this lock is shared by all instances and
					// guards LB in RevdData, ToMatch and Comm_Clear as well.
					synchronized(Comm_Bluetooth.class)
					{
						byte[] data=(byte[])e.getSource();
						for(int i=0;i<data.length;i++)
						{
							LB.add(data[i]);
						}
					}
				}
				else if(e.getSource().getClass()==String.class)
				{
					
					if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_CONNECTED))
					{
						connectstate=CONNECTED;
					}
					else	if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_DISCONNECTED))
					{
						connectstate=DISCONNECTED;
					}
					// This check is separate from the connect/disconnect chain above, so a connect
					// or disconnect string both updates the state and reaches ESO.
					if(((String)e.getSource()).endsWith(BlueTooth4_C.STATE_WRITESUS))
					{
						writeready=true;
					}
					else
					{
						DataEvent tes=new DataEvent(e.getSource());
						ESO.notifies(tes);
					}
				}
			}
		};
	}
	BlueTooth4_C.BleDataEventListener Bdel;

	
	/**
	 * Writes each byte as two uppercase hex digits, padding with a leading 0. For example, {0x0A,
	 * (byte)0xFF} gives "0AFF".
	 */
	public final String bytes_Hexstr(byte[] bArray)
	{
	    StringBuffer sb = new StringBuffer(bArray.length);    
	    String sTemp;    
	    for (int i = 0; i < bArray.length; i++)
	    {    
	       sTemp = Integer.toHexString(0xFF & bArray[i]);    
	       if (sTemp.length() < 2)
	         sb.append(0);    
	       sb.append(sTemp.toUpperCase());    
	    }    
	    return sb.toString();    
	  }   
	
	// 定义的字符到数值的转换
	public static int Str2Hex(String buf, int len, byte[] hexbuf) 
	{
		// 检查数据
		String chex = "0123456789ABCDEF";
		byte hnx, lnx;

		if ((len % 2) != 0 || hexbuf == null)
			return -1;
		for (int i = 0; i < len; i += 2) {
			// indexOf returns -1 for a character outside chex, and the byte cast keeps it -1,
			// which the check below catches.
			hnx = (byte) chex.indexOf(buf.toUpperCase(Locale.US).substring(i, i + 1));
			lnx = (byte) chex.indexOf(buf.toUpperCase(Locale.US).substring(i + 1, i + 2));

			if (hnx == -1 || lnx == -1)
				return 1;
			else
				hexbuf[i / 2] = (byte) (((hnx << 4) & 0xff) | (lnx & 0xff));
		}

		return 0;
	}
	/**
	 * Converts only the first length bytes. A length greater than bArray.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String bytes_Hexstr(byte[] bArray,int length)
	{
	    StringBuffer sb = new StringBuffer(bArray.length);    
	    String sTemp;    
	    for (int i = 0; i < length; i++)
	    {    
	       sTemp = Integer.toHexString(0xFF & bArray[i]);    
	       if (sTemp.length() < 2)
	         sb.append(0);    
	       sb.append(sTemp.toUpperCase());    
	    }    
	    return sb.toString();    
	 }    
	
    public String GetConnectAddr()
    {
    	return cetaddress;
    }

    /**
     * Returns the link type recorded by the last successful Connect: 2, 4 or 0.
     */
    public int getRemoveType()
    {
    	return cetbluetype;
    }
    
    /**
     * Returns 0 or a failure code: 1 when classic discovery fails to start, and 2 added when the
     * LE scan fails. A successful LE start sets the result to 0, so with ALL, a classic failure
     * shows only alongside an LE failure, as 3. The receiver and the BLE listener are attached for
     * requested kinds and detached for the others.
     */
    public int StartSearch(int searchoption,SearchCallback Scallback)
    {
    	LogD.LOGD("StartSearch");
    	int re=0;
    	cursearchoption=searchoption;
    	SCallback=Scallback;
     	if((cursearchoption&ONLYBLUE)!=0)
    	{
    		if(!islis2)
    		{
                // registerReceiver returns a matching sticky broadcast or null, and islis2 is set
                // only when it is non-null.
                Intent Itt=Act.registerReceiver(this, intentFilter);// 注册广播  
                if(Itt!=null)
                {
                	islis2=true;	
                }
    		}
    		if(mBluetoothAdapter.startDiscovery()) re=0; else re=1;
    	}
    	else
    	{
    		if(islis2)
    		{
    			Act.unregisterReceiver(this);// 取消广播 
    			islis2=false;	
    		}
    			
    	}
    	// Bdel is attached during a BLE search as well, so BLE data and state events reach LB and
    	// ESO from then on.
    	if((cursearchoption&ONLYBLE)!=0)
    	{
    		if(!islis4)
    		{
    			Btc4.eobject.addBleDataEventListener(Bdel);
    			islis4=true;
    		}
			if(mBluetoothAdapter.startLeScan(mLeScanCallback))
				re=0; 
			else
				re|=2;
    	}
    	else
    	{
    		if(islis4)
    		{
    			Btc4.eobject.delBleDataEventListener(Bdel);
    			islis4=false;
    		}
    	}
    	// Marks a scan as done, so a later BLE Connect skips its one-second warm-up scan.
    	ishadsearch=true;
    	return re;

    }
    /**
     * Stops only the scan kinds selected by the last StartSearch, and leaves the receiver and
     * listener registered. It returns 1 only when cancelDiscovery returns false.
     */
    public int StopSearch()
    {
    	LogD.LOGD("StopSearch");
    	int re=0;
      	if((cursearchoption&ONLYBLUE)!=0)
    	{
    		if(mBluetoothAdapter.cancelDiscovery()) re=0; else re=1;
    	}
    	if((cursearchoption&ONLYBLE)!=0)
    	{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	}
    	return re;
    }
    
    public void SetBlueC2State(Blue2StateCallback bs)
    {
    	BSCallback=bs;
    }
    
    /**
     * Reuses the last successful address and type. It returns -1 before any successful Connect,
     * because cetbluetype is still 0.
     */
    public int ReConnect()
    {
    	if(cetbluetype==2) return Btc.ConnectBth(cetaddress);
    	else
    	if(cetbluetype==4) return Btc4.ReConnect();
    	else return -1;
    }
    
    /**
     * Sets CONNECTING first. Type 2 registers the receiver and detaches Bdel. Type 4 runs a
     * one-second warm-up LE scan if none has run, attaches Bdel, unregisters the receiver and
     * resets the adapter if Btc4 asks. Any other type returns -1. On failure, the previous address
     * and type are kept and connectstate stays CONNECTING until an event or DisConnect changes it.
     */
    public int Connect(String address,int bluetype)
    
    {
    	int re=-1;
    	connectstate=CONNECTING;
    	if(bluetype==2)
    	{
     		if(!islis2)
    		{
    			// Unlike StartSearch, this branch sets islis2 regardless of registerReceiver's
    			// return value.
    			Act.registerReceiver(this, intentFilter);
        		islis2=true;
    		}
      		if(islis4)
    		{
    			Btc4.eobject.delBleDataEventListener(Bdel);
    			islis4=false;
		}
    		re=Btc.ConnectBth(address);
    	}
    	else
    	if(bluetype==4)
    	{

    		// Blocks the calling thread for about one second. Any SearchCallback set by an earlier
    		// StartSearch also receives this scan's results.
    		if(!ishadsearch)
    		{
    			mBluetoothAdapter.startLeScan(mLeScanCallback);
    			try{
    			Thread.sleep(1000);
    			}catch(InterruptedException e){e.printStackTrace();}
    			ishadsearch=true;
    			mBluetoothAdapter.stopLeScan(mLeScanCallback);
    		}
    		if(!islis4)
    		{
    			Btc4.eobject.addBleDataEventListener(Bdel);
    			islis4=true;
    		}

    		if(islis2)
    		{
    			Act.unregisterReceiver(this);// 取消广播 
        		islis2=false;
    		}
    		boolean  isnewaddr=false;
    		// On the first connection cetaddress is null, so isnewaddr is true. Btc4 receives this
    		// flag with the address.
    		if(!address.equals(cetaddress)) isnewaddr=true;
    		// ResetBlueTooth can block for up to about 20 seconds. isreset is cleared afterwards,
    		// so the reset happens once for each request.
    		if(Btc4.IsReset())
    		{
    			ResetBlueTooth();
    			Btc4.isreset=false;
    		}
    		re=Btc4.ConnectBth(address,isnewaddr);
    	}
    	if(re==0) { cetaddress=address; cetbluetype=bluetype;}
    	return re;
   	
    }

    /**
     * Returns the driver's result, or -1 when no type is recorded. The state always becomes
     * DISCONNECTED, while cetaddress and cetbluetype are kept so Comm_Open and ReConnect can reuse
     * them.
     */
    public int  DisConnect()
    {
    	LogD.LOGD("Comm_disConnect");
    	int re=-1;
    	if(cetbluetype==2)
    	{
        	re=Btc.DisconnectBth();
    	}
    	else if(cetbluetype==4)
    	{
        	re=Btc4.DisconnectBth();
    		if(islis4)
    		{
    			Btc4.eobject.delBleDataEventListener(Bdel);
    			islis4=false;
    		}        	
    	}
    	// Whatever the type, since a classic search or a failed classic connect registers the
    	// receiver without setting one.
    	if(islis2)
    	{
    		Act.unregisterReceiver(this);// 取消广播 
    		islis2=false;
    	}
    	connectstate=DISCONNECTED;
    	return re;
    }
    
    /**
     * An argument containing ':' is treated as a device address for classic pairing. It returns
     * the bond state after waiting, or -1 if createBond cannot be invoked. Any other argument is a
     * hex password written to PwdBGC. That path returns 0 when PwdBGC is null or when the reply's
     * hex form equals "030001", and -1 on a parse error, a failed write, a timeout or any other
     * reply.
     */
    public int ToMatch(String adrorpwd) 
    {
    	if(adrorpwd.contains(":"))
    	{
			BluetoothDevice device=mBluetoothAdapter.getRemoteDevice(adrorpwd);
	    	int connectState = device.getBondState();	//获取配对状态
	    	switch(connectState){
	    	case BluetoothDevice.BOND_NONE:
	    	try {
	    		// createBond is looked up and called through reflection. Any exception from the
	    		// lookup or the call makes the method return -1.
	    		Method createBondMethod =
	    		BluetoothDevice.class.getMethod("createBond");
	    		createBondMethod.invoke(device);
	    		} catch (Exception e) {
	    		return -1;
	    		}
	    		break;
	    	case BluetoothDevice.BOND_BONDING:
	    		break;
	    	case BluetoothDevice.BOND_BONDED:
	    	break;
	    	}
	    	long cur=System.currentTimeMillis();
	    	int timeout=1000*20;
	    	// Both loops spin without sleeping and share the start time cur. The first waits for
	    	// bonding to begin, and the second waits while bonding is in progress, for about 20
	    	// seconds in total.
	    	while((device.getBondState()==BluetoothDevice.BOND_NONE)&&System.currentTimeMillis()-cur<= timeout)
	    	{
	    		
	    	}
	    	do
	    	{
	    		connectState=device.getBondState();
	    	}
	    	while(((connectState==BluetoothDevice.BOND_BONDING)&&System.currentTimeMillis()-cur<= timeout));
	    	return connectState;
    	}
    	else
    	{
    	//查询是否有密码特征
    	if(PwdBGC==null) return 0;
    	
    	byte[] sendata;
    	try{
    		sendata=Functional.hexstr_Bytes(adrorpwd);
    	}catch(Exception e){return -1;}
    	// The queue is emptied before the write so that earlier notifications are not read as the
    	// password reply.
    	Comm_Clear();
    	LogD.LOGD("Comm_Write");
    	if(Btc4.SendData(PwdBGC, sendata,0, sendata.length))
    	{
    		long st=System.currentTimeMillis();
			while(System.currentTimeMillis()-st<readtimeout)
			{
				try{Thread.sleep(5);}catch(InterruptedException e){}
				if(LB.size()>0)	break;
			}
			if(LB.size()==0)
			{	return -1;	}
			synchronized(Comm_Bluetooth.class)
			{
				// Copies the whole queue and removes one element from the front for each copied
				// byte, all while holding the lock.
				Byte queued[]=LB.toArray(new Byte[LB.size()]);
				byte reply[]=new byte[queued.length];
				for(int i=0;i<queued.length;i++)
				{	reply[i]=queued[i]; LB.remove(0);	}
				if(Functional.bytes_Hexstr(reply).equals("030001"))
				return 0;
				else
				return -1;
			}
    	}
    	else
    		return -1;
    	}
    }
    
    
    
    /**
     * For a classic link it calls removeBond through reflection and returns its result, or false
     * if reflection fails. For any other recorded type it returns true without doing anything.
     */
    public boolean CancleMatch(String address) 
	{
    	if(cetbluetype==2)
    	{
	    	BluetoothDevice device=mBluetoothAdapter.getRemoteDevice(address);
			Boolean returnValue = false;
	    	try { 
	    	//得到BluetoothDevice.class.getMethod()函数对象 
	    	Method removeBondMethod = 
	    	BluetoothDevice.class.getMethod("removeBond");
	    	//将device传给getMethod的对象 
	    	returnValue = (Boolean) removeBondMethod.invoke(device); 
	    	} catch (NoSuchMethodException e) { 
	    	e.printStackTrace(); 
	    	} catch (IllegalAccessException e) { 
	    	e.printStackTrace(); 
	    	} catch (IllegalArgumentException e) { 
	    	e.printStackTrace(); 
	    	} catch (InvocationTargetException e) { 
	    	e.printStackTrace(); 
	    	} 
	        return returnValue;
    	}
    	else
    	{
    		//ble need nothing
    		return true;
    	}
    }

	/**
	 * Returns the adapter's state constant, or -1 when there is no adapter.
	 */
	public int getState() 
    {
    	if(mBluetoothAdapter!=null)
    		return mBluetoothAdapter.getState();
    	else
    		return -1;
    }

    /**
     * Turns the adapter off and polls every 500 ms for up to 10 s until STATE_OFF. It then fetches
     * the adapter again, turns it on and polls the same way until STATE_ON. Timeouts pass
     * silently. Clearing ishadsearch makes the next BLE Connect repeat its warm-up scan.
     */
    public void ResetBlueTooth()
	{
		if(mBluetoothAdapter==null) return ;
		ishadsearch=false;	
		mBluetoothAdapter.disable();
		long cur=System.currentTimeMillis();
		while(mBluetoothAdapter.getState()!= BluetoothAdapter.STATE_OFF&&System.currentTimeMillis()-cur<=1000*10)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.enable();
		cur=System.currentTimeMillis();
		while(mBluetoothAdapter.getState()!= BluetoothAdapter.STATE_ON&&System.currentTimeMillis()-cur<=1000*10)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
    private boolean Enable() 
    {
    	LogD.LOGD("Enable");
		if(mBluetoothAdapter==null) return false;
		mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    	return mBluetoothAdapter.enable();
		
    }

    private boolean Disable() 
    {
    	LogD.LOGD("Disable");
    	if(mBluetoothAdapter==null) return false;
    	return mBluetoothAdapter.disable();
    }
   
    /**
     * Sends in one call. Classic returns Btc's result. BLE maps Btc4's boolean to 0 or -1 on
     * CurBGC, and -1 is returned when no type is recorded.
     */
    protected int SendData(byte[] sendata,int offset,int length)
    {
 		int re=-1;
    	if(cetbluetype==2)
    	{
    		re=Btc.SendData(sendata, offset, length);
    	}
    	else if(cetbluetype==4)
    	{
    		if(Btc4.SendData(CurBGC, sendata, offset, length))
    			re=0;
    		else
    			re=-1;
    	}
    	return re;
    }

    /**
     * Sends length/framecount full frames, each followed by a wait of up to frametime ms for
     * writeready and a sleep of sendwt ms. The remainder goes last without a wait. For example, 45
     * bytes at 20 per frame send 20, 20, then 5 from offset+40. It stops when a frame returns -1,
     * and returns -2 when length is 0. framecount must be non-zero; Comm_Write guarantees this by
     * checking framec.
     */
    protected int SendData(byte[] sendata,int offset,int length,int framecount,int frametime,int sendwt)
    {
    	int onecount=framecount;
    	int cuttime=frametime;
    	int cc=length/onecount;
    	byte[] by2,by3;
    	int i;
    	int re=-2;
    	for(i=0;i<cc;i++)
    	{
    		by2=new byte[onecount];
    		System.arraycopy(sendata, offset+i*onecount,by2,0, onecount);
        	if(cetbluetype==2)
        	{
        		re=Btc.SendData(by2, 0, by2.length);
        	}
        	else if(cetbluetype==4)
        	{
        		writeready=false;
           		if(Btc4.SendData(CurBGC, by2,0,by2.length))
        			re=0;
        		else
        			re=-1;
        	}
           	long cur=System.currentTimeMillis();
            while(System.currentTimeMillis()-cur<cuttime&&!writeready);//wait WriteCallback
          	if(re==-1) break;
          	try {
				Thread.sleep(sendwt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	if(re!=-1&&length%onecount!=0)
    	{
    		int rest=length%onecount;
    		by3=new byte[rest];
    		System.arraycopy(sendata,offset+length-rest,by3,0, rest);
        	if(cetbluetype==2)
        	{
        		re=Btc.SendData(by3, 0, by3.length);
        	}
        	else if(cetbluetype==4)
        	{
        		if(Btc4.SendData(CurBGC, by3,0,by3.length))
        			re=0;
        		else
        			re=-1;
        	}
    	}
		return re;
    }
    /**
     * Classic delegates to Btc. BLE polls every 5 ms, for up to readtimeout, until at least length
     * bytes are queued or command_stop_revd clears iswaiting. It returns 0 when the queue is
     * empty, and otherwise copies the smaller of length and the queue size. With length 0, the
     * size check passes after the first 5 ms sleep, so whatever is queued at that point is taken.
     */
    protected  int RevdData(byte[] revdata,int offset,int length)
    {
    	int re=-1;
    	if(cetbluetype==2)
    	{
        	re=Btc.RevdBth(revdata, offset, length);
    	}
    	else if(cetbluetype==4)
    	{
    		iswaiting=true;
			long st=System.currentTimeMillis();
			while(System.currentTimeMillis()-st<readtimeout)
			{
				if(!iswaiting)
				{
					break;
				}
				try{Thread.sleep(5);}catch(InterruptedException e){}
				if(LB.size()>=length)	break;
			}
    		if(LB.size()==0) return 0;
			synchronized(Comm_Bluetooth.class)
			{		
				if(length!=0&&LB.size()>=length)
					re=length;
				else
				{
					re=LB.size();
				}
        		boolean isgiveup=false;
				// With length 0, a backlog larger than the caller's array past offset is cut to fit
				// and the rest is discarded. For example, 300 queued bytes, a 256-byte array and
				// offset 0 copy 256 bytes and clear the other 44.
				if(LB.size()>revdata.length-offset&&length==0){
					re=revdata.length-offset;
	    			LogD.LOGD("read error:LB size="+String.valueOf(LB.size())+" buffer is "+String.valueOf(revdata.length));
					isgiveup=true;
				};
					// When the queue holds more than re elements, toArray returns a full-size
					// snapshot, and only its first re bytes are copied.
					Byte queued[]=LB.toArray(new Byte[re]);
					revcount=revcount+queued.length;
					for(int i=0;i<re;i++)
						{	revdata[i+offset]=queued[i]; LB.remove(0);	}
					if(isgiveup)
					{
						LB.clear();
		    			LogD.LOGD("read error-clear buffer:LB size="+String.valueOf(LB.size()));
					}
					return re;
			}
    	}
    	return re;
    }
	/**
	 * ACTION_FOUND only feeds the SearchCallback. Every other action is forwarded through ESO: ACL
	 * connect and disconnect are renamed and update connectstate, and all other actions pass as
	 * the raw action string.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
    {
		    String action = intent.getAction();
		    if (BluetoothDevice.ACTION_FOUND.equals(action))
		    {
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    	short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
		    	CommBlueDev cbd=new CommBlueDev(device, rssi);
        		if (SCallback!=null)  
        		{
        			SCallback.OnSearch(cbd);
        		}
		    	return;
		    }
		    
		    String state=action.toString();
		    if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		    {
		    	connectstate=CONNECTED;
		    	state=Comm_Bluetooth.STATE_CONNECTED;
		    }
		    if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		    {
		    	connectstate=DISCONNECTED;
		    	state=Comm_Bluetooth.STATE_DISCONNECTED;
		    }
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
			{
				// Bond changes mark the link as CONNECTING.
				connectstate=CONNECTING;
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bond = device.getBondState();
				System.out.println("bond:" + String.valueOf(bond));
			}
			Log.d("MYINFO","Bt2:"+state);
			DataEvent tes =new DataEvent(state);
			ESO.notifies(tes);
	}
    
    /**
     * Only for BLE. It calls SetMTU up to 16 times: one first try plus 15 retries while con++<15
     * holds. It returns true at the first success.
     */
    public boolean SetBLEMTU(int packsize)
    {
    	final int MTUADD=15;
    	if(cetbluetype==4)
    	{
    		boolean bl=false;
    		int con=0;
    		do{
    			bl=Btc4.SetMTU(packsize);
    			if(bl) return bl;
    		}while(con++<MTUADD);
    		return bl;
    	}
    	else
    		return false;
    }
    /**
     * Only for BLE. It wraps each discovered service and characteristic UUID, naming every
     * characteristic "Unknown characteristic". It returns null for classic, for no recorded type,
     * or when no services are found.
     */
    public List<BlueTooth4_C.BLEServices> FindServices(int millsecond)
    {
    	LogD.LOGD("Bt4 FindServices");
    	if(cetbluetype==2) return null;
    	else if(cetbluetype==4)
    	{
    		List<BluetoothGattService> lbgs=Btc4.FindService(millsecond);
    		if(lbgs==null||lbgs.size()==0) return null;
    		List<BlueTooth4_C.BLEServices>  lbes=new ArrayList<BlueTooth4_C.BLEServices> ();
    		BluetoothGattService bgs;
    		for(Iterator<BluetoothGattService> ibg=lbgs.iterator();ibg.hasNext();)
    		{
    			bgs=ibg.next();
    			List<BluetoothGattCharacteristic> lbc=bgs.getCharacteristics();
    			List<BlueTooth4_C.BLECharater> lbct=new ArrayList<BlueTooth4_C.BLECharater>();
    			for(Iterator<BluetoothGattCharacteristic> ibgc=lbc.iterator();ibgc.hasNext();)
				{
    				BluetoothGattCharacteristic  bgc=ibgc.next();
    				BlueTooth4_C.BLECharater ble=Btc4.new BLECharater(bgc.getUuid().toString(), "Unknown characteristic");
    				lbct.add(ble);
    			}
    			BlueTooth4_C.BLEServices bles=	Btc4.new BLEServices(bgs.getUuid().toString(),lbct);
    			lbes.add(bles);
    		}
    		return lbes;
    	}
    	else
    		return null;
    }
    
    public boolean IssetUUID()
    {
    	return setuuid;
    }
    
    /**
     * The UUIDs are static in BlueTooth4_C, so clearing them affects every instance. CurBGC and
     * PwdBGC keep their current values.
     */
    public void ResetUUID()
    {
    	BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE=null;
    	BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ=null;
    	BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE=null;
    	BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS=null;
    	Btc4.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.clear();
    	setuuid=false;
    }
    
    /**
     * Accepts the same keys as the UUID_* fields, and returns null for any other key or for a UUID
     * that has not been set.
     */
    public UUID GetUUID(String uuid)
    {
    	if(uuid.equals("UUID_SERVICE")) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE;
    	else if(uuid.equals("UUID_READ")) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ;
    	else if(uuid.equals("UUID_WRITE")) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE;
    	else if(uuid.equals("UUID_PASS")) return BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS;
    	else return null;
    }
    
    /**
     * Requires all three strings to be non-empty, and UUID.fromString throws on a malformed UUID.
     * In the first service whose UUID ends with the service UUID, it enables notification on
     * notify-capable read and write characteristics and makes the write one CurBGC. It returns
     * true even when no service matches, and false only for a classic link or an empty argument.
     */
    public boolean SetServiceUUIDs(String serviceuuid,String readuuid,String writeuuid)
    {
     	if(cetbluetype==2) return false;
    	else if(cetbluetype==4)
    	{
    		if("".equals(serviceuuid))
    		{
    			return false;
    		}
    		if("".equals(serviceuuid)||"".equals(readuuid)||"".equals(writeuuid))
        	{
    			return false;
    		}
    		setuuid=true;
    		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE=UUID.fromString(serviceuuid);
    		if(!"".equals(readuuid))BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ=UUID.fromString(readuuid);
    		if(!"".equals(writeuuid))BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE=UUID.fromString(writeuuid);
	    	List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
	    	for(int i=0;i<lbs.size();i++)
	    	{
		    	String temp=lbs.get(i).getUuid().toString();
	    		if(temp.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE.toString()))
	    		{
	    			List<BluetoothGattCharacteristic>lbgc=lbs.get(i).getCharacteristics();
	    			for(int j=0;j<lbgc.size();j++)
	    			{
	    				String temp2=lbgc.get(j).getUuid().toString().trim();
	    				if(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE!=null&&temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_WRITE.toString().trim()))
	    				{
	    					int charaProp = lbgc.get(j).getProperties();
	        				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
	        		  		{
	        					Btc4.setCharacteristicNotification(lbgc.get(j),true);
	        		  		}
	    					CurBGC=lbgc.get(j);
	    				}
	    				if(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ!=null&&temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_READ.toString().trim()))
	    				{
	    					int charaProp = lbgc.get(j).getProperties();
	        				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
	        		  		{
	        					Btc4.setCharacteristicNotification(lbgc.get(j),true);
	        		  		}
	    				}
	    			}
	    			return true;
	    		}
	    	}
	    	return true;
    	}
    	else
    		return true;
    }
    
	/**
	 * Same search as the three-argument form, but for the password characteristic, which becomes
	 * PwdBGC for ToMatch.
	 */
	public boolean SetServiceUUIDs(String serviceuuid,String passuuid) 
	{
     	if(cetbluetype==2) return false;
    	else if(cetbluetype==4)
    	{
    		if("".equals(serviceuuid))
    		{
    			return false;
    		}
    		if("".equals(serviceuuid)||"".equals(passuuid))
        	{
    			return false;
    		}
    		setuuid=true;
    		BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE=UUID.fromString(serviceuuid);
    		if(!"".equals(passuuid))BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS=UUID.fromString(passuuid);
	    	List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
	    	for(int i=0;i<lbs.size();i++)
	    	{
		    	String temp=lbs.get(i).getUuid().toString();
	    		if(temp.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATASEVICE.toString()))
	    		{
	    			List<BluetoothGattCharacteristic>lbgc=lbs.get(i).getCharacteristics();
	    			for(int j=0;j<lbgc.size();j++)
	    			{
	    				String temp2=lbgc.get(j).getUuid().toString().trim();
	    				if(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS!=null&&temp2.endsWith(BlueTooth4_C.UUID_BLH_COMMUNICATIONDATANOTITY_PASS.toString().trim()))
	    				{
	    					int charaProp = lbgc.get(j).getProperties();
	        				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
	        		  		{
	        					Btc4.setCharacteristicNotification(lbgc.get(j),true);
	        		  		}
	    					PwdBGC=lbgc.get(j);
	    				}
	    			}
	    			return true;
	    		}
	    	}
	    	return true;
    	}
    	else
    		return true;
	}

	/**
	 * Stays null until the two-argument SetServiceUUIDs finds the characteristic, and while it is
	 * null ToMatch reports success for passwords.
	 */
	BluetoothGattCharacteristic PwdBGC;
    
    /**
     * Takes the first characteristic, in the first service whose UUID ends with serviceuuid, whose
     * UUID ends with uuid. If it can notify, notification is enabled and its UUID is added to
     * Btc4's read list. With writeable set, it becomes CurBGC only if it allows a write with or
     * without a response. It returns true even when nothing matches, and does not set setuuid.
     */
    public boolean SetUUID(String serviceuuid,String uuid,boolean writeable)
    {
     	if(cetbluetype==2) return false;
    	else if(cetbluetype==4)
    	{
    		if("".equals(uuid))
    		{
    			return false;
    		}
	    	List<BluetoothGattService> lbs=Btc4.getSupportedGattServices();
	    	for(int i=0;i<lbs.size();i++)
	    	{
		    	String temp=lbs.get(i).getUuid().toString();
	    		if(temp.endsWith(serviceuuid))
	    		{
	    			List<BluetoothGattCharacteristic>lbgc=lbs.get(i).getCharacteristics();
	    			for(int j=0;j<lbgc.size();j++)
	    			{
	    				String temp2=lbgc.get(j).getUuid().toString().trim();
	    				if(temp2.endsWith(uuid))
	    				{
	    					int charaProp = lbgc.get(j).getProperties();
	        				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
	        		  		{
	        					Btc4.setCharacteristicNotification(lbgc.get(j),true);
	        					Btc4.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.add(lbgc.get(j).getUuid());
	        		  		}
	        				if(writeable)
	        				{
	        					if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0)
		    						CurBGC=lbgc.get(j);
	        				}
	    					return true;
	    				}
	    			}
	    			return true;
	    		}
	    	}
	    	return true;
    	}
    	else
    		return true;
    }

	/**
	 * Returns true without reconnecting while CONNECTED. Before any successful Connect the type is
	 * 0, so this returns false.
	 */
	@Override
	public boolean Comm_Open() throws CommunicationException 
	{
		LogD.LOGD("Comm_Open");
		// When not connected, it reconnects to the last successful address and type.
		if(ConnectState()==CONNECTED)
			return true;
		return this.Connect(cetaddress, cetbluetype)==0;
	}

	@Override
	public void Comm_Close() 
	{
		LogD.LOGD("Comm_Close");
		DisConnect();
	}

	/**
	 * Returns RevdData's count, and logs the bytes read in hex only when the count is positive.
	 */
	@Override
	public int Comm_Read(byte[] messageSpace, int offset, int length)throws CommunicationException 
	{ 
		int re=this.RevdData(messageSpace, offset, length);
		if(re>0)
		{
			String temp="Read:";
			for(int i=offset;i<re+offset;i++)
			{
				temp=temp+Functional.byte_HexString(messageSpace[i])+" ";
			}
			LogD.LOGD(temp);
		}
		return re;
	}
	
	/**
	 * Logs the outgoing bytes, then sends them either in one call or in frames, depending on
	 * framec.
	 */
	@Override
	public int Comm_Write(byte[] message, int offset, int length)throws CommunicationException 
	{ 
		String temp="Send:";
		for(int i=0;i<length;i++)
		{
			temp=temp+Functional.byte_HexString(message[offset+i])+" ";
		}
		LogD.LOGD(temp);
		if(framec==0)
		return  this.SendData(message, offset, length);
		else
		return this.SendData(message, offset, length,framec,framet,framesw);
	}
	
	/**
	 * For BLE it clears the queue and sleeps 50 ms repeatedly until a check finds the queue empty
	 * or 500 ms have passed, so bytes arriving shortly after are dropped too.
	 */
	@Override
	public void Comm_Clear() 
	{
    	if(cetbluetype==2)  	Btc.CleaarBth();
    	else if(cetbluetype==4)
    	{
    		LogD.LOGD("Comm_Clear:"+String.valueOf(LB.size()));
    		synchronized(this)
    		{
    			long st=System.currentTimeMillis();
    			do
    			{
    				synchronized(Comm_Bluetooth.class){ LB.clear(); }
    		    	try {Thread.sleep(50);}catch(InterruptedException e){}
    			}
    			while(LB.size()>=1&&System.currentTimeMillis()-st<500);
    		}
    	}
	}

	/**
	 * Always returns false. The address changes only through Connect.
	 */
	@Override
	public boolean Comm_SetAddr(Object addr) throws CommunicationException 
	{
		return false;
	}

	@Override
	public String Comm_GetAddr() 
	{
		return GetConnectAddr();
	}
	
	/**
	 * command_stop_revd clears iswaiting, which makes a BLE RevdData waiting on another thread
	 * return with whatever is queued; its value is ignored. Any other key is stored. The method
	 * always returns true.
	 */
	@Override
	public boolean Comm_SetParam(String key, Object value)throws CommunicationException 
	{
		if(key.equals("command_stop_revd"))
		{
			iswaiting=false;
		}
		else
		{
			paramo.put(key, value);
		}
		return true;
	}
    /**
     * Set true at the start of each BLE RevdData, and read by its wait loop on each pass.
     */
    public volatile boolean iswaiting;

	/**
	 * Returns null both for unknown keys and for keys stored with a null value.
	 */
	@Override
	public Object Comm_GetParam(String key) 
	{
		if (paramo.containsKey(key))
		{
			return paramo.get(key);
		}
		else
			return null;
	}

	@Override
	public void Comm_SetReadTimeout(int millseconds) throws CommunicationException
	{
	}

	@Override
	public void Comm_SetWriteTimeout(int millseconds) throws CommunicationException 
	{
	}

	@Override
	public void Comm_SetBaudRate(int baud) throws CommunicationException
	{
		
	}

	@Override
	public int Comm_GetBaudRate()
	{
		return 0;
	}
	
	/**
	 * This overload turns off the sleep between frames. An fcount of 0 turns framing off in
	 * Comm_Write.
	 */
	public void SetFrameParams(int fcount,int ftime)
	{
		framec=fcount;
		framet=ftime;
		framesw=0;
	}
	public void SetFrameParams(int fcount,int ftime,int fsendwt)
	{
		framec=fcount;
		framet=ftime;
		framesw=fsendwt;
	}
	

	/**
	 * Resets Btc4's received-data count for a BLE link, always clears revcount, and always returns
	 * 0.
	 */
	@Override
	public int Comm_ResetStatistics() 
	{
		  if(cetbluetype==4) Btc4.ResetRevdDatacount();
		  revcount=0;
		return 0;

	}
}

/*
 * Wraps an Android Bluetooth LE GATT client in a bound Service: it gets an adapter, scans,
 * connects to a device by address, discovers its services, writes characteristics or descriptors
 * and turns on notifications. The GATT callback reports back through shared volatile fields
 * (intentAction, havefind, SetMTU), which the blocking methods FindService, DisconnectBth and
 * SetMTU poll with sleeps and time limits. Incoming characteristic values and connection or write
 * events become BLEDataEvent objects and go to each listener registered on eobject. The order the
 * code relies on is an adapter from a constructor or OpenBth, then ConnectBth, then FindService
 * before characteristics are used, then SendData or setCharacteristicNotification, and finally
 * DisconnectBth or CloseBth.
 */
package com.miderix.api.cls;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BlueTooth4_C extends Service {
    /**
     * String form of the descriptor UUID that setCharacteristicNotification looks up; it is set in
     * the static initializer.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG;
    public static String STATE_CONNECTED;
    public static String STATE_DISCONNECTED;
    public static String STATE_WRITESUS;
    private static final String TAG;
    /**
     * The READ and PASS UUIDs are only read in this class, by broadcastUpdate, to decide which
     * characteristic values are forwarded; a null value matches no characteristic.
     */
    public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_PASS;
    public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_READ;
    public static UUID UUID_BLH_COMMUNICATIONDATANOTITY_WRITE;
    public static UUID UUID_BLH_COMMUNICATIONDATASEVICE;
    public static UUID UUID_HEART_RATE_MEASUREMENT;
    /**
     * Volatile because onMtuChanged sets it on the callback thread while SetMTU(int) polls it on
     * the caller's thread; it is cleared before each request.
     */
    private volatile boolean SetMTU = false;
    Context Act4c;
    /**
     * Further UUIDs whose values are forwarded like the READ UUID; it starts empty in both
     * constructors.
     */
    public List<UUID> UUID_BLH_COMMUNICATIONDATANOTITY_READ_List;
    /**
     * True after a successful service discovery and false after a failed one or a disconnect;
     * FindService waits for it to become true and DisconnectBth waits for it to become false.
     */
    volatile boolean havefind;
    /**
     * Set by any connection callback with a non-success status; nothing in this class clears it.
     */
    boolean isreset;
    List<BluetoothGattService> Lbg = new ArrayList();
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Runs on the Bluetooth callback thread, so its results reach callers only through the shared
     * fields and eobject listeners.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int nstate) {
            // A failing status marks isreset whatever the new state is, including a state that is
            // still reported as connected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BlueTooth4_C.this.isreset = true;
            }
            // Other profile states are only logged.
            if (nstate == BluetoothProfile.STATE_CONNECTED) {
                BlueTooth4_C.this.intentAction = BlueTooth4_C.STATE_CONNECTED;
                BlueTooth4_C.this.LOGD(" Bt4 Connected state:" + String.valueOf(status) + " nstate:" + String.valueOf(nstate));
                BlueTooth4_C.this.broadcastUpdate(BlueTooth4_C.this.intentAction);
            } else if (nstate == BluetoothProfile.STATE_DISCONNECTED) {
                BlueTooth4_C.this.intentAction = BlueTooth4_C.STATE_DISCONNECTED;
                BlueTooth4_C.this.LOGD(" Bt4 DisConnected state:" + String.valueOf(status) + " nstate:" + String.valueOf(nstate));
                // Clearing havefind here is what ends the wait loop in DisconnectBth.
                BlueTooth4_C.this.havefind = false;
                BlueTooth4_C.this.broadcastUpdate(BlueTooth4_C.this.intentAction);
            } else {
                BlueTooth4_C.this.LOGD(" Bt4 state:" + String.valueOf(status) + " nstate:" + String.valueOf(nstate));
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BlueTooth4_C.this.LOGD("Service status " + String.valueOf(status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The second wait loop in FindService ends when it sees this value.
                BlueTooth4_C.this.havefind = true;
            } else {
                BlueTooth4_C.this.havefind = false;
            }
        }

        // The two-argument broadcastUpdate does not use the action string, so only a matching,
        // non-empty value is forwarded.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BlueTooth4_C.this.broadcastUpdate("", characteristic);
            }
        }

        // Masks each byte to 0..255 and writes it as two uppercase hex digits, padding with a
        // leading zero; for example {0x0A, (byte)0xFF} gives 10 → "a" → "0A" and 255 → "ff" →
        // "FF", so the result is "0AFF".
        public final String bytes_Hexstr(byte[] bArray) {
            StringBuffer sb = new StringBuffer(bArray.length);
            for (int i = 0; i < bArray.length; i++) {
                String sTemp = Integer.toHexString(bArray[i] & 255);
                if (sTemp.length() < 2) {
                    sb.append(0);
                }
                sb.append(sTemp.toUpperCase());
            }
            return sb.toString();
        }

        // Notifications only arrive after setCharacteristicNotification has turned them on for
        // that characteristic.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BlueTooth4_C.this.broadcastUpdate("READDATA", characteristic);
        }

        // "WRITESUS" is the same text as STATE_WRITESUS, so listeners can compare the event source
        // with that constant.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BlueTooth4_C.this.broadcastUpdate("WRITESUS");
            }
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BlueTooth4_C.this.mBluetoothGatt.abortReliableWrite();
        }

        // Any status sets the flag, so SetMTU(int) only learns that the callback came, not the
        // size that was agreed.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BlueTooth4_C.this.SetMTU = true;
        }
    };
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    boolean hasfoundff = false;
    private String stadecri;
    long btrevcount = 0;
    public BLEEventSourceObject eobject = new BLEEventSourceObject();
    /**
     * Last connection state reported, as one of the STATE_ constants or "" for unknown; ConnectBth
     * and ReConnect reset it, and FindService compares it by reference with STATE_CONNECTED, the
     * object the callback assigns.
     */
    volatile String intentAction = "";
    /**
     * Milliseconds that RevdBth waits.
     */
    private int readtimeout = 3000;
    private int writetimeout = 3000;
    int needlength;

    static {
        TAG = BlueTooth4_C.class.getSimpleName();
        STATE_CONNECTED = "STATE_CONNECT";
        STATE_DISCONNECTED = "STATE_DISCONNECT";
        STATE_WRITESUS = "WRITESUS";
        UUID_HEART_RATE_MEASUREMENT = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
        CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }

    private void LOGD(String logstr) {
        Log.d("MYINFO", logstr);
    }

    /**
     * Each element must be a Byte, or the cast throws ClassCastException; a null element throws
     * NullPointerException on unboxing, and an empty list gives an empty array.
     */
    public static byte[] CollectionTobyteArray(List list) {
        Iterator itor = list.iterator();
        byte[] backdata = new byte[list.size()];
        int i = 0;
        while (itor.hasNext()) {
            backdata[i] = ((Byte) itor.next()).byteValue();
            i++;
        }
        return backdata;
    }

    /**
     * Same conversion for Integer elements, with the same failures on wrong types or nulls.
     */
    public static int[] CollectionTointArray(List list) {
        Iterator itor = list.iterator();
        int[] backdata = new int[list.size()];
        int i = 0;
        while (itor.hasNext()) {
            backdata[i] = ((Integer) itor.next()).intValue();
            i++;
        }
        return backdata;
    }

    /**
     * Big-endian split, most significant byte first; for example 258 (0x00000102) gives {0, 0, 1,
     * 2}.
     */
    private byte[] IntToByteArray(int i) {
        return new byte[]{(byte) ((i >> 24) & 255), (byte) ((i >> 16) & 255), (byte) ((i >> 8) & 255), (byte) (i & 255)};
    }

    /**
     * With no context, ConnectBth passes the service itself to connectGatt.
     */
    public BlueTooth4_C(BluetoothAdapter ba) {
        this.Act4c = null;
        this.mBluetoothAdapter = ba;
        this.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List = new ArrayList();
    }

    public BlueTooth4_C(Context act, BluetoothAdapter ba) {
        this.Act4c = act;
        this.mBluetoothAdapter = ba;
        this.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List = new ArrayList();
    }

    /**
     * The only write to btrevcount in this class.
     */
    public void ResetRevdDatacount() {
        this.btrevcount = 0;
    }

    private void broadcastUpdate(String action) {
        this.eobject.notifies(new BLEDataEvent(action));
    }

    /**
     * A value is forwarded when the characteristic UUID equals the READ UUID, is in the READ list,
     * or equals the PASS UUID; null or empty values are dropped even when the UUID matches.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        if (!(UUID_BLH_COMMUNICATIONDATANOTITY_READ != null && UUID_BLH_COMMUNICATIONDATANOTITY_READ.equals(characteristic.getUuid())) && !this.UUID_BLH_COMMUNICATIONDATANOTITY_READ_List.contains(characteristic.getUuid())) {
            if (UUID_BLH_COMMUNICATIONDATANOTITY_PASS == null || !UUID_BLH_COMMUNICATIONDATANOTITY_PASS.equals(characteristic.getUuid())) {
                return;
            }
        }
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            this.eobject.notifies(new BLEDataEvent(data));
        }
    }

    /**
     * Lets clients in the same process get this instance through the binder that onBind returns.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public BlueTooth4_C getService() {
            return BlueTooth4_C.this;
        }
    }

    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    /**
     * Unbinding releases the GATT handle, so a client that binds again must call ConnectBth again.
     */
    public boolean onUnbind(Intent intent) {
        CloseBth();
        return super.onUnbind(intent);
    }

    /**
     * The value arrives later through onCharacteristicRead and is forwarded only if its UUID
     * passes the broadcastUpdate filter.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        } else {
            this.mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            return;
        }
        this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The enable or disable value is written to the client configuration descriptor when the
        // characteristic has one; without it only the local setting changes.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            this.mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Caches the list in Lbg; it returns null before any connection has been made.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (this.mBluetoothGatt == null) {
            return null;
        }
        this.Lbg = this.mBluetoothGatt.getServices();
        return this.Lbg;
    }

    /**
     * The adapter must already be set by a constructor or OpenBth, or this throws
     * NullPointerException.
     */
    public boolean StartFindBth(BluetoothAdapter.LeScanCallback scanCallback) {
        return this.mBluetoothAdapter.startLeScan(scanCallback);
    }

    public boolean StopFindBth(BluetoothAdapter.LeScanCallback scanCallback) {
        this.mBluetoothAdapter.stopLeScan(scanCallback);
        return true;
    }

    /**
     * Returns 0 on success, 1 when no manager is held or given, and 2 when the manager has no
     * adapter; a manager already held is kept and bm is then ignored.
     */
    public int OpenBth(BluetoothManager bm) {
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = bm;
            if (this.mBluetoothManager == null) {
                return 1;
            }
        }
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter == null) {
            return 2;
        }
        return 0;
    }

    /**
     * Reuses the existing handle: it returns -1 when there was no earlier ConnectBth, 0 when
     * connect() accepted the request and 1 when it refused it.
     */
    public int ReConnect() {
        this.intentAction = "";
        if (this.mBluetoothDeviceAddress == null || this.mBluetoothGatt == null) {
            return -1;
        }
        if (this.mBluetoothGatt.connect()) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns -1 without an adapter or address, 2 without a device, and 0 as soon as connectGatt
     * is issued; the connection itself completes later in onConnectionStateChange, and autoConnect
     * is false.
     */
    public int ConnectBth(String address, boolean newGtt) {
        if (this.mBluetoothAdapter == null || address == null) {
            return -1;
        }
        this.intentAction = "";
        Log.d("MYINFO", "Bt4..1");
        BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return 2;
        }
        Log.d("MYINFO", "Bt4..2");
        // A handle still held from an earlier connect is released before a new one is made.
        CloseBth();
        if (this.Act4c == null) {
            this.mBluetoothGatt = device.connectGatt(this, false, this.mGattCallback);
        } else {
            this.mBluetoothGatt = device.connectGatt(this.Act4c, false, this.mGattCallback);
        }
        this.mBluetoothDeviceAddress = address;
        Log.d("MYINFO", "Bt4..3");
        return 0;
    }

    public int DisconnectBth() {
        // Keeps STATE_DISCONNECTED if it has already been reported and clears any other state.
        if (this.intentAction != STATE_DISCONNECTED) {
            this.intentAction = "";
        }
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            return 0;
        }
        this.mBluetoothGatt.disconnect();
        // Polls once a second with no time limit; if services were never discovered, havefind is
        // already false and the handle is closed at once.
        while (this.havefind) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("MYINFO", "Bt4..dispose");
        CloseBth();
        return 0;
    }

    /**
     * Always returns 0 and can be called again safely once the handle is null.
     */
    public int CloseBth() {
        if (this.mBluetoothGatt == null) {
            return 0;
        }
        this.mBluetoothGatt.close();
        this.mBluetoothGatt = null;
        return 0;
    }

    public boolean HaveFind() {
        return this.havefind;
    }

    public boolean IsReset() {
        return this.isreset;
    }

    // Waits for the connection, starts service discovery once and waits for its result.
    public List<BluetoothGattService> FindService(int timeout) {
        // Cleared so that only a discovery result arriving after this call can end the second
        // wait.
        this.havefind = false;
        if (this.mBluetoothGatt == null) {
            return null;
        }
        boolean finded = false;
        long enterTime = System.currentTimeMillis();
        while (true) {
            // First phase: polls every 100 ms until connected, for up to timeout milliseconds;
            // with a timeout of 3000 that is about 30 polls, and discovery is started at most
            // once.
            if (System.currentTimeMillis() - enterTime >= timeout) {
                break;
            } else if (this.intentAction == STATE_CONNECTED) {
                finded = this.mBluetoothGatt.discoverServices();
                if (finded) {
                    LOGD("discoverService sucessful");
                } else {
                    LOGD("discoverService failed");
                }
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!finded) {
            return null;
        }
        // The second phase gets its own full timeout, so the whole call can wait about twice that
        // value.
        enterTime = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - enterTime >= timeout) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.havefind) {
                break;
            }
        }
        if (!this.havefind) {
            return null;
        }
        return this.mBluetoothGatt.getServices();
    }

    public class BLECharater {
        String Info;
        String Uuid;

        public BLECharater(String uuid, String info) {
            this.Uuid = uuid;
            this.Info = info;
        }

        public String UUID() {
            return this.Uuid;
        }

        public String INFO() {
            return this.Info;
        }
    }

    public class BLEServices {
        List<BLECharater> Lbles;
        String Uuid;

        public BLEServices(String uuid, List<BLECharater> lbles) {
            this.Uuid = uuid;
            this.Lbles = lbles;
        }

        public String UUID() {
            return this.Uuid;
        }

        public List<BLECharater> BLElist() {
            return this.Lbles;
        }
    }

    /**
     * Sleeps in 20 ms steps until readtimeout (3000 ms) has passed, then returns length unchanged;
     * buffer and offset are neither read nor written here, since received data reaches callers
     * through eobject events.
     */
    public int RevdBth(byte[] buffer, int offset, int length) {
        long enterTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - enterTime < this.readtimeout) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
        return length;
    }

    /**
     * Needs a live handle, and the characteristic's value must already be set; the final outcome
     * arrives in onReliableWriteCompleted.
     */
    public boolean writeReliableCharacteristic(BluetoothGattCharacteristic CurBGC) {
        if (!this.mBluetoothGatt.beginReliableWrite()) {
            return false;
        }
        this.mBluetoothGatt.writeCharacteristic(CurBGC);
        if (!this.mBluetoothGatt.executeReliableWrite()) {
            return false;
        }
        return true;
    }

    /**
     * Needs the write or write-without-response property; it copies the slice, so offset 2 and
     * length 3 send sendata[2], [3] and [4], and a range outside the array throws from arraycopy.
     * A true result means only that the write was queued, and success comes later as a WRITESUS
     * event.
     */
    public boolean SendData(BluetoothGattCharacteristic CurBGC, byte[] sendata, int offset, int length) {
        if (CurBGC == null || this.mBluetoothGatt == null) {
            return false;
        }
        int charaProp = CurBGC.getProperties();
        if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        byte[] fsdata = new byte[length];
        System.arraycopy(sendata, offset, fsdata, 0, length);
        CurBGC.setValue(fsdata);
        return this.mBluetoothGatt.writeCharacteristic(CurBGC);
    }

    /**
     * Descriptors have no property check; the slice is copied just as for characteristics.
     */
    public boolean SendData(BluetoothGattDescriptor CurBGC, byte[] sendata, int offset, int length) {
        if (CurBGC == null || this.mBluetoothGatt == null) {
            return false;
        }
        byte[] fsdata = new byte[length];
        System.arraycopy(sendata, offset, fsdata, 0, length);
        CurBGC.setValue(fsdata);
        return this.mBluetoothGatt.writeDescriptor(CurBGC);
    }

    /**
     * Waits about 100 ms in 10 ms steps for onMtuChanged; it returns false if the request is
     * refused or the callback comes later than that.
     */
    public boolean SetMTU(int packsize) {
        this.SetMTU = false;
        boolean issetok = this.mBluetoothGatt.requestMtu(packsize);
        if (!issetok) {
            return issetok;
        }
        long st = System.currentTimeMillis();
        while (true) {
            if (!this.SetMTU) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (System.currentTimeMillis() - st >= 100) {
                    break;
                }
            } else {
                break;
            }
        }
        return this.SetMTU;
    }

    public class NearBlueToothInfo {
        public String devaddr;
        public String devname;

        public NearBlueToothInfo() {
        }
    }

    /**
     * The source is either an action string such as STATE_CONNECTED or "WRITESUS", or the byte
     * array of a characteristic value.
     */
    public class BLEDataEvent extends EventObject {
        private static final long serialVersionUID = 1;
        private Object source = null;

        public BLEDataEvent(Object source) {
            super(source);
            this.source = source;
        }

        public Object getSource() {
            return this.source;
        }

        public void setSource(Object source) {
            this.source = source;
        }
    }

    /**
     * fireCusEvent does nothing here; listeners override it to receive events.
     */
    public class BleDataEventListener implements EventListener {
        public BleDataEventListener() {
        }

        public void fireCusEvent(BLEDataEvent e) {
        }
    }

    /**
     * A HashSet holds each listener once even if it is added twice, and listeners are called in no
     * fixed order.
     */
    public class BLEEventSourceObject {
        private Set<BleDataEventListener> listener = new HashSet();
        private String name = "defaultname";

        public BLEEventSourceObject() {
        }

        public void addBleDataEventListener(BleDataEventListener cel) {
            this.listener.add(cel);
        }

        public void delBleDataEventListener(BleDataEventListener cel) {
            this.listener.remove(cel);
        }

        /**
         * Runs on the calling thread, which for GATT events is the Bluetooth callback thread.
         */
        protected void notifies(BLEDataEvent tes) {
            for (BleDataEventListener ce : this.listener) {
                ce.fireCusEvent(tes);
            }
        }
    }
}

/* Stand-in for the MUBR01 device (not part of the app): the simulated reader that Robolectric's BLE reaches. */
package com.mitazo.mubr01.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zenmelio.SLBthReader.ADDRESS;
import com.zenmelio.SLBthReader.SLBCmdCodeE;
import com.zenmelio.SLBthReader.SLBSUBCmdCodeE;
import com.zenmelio.SLBthReader.StatusE;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A simulated MUBR01 in range of the host: while powered on it is heard by LE scans, accepts one
 * GATT link with the serial service 0000ffe0 (characteristic 0000ffe1, write and notify), and
 * answers every frame written to it, as its module (SerialReader's opcodes) or its board (op 0xAA:
 * registers, quick-read session) would, in 20-byte notifications. Tests use get(): reset(),
 * powerOff(), powerOn(), module.tags, module's live settings and the board's registers.
 */
public final class Mubr01
{
    public static final String MAC = "C8:FD:19:4A:6E:2F";
    public static final String FACTORY_NAME = "MUBR01-6E2F";
    public static final int RSSI = -52;
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Mubr01 DEVICE = new Mubr01();

    public static Mubr01 get()
    {
        return DEVICE;
    }

    public final Mubr01Module module = new Mubr01Module();
    /** The board's registers by SLBthReader.ADDRESS value; they keep the stored settings and the name. */
    public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread t = new Thread(r, "mubr01-radio");
        t.setDaemon(true);
        return t;
    });
    private final Map<BluetoothAdapter.LeScanCallback, Object> scans = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private volatile boolean powered;
    private volatile String name;
    private volatile BluetoothGatt link;
    private BluetoothGattDescriptor ccc;
    private ScheduledFuture<?> quickRead;

    private Mubr01()
    {
        factory();
    }

    /** Factory state, powered on, with no link. */
    public void reset()
    {
        onRadio(this::factory);
    }

    private void factory()
    {
        off();
        registers.clear();
        Mubr01Module.factoryRegisters(registers);
        storeName(FACTORY_NAME);
        module.factory();
        on();
    }

    public void powerOn()
    {
        onRadio(this::on);
    }

    /** Switches off: the link drops as out of range, scans no longer hear it, live settings are lost. */
    public void powerOff()
    {
        onRadio(this::off);
    }

    public String name()
    {
        return name;
    }

    private void on()
    {
        if (powered)
            return;
        name = storedName();
        module.load(registers);
        powered = true;
    }

    private void off()
    {
        powered = false;
        stopQuickRead();
        BluetoothGatt g = link;
        link = null;
        if (g != null && shadow(g).isConnected())
            shadow(g).getGattCallback().onConnectionStateChange(g, 8, BluetoothGatt.STATE_DISCONNECTED);
    }

    private void onRadio(Runnable r)
    {
        try
        {
            radio.submit(r).get();
        }
        catch (InterruptedException | ExecutionException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static ShadowBluetoothGatt shadow(BluetoothGatt g)
    {
        return Shadow.extract(g);
    }

    private int register(int address)
    {
        return registers.getOrDefault(address, 0);
    }

    /** BLUE_NAME: a header 0xA5A5 and the length, then four characters per register. */
    private void storeName(String s)
    {
        registers.put(ADDRESS.BLUE_NAME.value(), 0xA5A50000 | s.length());
        byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 16);
        for (int i = 0; i < 4; i++)
            registers.put(ADDRESS.BLUE_NAME.value() + 1 + i, ByteBuffer.wrap(b, i * 4, 4).getInt());
    }

    private String storedName()
    {
        byte[] b = new byte[Math.min(register(ADDRESS.BLUE_NAME.value()) & 0xffff, 16)];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (register(ADDRESS.BLUE_NAME.value() + 1 + i / 4) >> (24 - 8 * (i % 4)));
        return new String(b, StandardCharsets.US_ASCII);
    }

    // ---- Bluetooth LE ----

    /** A started scan hears the advertisement on the main looper at once, then every second. */
    void scan(final BluetoothAdapter.LeScanCallback cb, boolean started)
    {
        if (!started)
        {
            scans.remove(cb);
            return;
        }
        final Object token = new Object();
        scans.put(cb, token);
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable()
        {
            public void run()
            {
                if (scans.get(cb) != token)
                    return;
                if (powered)
                    cb.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), RSSI, advertisement());
                main.postDelayed(this, 1000);
            }
        });
    }

    private byte[] advertisement()
    {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(n.length + 9).put(new byte[] { 2, 1, 6, (byte) (n.length + 1), 9 }).put(n)
                .put(new byte[] { 3, 3, (byte) 0xE0, (byte) 0xFF }).array();
    }

    /** Every BluetoothDevice object for the stand-in's address knows its name and reaches it. */
    void bind(BluetoothDevice device)
    {
        ShadowBluetoothDevice s = Shadow.extract(device);
        s.setName(name);
        s.setGattConnectionInterceptor(this::connect);
    }

    /** connectGatt: a powered reader links up after 100 ms; otherwise nothing answers. */
    private void connect(final BluetoothGatt g)
    {
        radio.schedule(() ->
        {
            if (!powered)
                return;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            ccc = new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            serial.addDescriptor(ccc);
            service.addCharacteristic(serial);
            shadow(g).addDiscoverableService(service);
            shadow(g).allowCharacteristicNotification(serial);
            stopQuickRead();
            rx.reset();
            link = g;
            shadow(g).notifyConnection(MAC);
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The link exists while the host keeps its side connected. */
    private boolean linked()
    {
        BluetoothGatt g = link;
        if (g != null && shadow(g).isConnected())
            return true;
        link = null;
        stopQuickRead();
        return false;
    }

    /** Bytes the host wrote to the serial characteristic over the link. */
    void written(ShadowBluetoothGatt from, byte[] value)
    {
        BluetoothGatt g = link;
        if (powered && g != null && shadow(g) == from && value != null)
        {
            final byte[] bytes = value.clone();
            radio.execute(() -> receive(bytes));
        }
    }

    private void notifyHost(byte[] frame)
    {
        BluetoothGatt g = link;
        if (!powered || !linked() || !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            return;
        for (int i = 0; i < frame.length; i += 20)
        {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(SERIAL,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.setValue(chunk);
            shadow(g).getGattCallback().onCharacteristicChanged(g, c, chunk);
        }
    }

    // ---- Frames: FF len op data crc16 in, FF len op status16 data crc16 out ----

    static int crc(byte[] b, int offset, int length)
    {
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++)
            for (int k = 7; k >= 0; k--)
                crc = (((crc << 1) | ((b[i] >> k) & 1)) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xffff;
        return crc;
    }

    private void receive(byte[] bytes)
    {
        rx.write(bytes, 0, bytes.length);
        for (;;)
        {
            byte[] b = rx.toByteArray();
            int start = 0;
            while (start < b.length && b[start] != (byte) 0xFF)
                start++;
            int end = b.length - start < 3 ? b.length + 1 : start + (b[start + 1] & 0xff) + 5;
            rx.reset();
            if (end > b.length)
            {
                rx.write(b, start, b.length - start);
                return;
            }
            rx.write(b, end, b.length - end);
            answer(Arrays.copyOfRange(b, start, end));
        }
    }

    private void answer(byte[] f)
    {
        int len = f[1] & 0xff, op = f[2] & 0xff, crc = crc(f, 1, len + 2);
        ByteBuffer out = ByteBuffer.allocate(249);
        int status = 0;
        try
        {
            if (f[len + 3] != (byte) (crc >> 8) || f[len + 4] != (byte) crc)
                throw new Mubr01Tag.Refusal(StatusE.CRC_ERR);
            ByteBuffer in = ByteBuffer.wrap(f, 3, len).slice();
            if (op == SLBCmdCodeE.SLRMO_OP.value())
                board(in, out);
            else
                module.answer(op, in, out);
        }
        catch (Mubr01Tag.Refusal r)
        {
            status = r.status;
        }
        catch (BufferUnderflowException e)
        {
            status = StatusE.LEN_ERR.value();
        }
        catch (IndexOutOfBoundsException e)
        {
            status = StatusE.INVAILDPAM.value();
        }
        catch (InterruptedException e)
        {
            return;
        }
        send(op, status, status == 0 ? Arrays.copyOf(out.array(), out.position()) : new byte[0]);
    }

    private void send(int op, int status, byte[] data)
    {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xFF;
        f[1] = (byte) data.length;
        f[2] = (byte) op;
        f[3] = (byte) (status >> 8);
        f[4] = (byte) status;
        System.arraycopy(data, 0, f, 5, data.length);
        int crc = crc(f, 1, data.length + 4);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        notifyHost(f);
    }

    // ---- The board: sub-frames of op 0xAA, head (10 bytes), code16, data, sum8, 0xBB ----

    private void board(ByteBuffer in, ByteBuffer out)
    {
        byte[] d = new byte[in.remaining()];
        in.get(d);
        if (d.length < 14 || d[d.length - 1] != (byte) 0xBB)
            throw new Mubr01Tag.Refusal(StatusE.LEN_ERR);
        int sum = 0;
        for (int i = 10; i < d.length - 2; i++)
            sum += d[i];
        if ((byte) sum != d[d.length - 2])
            throw new Mubr01Tag.Refusal(StatusE.CRC_ERR);
        int code = (d[10] & 0xff) << 8 | (d[11] & 0xff);
        ByteBuffer p = ByteBuffer.wrap(d, 12, d.length - 14);
        out.put(d, 0, 12);
        if (code == SLBSUBCmdCodeE.OEM_READ.value())
            while (p.hasRemaining())
            {
                int address = p.getShort() & 0xffff;
                out.putShort((short) address).putInt(register(address));
            }
        else if (code == SLBSUBCmdCodeE.OEM_WRITE.value())
            while (p.hasRemaining())
                registers.put(p.getShort() & 0xffff, p.getInt());
        else if (code == SLBSUBCmdCodeE.QuicklyRead.value())
            startQuickRead(p.getShort() & 0xffff);
        else if (code == SLBSUBCmdCodeE.QuicklyStop.value())
            stopQuickRead();
        else
            throw new Mubr01Tag.Refusal(StatusE.INVAILDCMD);
    }

    /** The quick-read session: every 100 ms one frame per live tag, with the metadata flags asked for. */
    private void startQuickRead(final int flags)
    {
        stopQuickRead();
        final long start = System.currentTimeMillis();
        quickRead = radio.scheduleAtFixedRate(() ->
        {
            for (Mubr01Tag t : module.tags)
                if (!t.killed)
                {
                    ByteBuffer b = ByteBuffer.allocate(249).putShort((short) flags);
                    if ((flags & 0x01) != 0)
                        b.put((byte) 1);
                    if ((flags & 0x02) != 0)
                        b.put((byte) Mubr01Module.heard(t));
                    if ((flags & 0x04) != 0)
                        b.put((byte) Mubr01Module.PORT);
                    if ((flags & 0x08) != 0)
                    {
                        int freq = module.frequency();
                        b.put((byte) (freq >> 16)).putShort((short) freq);
                    }
                    if ((flags & 0x10) != 0)
                        b.putInt((int) (System.currentTimeMillis() - start));
                    if ((flags & 0x20) != 0)
                        b.putShort((short) 0);
                    if ((flags & 0x40) != 0)
                        b.put((byte) 0);
                    if ((flags & 0x80) != 0)
                        b.putShort((short) 0);
                    byte[] epc = t.epc();
                    b.put((byte) (epc.length + 4)).putShort(t.bank[Mubr01Tag.EPC][1]).put(epc)
                            .putShort(t.bank[Mubr01Tag.EPC][0]);
                    send(SLBCmdCodeE.SLRMO_OP.value(), 0, Arrays.copyOf(b.array(), b.position()));
                }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private void stopQuickRead()
    {
        if (quickRead != null)
            quickRead.cancel(false);
        quickRead = null;
    }
}

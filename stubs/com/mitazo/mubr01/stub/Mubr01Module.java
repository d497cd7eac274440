/* Stand-in for the MUBR01 device (not part of the app): the RFID module inside the simulated reader. */
package com.mitazo.mubr01.stub;

import static com.zenmelio.SerialReader.*;

import com.norrilin.HardWareDetector;
import com.norrilin.Region;
import com.norrilin.TagProtocol;
import com.zenmelio.SLBthReader.ADDRESS;
import com.zenmelio.SLBthReader.StatusE;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * An M6E module with one antenna port: it answers SerialReader's opcodes from its live settings
 * and the tags in its field. Its settings are loaded from the board's registers at power-on.
 */
public class Mubr01Module
{
    public static final int PORT = 1, MIN_POWER = 500, MAX_POWER = 3300;
    public static final String SOFTWARE = "01.09.00.00", HARDWARE = "M6E-A";
    /** Region code, first channel and step in kHz, channel count. */
    private static final int[][] CHANNELS = {
            { RegionCode(Region.RegionE.NA), 902750, 500, 50 }, { RegionCode(Region.RegionE.China), 920625, 250, 16 },
            { RegionCode(Region.RegionE.Europe1), 865700, 600, 4 }, { RegionCode(Region.RegionE.Europe3), 865700, 600, 4 },
            { RegionCode(Region.RegionE.Korea), 917300, 600, 6 }, { RegionCode(Region.RegionE.IN), 865700, 600, 4 },
            { RegionCode(Region.RegionE.OPEN), 860000, 500, 200 } };
    private static final int[] GEN2_MAX = { 3, 3, 1, 15 };

    /** The tags in the field; tests add, change and remove them. */
    public final List<Mubr01Tag> tags = new CopyOnWriteArrayList<>();
    public volatile int readPower, writePower, region, temperature;
    /** Session, target (Gen2 enum ordinals), Q mode (0 dynamic, 1 static) and static Q, by GEN2_* index. */
    public final int[] gen2 = new int[4];
    /** The last round's tags not fetched yet: tag, read count, frequency. */
    private final List<Object[]> held = new ArrayList<>();
    /** When set, the next inventory round fails with this status. */
    public volatile StatusE failNextRound;
    private int hop;

    void factory()
    {
        tags.clear();
        failNextRound = null;
        tags.add(new Mubr01Tag("E28011700000020C4B4A1234", "E2EA816357AD3A2179B66690", -48));
        tags.add(new Mubr01Tag("E2003412013FC00000000123", "E2003412200013FC00010002", -55));
        tags.add(new Mubr01Tag("3005FB63AC1F3681EC880468", "E2801105200063681EC80003", -61));
        tags.add(new Mubr01Tag("300000000000000000000009", "E2801105200060000000A004", -67));
        tags.add(new Mubr01Tag("E2801170200003F1D5E6A7B8", "E2392AE73978FDAA4C299657", -72));
        gen2[GEN2_Q_VALUE] = 4;
    }

    /** Power-on: the live settings come from the stored ones. */
    void load(Map<Integer, Integer> registers)
    {
        int power = registers.get(ADDRESS.POWER.value());
        readPower = power >>> 16;
        writePower = power & 0xffff;
        region = registers.get(ADDRESS.REGION.value());
        gen2[GEN2_SESSION] = registers.get(ADDRESS.SESSION.value());
        int target = registers.get(ADDRESS.TARGET.value());
        gen2[GEN2_TARGET] = (target & 0x10000) != 0 ? target & 1 : 2 + (target & 1);
        int q = registers.get(ADDRESS.Q_VALUE.value());
        gen2[GEN2_Q_MODE] = q == 0 ? 0 : 1;
        if (q != 0)
            gen2[GEN2_Q_VALUE] = q & 0xff;
        // The temperature is a fixed 33 after every power-on and never changes, where a real
        // module reports its measured temperature.
        temperature = 33;
        held.clear();
    }

    /** The stored settings of a factory-new reader, as the board's registers hold them. */
    static void factoryRegisters(Map<Integer, Integer> registers)
    {
        registers.put(ADDRESS.POWER.value(), 2600 << 16 | 2600);
        registers.put(ADDRESS.REGION.value(), RegionCode(Region.RegionE.NA));
        registers.put(ADDRESS.SESSION.value(), 1);
        registers.put(ADDRESS.TARGET.value(), 0x10000);
        registers.put(ADDRESS.Q_VALUE.value(), 0);
    }

    /** A tag's RSSI as one read hears it: up to 2 dB below its level. */
    static int heard(Mubr01Tag t)
    {
        return t.rssi - ThreadLocalRandom.current().nextInt(3);
    }

    int frequency()
    {
        for (int[] c : CHANNELS)
            if (c[0] == region)
                return c[1] + c[2] * (hop++ % c[3]);
        return 915250;
    }

    void answer(int op, ByteBuffer in, ByteBuffer out) throws InterruptedException
    {
        switch (op)
        {
            case OP_VERSION:
                out.put((byte) HardWareDetector.MaindBoard_Type.MAINBOARD_SERIAL.ordinal())
                        .put((byte) HardWareDetector.Module_Type.MODOULE_M6E.ordinal());
                text(out, SOFTWARE);
                text(out, HARDWARE);
                break;
            case OP_TEMPERATURE:
                out.put((byte) temperature);
                break;
            case OP_PROTOCOLS:
                out.put((byte) TagProtocol.GEN2.ordinal()).put((byte) TagProtocol.ISO180006B.ordinal());
                break;
            case OP_GET_POWER:
                out.put((byte) PORT).putShort((short) readPower).putShort((short) writePower);
                break;
            case OP_SET_READ_POWER:
                readPower = power(in);
                break;
            case OP_SET_WRITE_POWER:
                writePower = power(in);
                break;
            case OP_POWER_RANGE:
                out.putShort((short) MIN_POWER).putShort((short) MAX_POWER);
                break;
            case OP_GET_REGION:
                out.put((byte) region);
                break;
            case OP_SET_REGION:
                region = supported(in.get() & 0xff);
                break;
            case OP_REGIONS:
                for (int[] c : CHANNELS)
                    out.put((byte) c[0]);
                break;
            case OP_GET_GEN2:
                int param = in.get();
                out.put((byte) param).put((byte) gen2[param]);
                break;
            case OP_SET_GEN2:
                int p = in.get(), value = in.get() & 0xff;
                if (value > GEN2_MAX[p])
                    throw new Mubr01Tag.Refusal(StatusE.INVAILDPAM);
                gen2[p] = value;
                break;
            case OP_INVENTORY:
                out.putShort((short) inventory(in));
                break;
            case OP_FETCH_TAGS:
                fetch(out);
                break;
            case OP_READ_MEM:
            {
                Mubr01Tag t = target(in);
                int password = in.getInt(), bank = in.get(), address = in.getShort() & 0xffff, count = in.get() & 0xff;
                for (short w : t.read(bank, address, count, t.secured(password)))
                    out.putShort(w);
                break;
            }
            case OP_WRITE_MEM:
            {
                Mubr01Tag t = target(in);
                int password = in.getInt(), bank = in.get(), address = in.getShort() & 0xffff;
                short[] data = new short[in.remaining() / 2];
                in.asShortBuffer().get(data);
                t.write(bank, address, data, t.secured(password));
                break;
            }
            case OP_LOCK:
            {
                Mubr01Tag t = target(in);
                int password = in.getInt();
                t.lock(in.getShort() & 0x3ff, in.getShort() & 0x3ff, t.secured(password));
                break;
            }
            case OP_KILL:
                target(in).kill(in.getInt());
                break;
            default:
                throw new Mubr01Tag.Refusal(StatusE.INVAILDCMD);
        }
    }

    private static void text(ByteBuffer out, String s)
    {
        out.put((byte) s.length()).put(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static int power(ByteBuffer in)
    {
        int value = -1;
        while (in.hasRemaining())
        {
            int port = in.get();
            value = in.getShort();
            if (port != PORT || value < MIN_POWER || value > MAX_POWER)
                throw new Mubr01Tag.Refusal(StatusE.INVAILDPAM);
        }
        if (value < 0)
            throw new Mubr01Tag.Refusal(StatusE.LEN_ERR);
        return value;
    }

    private static int supported(int code)
    {
        for (int[] c : CHANNELS)
            if (c[0] == code)
                return code;
        throw new Mubr01Tag.Refusal(StatusE.INVAILDREGION);
    }

    private static void antenna(int ant)
    {
        if (ant != PORT)
            throw new Mubr01Tag.Refusal(StatusE.INVAILDPAM);
    }

    /** A round of ms milliseconds: every live tag is read, the stronger ones more often. */
    private int inventory(ByteBuffer in) throws InterruptedException
    {
        int ms = in.getShort() & 0xffff;
        for (int n = in.get(); n > 0; n--)
            antenna(in.get());
        Thread.sleep(ms);
        held.clear();
        StatusE fail = failNextRound;
        failNextRound = null;
        if (fail != null)
            throw new Mubr01Tag.Refusal(fail);
        for (Mubr01Tag t : tags)
            if (!t.killed)
                held.add(new Object[] { t, Math.max(1, ms * (100 + t.rssi) / 2000), frequency() });
        return held.size();
    }

    private void fetch(ByteBuffer out)
    {
        int at = out.position(), n = 0;
        out.put((byte) 0);
        while (!held.isEmpty())
        {
            Mubr01Tag t = (Mubr01Tag) held.get(0)[0];
            byte[] epc = t.epc();
            if (out.remaining() < 12 + epc.length)
                break;
            int freq = (Integer) held.get(0)[2];
            out.putShort(((Integer) held.get(0)[1]).shortValue()).put((byte) heard(t)).put((byte) PORT)
                    .put((byte) (freq >> 16)).putShort((short) freq).putShort(t.bank[Mubr01Tag.EPC][1])
                    .put((byte) epc.length).put(epc).putShort(t.bank[Mubr01Tag.EPC][0]);
            held.remove(0);
            n++;
        }
        out.put(at, (byte) n);
    }

    /** The antenna and filter block of a tag operation, and the first live tag it selects. */
    private Mubr01Tag target(ByteBuffer in)
    {
        antenna(in.get());
        int bank = in.get() & 0xff, pointer = 0, bits = 0;
        boolean invert = false;
        byte[] mask = new byte[0];
        if (bank != NO_FILTER)
        {
            invert = in.get() != 0;
            pointer = in.getInt();
            bits = in.getShort() & 0xffff;
            mask = new byte[(bits + 7) / 8];
            in.get(mask);
        }
        for (Mubr01Tag t : tags)
            if (!t.killed && (bank == NO_FILTER || t.matches(bank, pointer, bits, mask) != invert))
                return t;
        throw new Mubr01Tag.Refusal(StatusE.NOFOUND);
    }
}

/*
 * Mirrors a shared reader hub into one UI state flow and turns reader actions into coroutines
 * whose outcomes are sent as one-shot text events. Tag reads flow from hub.tags through onTag into
 * the per-EPC map tagAgg, and publishTags copies that map into the state, either per read or from
 * a 200 ms ticker that startPublisher creates. Connection changes from the hub either reload the
 * reader settings through refreshAll or stop the ticker. Settings and tag operations go through
 * op, which sets busy, awaits a Result, emits a message and clears busy. Export snapshots tagAgg
 * and writes it on the IO dispatcher.
 */
package com.mitazo.mubr01.demo.rfid

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitazo.mubr01.demo.export.ExportMeta
import com.mitazo.mubr01.demo.export.InventoryExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class RfidViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Immutable snapshot of the screen; every change goes through _state.update with copy, so
     * fields are replaced together.
     */
    data class UiState(
        val conn: ConnState = ConnState.DISCONNECTED,
        val connectedName: String? = null,
        val scanning: Boolean = false,
        val devices: List<BleDevice> = emptyList(),
        val inventoryRunning: Boolean = false,
        val tags: List<TagRow> = emptyList(),
        val uniqueCount: Int = 0,
        val totalReads: Int = 0,
        val readRate: Int = 0,
        val busy: Boolean = false,
        val power: PowerInfo? = null,
        val region: String? = null,
        val supportedRegions: List<String> = emptyList(),
        val gen2: Gen2Settings? = null,
        val info: ReaderInfo? = null,
        val lastRead: String? = null,
        val mode: ReaderMode = ReaderMode.PASSIVE,
        val deviceName: String? = null,
    )

    /**
     * ReaderHub is a single shared object, and init is called on it each time a ViewModel is
     * built.
     */
    private val hub = ReaderHub.also { it.init(app) }
    /**
     * A getter, not a stored value, so each call uses whatever controller the hub holds at that
     * moment.
     */
    private val controller get() = hub.controller

    internal val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    /**
     * emit uses trySend, so a message is dropped rather than suspending when this buffer is full;
     * receiveAsFlow hands each message to only one collector.
     */
    private val _events = Channel<String>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * Keyed by address, so repeated scan results for the same device replace its entry instead of
     * duplicating it.
     */
    internal val devicesByAddr = mutableMapOf<String, BleDevice>()
    /**
     * Keyed by EPC; mutableMapOf keeps insertion order, so tags with equal counts keep first-seen
     * order after the stable sort.
     */
    private val tagAgg = mutableMapOf<String, TagRow>()

    // Read-rate tracking: cumulative reads since this run started, over elapsed
    // real time.
    private var runStartElapsed = 0L
    /**
     * Value of totalReads when the ticker started; the rate counts only reads after it.
     */
    private var runStartReads = 0
    private var totalReads = 0

    // Timing for CSV export. sessionStartMs = first tag read of this session
    // (0 until then), used as the export start time.
    private var sessionStartMs = 0L

    // Inventory tag publishing. Mutate the aggregate immediately, but publish to
    // the UI at most every ~200ms from a single ticker.
    private var publishJob: Job? = null
    /**
     * Set by onTag while the ticker runs and cleared when the ticker publishes.
     */
    private var dirty = false

    init {
        // Connection state comes from the process-wide ReaderHub.
        viewModelScope.launch {
            // Emits whenever either flow changes, once both have produced a value.
            combine(hub.conn, hub.readerName) { c, n ->
                c to n
            }.collect { (c, n) ->
                _state.update { it.copy(conn = c, connectedName = n) }
                // refreshAll suspends this collector, so the next connection change is handled
                // only after all settings reads finish.
                if (c == ConnState.CONNECTED) refreshAll() else stopPublisher()
            }
        }
        viewModelScope.launch {
            // Each hub error becomes an event and is then cleared on the hub.
            hub.lastError.collect { err ->
                if (err != null) { emit(err); hub.clearError() }
            }
        }
        // Inventory running state lives in the hub too.
        viewModelScope.launch {
            hub.inventoryRunning.collect(RunningCollector(this@RfidViewModel))
        }
        viewModelScope.launch {
            hub.tags.collect { t -> onTag(t) }
        }
    }

    // Fills the UI state with sample tags and reader settings.
    private fun seedDemo() {
        val now = System.currentTimeMillis()
        val seeds = listOf(
            Triple("E28011700000020C4B4A1234", 42, -48),
            Triple("E2003412013FC00000000123", 37, -55),
            Triple("3005FB63AC1F3681EC880468", 29, -61),
            Triple("300000000000000000000009", 18, -67),
            Triple("E2801170200003F1D5E6A7B8", 11, -72),
        )
        tagAgg.clear()
        seeds.forEachIndexed { i, (epc, count, rssi) ->
            tagAgg[epc] = TagRow(epc, count, rssi,
                firstSeenMs = now - 95_000 + i * 4_000L,
                lastSeenMs = now - 6_000 + i * 1_000L)
        }
        totalReads = tagAgg.values.sumOf { it.count }
        sessionStartMs = now - 95_000
        _state.update {
            it.copy(
                tags = tagAgg.values.sortedByDescending { r -> r.count },
                uniqueCount = tagAgg.size,
                totalReads = totalReads,
                readRate = 137,
                power = PowerInfo(25, 23, 5, 33),
                region = "NA",
                supportedRegions = listOf("NA", "China", "Europe1", "Europe3", "Korea", "IN", "OPEN"),
                gen2 = Gen2Settings("Session1", "AB", "Static", 4),
                info = ReaderInfo("01.09.00.00-BL01.03", "M6E-a", "MODOULE_M6E",
                    "MAINBOARD_SERIAL", 41, "GEN2, ISO18000-6B"),
                mode = hub.mode,
                deviceName = "MUBR01-6E2F",
            )
        }
    }

    // ---- Scan ----
    fun startScan() {
        // Prevents a second scan from starting while one is running.
        if (_state.value.scanning) return
        devicesByAddr.clear()
        _state.update { it.copy(scanning = true, devices = emptyList()) }
        viewModelScope.launch {
            controller.startScan { device ->
                devicesByAddr[device.address] = device
                // Devices without RSSI sort as -100. For example, -60, null and -80 are ordered
                // -60, -80, null.
                _state.update { it.copy(devices = devicesByAddr.values
                    .sortedByDescending { d -> d.rssi ?: -100 }) }
            }
        }
    }

    fun stopScan() {
        // The state flips to not scanning at once, while the controller stop runs in its own
        // coroutine.
        if (!_state.value.scanning) return
        _state.update { it.copy(scanning = false) }
        viewModelScope.launch { controller.stopScan() }
    }

    // ---- Connect / disconnect ----
    fun connect(device: BleDevice) {
        // Scanning is stopped before connecting.
        stopScan()
        viewModelScope.launch {
            setBusy(true)
            val res = hub.connect(device.address, device.name)
            res.onSuccess { emit("Connected to ${device.name}") }
            res.onFailure { emit(it.message ?: "Connection failed") }
            setBusy(false)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            hub.disconnect()
            // The table is cleared only after the hub has finished disconnecting.
            resetSession()
            emit("Disconnected")
        }
    }

    // ---- Inventory ----
    // Inventory itself runs in the hub; these forward to it.
    fun toggleInventory() {
        // A new run starts only when connected, and resetSession runs before it so the run begins
        // with an empty table.
        if (hub.inventoryRunning.value) stopInventory()
        else if (_state.value.conn == ConnState.CONNECTED) { resetSession(); hub.startInventory() }
    }

    fun stopInventory() = hub.stopInventory()

    fun clearTags() {
        resetSession()
        // Don't attribute historical totals to the next run.
        runStartElapsed = SystemClock.elapsedRealtime()
        runStartReads = 0
    }

    private fun resetSession() {
        // Clearing dirty keeps the ticker from republishing a table that has just been emptied.
        tagAgg.clear(); totalReads = 0; sessionStartMs = 0L; dirty = false
        _state.update {
            it.copy(tags = emptyList(), uniqueCount = 0, totalReads = 0, readRate = 0)
        }
    }

    // Aggregates one tag read; publishes right away unless the ticker is running.
    internal fun onTag(t: TagRead) {
        val now = System.currentTimeMillis()
        // A read reporting zero or a negative count still counts once.
        val n = t.readCount.coerceAtLeast(1)
        if (sessionStartMs == 0L) sessionStartMs = now   // first read of this session
        totalReads += n
        val cur = tagAgg[t.epc]
        // A new EPC gets a row with equal first and last times. An existing row adds the count and
        // updates RSSI and last-seen time but keeps firstSeenMs.
        tagAgg[t.epc] = if (cur == null)
            TagRow(t.epc, n, t.rssi, firstSeenMs = now, lastSeenMs = now)
        else
            cur.copy(count = cur.count + n, lastRssi = t.rssi, lastSeenMs = now)

        // With no ticker, every read is published at once; with a ticker, publishing waits for the
        // next tick.
        if (publishJob == null) publishTags() else dirty = true
    }

    internal fun startPublisher() {
        // Resets the rate baseline to the current time and current total.
        runStartElapsed = SystemClock.elapsedRealtime()
        runStartReads = totalReads
        // Cancels any earlier ticker so only one is ever publishing.
        publishJob?.cancel()
        publishJob = viewModelScope.launch {
            while (isActive) {
                delay(200)
                if (dirty) { dirty = false; publishTags() }
            }
        }
    }
    /**
     * Setting the job to null makes onTag publish each read immediately again.
     */
    internal fun stopPublisher() { publishJob?.cancel(); publishJob = null }

    internal fun publishTags() {
        // The rate is recomputed only while the ticker exists; otherwise the last published rate
        // is kept. For example, 600 reads over 4000 ms gives 150 per second.
        val rate = if (publishJob != null) {
            // At least 1 ms, so the division never divides by zero.
            val elapsed = (SystemClock.elapsedRealtime() - runStartElapsed).coerceAtLeast(1)
            ((totalReads - runStartReads) * 1000L / elapsed).toInt()
        } else _state.value.readRate
        _state.update {
            it.copy(
                tags = tagAgg.values.sortedByDescending { r -> r.count },
                uniqueCount = tagAgg.size,
                totalReads = totalReads,
                readRate = rate,
            )
        }
    }

    // ---- Export ----
    // Bundle the current tag table + metadata into a result and write it on IO.
    // Snapshots tagAgg synchronously so a concurrent tag read can't mutate the
    // list mid-export.
    suspend fun export(
        kind: InventoryExporter.Kind,
    ): Result<File> {
        // An empty table fails at once, without touching IO.
        val rows = tagAgg.values.toList()
        if (rows.isEmpty()) return Result.failure(
            IllegalStateException("No tags to export yet"),
        )
        val stopMs = System.currentTimeMillis()
        // sessionStartMs is the first tag read of this session; fall back to the
        // rows' own firstSeenMs (minimum) when it isn't set.
        val startMs = when {
            // Otherwise the earliest firstSeenMs among the rows is used.
            sessionStartMs > 0L -> sessionStartMs
            else -> rows.minOf { it.firstSeenMs }
        }
        // The connected name is used first, falling back to ReaderPrefs.name when not connected.
        val meta = ExportMeta(
            _state.value.connectedName ?: ReaderPrefs.name(getApplication()),
            if (hub.mode == ReaderMode.ACTIVE) "Active (trigger)" else "Passive (command)",
            startMs,
            stopMs,
        )
        return withContext(Dispatchers.IO) {
            // runCatching turns any exporter exception into a failed Result.
            runCatching { InventoryExporter.export(getApplication(), kind, rows, meta) }
        }
    }

    /**
     * Each settings read is independent and sequential; a failed read leaves that field at its
     * previous value.
     */
    internal suspend fun refreshAll() {
        _state.update { it.copy(mode = hub.mode) }
        controller.getPower().onSuccess { p -> _state.update { it.copy(power = p) } }
        controller.getRegion().onSuccess { (r, s) -> _state.update { it.copy(region = r, supportedRegions = s) } }
        controller.getGen2().onSuccess { g -> _state.update { it.copy(gen2 = g) } }
        controller.getDeviceName().onSuccess { n -> _state.update { it.copy(deviceName = n) } }
    }

    // ---- Mode ----
    fun setMode(active: Boolean) {
        val mode = if (active) ReaderMode.ACTIVE else ReaderMode.PASSIVE
        op("Mode: ${mode.name.lowercase()}") {
            // onSuccess returns the same Result, so op still reports the hub's failure, and the
            // mode in state changes only on success.
            hub.setMode(mode).onSuccess { _state.update { it.copy(mode = mode) } }
        }
    }

    // ---- Device name ----
    fun setDeviceName(name: String) = op("Device name set (power-cycle to apply)") {
        controller.setDeviceName(name).onSuccess { _state.update { it.copy(deviceName = name) } }
    }
    /**
     * A failed read leaves the name unchanged and emits no message.
     */
    fun loadDeviceName() = viewModelScope.launch {
        setBusy(true)
        controller.getDeviceName().onSuccess { n -> _state.update { it.copy(deviceName = n) } }
        setBusy(false)
    }

    // ---- Settings ----
    fun applyPower(readDbm: Int, writeDbm: Int) = op("RF power set") {
        // After setting, power is read back so the state shows the reader's values. op reports
        // only setPower's outcome, so a failed read-back still shows success.
        controller.setPower(readDbm, writeDbm).onSuccess { controller.getPower().onSuccess { p -> _state.update { it.copy(power = p) } } }
    }
    fun applyRegion(name: String) = op("Region set to $name") {
        // On success, the state takes the requested region name rather than re-reading it.
        controller.setRegion(name).onSuccess { _state.update { it.copy(region = name) } }
    }
    fun applyGen2(s: Gen2Settings) = op("Gen2 settings applied") {
        controller.setGen2(s).onSuccess { _state.update { it.copy(gen2 = s) } }
    }
    fun savePermanent() = op("Settings saved to reader flash") { controller.saveSettingsPermanent() }

    // ---- Tag ops: read / write / lock / kill ----
    fun readMemory(bank: MemBank, wordAddr: Int, wordCount: Int, epc: String?, pwd: String) = viewModelScope.launch {
        setBusy(true)
        // lastRead is set on both success and failure, so the read result area always shows the
        // latest attempt.
        controller.readMemory(bank, wordAddr, wordCount, epc, pwd)
            .onSuccess { hex -> _state.update { it.copy(lastRead = "$bank @$wordAddr (${wordCount}w): $hex") }; emit("Read OK") }
            .onFailure { e -> _state.update { it.copy(lastRead = "Read failed: ${e.message}") }; emit("Read failed: ${e.message}") }
        setBusy(false)
    }
    fun writeMemory(bank: MemBank, wordAddr: Int, dataHex: String, epc: String?, pwd: String) =
        op("Wrote $bank @$wordAddr") { controller.writeMemory(bank, wordAddr, dataHex, epc, pwd) }

    fun lock(region: LockRegion, lockOp: LockOp, pwd: String, epc: String?) =
        op("$lockOp $region done") { controller.lock(region, lockOp, pwd, epc) }

    fun kill(killPwd: String, epc: String?) = op("Tag killed") { controller.kill(killPwd, epc) }

    // ---- Reader info ----
    fun refreshInfo() = viewModelScope.launch {
        setBusy(true)
        // Unlike refreshAll, a failure here is reported as an event.
        controller.getInfo().onSuccess { i -> _state.update { it.copy(info = i) } }
            .onFailure { emit("Info failed: ${it.message}") }
        setBusy(false)
    }

    // ---- helpers ----
    private fun op(successMsg: String, block: suspend () -> Result<*>): Job =
        viewModelScope.launch {
            setBusy(true)
            // The Result decides the message; a failure without a message gets a generic text.
            block().onSuccess { emit(successMsg) }.onFailure { e -> emit(e.message ?: "Operation failed") }
            setBusy(false)
        }

    private fun setBusy(b: Boolean) = _state.update { it.copy(busy = b) }
    /**
     * Non-suspending, so it can be called from non-coroutine callbacks.
     */
    internal fun emit(msg: String) { _events.trySend(msg) }
}

/*
 * Keeps one reader connection, its watchdog and the running inventory job alive across screens,
 * and publishes connection state, reader name, errors and tag reads as flows. Connect and
 * disconnect run on a main-thread scope through async/await, so state changes happen on one
 * thread. A successful connect saves the reader to prefs and starts the watchdog, which polls the
 * controller and tears the session down itself when the link is lost. An inventory job forwards
 * controller reads into a buffered shared flow, and a generation counter keeps stale jobs from
 * resetting the running flag.
 */
package com.mitazo.mubr01.demo.rfid

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Process-lifetime singleton holding the reader connection + active inventory
 * job, so they survive screen navigation. Call [init] once before use.
 */
object ReaderHub {

    private const val TAG = "ReaderHub"
    const val DEMO_READER = "MUBR01-6E2F"
    private const val WATCHDOG_MS = 3_000L
    /**
     * Cycled by index in runDemoInventory to produce synthetic reads.
     */
    private val DEMO_EPCS = listOf(
        "E28011700000020C4B4A1234", "E2003412013FC00000000123",
        "3005FB63AC1F3681EC880468", "300000000000000000000009",
        "E2801170200003F1D5E6A7B8",
    )

    /**
     * Read lazily by controller, so touching controller before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    // Never cancelled. Main-dispatch so every controller call runs on one thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Single shared controller. */
    val controller: RfidController by lazy { RfidController(appContext) }

    private val _conn = MutableStateFlow(ConnState.DISCONNECTED)
    val conn: StateFlow<ConnState> = _conn.asStateFlow()
    private val _readerName = MutableStateFlow<String?>(null)
    val readerName: StateFlow<String?> = _readerName.asStateFlow()
    private val _inventoryRunning = MutableStateFlow(false)
    val inventoryRunning: StateFlow<Boolean> = _inventoryRunning.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Live tag stream. */
    private val _tags = MutableSharedFlow<TagRead>(
        extraBufferCapacity = 512,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With 512 extra slots and DROP_OLDEST, tryEmit never fails; slow collectors lose the oldest
     * reads instead of stalling inventory.
     */
    val tags: SharedFlow<TagRead> = _tags.asSharedFlow()

    private var inventoryJob: Job? = null
    // Bumped on EVERY stop so a previous job's async finally can't clobber a
    // newer start's state.
    private var inventoryGen = 0
    private var watchdog: Job? = null

    fun init(context: Context) {
        // Later calls are ignored, so the first context passed is kept.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
    }

    val isConnected get() = _conn.value == ConnState.CONNECTED

    val mode get() = controller.mode

    suspend fun setMode(m: ReaderMode): Result<Unit> = controller.setMode(m)

    fun clearError() { _lastError.value = null }

    // ── connect / disconnect ──────────────────────────────────────────────────

    suspend fun connect(address: String, name: String): Result<Unit> = scope.async {
        // An existing connection is reused as is, so the name argument is ignored here.
        if (_conn.value == ConnState.CONNECTED) return@async Result.success(Unit)
        if (_conn.value == ConnState.CONNECTING)
            return@async Result.failure(IllegalStateException("A connection is already in progress"))
        _lastError.value = null
        _conn.value = ConnState.CONNECTING
        // The name is set before CONNECTED, so observers reacting to conn already see it.
        controller.connect(address).also {
            if (it.isSuccess) {
                _readerName.value = name
                _conn.value = ConnState.CONNECTED
                ReaderPrefs.save(appContext, address, name)
                startWatchdog()
            }
            // A failure resets the state to DISCONNECTED, so a later connect call is allowed.
            it.exceptionOrNull()?.let { e ->
                _conn.value = ConnState.DISCONNECTED
                _lastError.value = e.message ?: "Connection failed"
            }
        }
    }.await()

    suspend fun disconnect() {
        scope.async {
            // Inventory is stopped first, so the job and the controller stop flag are cleared
            // while the link still exists.
            stopInventory()
            // Cancelled explicitly; otherwise the loop would only exit after its next delay finds
            // DISCONNECTED.
            watchdog?.cancel(); watchdog = null
            controller.disconnect()
            _conn.value = ConnState.DISCONNECTED
            _readerName.value = null
        }.await()
    }

    /** Fire-and-forget disconnect. */
    fun disconnectAsync() {
        // Runs in the never-cancelled scope, so it completes even if the caller goes away.
        scope.launch { disconnect() }
    }

    /**
     * While connected, checks the link every [WATCHDOG_MS] and tears the
     * session down once the controller reports it lost.
     */
    private fun startWatchdog() {
        // Keeps at most one polling loop when connect succeeds again.
        watchdog?.cancel()
        watchdog = scope.launch {
            while (isActive && _conn.value == ConnState.CONNECTED) {
                delay(WATCHDOG_MS)
                // The state is rechecked after the delay because disconnect may have run during
                // the wait.
                if (_conn.value == ConnState.CONNECTED && controller.linkLost()) {
                    Log.w(TAG, "reader link lost")
                    stopInventory()
                    controller.disconnect()
                    _conn.value = ConnState.DISCONNECTED
                    _readerName.value = null
                    _lastError.value = "Reader disconnected (powered off or out of range)"
                }
            }
        }
    }

    // ── inventory ─────────────────────────────────────────────────────────────

    fun startInventory(roundMs: Int = 500) {
        // Returns silently when inventory is already running or there is no connection; callers
        // get no signal.
        if (inventoryJob?.isActive == true) return
        if (_conn.value != ConnState.CONNECTED) return
        // Example: a start takes gen 1, stop bumps it to 2, and a new start takes 3; the first
        // job's finally then sees 1 ≠ 3 and leaves the new job's running flag alone.
        val gen = ++inventoryGen
        _lastError.value = null
        _inventoryRunning.value = true
        inventoryJob = scope.launch {
            try {
                controller.inventory(roundMs)
                    .collect { _tags.tryEmit(it) }
            } catch (e: CancellationException) {
                // Rethrown so a normal cancellation is not reported as an error.
                throw e
            } catch (t: Throwable) {
                Log.w(TAG, "inventory", t)
                _lastError.value = t.message ?: "Inventory error"
            } finally {
                if (gen == inventoryGen) _inventoryRunning.value = false
            }
        }
    }

    fun stopInventory() {
        controller.requestStopInventory()   // flag the pull Flow so it unwinds
        // Bumped before cancel, so the cancelled job's finally, which runs later, finds a
        // mismatch.
        inventoryGen++
        inventoryJob?.cancel()
        inventoryJob = null
        _inventoryRunning.value = false
    }

    private suspend fun runDemoInventory() {
        var i = 0
        while (currentCoroutineContext().isActive) {
            // Emits one read every 900 ms in ACTIVE mode and every 350 ms otherwise, until the
            // coroutine is cancelled.
            delay(if (mode == ReaderMode.ACTIVE) 900L else 350L)
            _tags.tryEmit(
                TagRead(
                    DEMO_EPCS[i % DEMO_EPCS.size],
                    rssi = -45 - ((i * 7) % 30),
                    readCount = 1, antenna = 1, frequency = 915_250,
                )
            )
            i++
        }
    }
}

package com.mitazo.mubr01.demo.ime

import android.content.ComponentName
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.mitazo.mubr01.demo.BleRequirements
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.ReaderHub
import com.mitazo.mubr01.demo.rfid.ReaderMode
import com.mitazo.mubr01.demo.rfid.ReaderPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Input method that types RFID tag reads into the focused field.
 *
 * Inventory is armed automatically while the keyboard strip is showing and the
 * reader is connected in [ReaderMode.ACTIVE], and disarmed when the strip is
 * hidden. Each read is checked for a focused field when it is typed.
 */
class RfidKeyboardService : InputMethodService() {

    /**
     * SupervisorJob keeps one failed collector from cancelling the others. Main.immediate runs all
     * of them on the main thread, so the state below is never touched from two threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Codes waiting to be typed; the oldest are dropped when it is full, and typed if read again. */
    private val queue = Channel<String>(
        capacity = 512,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        onUndeliveredElement = { typed.remove(it) },
    )

    /**
     * Bumped on every non-restarting [onStartInput] — i.e. every time focus lands
     * in a new field — so [typeOne] has something to wait on.
     */
    private val inputGen = MutableStateFlow(0)

    /** The strip is showing right now. */
    private var windowShown = false

    /** Did the strip arm inventory — and therefore owe the stop when it goes away? */
    private var armedByKeyboard = false

    /** The codes typed since the strip was shown or reading was started; used for dedupe. */
    private val typed = HashSet<String>()

    private var status: TextView? = null
    private var hint: TextView? = null
    private var btnConnect: Button? = null
    private var btnRead: Button? = null
    private var cbEnter: CheckBox? = null
    private var cbDedupe: CheckBox? = null

    override fun onCreate() {
        super.onCreate()
        ReaderHub.init(this)
        scope.launch { ReaderHub.conn.collect { onConnectionChanged(it) } }
        scope.launch { ReaderHub.inventoryRunning.collect { updateUi() } }
        scope.launch { ReaderHub.lastError.collect { updateUi() } }
        scope.launch { ReaderHub.tags.collect { enqueue(it.epc) } }
        // The only consumer of the queue. Codes are typed one at a time, in arrival order, and the
        // next waits while typeOne is suspended on a field switch.
        scope.launch { for (epc in queue) typeOne(epc) }
    }

    override fun onCreateInputView(): View {
        val v = LayoutInflater.from(this).inflate(R.layout.keyboard_view, null)
        status = v.findViewById(R.id.kbStatus)
        hint = v.findViewById(R.id.kbHint)
        btnConnect = v.findViewById(R.id.kbConnect)
        btnRead = v.findViewById(R.id.kbRead)
        cbEnter = v.findViewById(R.id.kbEnter)
        cbDedupe = v.findViewById(R.id.kbDedupe)

        btnConnect?.setOnClickListener { onConnectClicked() }
        btnRead?.setOnClickListener { onReadClicked() }

        // Lets the user switch to another keyboard.
        v.findViewById<Button?>(R.id.kbSwitch)?.setOnClickListener {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }

        updateUi()
        return v
    }

    /**
     * The strip is showing. The only place [windowShown] goes up.
     */
    override fun onWindowShown() {
        super.onWindowShown()
        // Ignore repeated calls while the strip is already showing, so the
        // session isn't reset.
        if (windowShown) return
        windowShown = true
        Log.d(TAG, "window shown")
        typed.clear()
        autoArm()
        updateUi()
    }

    /**
     * The strip came down; drop pending codes and stop any inventory the strip started.
     */
    override fun onWindowHidden() {
        windowShown = false
        Log.d(TAG, "window hidden")
        // Non-suspending drain; it stops as soon as the channel is empty.
        while (queue.tryReceive().isSuccess) Unit   // codes about to be typed at a field that is no longer up
        disarm()
        updateUi()
        super.onWindowHidden()
    }

    /**
     * `restarting` is false when focus moved to a different field; only then is
     * [inputGen] bumped.
     */
    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        if (!restarting) {
            // Incrementing always gives a new value, so the StateFlow always emits one for typeOne
            // to see.
            inputGen.value += 1
        }
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Can run again while the strip is up; autoArm's guards keep it from starting twice.
        autoArm()
        updateUi()
    }

    /**
     * Start inventory if the strip is showing, the reader is connected in active
     * mode and nothing is running yet.
     */
    private fun autoArm() {
        if (!windowShown || !ReaderHub.isConnected || ReaderHub.mode != ReaderMode.ACTIVE) return
        // Inventory started elsewhere is left unowned, so hiding the strip will not stop it.
        if (ReaderHub.inventoryRunning.value) return

        ReaderHub.startInventory()
        armedByKeyboard = true
    }

    /**
     * Stop inventory, but only if the keyboard was the one that started it.
     */
    private fun disarm() {
        if (!armedByKeyboard) return
        Log.d(TAG, "disarm")
        ReaderHub.stopInventory()
        armedByKeyboard = false
    }

    internal fun onConnectionChanged(c: ConnState) {
        if (c == ConnState.CONNECTED) {
            autoArm()
        } else {
            // Any link loss ends the inventory, so no stop is owed. A later disarm then won't stop
            // an inventory on a new connection.
            armedByKeyboard = false
        }
        updateUi()
    }

    /**
     * Queue a code for typing. Blank codes are dropped, and so are repeats unless
     * dedupe is unchecked.
     */
    internal fun enqueue(value: String) {
        val v = value.trim()
        if (v.isEmpty()) return
        // A null checkbox (no view inflated yet) counts as checked, so dedupe is on by default.
        // add returns false for a code already typed this session.
        if (cbDedupe?.isChecked != false && !typed.add(v)) return
        queue.trySend(v)
    }

    /**
     * Put one code in the focused field and, if enabled, press enter.
     *
     * For single-line fields the enter usually moves focus on, so the next code
     * is held until [inputGen] shows a new field or [FIELD_SWITCH_MS] passes.
     */
    private suspend fun typeOne(text: String) {
        // The code is dropped, not queued again; it is typed if read again.
        val ic = currentInputConnection ?: run {
            Log.w(TAG, "no input connection — nothing focused")
            typed.remove(text)
            return
        }
        ic.commitText(text, 1)

        // As with dedupe, enter is pressed when the checkbox does not exist yet.
        if (cbEnter?.isChecked != false) {
            // With no editor info the type is 0, so the field is treated as single-line and the
            // wait applies.
            val multiLine = ((currentInputEditorInfo?.inputType ?: 0) and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
            // Read before sending enter, so a focus change caused by that enter is still seen as
            // new.
            val before = inputGen.value
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            if (!multiLine) {
                // Gives up after the timeout if focus never moves.
                withTimeoutOrNull(FIELD_SWITCH_MS) {
                    // Returns as soon as the counter moves. On timeout the result is null and the
                    // next code goes to whatever field has focus then.
                    inputGen.first { it != before }
                }
            }
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────────────

    private fun onConnectClicked() {
        when (ReaderHub.conn.value) {
            ConnState.DISCONNECTED -> {
                val addr = ReaderPrefs.address(this)
                when {
                    addr == null -> setStatus(getString(R.string.kb_no_reader))
                    !BleRequirements.hasAllPermissions(this) -> setStatus(getString(R.string.kb_need_perms))
                    !BleRequirements.isBluetoothOn(this) -> setStatus(getString(R.string.kb_bt_off))
                    else -> scope.launch { ReaderHub.connect(addr, ReaderPrefs.name(this@RfidKeyboardService) ?: addr) }
                }
            }
            else -> {
                // The stop is sent synchronously, before the disconnect coroutine starts.
                disarm()
                scope.launch { ReaderHub.disconnect() }
            }
        }
    }

    private fun onReadClicked() {
        if (!ReaderHub.isConnected) return
        if (ReaderHub.inventoryRunning.value) {
            ReaderHub.stopInventory()
            // A manual stop clears ownership even if the keyboard did not start the run.
            armedByKeyboard = false
        } else {
            // A new read session types codes again that were already typed before.
            typed.clear()
            ReaderHub.startInventory()
            // The keyboard now owns the run, so hiding the strip stops it.
            armedByKeyboard = true
        }
    }

    private fun setStatus(t: String) { status?.text = t }

    /**
     * Refreshes the status line, hint and buttons from the reader's state.
     */
    internal fun updateUi() {
        val c = ReaderHub.conn.value
        val inv = ReaderHub.inventoryRunning.value
        val trig = c == ConnState.CONNECTED && ReaderHub.mode == ReaderMode.ACTIVE
        val name = ReaderHub.readerName.value ?: "reader"

        setStatus(
            when (c) {
                ConnState.CONNECTED -> getString(
                    when {
                        inv && trig -> R.string.kb_status_armed
                        inv -> R.string.kb_status_reading
                        trig -> R.string.kb_status_trigger
                        else -> R.string.kb_status_ready
                    },
                    name,
                )
                ConnState.CONNECTING -> getString(R.string.kb_connecting)
                // Show the last error, if any, while disconnected.
                ConnState.DISCONNECTED -> ReaderHub.lastError.value ?: getString(R.string.kb_disconnected)
            },
        )
        hint?.setText(if (trig) R.string.kb_hint_active else R.string.kb_hint)
        // While CONNECTING this shows disconnect, which lets the user cancel the attempt.
        btnConnect?.setText(if (c == ConnState.DISCONNECTED) R.string.kb_connect else R.string.kb_disconnect)
        btnRead?.isEnabled = c == ConnState.CONNECTED
        btnRead?.alpha = if (c == ConnState.CONNECTED) 1f else 0.4f
        btnRead?.setText(
            when {
                inv -> R.string.kb_stop
                trig -> R.string.kb_arm
                else -> R.string.kb_start
            },
        )
    }

    override fun onDestroy() {
        disarm()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RfidKeyboard"

        /** How long to wait for focus to move to the next field after an enter. */
        private const val FIELD_SWITCH_MS = 400L

        /**
         * Is this IME the current default input method?
         */
        fun isSelected(ctx: Context): Boolean {
            // Null when no default input method is set.
            val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?: return false
            // Malformed ids unflatten to null and compare unequal. Otherwise package and class
            // name must both match.
            return ComponentName.unflattenFromString(id) == ComponentName(ctx, RfidKeyboardService::class.java)
        }
    }
}

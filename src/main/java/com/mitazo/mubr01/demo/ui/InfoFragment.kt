package com.mitazo.mubr01.demo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.mitazo.mubr01.demo.R
import com.mitazo.mubr01.demo.databinding.FragmentInfoBinding
import com.mitazo.mubr01.demo.rfid.ConnState
import com.mitazo.mubr01.demo.rfid.RfidViewModel
import kotlinx.coroutines.launch

/** Info tab: the reader's versions, model, board, temperature and protocols, refreshed on demand. */
class InfoFragment : Fragment() {
    private var _b: FragmentInfoBinding? = null
    private val b get() = _b!!
    private val vm: RfidViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentInfoBinding.inflate(inflater, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.btnRefreshInfo.setOnClickListener { vm.refreshInfo() }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { render(it) }
            }
        }
    }

    private fun render(s: RfidViewModel.UiState) {
        b.btnRefreshInfo.isEnabled = s.conn == ConnState.CONNECTED
        val i = s.info
        b.txtInfo.text = if (i == null) getString(R.string.info_empty) else getString(
            R.string.info_details, i.software, i.hardware, i.model, i.board,
            i.temperatureC?.let { "$it °C" } ?: "—", i.protocols)
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}

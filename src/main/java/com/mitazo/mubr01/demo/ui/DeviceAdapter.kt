package com.mitazo.mubr01.demo.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mitazo.mubr01.demo.databinding.ItemDeviceBinding
import com.mitazo.mubr01.demo.rfid.BleDevice

/** Scan sheet list of readers heard, keyed by address; a tap hands the device to [onPick]. */
class DeviceAdapter(private val onPick: (BleDevice) -> Unit) : ListAdapter<BleDevice, DeviceAdapter.VH>(DIFF) {

    class VH(val b: ItemDeviceBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = getItem(position)
        holder.b.txtName.text = d.name
        holder.b.txtAddr.text = "${d.address}  ·  ${d.rssi} dBm"
        holder.b.root.setOnClickListener { onPick(d) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<BleDevice>() {
            override fun areItemsTheSame(a: BleDevice, b: BleDevice) = a.address == b.address
            override fun areContentsTheSame(a: BleDevice, b: BleDevice) = a == b
        }
    }
}

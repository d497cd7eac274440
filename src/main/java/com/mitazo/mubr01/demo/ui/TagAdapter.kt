/*
 * Shows each TagRow as an EPC line plus a summary of its read count, last RSSI and the
 * first-to-last seen time span. DiffUtil matches rows by EPC and compares them by equality, so a
 * changed row is rebound in place instead of being removed and reinserted.
 */
package com.mitazo.mubr01.demo.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mitazo.mubr01.demo.databinding.ItemTagBinding
import com.mitazo.mubr01.demo.rfid.TagRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DiffUtil-backed list of tag rows, keyed by EPC.
 */
class TagAdapter : ListAdapter<TagRow, TagAdapter.VH>(DIFF) {

    /**
     * A single formatter is reused for every bind, and its resolution is whole seconds.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    class VH(val b: ItemTagBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(ItemTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = getItem(position)
        holder.b.txtEpc.text = t.epc
        val first = time.format(Date(t.firstSeenMs))
        val last = time.format(Date(t.lastSeenMs))
        // For example, first 10:15:02 and last 10:15:02 show as "10:15:02", while a last of
        // 10:16:40 shows as "10:15:02 → 10:16:40".
        val span = if (first == last) first else "$first → $last"
        holder.b.txtMeta.text =
            "reads ${t.count}  ·  rssi ${t.lastRssi} dBm  ·  $span"
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<TagRow>() {
            // Identity is the EPC alone, so a new count or RSSI for the same EPC is treated as the
            // same item.
            override fun areItemsTheSame(a: TagRow, b: TagRow) = a.epc == b.epc
            // This uses TagRow's equals, so any changed field triggers a rebind.
            override fun areContentsTheSame(a: TagRow, b: TagRow) = a == b
        }
    }
}

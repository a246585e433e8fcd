/*
 * Lists each string in values beside a checkbox and records the checked ones in selectedMap, keyed
 * by the value, with its position as the map value. The map is the one passed in, so the caller
 * sees every change when it reads the map back.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.R

class MultiSelectAdaptor(var selectedMap:LinkedHashMap<String, Int>, var values: Array<String>): RecyclerView.Adapter<MultiSelectAdaptor.ViewHolder>() {
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var valueTxt: TextView = v.findViewById(R.id.value_txt) as TextView
        var checkBox: CheckBox = v.findViewById(R.id.checkBox) as CheckBox
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.multiselect_item_layout, parent, false)
        return MultiSelectAdaptor.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val valueTxt = holder.valueTxt
        val checkBox = holder.checkBox
        // Cleared first because recycled holders keep the checked state of their previous row. The
        // map then decides the state.
        checkBox.isChecked = false
        if (selectedMap.containsKey(values[position])){
            checkBox.isChecked = true
        }
        // The listener is replaced on each bind and captures this position. The checkbox has
        // already toggled when the click runs, so isChecked is the new state. Checking "B" at
        // position 1 stores B→1. Equal strings share one key.
        checkBox.setOnClickListener {
            if (checkBox.isChecked){
                selectedMap[values[position]] = position
            } else {
                selectedMap.remove(values[position])
            }
        }
        valueTxt.text = values[position]
    }

    override fun getItemCount(): Int {
        return values.size
    }
}

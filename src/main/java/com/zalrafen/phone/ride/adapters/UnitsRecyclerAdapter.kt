/*
 * Shows a two-row choice between metric and imperial distance units and reports taps to a
 * listener. Each bind reads the current units from the profile manager, so which row is checked
 * always follows stored state and not the radio button's own toggling. Row taps and radio releases
 * both go through the holder's onClick, which passes the adapter position to rowSelectedListener.
 * The adapter stores nothing itself, so the check only moves once something changes the units and
 * the rows are rebound.
 */
package com.zalrafen.phone.ride.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.utils.DistanceUnits

class UnitsRecyclerAdapter(val context: Context) : RecyclerView.Adapter<UnitsRecyclerAdapter.ViewHolder>() {

    interface OnRowSelectedListener {
        fun rowSelected(position : Int)
    }

    /**
     * Null until a caller assigns it; with no listener set, taps on either row do nothing.
     */
    var rowSelectedListener : OnRowSelectedListener? = null


    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // True only for METERS: then row 0 (metric) is checked and green and row 1 is unchecked
        // and black; any other unit reverses both rows.
        var selected = ManagerFactory.profileManager.getUnits() == DistanceUnits.METERS

        when(position)
        {
            0 -> updateText(holder, R.string.metric,  selected)
            1 -> updateText(holder, R.string.imperial, !selected)
        }
    }

    private fun updateText(holder : UnitsRecyclerAdapter.ViewHolder, textResourceId : Int, selected : Boolean)
    {
        // Holders are created without a back-reference, so it is attached on every bind; a click
        // before the first bind reaches no listener.
        holder.adapter = this
        holder.title.text = holder.itemView.context.resources.getString(textResourceId)
        holder.setChecked(selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitsRecyclerAdapter.ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_units, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        // Fixed count that matches the two positions handled in onBindViewHolder.
        return 2
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        var adapter: UnitsRecyclerAdapter? = null

        /**
         * Non-null assertions: row_units must contain txtTitle and radioButton, or constructing
         * the holder throws.
         */
        val title = itemView.findViewById<TextView>(R.id.txtTitle)!!
        val radio = itemView.findViewById<RadioButton>(R.id.radioButton)!!

        init {
            itemView.setOnClickListener(this)

            // The radio button consumes its touches; releasing it selects the row
            radio.setOnTouchListener(object : View.OnTouchListener
            {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean
                {
                    if(event!!.action == MotionEvent.ACTION_UP)
                    {
                        this@ViewHolder.onClick(itemView)
                    }
                    // Returning true for every event keeps the radio from toggling itself, so its
                    // checked state is set only by setChecked during binding.
                    return true
                }
            })
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean)
        {
            adapter?.apply {
                adapter?.rowSelectedListener?.rowSelected(adapterPosition)
            }
        }

        override fun onClick(v: View?)
        {
            // adapterPosition is 0 for metric and 1 for imperial, the same order onBindViewHolder
            // uses.
            adapter?.apply {
                adapter?.rowSelectedListener?.rowSelected(adapterPosition)
            }
        }

        /**
         * Sets the title colour and the radio state together so the two always agree for a row.
         */
        fun setChecked(checked : Boolean)
        {
            var color = if(checked) R.color.phoneGreen_1 else R.color.phoneBlack
            title.setTextColor(itemView.context.resources.getColor(color))
            radio.isChecked = checked
        }
    }
}

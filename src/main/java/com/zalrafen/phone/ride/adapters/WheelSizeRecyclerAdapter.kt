/*
 * Lists the profile's wheel sizes below an extra first row for entering a manual size, and
 * highlights whichever one is active. getItemViewType marks position 0 as the manual row,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder colours rows by comparing
 * each against the manager's current wheel size. Tapping a list row stores its list index, and
 * tapping the manual row opens a numeric dialog that stores a manual size. After either change
 * notifyDataSetChanged rebinds every row from the manager.
 */
package com.zalrafen.phone.ride.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.data.WheelSize
import com.zalrafen.phone.ride.managers.IProfileManager
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.widgets.CustomDialog

class WheelSizeRecyclerAdapter(val activity: Activity) : RecyclerView.Adapter<WheelSizeRecyclerAdapter.ViewHolder>()
{
    companion object {
        const val MANUAL_SIZE = 1
        const val FROM_LIST   = 2
    }

    /**
     * The adapter and both holder types read and change wheel settings through this one manager
     * reference.
     */
    private val manager: IProfileManager = ManagerFactory.profileManager

    override fun getItemCount(): Int
    {
        // Add one more item for the 'Manual size'
        return manager.getWheelSizeList().size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        var selectedWheel  = manager.getWheelSize()
        var isCustom       = manager.isManualWheelSize()

        var context = holder.itemView.context

        // The manual row shows the manual size in blue only while a manual size is active;
        // otherwise its title is blank and both texts are black.
        if(position == 0)
        {
            if(isCustom)
            {
                holder.title.text = selectedWheel?.displayText ?: null
                (holder as ManualViewHolder).description.setTextColor(context.resources.getColor(R.color.phoneBlue))
                holder.title.setTextColor(context.resources.getColor(R.color.phoneBlue))
            }
            else
            {
                holder.title.text = ""
                (holder as ManualViewHolder).description.setTextColor(context.resources.getColor(R.color.phoneBlack))
                holder.title.setTextColor(context.resources.getColor(R.color.phoneBlack))
            }
        }
        else
        {
            // take from the list
            var wheel = manager.getWheelSizeList()[position - 1]
            // List rows are shifted by one: with three wheel sizes getItemCount is 4 and position
            // 2 shows list index 1.
            holder.wheelSize = wheel

            // With no stored wheel nothing matches, so no list row is highlighted; the matching
            // row gets blue text and a visible image, the rest black text and a hidden one.
            val selected = selectedWheel?.equals(wheel) ?: false
            holder.title.text = wheel.displayText
            holder.title.setTextColor(context.resources.getColor(if(!selected) R.color.phoneBlack else R.color.phoneBlue))
            holder.imageView.visibility = if(!selected) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        var view: View
        val inflater   = LayoutInflater.from(parent.context)

        var holder       : ViewHolder? = null
        // View types come from getItemViewType, so position 0 always gets a ManualViewHolder,
        // which the casts in onBindViewHolder rely on.
        when(viewType)
        {
            MANUAL_SIZE ->
            {
                view = inflater.inflate(R.layout.row_wheel_size_manual, parent, false)
                holder = ManualViewHolder(this, view)
            }
            FROM_LIST ->
            {
                view = inflater.inflate(R.layout.row_wheel_size, parent, false)
                holder = ViewHolder(this, view)
            }
            else ->
            {
                // Just fill this junk
                holder = ViewHolder(this, View(parent.context))
            }
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        if(position == 0)
            return MANUAL_SIZE
        else
            return FROM_LIST
    }

    /**
     * Holder for list rows and base of the manual row; both layouts need txtTitle and imgView, or
     * the non-null assertions throw during construction.
     */
    open class ViewHolder(val adapter: WheelSizeRecyclerAdapter, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        init {
            itemView.setOnClickListener(this)
        }

        var wheelSize : WheelSize? = null

        var title     : TextView  = itemView.findViewById(R.id.txtTitle)!!
        var imageView : ImageView = itemView.findViewById(R.id.imgView)!!

        override fun onClick(v: View?)
        {
            // Undoes the manual-row offset, e.g. position 3 selects list index 2; the full refresh
            // then clears the old highlight and recolours the manual row from the manager.
            adapter.manager.setSelectedWheelSizeIndex(adapterPosition - 1)
            adapter.notifyDataSetChanged()
        }

    }

    class ManualViewHolder(adapter : WheelSizeRecyclerAdapter, itemView: View) : ViewHolder(adapter, itemView)
    {
        var description : TextView = itemView.findViewById(R.id.txtDescription)!!

        /**
         * Replaces list selection with a dialog, so tapping the manual row never calls
         * setSelectedWheelSizeIndex.
         */
        override fun onClick(v: View?)
        {
            // Prefills the current circumference truncated to a whole number, e.g. 2105.7 becomes
            // "2105"; with no stored wheel size the field starts empty.
            var initialValue : String = ManagerFactory.profileManager.getWheelSize()?.let { it.wheelCircumference.toInt().toString() } ?: ""

            var dialogBuilder = CustomDialog.Builder(adapter.activity)
                    .setTitle(R.string.manual_wheel_size)
                    .setMessage(R.string.manual_description_in)
                    .setEditEnabled(true, false, initialValue)

            // Cancel has no listener, so it closes the dialog without changing anything.
            dialogBuilder.addAction(R.string.cancel)
            dialogBuilder.addAction(R.string.ok, object : CustomDialog.DialogListener
            {
                override fun buttonTapped(dialog: CustomDialog, view: View?)
                {
                    // Ignore input that is not a number
                    var manualSize = dialog.getText().toDoubleOrNull() ?: return

                    // Stores the parsed value, then rebinds all rows so the manual row shows it in
                    // blue and list highlights are recomputed.
                    ManagerFactory.profileManager.setManualWheelSize(manualSize)
                    adapter.notifyDataSetChanged()
                }

            })

            dialogBuilder.show()
        }
    }
}

package com.zalrafen.phone.ride.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrafen.phone.ride.BaseFragment
import com.zalrafen.phone.ride.R
import com.zalrafen.phone.ride.adapters.WheelSizeRecyclerAdapter
import com.zalrafen.phone.ride.managers.ManagerFactory
import com.zalrafen.phone.ride.managers.ProfileManager

/**
 * Fragment for selecting wheel size
 */
class WheelSizeFragment : BaseFragment(), ProfileManager.ProfileUpdateListener {

    companion object {
        @JvmField
        val TAG = "com.zalrafen.phone.WheelSizeFragment"
    }

    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val view = inflater.inflate(R.layout.fragment_wheel_size, container, false)

        // get recycler view and set layout manager and adapter
        recyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The adapter is built from activity!!, so this throws if the fragment has no activity.
        recyclerView.adapter = WheelSizeRecyclerAdapter(activity!!)

        setHeaderEnabled(true, R.string.wheel_size, R.color.phoneBlue)

        return view
    }

    override fun onHeaderClicked() {
        //go to top
        recyclerView.smoothScrollToPosition(0)
    }

    override fun onPause() {
        super.onPause()
        ManagerFactory.profileManager.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the manual-size check, so profile updates still arrive
        // while resumed even when auto-scroll is skipped. onPause removes it again.
        ManagerFactory.profileManager.addListener(this)

        // check if wheel size is set manually
        // if so, don't auto-scroll
        if (ManagerFactory.profileManager.isManualWheelSize()) {
            return
        }

        // post a delayed action to allow the recycler view to update it's children information
        recyclerView.postDelayed({
            // check if the wheel size is currently presented on the device
            // first get the wheel size from the profile manager
            val wheelSize = ManagerFactory.profileManager.getWheelSize()

            // now iterate over the displayed items to check if one of them matches the wheel size, if so,
            // the scroll target is reset to the top
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            var firstIndex = layoutManager.findFirstVisibleItemPosition()
            var endIndex = layoutManager.findLastVisibleItemPosition()

            var selectedIndex = ManagerFactory.profileManager.getSelectedWheelSizeIndex()
            // Aim past the selection by half the visible span, so scrolling down leaves it near
            // the middle. For example, with 10 selected and positions 3 to 9 visible, the target
            // is 10 + 3 + 1 = 14.
            var newIndex = selectedIndex + (endIndex - firstIndex) / 2 + 1
            // If any visible row already shows the current wheel size, the target becomes 0 and
            // the list scrolls to the top instead.
            for (i in firstIndex until endIndex) {
                val holder = recyclerView.findViewHolderForLayoutPosition(i) as WheelSizeRecyclerAdapter.ViewHolder
                if (holder.wheelSize != null && holder.wheelSize != null && holder.wheelSize == wheelSize) {
                    newIndex = 0
                }
            }

            val adapter = recyclerView.adapter
            // Clamp to a valid adapter position. With 12 items a target of 14 becomes 11, and a
            // negative target becomes 0.
            recyclerView.smoothScrollToPosition(Math.min(adapter.itemCount - 1, Math.max(0, newIndex)))
            // TODO: check if we can use adapter#notifyItemRangeChanged to set selection on system after wheel size change
        }, 100)
    }

    override fun profileUpdated() {
        // Rebind every row after any profile change.
        recyclerView.adapter.notifyDataSetChanged()
    }
}

/*
 * Static helpers for Bluetooth pairing: checking whether a device is among the adapter's bonded
 * devices, requesting or removing a bond, reading whether the adapter is on, and telling glasses
 * apart from other devices by type and name.
 */
package com.zalrafen.phone.ride.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.zalrafen.phone.ride.managers.EvsBluetoothManager;

import java.lang.reflect.Method;

public abstract class BluetoothUtils
{
    /**
     * Matches by hardware address rather than object identity, so a separately obtained
     * BluetoothDevice for the same address still counts as bonded.
     */
    public static boolean isDeviceBonded(BluetoothDevice device){
        boolean result = false;
        for (BluetoothDevice bonded : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if(bonded.getAddress().equals(device.getAddress())){
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean PairDevice(BluetoothDevice btDevice)
    {
        Log.d("InitialSetup", "ASKING TO BOND WITH DEVICE " + btDevice.getName());

        // An existing bond counts as success without starting a new pairing request.
        if(btDevice.getBondState()== BluetoothDevice.BOND_BONDED){
            Log.d("InitialSetup", "Device already bonded");
            return true;
        }
        // Before KitKat createBond is not public API, so it is looked up and invoked by
        // reflection; any exception there is printed and the result stays false.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
        {
            boolean success=false;
            try {
                Method method = btDevice.getClass().getMethod("createBond", (Class[]) null);
                success = (Boolean) method.invoke(btDevice, (Object[]) null);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return success;
        }
        else
        {
            return btDevice.createBond();
        }
    }

    /**
     * removeBond is always reached through reflection; a missing method or a failed invocation is
     * printed and returns false.
     */
    static public boolean unPairDevice(BluetoothDevice btDevice)
    {
        boolean success=false;
        try {
            Method m = btDevice.getClass().getMethod("removeBond",(Class[])null);
            success = (Boolean) m.invoke(btDevice,(Object[])null);
        } catch (Exception e) {e.printStackTrace();}
        return success;
    }

    static public boolean isBluetoothOn()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;  //bluetooth not supported

        return adapter.isEnabled();
    }

    public static boolean isGlassesType(EvsBluetoothManager.BluetoothDeviceInfo info)
    {
        //a low energy only device is never glasses; otherwise match the device name prefix.
        if (info.getType() == BluetoothDevice.DEVICE_TYPE_LE)
            return false;
        // Lowercasing first makes the prefix check case-insensitive, and a null name never counts
        // as glasses.
        String name = info.getName();
        return name != null && name.toLowerCase().startsWith("zalrafen_");
    }
}

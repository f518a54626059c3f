/*
 * Stands in for the network manager with fixed answers: internet is reported available and Wi-Fi
 * on but not connected, with no SSID and a cellular level of zero. Every command and listener call
 * is a no-op, so no network-state events are ever delivered. The instance registers itself with
 * ManagerFactory when it is constructed.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.view.View;

import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.INetworkManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;

import java.util.List;

public class MockNetworkManager extends BaseManager<NetworkStateChangedListener> implements INetworkManager, IMockManager {

	public MockNetworkManager(){
		ManagerFactory.addActiveMockManager(this);
	}

	/**
	 * The listener is dropped rather than stored, so it never receives callbacks.
	 */
	@Override
	public void addListener(NetworkStateChangedListener stateChangedListener) {

	}

	@Override
	public void cancelConnectionToWifi() {

	}

	@Override
	public void connectToWifi(String ssid, String pwd, String encType) {

	}

	@Override
	public void forgetNetwork(Context context, String ssid) {

	}

	@Override
	public String getConnectedNetworkSSID() {
		return null;
	}

	@Override
	public boolean hasInternetConnection() {
		return true;
	}

	@Override
	public boolean isWifiConnected() {
		return false;
	}

	@Override
	public boolean isWifiOn() {
		return true;
	}

	@Override
	public boolean isWifiSettingsVisible() {
		return true;
	}

	/**
	 * Appends the text of a freshly constructed NetworkStatus and returns the same builder so
	 * calls can be chained.
	 */
	@Override
	public StringBuilder dumpNetworkState(StringBuilder sb) {
		sb.append(new NetworkManager.NetworkStatus().toString());
		return sb;
	}

	@Override
	public boolean removeListener(NetworkStateChangedListener stateChangedListener) {
		// Reports removal as successful even though nothing was ever added.
		return true;
	}

	@Override
	public void setWifiEnabled(boolean enabled) {

	}

	@Override
	public void onContextChanged() {
	}

	@Override
	public int getCellularStrengthLevel() {
		return 0;
	}

	@Override
	public String getCellularStrengthLevelString() {
		return null;
	}


	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {
		isResumed = false;
	}

	@Override
	public void onResume() {
		isResumed = true;
	}

	@Override
	public View getCustomView(Context context) {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	/**
	 * Returns null rather than an empty list; getTitle and getCustomView also return null.
	 */
	@Override
	public List<MockAction> getActions() {
		return null;
	}

}

/*
 * Profile tab that inflates the profile layout and lists the user's profile sections. While logged
 * in it shows a logout button labelled with the user name and a button that syncs ride screens.
 * When the user is not logged in, it signs out and hands over to LoginActivity, finishing the host
 * activity. The sync sends the ride-screen configuration to the glasses through ZalrafenApi only
 * if the user is logged in and Bluetooth is Connected. It shows a cancellable progress dialog that
 * the result callbacks close on the UI thread. The class also carries two static helpers that turn
 * bytes into an int and into a hex string.
 */
package com.zalrafen.phone.ride;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrafen.phone.ride.activities.LoginActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.headerListView.HeaderListView;
import com.zalrafen.phone.ride.headerListView.UserProfileSectionAdapter;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;

public class ZalrafenFragment extends BaseFragment
{

  public static final String TAG = "ZalrafenFragment";
  /**
   * Lookup table for bytesToHex, indexed by a 4-bit nibble value from 0 to 15.
   */
  public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  public LinearLayout   actionPanel;
  public UserProfileSectionAdapter _userListAdapter;
  public HeaderListView            _headerLv;
  public Button         logoutButton;
  public ImageView      _userProfileImage;
  public ProgressDialog mRidesServerDialog;


  public ZalrafenFragment()
  {
  }

  /**
   * Calls Logout before opening LoginActivity, then finishes the host activity so Back does not
   * return to this screen.
   */
  private void LoginToZalrafen()
  {
    PhoneGAManager.triggerAction(PhoneGACategory.profile, PhoneGALabel.login, PhoneGAAction.button_tapped);
    ZalrafenApi.Logout(getActivity());
    Intent intent = new Intent(getActivity(), LoginActivity.class);
    getActivity().startActivity(intent);
    getActivity().finish();
  }

  public static int byteArrayToInt(byte[] bytes)
  {
    // Reads the first four bytes as a big-endian int and needs at least four bytes. For example,
    // {0x00,0x00,0x01,0x02} gives 258. Masking with 0xFF stops negative bytes from sign-extending
    // into the higher bits.
    return bytes[3] & 0xFF |
           (bytes[2] & 0xFF) << 8 |
           (bytes[1] & 0xFF) << 16 |
           (bytes[0] & 0xFF) << 24;
  }

  /**
   * Converts a byte array to a matching hex string
   */
  public static String bytesToHex(byte[] bytes)
  {
    // Each byte becomes two characters, so the output is twice as long as the input and an empty
    // array gives an empty string.
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      // Masking turns a signed byte into 0 to 255. For example, (byte)0x3C gives v=60, then
      // v>>>4=3 gives '3' and v&0x0F=12 gives 'C'.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * The id and title go into the arguments Bundle, which the framework keeps when it recreates the
   * fragment.
   */
  public static final ZalrafenFragment newInstance(int id, String title)
  {
    ZalrafenFragment f = new ZalrafenFragment();

    Bundle bundle = new Bundle();
    bundle.putInt("id", id);
    bundle.putString("title", title);

    f.setArguments(bundle);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.zalrafen_login, container, false);

    actionPanel = (LinearLayout)view.findViewById(R.id.action_panel);
    logoutButton = (Button)view.findViewById(R.id.zalrafen_logout);
    _userProfileImage = (ImageView)view.findViewById(R.id.user_profile_image);
    _headerLv = (HeaderListView)view.findViewById(R.id.user_profile_lv);
    // The adapter is created once per view and set again in refreshProfileDataUI on every resume
    // while logged in.
    _userListAdapter = new UserProfileSectionAdapter(getActivity());
    _headerLv.setAdapter(_userListAdapter);


    logoutButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        PhoneGAManager.triggerAction(PhoneGACategory.profile, PhoneGALabel.logout, PhoneGAAction.button_tapped);
        LoginToZalrafen();
        getBtService().disconnectDevice();
      }
    });

    Button syncButton = (Button)view.findViewById(R.id.syncScreensFile);
    syncButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        updateGlassesWithAWebUserData();
      }
    });


    setHeaderEnabled(true, R.string.menu_profile, R.color.tabProfileBackground);


    return view;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    refreshProfileDataUI();
  }

  @Override
  public void onStart()
  {
    super.onStart();

  }


  @Override
  public void onViewCreated(View view,
                            Bundle savedInstanceState)
  {
    // A logged-out user is sent to the login screen as soon as the view exists, before onResume
    // refreshes the profile.
    if (!ZalrafenApi.isLoggedIn(getActivity()))
    {
      LoginToZalrafen();
    }
  }


  private void refreshProfileDataUI()
  {
    // The view fields are assigned only in onCreateView, so without a view there is nothing to
    // update.
    if (getView() == null)
    {
      return;
    }
    if (ZalrafenApi.isLoggedIn(getActivity()))
    {
      actionPanel.setVisibility(View.VISIBLE);
      _headerLv.setAdapter(_userListAdapter);
      logoutButton.setText("logout " + ZalrafenApi.LoggedInUserName);
    }
    else
    {
      actionPanel.setVisibility(View.GONE);
    }

    // Profile data reloads on every resume, whether or not the user is logged in.
    _userListAdapter.reloadData();
    _headerLv.invalidate();
  }


  private void updateGlassesWithAWebUserData()
  {
    if (!ZalrafenApi.isLoggedIn(getActivity()))
    {
      PhoneToast.from(getActivity())
                .setMessage(R.string.please_login_first)
                .show();
      return;
    }

    // Sync runs only with a live Bluetooth connection. A null service or any other status shows
    // the not-connected toast.
    if (getBtService() != null &&
        getBtService()
              .getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected)
    {
      mRidesServerDialog = new ProgressDialog(getActivity());
      mRidesServerDialog.setTitle("Ride screens configuration");
      mRidesServerDialog.setMessage("Sync in progress");
      // The user can cancel the dialog. The callbacks then see it is no longer showing and stay
      // silent.
      mRidesServerDialog.setCancelable(true);
      mRidesServerDialog.show();
      // Captured in a final local so each callback dismisses the dialog from its own request, even
      // if a later tap replaces mRidesServerDialog.
      final ProgressDialog dialog = mRidesServerDialog;
      ZalrafenApi.updateGlassesWithAWebUserData(getActivity(), new ZalrafenApi.RequestCompleted<String>()
      {
        @Override
        public void RequestFailed(final String error)
        {

          // getActivity returns null once the fragment is detached, in which case the result is
          // dropped.
          final Activity activity = getActivity();
          if (activity == null)
          {
            return; // activity is not alive
          }

          // The callback may arrive off the main thread, so the toast and the dismiss are posted
          // to the UI thread.
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // A dialog that is no longer showing means the user cancelled or the result was
              // already handled, so no toast appears.
              if (!dialog.isShowing())
              {
                return;
              }
              PhoneToast.from(activity)
                        .setMessage("Failed sending ride screens configuration to glasses\n" +
                                    error)
                        .setType(PhoneToast.ERROR)
                        .show();
              dialog.dismiss();
            }
          });
        }


        @Override
        public void RequestCompleted(final String response)
        {

          final Activity activity = getActivity();
          if (activity == null)
          {
            return; // activity is not alive
          }

          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              if (!dialog.isShowing())
              {
                return;
              }
              PhoneToast.from(activity)
                        .setMessage("Ride screens were synced to glasses")
                        .show();
              dialog.dismiss();
            }
          });
        }
      });
    }
    else
    {
      PhoneToast.from(getActivity())
                .setMessage(R.string.not_connected_to_glasses)
                .show();
    }
  }
}

package com.zalrafen.phone.ride.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.HotspotManager;
import com.zalrafen.phone.ride.managers.MediaManager;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomDialogActionButton;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.standin.glasses.GlassesHotspot;
import com.zalrafen.standin.glasses.GlassesStandIn;
import com.zalrafen.standin.glasses.GlassesState;
import com.zalrafen.standin.glasses.ShadowHotspotNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The media jobs of a signed-in user with paired glasses (the stand-in, whose hotspot serves its
 * media over this machine's loopback), from home's media button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowHotspotNetwork.class)
public class MediaTest {
    Application app;
    GlassesStandIn glasses;
    /**
     * Kept so a test can rotate home through configurationChange and tearDown can destroy it.
     */
    ActivityController<HomeScreenActivity> homeController;
    HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.installContentProviders(app);
        // a new app process: this test's own storage and media managers, not an earlier test's
        FileUtils.externalStorageDir = null;
        FileUtils.initFolders(app);
        // FileProvider keeps its roots in a static cache. Clearing it makes share URIs use this
        // test's folders rather than an earlier test's.
        java.lang.reflect.Field fileRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileRoots.get(null)).clear();
        ((MediaManager) ManagerFactory.mediaManager).onDestroy();
        ManagerFactory.mediaManager = new MediaManager();
        ManagerFactory.hotspotManager = new HotspotManager();
        ManagerFactory.networkManager = new NetworkManager();
        glasses = GlassesTestSupport.switchOnGlasses(app);
        ZalrafenApi.saveTokens(app, "access-token", "refresh-token");
        EvsPhonePreferencesManager preferences = EvsPhonePreferencesManager.getInstance();
        GlassesTestSupport.savePairedGlasses(glasses);
        preferences.putBoolean(EvsPhonePreferencesManager.Keys.FIRST_TIME_SETUP, false);
        // Storage permissions are granted before home starts, so reading and writing media asks
        // for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // with its intent, which the activity keeps when the phone turns, as on a phone
        homeController = Robolectric.buildActivity(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class)).setup();
        home = homeController.get();
        // The link starts after home is up, so home is there to handle the glasses' first
        // messages.
        GlassesTestSupport.startLink(glasses);
        GlassesTestSupport.settleUntil(() -> home.findViewById(R.id.btnMedia) != null, 3000);
        // home asks for the media list a while after the glasses' storage state
        GlassesTestSupport.settleUntil(() -> glasses.received.stream().anyMatch(r -> r.type == EventType.MEDIA_FILELIST), 8000);
        // A further 300 ms lets the reply to the file list be handled before a test starts.
        GlassesTestSupport.settleUntil(() -> false, 300);
    }

    @After
    public void tearDown() {
        homeController.pause().stop().destroy();
        GlassesTestSupport.stopApp(glasses);
    }

    MediaFragment openMedia() {
        home.findViewById(R.id.btnMedia).performClick();
        // If the fragment never appears within 3 s, the lookup below returns null and the caller
        // fails on it.
        GlassesTestSupport.settleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MediaFragment.TAG) != null, 3000);
        return (MediaFragment) home.getSupportFragmentManager().findFragmentByTag(MediaFragment.TAG);
    }

    /**
     * text is a string resource id. The first action button in the visible dialog whose label
     * matches is clicked, and a missing label fails the test with its text.
     */
    static void tap(int text) {
        ViewGroup actions = CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_actions);
        String label = actions.getContext().getString(text);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((CustomDialogActionButton) actions.getChildAt(i)).buttonView.getText().toString().equals(label)) {
                actions.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    static File onPhone(String name) {
        // The name is appended straight to the folder string, so callers pass names without a
        // leading slash, such as "IMG_0001.jpg".
        return new File(FileUtils.getMediaStorageDir() + name);
    }

    boolean importFinished(MediaFragment media, int items) {
        // An import counts as finished only when the manager is IDLE, the hotspot is off, the list
        // holds the expected number of items, and the glasses are connected again.
        return ManagerFactory.mediaManager.getMediaState() == MediaManager.MediaDownloadState.IDLE && !glasses.hotspot.isOn()
                && media.adapter.mediaDataList.size() == items && ManagerFactory.glassesManager.isGlassesConnected();
    }

    @Test
    public void importsAndThenImportsAndDeletesNewMedia() throws Exception {
        MediaFragment media = openMedia();
        // The action sheet that offers the import appears once the glasses have reported media the
        // phone does not have.
        assertTrue("new media found", GlassesTestSupport.settleUntil(() -> media.actionSheetDialog != null && media.actionSheetDialog.isShowing(), 5000));
        tap(R.string.import_media);
        // Both glasses files are listed once the import is done, within 30 s.
        assertTrue(GlassesTestSupport.settleUntil(() -> importFinished(media, 2), 30000));
        for (String path : new String[]{"/media/IMG_0001.jpg", "/media/VID_0002.mp4"}) {
            // substring(7) drops "/media/", so "/media/IMG_0001.jpg" becomes "IMG_0001.jpg" on the
            // phone. Its bytes must equal those the hotspot served.
            assertTrue(java.util.Arrays.equals(GlassesHotspot.file(path), Files.readAllBytes(onPhone(path.substring(7)).toPath())));
        }
        // A plain import leaves both files on the glasses and marks each one as downloaded.
        assertEquals("the glasses keep their media, acknowledged", 2, glasses.state.media.stream().filter(m -> m.downloaded).count());
        // The log shows the video was fetched with "small", and that the hotspot was closed with a
        // PUT at the end.
        assertTrue(glasses.state.log.contains("hotspot GET /media/VID_0002.mp4 small"));
        assertTrue(glasses.state.log.contains("hotspot PUT / CLOSE"));

        // a new photo on the glasses; the list asks only for media newer than the imported ones
        long videoTime = glasses.state.media.get(1).createdMillis;
        // The new photo is created 1000 ms after the video and has not been downloaded.
        glasses.state.media.add(new GlassesState.Media("/media/IMG_0004.jpg", GlassesHotspot.file("/media/IMG_0004.jpg").length, videoTime + 1000, false));
        // Cleared so the await below sees only the request sent by this refresh.
        glasses.received.clear();
        media.onRefresh();
        assertTrue(GlassesTestSupport.settleUntil(() -> media.actionSheetDialog != null && media.actionSheetDialog.isShowing(), 5000));
        assertTrue(glasses.await(EventType.MEDIA_FILELIST, 0).json.contains("\"lastTimestamp\":" + videoTime));
        // Only the new photo needs downloading, since the other two are already on the phone.
        assertEquals(1, ManagerFactory.mediaManager.getMediaRequiredToDownloadCount());
        tap(R.string.import_and_delete);
        // The list now has three items: the two earlier files and the new photo.
        assertTrue(GlassesTestSupport.settleUntil(() -> importFinished(media, 3), 30000));
        assertTrue(onPhone("IMG_0004.jpg").exists());
        assertFalse("deleted from the glasses", glasses.state.media.stream().anyMatch(m -> m.path.equals("/media/IMG_0004.jpg")));
    }

    @Test
    public void aFileThatKeepsFailingIsRetriedThenSkipped() throws Exception {
        MediaFragment media = openMedia();
        assertTrue(GlassesTestSupport.settleUntil(() -> media.actionSheetDialog != null && media.actionSheetDialog.isShowing(), 5000));
        // the photo goes from the glasses after they listed it: its downloads fail
        glasses.state.media.remove(0);
        tap(R.string.import_media);
        // Only the video makes it into the list, so the import finishes with 1 item.
        assertTrue(GlassesTestSupport.settleUntil(() -> importFinished(media, 1), 30000));
        // The photo is requested exactly 11 times before the import goes on without it.
        assertEquals(11, glasses.state.log.stream().filter(l -> l.equals("hotspot GET /media/IMG_0001.jpg")).count());
        assertTrue(onPhone("VID_0002.mp4").exists());
    }

    @Test
    public void aFailedWifiJoinShowsTheNetworkAndGoesOnInTheSettings() throws Exception {
        MediaFragment media = openMedia();
        assertTrue(GlassesTestSupport.settleUntil(() -> media.actionSheetDialog != null && media.actionSheetDialog.isShowing(), 5000));
        // the phone cannot save the glasses' network: every join attempt times out
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // Robolectric's WiFi shadow makes adding a network fail, so each attempt to join the
        // glasses' network times out.
        shadowOf(wifi).setAddNetworkFailure();
        tap(R.string.import_media);
        // The hotspot details from the glasses have to arrive before the join attempts start.
        assertTrue(GlassesTestSupport.settleUntil(() -> ManagerFactory.hotspotManager.getHotspotData() != null, 5000));
        String password = glasses.state.serial;
        // Four rounds of 61 s of looper time, each followed by 300 ms of real time for work off
        // the main thread. That is 244 s in all, enough for every join attempt to time out.
        for (int i = 0; i < 4; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
            Thread.sleep(300);
        }
        assertTrue(GlassesTestSupport.settleUntil(() -> CustomDialog.visibleDialog != null
                && CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_message).isShown(), 5000));
        String message = ((android.widget.TextView) CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_message)).getText().toString();
        // The message names the glasses' network and its password on separate lines, so the user
        // can join by hand.
        assertTrue(message, message.contains("Network name: " + glasses.state.name + "\nPassword: " + password));
        tap(R.string.open_wifi_settings);
        // Opening the WiFi settings also puts the password on the clipboard.
        assertEquals(password, ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // there the user joins the glasses' network with that password; the import goes on
        android.net.wifi.WifiConfiguration network = new android.net.wifi.WifiConfiguration();
        // WifiConfiguration expects text SSIDs and keys in double quotes.
        network.SSID = "\"" + glasses.state.name + "\"";
        network.preSharedKey = "\"" + password + "\"";
        network.networkId = 42;
        // updateNetwork returns the network's id, and enableNetwork joins that network as the user
        // would in the settings.
        wifi.enableNetwork(wifi.updateNetwork(network), true);
        // Joined by hand, the import carries on: both files arrive and the hotspot goes off,
        // within 20 s.
        assertTrue(GlassesTestSupport.settleUntil(() -> onPhone("VID_0002.mp4").exists() && onPhone("IMG_0001.jpg").exists()
                && !glasses.hotspot.isOn(), 20000));
    }

    @Test
    public void galleryOpensSharesAndDeletes() throws Exception {
        // With no media on the glasses, only files already on the phone are listed.
        glasses.state.media.clear();
        Files.write(onPhone("IMG_0001.jpg").toPath(), GlassesHotspot.file("/IMG_0001.jpg"));
        Files.write(onPhone("VID_0002.mp4").toPath(), GlassesHotspot.file("/VID_0002.mp4"));
        MediaFragment media = openMedia();
        // The second holder must be laid out too, so clicks on either row have a view to land on.
        assertTrue(GlassesTestSupport.settleUntil(() -> media.adapter.mediaDataList != null && media.adapter.mediaDataList.size() == 2
                && media.recyclerView.findViewHolderForAdapterPosition(1) != null, 5000));

        // both selected and shared: a picture and a video go as videos
        media.selectItemsButton.performClick();
        media.selectAllCheckBox.setChecked(true);
        media.shareButton.performClick();
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("video/*", shared.getType());
        List<Uri> uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URIs come from the app's FileProvider, whose authority is the package name plus
        // ".provider".
        assertEquals(app.getPackageName() + ".provider", uris.get(0).getAuthority());
        // A second click leaves selection mode before the single-item checks.
        media.selectItemsButton.performClick();

        // the picture full screen: shared as a picture, then deleted
        List<String> names = media.adapter.mediaDataList.stream().map(MediaData::getFilename).collect(Collectors.toList());
        media.recyclerView.findViewHolderForAdapterPosition(names.indexOf("IMG_0001.jpg")).itemView.performClick();
        GlassesTestSupport.settleUntil(() -> false, 1000);
        assertTrue(media.singleImageMediaDisplayed);
        ViewGroup viewer = (ViewGroup) media.mediaGalleryView.getView();
        viewer.findViewById(R.id.btnShare).performClick();
        shared = shadowOf(app).getNextStartedActivity();
        assertEquals("image/*", shared.getType());
        assertTrue(shared.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath().endsWith("IMG_0001.jpg"));
        viewer.findViewById(R.id.btnDelete).performClick();
        // Deleting needs the dialog's confirmation.
        tap(R.string.delete);
        // Both the file and the manager's list must drop the photo. The video stays.
        assertTrue(GlassesTestSupport.settleUntil(() -> !onPhone("IMG_0001.jpg").exists()
                && ManagerFactory.mediaManager.getMediaList().size() == 1, 3000));
        assertTrue(onPhone("VID_0002.mp4").exists());
    }

    @Test
    public void theViewerKeepsItsPhotoWhenThePhoneTurns() throws Exception {
        glasses.state.media.clear();
        // 21 photos, each modified one minute after the one before: photo i is set to
        // 1_500_000_000_000 plus i times 60_000 ms, so no two have the same time.
        for (int i = 1; i <= 21; i++) {
            String name = String.format("IMG_%04d.jpg", i);
            Files.write(onPhone(name).toPath(), GlassesHotspot.file("/" + name));
            onPhone(name).setLastModified(1_500_000_000_000L + i * 60_000L);
        }
        MediaFragment media = openMedia();
        assertTrue(GlassesTestSupport.settleUntil(() -> media.adapter.mediaDataList != null && media.adapter.mediaDataList.size() == 21, 5000));
        // Position 17 is off screen at first, so the list scrolls there before its holder exists.
        media.recyclerView.scrollToPosition(17);
        assertTrue(GlassesTestSupport.settleUntil(() -> media.recyclerView.findViewHolderForAdapterPosition(17) != null, 3000));
        MediaData photo = media.adapter.mediaDataList.get(17);
        // The viewer's title is the photo's creation date in the default date-time format.
        String title = java.text.DateFormat.getDateTimeInstance().format(photo.getCreationDate());
        media.recyclerView.findViewHolderForAdapterPosition(17).itemView.performClick();
        android.widget.TextView shown = media.mediaGalleryView.getView().findViewById(R.id.txtTitle);
        assertTrue(GlassesTestSupport.settleUntil(() -> shown.getText().toString().equals(title), 3000));

        // the phone turns: the screen is made anew, in landscape, and shown
        RuntimeEnvironment.setQualifiers("+land");
        home = homeController.configurationChange().visible().get();
        // After the recreation the fragment is looked up again by its tag, since the references
        // held before belong to the old screen.
        ViewGroup viewer = (ViewGroup) ((MediaFragment) home.getSupportFragmentManager().findFragmentByTag(MediaFragment.TAG)).mediaGalleryView.getView();
        android.widget.TextView turned = viewer.findViewById(R.id.txtTitle);
        assertTrue(GlassesTestSupport.settleUntil(() -> turned.getText().toString().equals(title), 3000));
        assertEquals("a photo can be edited", View.VISIBLE, viewer.findViewById(R.id.btnEdit).getVisibility());
        viewer.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Editing sends the photo's own file as the data of an ACTION_EDIT intent.
        assertTrue(edit.getData().getPath().endsWith(photo.getFilename()));
    }

    @Test
    public void downloadsAutomaticallyWhenTheRideEnds() throws Exception {
        // With automatic download on, the end of a ride starts an import without any dialog.
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.DOWNLOAD_MEDIA_AUTOMATICALLY, true);
        RideState ride = new RideState();
        ride.isRunning = true;
        // A running ride is reported, and during the following second no hotspot request may reach
        // the glasses. await with 0 returns null when none came.
        glasses.send(OutMsgType.rideState, EvsOutMsg.createOutEventResult("OK", "", ride), null);
        GlassesTestSupport.settleUntil(() -> false, 1000);
        assertEquals("nothing during the ride", null, glasses.await(EventType.HOTSPOT_CTR, 0));
        ride.isRunning = false;
        // Reporting that the ride has stopped starts the download. Both files have to arrive and
        // the manager has to return to IDLE.
        glasses.send(OutMsgType.rideState, EvsOutMsg.createOutEventResult("OK", "", ride), null);
        assertTrue(GlassesTestSupport.settleUntil(() -> onPhone("VID_0002.mp4").exists() && !glasses.hotspot.isOn()
                && ManagerFactory.mediaManager.getMediaState() == MediaManager.MediaDownloadState.IDLE, 30000));
        assertTrue(onPhone("IMG_0001.jpg").exists());
    }

    @Test
    public void managesTheGlassesStorage() throws Exception {
        // The first item, the picture, is marked downloaded, so the storage screen counts it as
        // downloaded and not as new.
        glasses.state.media.get(0).downloaded = true;
        // as the dashboard's storage "Manage" link starts it
        SingleFragmentActivity screen = Robolectric.buildActivity(SingleFragmentActivity.class, new Intent(app, SingleFragmentActivity.class)
                .putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, ManageStorageFragment.TAG)).setup().get();
        // Looked up by the tag the intent passed, the same one SingleFragmentActivity showed it
        // under.
        ManageStorageFragment storage = (ManageStorageFragment) screen.getSupportFragmentManager().findFragmentByTag(ManageStorageFragment.TAG);

        // counts from the glasses: an HD video, a downloaded picture, a new video
        assertTrue(GlassesTestSupport.settleUntil(() -> storage.newState != null, 5000));
        assertEquals("1 video", storage.hdStorageView.getDescriptionLine2View().getText().toString());
        assertEquals("1 picture", storage.downloadedStorageView.getDescriptionLine1View().getText().toString());
        assertEquals("No pictures", storage.newStorageView.getDescriptionLine1View().getText().toString());
        assertEquals("1 video", storage.newStorageView.getDescriptionLine2View().getText().toString());

        // "download" opens the media screen, once
        storage.newStorageView.getLinkButton().performClick();
        Intent media = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaFragment.TAG, media.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG));
        // A second lookup finds nothing, so the link started exactly one activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // the new media deleted after the warning; the counts follow
        storage.newStorageView.getActionButton().performClick();
        // The delete action first shows a warning. Only the force-delete button goes ahead.
        assertTrue(storage.newStorageView.isDialogVisible());
        storage.newStorageView.forceDeleteButton.performClick();
        // The new-media count is redrawn from the glasses' answer and drops to "No videos" within
        // 8 s.
        assertTrue(GlassesTestSupport.settleUntil(() -> storage.newStorageView.getDescriptionLine2View().getText().toString().equals("No videos"), 8000));
        // Only the new video was deleted: the picture and the HD video remain on the glasses.
        assertEquals(2, glasses.state.media.size());
        assertEquals("1 picture", storage.downloadedStorageView.getDescriptionLine1View().getText().toString());
    }

}

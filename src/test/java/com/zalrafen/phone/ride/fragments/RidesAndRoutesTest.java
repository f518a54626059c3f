package com.zalrafen.phone.ride.fragments;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalrafen.phone.ride.AppStart;
import com.zalrafen.phone.ride.adapters.RidesRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.RoutesRecyclerAdapter;
import com.zalrafen.phone.ride.PhoneApplication;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.RideFeedbackActivity;
import com.zalrafen.phone.ride.RidePostActivity;
import com.zalrafen.phone.ride.activities.RouteMapActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.GlassesTestSupport;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.RepositoriesTest;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.ZalrafenApiAccountTest;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.NetworkManager;
import com.zalrafen.phone.ride.receivers.NetworkChangeReceiver;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomDialogActionButton;
import com.zalrafen.standin.glasses.GlassesStandIn;
import com.zalrafen.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Ride history, posting a ride, routes and the route/ride map as a signed-in user reaches them
 * from home, against the backend replacement and the glasses stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZalrafenApiAccountTest.App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class RidesAndRoutesTest {
    /**
     * The account signIn registers; server.addRide files rides under the same address, so they
     * land in this user's lists.
     */
    static final String EMAIL = "ann@example.org";
    Application app;
    BackendServer server;
    GlassesStandIn glasses;
    /** The glasses' first recorded ride: 21.4 km in 3132 s. */
    String firstRide;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // this test's database, downloader and foreground count (the singletons outlive a test here)
        RepositoriesTest.restart();
        PhoneApplication.activitiesInForeground = 0;
        // Destroyed and then re-initialised so the shared downloader works against this test's
        // application and freshly restarted repositories.
        AutomaticDataDownloader.instance.destroy();
        AutomaticDataDownloader.instance.init(app);
        glasses = GlassesTestSupport.switchOnGlasses(app);
        // The server instance the configured test application owns; tearDown stops it after each
        // test.
        server = ZalrafenApiAccountTest.App.server;
        AppStart.installContentProviders(app);
        AppStart.installMapsStandIn();
        // Blocks until registration succeeds; a failure or a 30 s silence fails the test inside
        // await.
        await(callback -> ZalrafenApi.registerWithEmail(app, EMAIL, "secret", "Ann", "Lee", callback));
        // the app's internet check probes a public host, which this machine has no route to: once
        // its first check is done, internet is on
        ManagerFactory.networkManager.init(app);
        // Starts the first internet check, which must be under way before the override below is
        // queued behind it.
        ManagerFactory.networkManager.hasInternetConnection();
        NetworkChangeReceiver network = ((NetworkManager) ManagerFactory.networkManager).networkReceiver;
        CountDownLatch checked = new CountDownLatch(1);
        Handler checker = network.mHandler;
        // Posting twice puts the flag write behind whatever sits on the receiver's handler when
        // the outer runnable runs, so a result the check queued there cannot land after it and
        // undo it.
        checker.post(() -> checker.post(() -> {
            network.connectedInternet = true;
            checked.countDown();
        }));
        // Fails the test if the handler never reaches the inner runnable within 30 s.
        assertTrue(checked.await(30, SECONDS));
        firstRide = glasses.state.rides.keySet().iterator().next();
    }

    @After
    public void tearDown() {
        // The app side is stopped before the server, while the server is still there to answer any
        // last calls.
        GlassesTestSupport.stopApp(glasses);
        server.stop();
    }

    /**
     * Lets an API call that takes a raw RequestCompleted be passed as a lambda to await.
     */
    @SuppressWarnings("rawtypes")
    interface Call {
        void start(ZalrafenApi.RequestCompleted callback);
    }

    /** Runs an API call and waits for its success. */
    @SuppressWarnings("unchecked")
    static void await(Call call) throws InterruptedException {
        // Receives exactly one entry: "ok" on success or the error text on failure, which then
        // shows in the assertion message. If nothing arrives in 30 s, poll returns null and the
        // assertion fails.
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        call.start(new ZalrafenApi.RequestCompleted<Object>() {
            @Override
            public void RequestCompleted(Object result) {
                outcome.add("ok");
            }

            @Override
            public void RequestFailed(String error) {
                outcome.add(error);
            }
        });
        assertEquals("ok", outcome.poll(30, SECONDS));
    }

    void pairGlasses() {
        GlassesTestSupport.savePairedGlasses(glasses);
        GlassesTestSupport.startLink(glasses);
    }

    /** The screen a home button opens: the tag's fragment in a SingleFragmentActivity. */
    @SuppressWarnings("unchecked")
    <T> T open(String tag) {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and laid out. The unchecked cast means the caller's variable picks T, and a wrong tag
        // yields null.
        Intent intent = new Intent(app, SingleFragmentActivity.class).putExtra(SingleFragmentActivity.EXTRA_FRAGMENT_TAG, tag);
        return (T) Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns false on timeout instead of failing, so callers wrap it in assertTrue wherever the
     * condition must hold.
     */
    static boolean settle(java.util.function.BooleanSupplier condition) {
        return GlassesTestSupport.settleUntil(condition, 20000);
    }

    static View row(RecyclerView list, int position, int id) {
        // RecyclerView binds rows lazily, so the holder at a position can be null until layout has
        // run; waiting here avoids a null dereference on the next line.
        assertTrue(settle(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The row of the ride, once it shows the ride in that status. */
    static RidesRecyclerAdapter.ViewHolder rowOf(RecyclerView list, IRideEntity ride, IRideEntity.Status status) {
        // The one-element array lets the lambda hand out the matching holder. Only attached
        // children are scanned, so the ride must be on screen. Both id and status must match
        // because the same ride's row is rebound as its status changes; on timeout the assertion
        // fails.
        RidesRecyclerAdapter.ViewHolder[] row = new RidesRecyclerAdapter.ViewHolder[1];
        assertTrue(settle(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                row[0] = (RidesRecyclerAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
                if (ride.getId().equals(row[0].evsRide.getId()) && row[0].status == status) return true;
            }
            return false;
        }));
        return row[0];
    }

    static boolean shown(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns false rather than throwing while the row is not yet bound, so it can be polled
        // inside settle.
        return holder != null && holder.itemView.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the action of the dialog on screen, once it shows; returns whether it was enabled. */
    static boolean tap(String action) {
        // Waits for a visible CustomDialog that has a button with exactly this label.
        assertTrue("no action " + action, settle(() -> action(action) != null));
        View button = action(action);
        // Read before the click, because the click may dismiss the dialog. The route map test
        // relies on this value to show that sending is offered but disabled.
        boolean enabled = button.isEnabled();
        button.performClick();
        settle(() -> true);
        return enabled;
    }

    static View action(String action) {
        // Null while no dialog is visible, which keeps tap polling. Otherwise the first child of
        // the actions container whose label matches is returned; each child is cast to
        // CustomDialogActionButton.
        if (CustomDialog.visibleDialog == null) {
            return null;
        }
        ViewGroup actions = CustomDialog.visibleDialog.findViewById(R.id.custom_dialog_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View button = actions.getChildAt(i);
            if (action.equals(((CustomDialogActionButton) button).buttonView.getText().toString())) {
                return button;
            }
        }
        return null;
    }

    /**
     * One ride sits on the server and another waits on the glasses. The test creates a route from
     * the server ride, discards the glasses ride, and deletes the server ride until the list is
     * empty.
     */
    @Test
    public void ridesFromServerAndGlasses_createRoute_deleteAndDiscard() throws Exception {
        // a ride posted earlier (from another phone) and one still on the glasses
        server.addRide(EMAIL, "Morning loop", glasses.state.rideZip(firstRide));
        // The zip is taken first, so the server holds the first ride; removing it leaves the
        // glasses with only rides the phone has not synced, which makes the unsynced bar appear.
        glasses.state.rides.remove(firstRide);
        pairGlasses();
        RidesFragment rides = open(RidesFragment.TAG);

        // Exactly one row (the server ride) plus the visible unsynced bar shows both sources have
        // been read.
        assertTrue(settle(() -> rides.ridesAdapter.getItemCount() == 1 && rides.unsyncedRidesLayout.getVisibility() == View.VISIBLE));
        assertEquals("Morning loop", text(row(rides.recyclerView, 0, R.id.txtName)));
        IRideEntity serverRide = rides.ridesAdapter.getItemAtPosition(0);
        // The ride's 21.4 km appear as 21400 m, formatted in the account's distance units the way
        // the row formats them.
        assertEquals(UIUtils.formatDistance(21400, ZalrafenApi.getDistanceUnits(app), false),
                ((com.zalrafen.phone.ride.widgets.SubtitledText) row(rides.recyclerView, 0, R.id.txtDistance)).textView.getText().toString());

        // create a route from it: the server makes one
        row(rides.recyclerView, 0, R.id.btnActionUploadDownload).performClick();
        // The first tap picks the option from the row's action sheet; the second confirms in the
        // dialog that follows.
        tap("Create route");
        tap("Create");
        // Pulls the user's routes into the local repository, so the count below reflects what the
        // server created.
        await(callback -> ZalrafenApi.getUserRoutesInfoAsync(app, callback));
        assertEquals(1, CouchManager.instance.getRoutesRepository().getAllActiveRoutesCount());

        // the rides waiting on the glasses; the one there is discarded
        rides.unsyncedRidesLayout.performClick();
        assertTrue(settle(() -> rides.filtered && shown(rides.recyclerView, 0, R.id.btnUpload)));
        row(rides.recyclerView, 0, R.id.btnActionUploadDownload).performClick();
        tap("Discard ride");
        tap("Discard");
        assertTrue(settle(() -> glasses.state.rides.isEmpty()));
        // Refreshing leaves the filtered view; the pending-post count reaching 0 shows the discard
        // reached the local store too.
        rides.onRefresh();
        assertTrue(settle(() -> !rides.filtered && CouchManager.instance.getRidesRepository().getPendingPostRidesCount() == 0));

        // delete the server's ride (once its row is bound again): the list is empty
        rowOf(rides.recyclerView, serverRide, IRideEntity.Status.READY).actionButton.performClick();
        tap("Delete ride");
        tap("Delete");
        // Both the empty-state label and a zero count are required, so a stale row still in the
        // adapter cannot pass.
        assertTrue(settle(() -> rides.emptyStateLabel.getVisibility() == View.VISIBLE && rides.ridesAdapter.getItemCount() == 0));
    }

    /**
     * Two rides wait on the glasses. The first is posted through the feedback screen with a
     * rating, remarks and an issue, and then comes back from the server. The second is posted
     * without feedback and deleted while it waits to upload, so it is never uploaded.
     */
    @Test
    public void pendingRidePostedWithFeedbackComesBackFromTheServer() throws Exception {
        pairGlasses();
        RidesFragment rides = open(RidesFragment.TAG);
        // The unsynced bar is clicked only after it has opened.
        assertTrue(settle(() -> rides.barIsOpened));
        rides.unsyncedRidesLayout.performClick();
        // Expects exactly the two rides on the glasses, which the position arithmetic below
        // depends on.
        assertTrue(settle(() -> rides.filtered && rides.ridesAdapter.getItemCount() == 2));
        IRideEntity ride = CouchManager.instance.getRidesRepository().getRideEntityByFilename(firstRide);
        String name = ride.getRideName();
        assertNotNull(name);

        // sync: the ride file comes from the glasses, then the feedback screen
        RecyclerView list = rides.recyclerView;
        // The adapter's order is not fixed, so the ride's index is looked up; with two items the
        // other ride sits at 1 - position, e.g. position 1 gives index 0.
        int position = ride.getId().equals(rides.ridesAdapter.getItemAtPosition(0).getId()) ? 0 : 1;
        IRideEntity other = rides.ridesAdapter.getItemAtPosition(1 - position);
        row(list, position, R.id.btnUpload).performClick();
        // Robolectric records started activities without launching them, so each started screen is
        // built by hand from its intent.
        Intent post = shadowOf(rides.getActivity()).getNextStartedActivity();
        assertEquals(RidePostActivity.class.getName(), post.getComponent().getClassName());
        ActivityController<RidePostActivity> postController = Robolectric.buildActivity(RidePostActivity.class, post).setup();
        Activity postActivity = postController.get();
        // The post screen starts the feedback screen only after the ride file arrives, so the test
        // waits for that intent.
        assertTrue(settle(() -> shadowOf(postActivity).peekNextStartedActivity() != null));
        RideFeedbackActivity feedback = Robolectric.buildActivity(RideFeedbackActivity.class,
                shadowOf(postActivity).getNextStartedActivity()).setup().get();
        // finished, the system ends it (its receiver would take the next ride from the glasses)
        postController.pause().stop().destroy();
        assertEquals(name, text(feedback.mTxtRideName));

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.txtRideRemarks)).setText("Windy");
        feedback.mBtnRideIssues.performClick();
        // Picks the third issue in the list; the check after posting expects it stored under the
        // Connectivity feature.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // posting is enabled once the glasses service is bound
        assertTrue(settle(() -> feedback.mService != null));
        shadowOf(feedback).clickMenuItem(R.id.menu_ridefbk_post);
        // Returns the post entity the feedback screen created for this ride, holding the rating
        // and issues just entered.
        IPostRideEntity posted = CouchManager.instance.getPostRidesRepository().getOrCreateByRideEntity(ride);
        assertEquals(4, posted.getRating());
        assertTrue(posted.getFeatures().containsKey("Connectivity"));

        // the other ride, posted without the feedback screen, is deleted while it waits to upload
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.DONT_SHOW_FEEDBACK, true);
        rowOf(list, other, IRideEntity.Status.PENDING_POST).uploadButton.performClick();
        Robolectric.buildActivity(RidePostActivity.class, shadowOf(rides.getActivity()).getNextStartedActivity()).setup();
        // Deleted after its status has moved from PENDING_POST to PENDING_UPLOAD, i.e. while it
        // waits for the sync service.
        rowOf(list, other, IRideEntity.Status.PENDING_UPLOAD).actionButton.performClick();
        tap("Delete ride");
        tap("Delete");

        // the sync service the app started uploads it (create, file, feedback), then the list
        // brings it back ready with its summary, and the stats are fetched
        Intent sync = shadowOf(app).getNextStartedService();
        while (!ServerSyncService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        // Only create() is run, so the upload work shown here is set off from the service's
        // onCreate.
        ServerSyncService service = Robolectric.buildService(ServerSyncService.class, sync).create().get();
        try {
            // READY on the ride and submitted on its post entity together mean the create, file
            // and feedback steps have all completed.
            assertTrue(settle(() -> CouchManager.instance.getRidesRepository().getEntityById(ride.getId()).getStatus() == IRideEntity.Status.READY
                    && CouchManager.instance.getPostRidesRepository().getEntityById(posted.getId()).isSubmitted()));
            IRideEntity back = CouchManager.instance.getRidesRepository().getEntityById(ride.getId());
            assertEquals(name, back.getRideName());
            // Distance is compared with a 0.5 m tolerance because it is not an integer.
            assertEquals(21400, back.getDistanceMeters(), 0.5);
            assertEquals(3132, back.getMovingTimeSecs());
            // The stats are stored as JSON text, so a substring check confirms the yearly count
            // now includes this one ride.
            assertTrue(settle(() -> EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.YEARLY_STATS, "").contains("\"rides\":1")));
            // the deleted ride was not uploaded with it
            assertEquals(IRideEntity.Status.DISCARDED, CouchManager.instance.getRidesRepository().getEntityById(other.getId()).getStatus());
        } finally {
            // Runs even when an assertion fails, so the service does not keep working into the
            // next test.
            service.onDestroy();
        }
    }

    /**
     * The server creates a route from a server ride. The route is listed, its track downloaded,
     * sent to the glasses, flagged as changed on the server, and then deleted from both the server
     * and the glasses.
     */
    @Test
    public void routeFromServerSentToGlassesThenDeleted() throws Exception {
        String rideId = server.addRide(EMAIL, "Hill loop", glasses.state.rideZip(firstRide));
        // The server makes the route itself, before any screen is opened.
        await(callback -> ZalrafenApi.createRouteFromActivityASync(app, rideId, callback));
        pairGlasses();
        RoutesFragment routes = open(RoutesFragment.TAG);

        // listed, its track file fetched
        assertTrue(settle(() -> routes.routesAdapter.getItemCount() == 1));
        IRouteEntity route = routes.routesAdapter.getItemAtPosition(0);
        assertEquals("Hill loop", text(row(routes.recyclerView, 0, R.id.txtName)));
        // The local track file is named after the route URL in the default routes directory; it
        // exists only once the download finishes.
        File track = new File(FileUtils.getDefaultRoutesDir(app), FileUtils.getFilenameFromRouteUrl(route.getRouteUrl()));
        assertTrue(settle(track::exists));

        // sent to the glasses: the on-glasses tab counts it
        row(routes.recyclerView, 0, R.id.layoutActions).performClick();
        // tap returns whether the option was enabled; it must be, because the glasses are linked.
        assertTrue(tap("Send to glasses"));
        assertTrue(settle(() -> glasses.state.routes.containsKey(track.getName())
                && text(routes.glassesItem).equals("On glasses (1)")));

        // deleted, and removed from the glasses (once the list's row holds the route as on them)
        assertTrue(settle(() -> routes.recyclerView.findViewHolderForAdapterPosition(0) != null
                && ((RoutesRecyclerAdapter.ViewHolder) routes.recyclerView.findViewHolderForAdapterPosition(0)).evsRoute.isOnGlasses()));
        // changed on the server since it was sent (as the route sync marks it): the row warns
        IRouteEntity sent = CouchManager.instance.getRoutesRepository().getEntityById(route.getId());
        // Saved directly to the repository, the way the route sync would mark it, so the row
        // rebinds with the warning icon.
        sent.setGlassesRequireUpdate(true);
        sent.save();
        assertTrue(settle(() -> shown(routes.recyclerView, 0, R.id.imgWarningOnRoute)));
        // isShown also requires every parent to be visible, not just the icon itself.
        assertTrue(row(routes.recyclerView, 0, R.id.imgWarningOnRoute).isShown());
        row(routes.recyclerView, 0, R.id.layoutActions).performClick();
        tap("Delete");
        // The first tap opens the confirmation; this option also removes the route file from the
        // glasses.
        tap("Delete and remove from glasses");
        assertTrue(settle(() -> glasses.state.routes.isEmpty()));
        // the list empties once a refresh is answered after the server's delete; the delete's own
        // refresh may have been answered before it, and a refresh asked while one runs is skipped
        assertTrue(settle(() -> {
            if (routes.emptyStateLabel.getVisibility() == View.VISIBLE) return true;
            // Each pass that finds the list not yet empty asks for another refresh, until one is
            // answered after the server's delete.
            routes.onRefresh();
            return false;
        }));
        // The local entity keeps existing but is no longer marked as on the glasses.
        assertFalse(CouchManager.instance.getRoutesRepository().getEntityById(route.getId()).isOnGlasses());
    }

    /**
     * Opens the map screen once for a server ride and once for the route made from it, checking
     * the header fields and the action button on each.
     */
    @Test
    public void mapScreenShowsTheRideAndTheRoute() throws Exception {
        String rideId = server.addRide(EMAIL, "Hill loop", glasses.state.rideZip(firstRide));
        // Loads the user's rides locally, so the map screen can look the ride up by id.
        await(callback -> ZalrafenApi.queryLatestRides(app, callback));
        await(callback -> ZalrafenApi.createRouteFromActivityASync(app, rideId, callback));
        await(callback -> ZalrafenApi.getUserRoutesInfoAsync(app, callback));

        RouteMapActivity rideMap = Robolectric.buildActivity(RouteMapActivity.class,
                new Intent(app, RouteMapActivity.class).putExtra(RouteMapActivity.RIDE_ID, rideId)).setup().get();
        assertEquals("Hill loop", text(rideMap.findViewById(R.id.txtTrainingName)));
        assertEquals(UIUtils.formatDistance(21400, ZalrafenApi.getDistanceUnits(app), false), text(rideMap.findViewById(R.id.txtDistance)));
        assertEquals(UIUtils.secondsToString(3132), text(rideMap.findViewById(R.id.txtMovingTime)));
        // A ride has no action sheet; only the route screen below shows the actions button.
        assertEquals(View.GONE, rideMap.findViewById(R.id.btnActions).getVisibility());

        // The only active route: the one created from this ride.
        IRouteEntity route = CouchManager.instance.getRoutesRepository().getAllActiveViewQuery().run().iterator().next();
        RouteMapActivity routeMap = Robolectric.buildActivity(RouteMapActivity.class,
                new Intent(app, RouteMapActivity.class).putExtra(RouteMapActivity.ROUTE_ID, route.getId())).setup().get();
        assertEquals("Hill loop", text(routeMap.findViewById(R.id.txtTrainingName)));
        // No glasses are paired in this test, so the route reads as not on glasses.
        assertEquals("Not on glasses", text(routeMap.findViewById(R.id.txtOnGlasses)));
        // glasses not connected: the action sheet offers sending, disabled
        routeMap.findViewById(R.id.btnActions).performClick();
        assertFalse(tap("Send to glasses"));
    }
}

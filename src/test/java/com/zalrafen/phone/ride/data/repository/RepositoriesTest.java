/*
 * Tests the repositories that DatabaseManager opens, under Robolectric, by adding rides, route,
 * screen and workout records through repository calls and checking query order, counts and stored
 * fields. restart() clears the cached database and repositories on the shared CouchManager and
 * runs the app's init again, so a second round of checks reads what was written to the files
 * folder. Entity setters save after a delay, so each test calls awaitDelayedSaves before it
 * queries or restarts. names() turns a query's rows into comparable strings, and several tests run
 * the same assertions twice, before and after a restart, to show the data was persisted.
 */
package com.zalrafen.phone.ride.data.repository;

import android.app.Application;

import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.data.repository.couchbase.DocumentData;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.RoutesReceiver;
import com.zalrafen.phone.ride.sync.ServerSyncService;
import com.zalrafen.phone.ride.sync.handlers.RidesSyncHandler;
import com.zalrafen.shared.data.userdata.EvsRoute;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data jobs through DatabaseManager, started as PhoneApplication.onCreate starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoriesTest {
    // ride files as the glasses name them: start time, distance, speed, moving secs and two more parts
    private static final String GLASSES_OLD = "2020-05-01T08-00-00-000+0000_12000_20.5_3600_1_2";
    /**
     * The start-time part of this name is later than in GLASSES_OLD, so any newest-first list of
     * pending rides puts it first.
     */
    private static final String GLASSES_NEW = "2020-05-03T08-00-00-000+0000_8000_18.0_1800_1_2";

    /**
     * Replaced before every test by start(), so each test starts from a freshly initialized
     * manager.
     */
    private DatabaseManager db;

    @Before
    public void start() {
        // Without this reset a test would see the database and repositories cached by the test
        // that ran before it.
        db = restart();
    }

    /** A new process: the app's init over the same files folder (the singleton outlives a test here). */
    public static DatabaseManager restart() {
        // CouchManager.instance is static and outlives a test. Clearing the initialized flag, the
        // database and every cached repository lets DatabaseManager.init open them again over the
        // files already on disk.
        CouchManager couch = CouchManager.instance;
        couch.initialized = false;
        couch.database = null;
        couch.ridesRepository = null;
        couch.postRidesRepository = null;
        couch.rideScreensRepository = null;
        couch.routesRepository = null;
        couch.workoutRepository = null;
        // The log and preferences are initialized before DatabaseManager.init, in the same order
        // each time restart() runs.
        Application app = RuntimeEnvironment.getApplication();
        PhoneLog.init(app);
        EvsPhonePreferencesManager.getInstance().initialize(app);
        DatabaseManager.getInstance().init(app);
        // getInstance returns the same singleton that init just filled, so callers get the
        // repositories that were opened again.
        return DatabaseManager.getInstance();
    }

    /** Lets the entity setters' delayed (100 ms) saves run. */
    private static void awaitDelayedSaves() throws InterruptedException {
        // This latch is counted down by a task posted on the same handler with the same 100 ms
        // delay. It is queued behind saves posted earlier, so once it runs those saves have run
        // too.
        CountDownLatch done = new CountDownLatch(1);
        DocumentData.flushHandler.postDelayed(done::countDown, 100);
        // Robolectric's main looper only runs delayed tasks as its clock moves, so it is advanced
        // 100 ms. If the latch has not reached zero within 5 seconds, the test fails.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** As RideBroadcastReceiver.handleRidesListReceived takes in a file the glasses list. */
    private static IRideEntity rideFromGlasses(IRidesRepository rides, String filename) {
        // Only a ride whose status is UNKNOWN is moved to PENDING_POST. Any other status is kept,
        // so calling this twice for one file leaves the ride as it was.
        IRideEntity ride = rides.getRideEntityByFilename(filename);
        if (ride.getStatus() == IRideEntity.Status.UNKNOWN) ride.setStatus(IRideEntity.Status.PENDING_POST);
        return ride;
    }

    /**
     * A ride as the server returns it: the start time is epoch millis under summary.RideStartTime,
     * and the distance of 1000.5 m is checked after a restart.
     */
    private static JSONObject serverRide(String id, String status, long start) throws Exception {
        return new JSONObject().put("_id", id).put("name", "Ride " + id).put("status", status)
                .put("updateTime", "2020-05-04T10:00:00.000Z")
                .put("summary", new JSONObject().put("RideStartTime", start).put("total_distance_meters", 1000.5));
    }

    /**
     * A ride is named by its ride id when it has one and by its pending upload filename otherwise.
     * Rides taken from the glasses have no ride id here, so they show up by filename; any other
     * entity shows its document id.
     */
    private static List<String> names(IQuery<? extends IEntity> query) {
        List<String> names = new ArrayList<>();
        for (IEntity entity : query.run()) {
            if (entity instanceof IRideEntity) {
                IRideEntity ride = (IRideEntity) entity;
                names.add(ride.getRideId() != null ? ride.getRideId() : ride.getPendingUploadFilename());
            } else {
                names.add(entity.getId());
            }
        }
        return names;
    }

    @Test
    public void ridesFromGlassesAndServerListedPendingOrPostedNewestFirst() throws Exception {
        // Two pending rides from the glasses and two server rides. The server rides have status
        // "ready" and "processing", and both count as posted.
        IRidesRepository rides = db.getRidesRepository();
        rideFromGlasses(rides, GLASSES_OLD);
        rideFromGlasses(rides, GLASSES_NEW);
        rides.getOrUpdateRideEntity(serverRide("r1", "ready", 1588500000000L));
        rides.getOrUpdateRideEntity(serverRide("r2", "processing", 1588600000000L));
        // The setters' saves must land before the queries and the restart, or the second round
        // would read a database without them.
        awaitDelayedSaves();

        // Round 0 checks the live repository, and round 1 checks one opened again by restart().
        // Passing both times shows the order and the counts come from stored data.
        for (int run = 0; run < 2; run++) {
            assertEquals(asList(GLASSES_NEW, GLASSES_OLD), names(rides.getPendingPostRidesQuery()));
            // r2 starts at 1588600000000 and r1 at 1588500000000, so newest first gives r2 then
            // r1.
            assertEquals(asList("r2", "r1"), names(rides.getPostedRidesQuery()));
            assertEquals(2, rides.getPendingPostRidesCount());
            assertEquals(2, rides.getPostedRidesCount());
            rides = restart().getRidesRepository();
        }
        // After the restart the distance comes back as a float. 1000.5 must match within 0.01.
        assertEquals(1000.5f, rides.findRideEntityByRideId("r1").getDistanceMeters(), 0.01f);
    }

    @Test
    public void rideDeleted() throws Exception {
        // One pending ride and two posted rides are stored before the deletions.
        IRidesRepository rides = db.getRidesRepository();
        IRideEntity pending = rideFromGlasses(rides, GLASSES_OLD);
        rides.getOrUpdateRideEntity(serverRide("r1", "ready", 1588500000000L));
        rides.getOrUpdateRideEntity(serverRide("r2", "ready", 1588600000000L));
        // The first versions of all three rides are saved before r2 is updated and the pending
        // ride is deleted.
        awaitDelayedSaves();

        // deleted on the server: the next refresh brings status "deleted" (RidesFragment.deleteRide)
        rides.getOrUpdateRideEntity(serverRide("r2", "deleted", 1588600000000L));
        // no longer listed by the glasses (RideBroadcastReceiver.handleRidesListReceived)
        for (IRideEntity ride : rides.getPendingPostRidesQuery().run()) ride.delete();

        // r2 is still stored with status "deleted", but the posted-rides query leaves it out. Only
        // r1 is listed.
        assertEquals(asList("r1"), names(rides.getPostedRidesQuery()));
        assertEquals(0, rides.getPendingPostRidesCount());
        // delete() removed the document itself, so looking the pending ride up by its id returns
        // null.
        assertNull(rides.getEntityById(pending.getId()));
    }

    @Test
    public void processingRidesPolledNotRoutes_aRidesPostFoundAgain_retriesEndInUploadFailed() throws Exception {
        // A processing ride and a processing route are stored together, and only the ride may
        // appear in the rides' pending-process query.
        IRidesRepository rides = db.getRidesRepository();
        rides.getOrUpdateRideEntity(serverRide("r1", "processing", 1588500000000L));
        db.getRoutesRepository().createOrUpdateRouteByEvsRoute(route("p1", "processing", "2020-01-01T10:00:00"));
        awaitDelayedSaves();
        // RidesFragment polls these rides on the server
        assertEquals(asList("r1"), names(rides.getPendingProcessQuery()));

        // the post of a ride (RidePostActivity, "try again") is the same one each time
        IRideEntity ride = rides.findRideEntityByRideId("r1");
        // getOrCreateByRideEntity returns the stored post for the ride, and the later assertion
        // checks that the second call gives the same id.
        IPostRideEntity post = db.getPostRidesRepository().getOrCreateByRideEntity(ride);
        post.setReadyToPost();
        // Adds retries until the count equals RidesSyncHandler.MAX_RETRIES, so the sync sees the
        // post at its limit.
        for (int i = 0; i < RidesSyncHandler.MAX_RETRIES; i++) post.addRetry();
        // This save is explicit, so the retry count is stored before the sync handler reads the
        // post.
        post.save();
        assertEquals(post.getId(), db.getPostRidesRepository().getOrCreateByRideEntity(ride).getId());

        // at the retry limit the sync gives the ride up
        RidesSyncHandler sync = new RidesSyncHandler(Robolectric.buildService(ServerSyncService.class).get());
        // A single sync pass. onDestroy comes after it, before the ride's status is read back.
        sync.syncNow();
        sync.onDestroy();
        assertEquals(IRideEntity.Status.UPLOAD_FAILED, rides.findRideEntityByRideId("r1").getStatus());
    }

    @Test
    public void glassesRouteListMarksRoutesOnGlassesDropsStaleGlassesOnlyOnesAndCountsUpdates() throws Exception {
        // srv1 exists on the server before the glasses list their routes.
        IRoutesRepository routes = db.getRoutesRepository();
        routes.createOrUpdateRouteByEvsRoute(route("srv1", "ready", "2020-01-01T10:00:00"));
        RoutesReceiver receiver = new RoutesReceiver(null);
        // file names as the glasses list them: Route_<name>_<id>_<length>
        receiver.onRouteListReceived(new String[]{"Route_A_srv1_100.CSV", "Route_B_gl1_250.CSV"});
        assertEquals(2, routes.getRoutesOnGlassesCount());
        assertTrue(routes.getEntityById("gl1").isGlassesOnlyRoute());

        // This second list no longer has gl1, so the glasses-only route is removed. srv1 has not
        // changed, so no route needs an update.
        receiver.onRouteListReceived(new String[]{"Route_A_srv1_100.CSV"});
        assertNull(routes.getEntityById("gl1"));
        assertEquals(0, routes.getRoutesRequireUpdateCount());

        // changed on the server while on the glasses: home's routes button shows "!"
        routes.createOrUpdateRouteByEvsRoute(route("srv1", "ready", "2020-02-01T10:00:00"));
        awaitDelayedSaves();
        assertEquals(1, routes.getRoutesRequireUpdateCount());
        // the next sync sends the same route again before the glasses got it: still due
        routes.createOrUpdateRouteByEvsRoute(route("srv1", "ready", "2020-02-01T10:00:00"));
        // Receiving the same updateTime again must not clear the pending update.
        awaitDelayedSaves();
        assertEquals(1, routes.getRoutesRequireUpdateCount());
    }

    /**
     * The name equals the id, and the length is given as text, as it is in the server's route
     * data.
     */
    private static EvsRoute route(String id, String status, String updateTime) {
        EvsRoute route = new EvsRoute();
        route._id = id;
        route.name = id;
        route.status = status;
        route.updateTime = updateTime;
        route.difficulty = "easy";
        route.lengthMeters = "1200.5";
        return route;
    }

    @Test
    public void activeRoutesNewestFirst() throws Exception {
        // A deleted route and a route that exists only on the glasses must stay out of the active
        // view. The rest are sorted by updateTime, newest first.
        IRoutesRepository routes = db.getRoutesRepository();
        routes.createOrUpdateRouteByEvsRoute(route("jan", "ready", "2020-01-01T10:00:00"));
        routes.createOrUpdateRouteByEvsRoute(route("mar", "deleted", "2020-03-01T10:00:00"));
        routes.createOrUpdateRouteByEvsRoute(route("feb", "new", "2020-02-01T10:00:00"));
        // a route only on the glasses (RoutesReceiver.onRouteListReceived)
        IRouteEntity onGlasses = routes.newEntity("glasses1");
        onGlasses.setGlassesOnlyRoute(true);
        onGlasses.setOnGlasses(true);
        onGlasses.save();

        assertEquals(asList("feb", "jan"), names(routes.getAllActiveViewQuery()));
        assertEquals(2, routes.getAllActiveRoutesCount());
        // The glasses-only route is counted as on the glasses even though the active view leaves
        // it out.
        assertEquals(1, routes.getRoutesOnGlassesCount());
    }

    @Test
    public void collation() throws Exception {
        // keys [updateTime, name], newest first: numbers by value (an unreadable time is a stored 0),
        // then names case-insensitively with lower case first, then the document id
        IRoutesRepository routes = db.getRoutesRepository();
        // Three routes with the same time, so only their names order them.
        for (String name : new String[]{"b", "a", "A"}) {
            routes.createOrUpdateRouteByEvsRoute(route(name, "ready", "2020-01-01T10:00:00"));
        }
        // An unreadable time is stored as 0, so this route comes last in newest-first order.
        routes.createOrUpdateRouteByEvsRoute(route("never", "ready", "not a time"));
        routes.createOrUpdateRouteByEvsRoute(route("latest", "ready", "2021-01-01T10:00:00"));
        // This route shares time and name "b" with route b, so the document id breaks the tie: in
        // descending order "b2" comes before "b".
        EvsRoute sameKey = route("b2", "ready", "2020-01-01T10:00:00");
        sameKey.name = "b";
        routes.createOrUpdateRouteByEvsRoute(sameKey);

        // Ascending by name gives a, A, b, and descending gives b, A, a. The b tie puts b2 ahead
        // of b, "latest" leads, and "never" (time 0) ends the list.
        assertEquals(asList("latest", "b2", "b", "A", "a", "never"), names(routes.getAllActiveViewQuery()));
    }

    @Test
    public void rideScreensInPositionOrderAfterMove() throws Exception {
        // Ten new screens get the names Screen 1 to Screen 10, in that order.
        IRideScreensRepository screens = db.getRideScreensRepository();
        // the first new screen is added before anything has read the list
        for (int i = 0; i < 10; i++) screens.newEntity();
        // drag the last screen to the top (RideScreensRecyclerAdapter.onDragEnded)
        List<IRideScreenEntity> list = screens.getScreensList();
        // remove(9) takes the tenth screen and add(0) puts it on top. updateScreensPositionsByList
        // then stores positions from that list order.
        list.add(0, list.remove(9));
        screens.updateScreensPositionsByList(list);

        List<String> expected = new ArrayList<>(asList("Screen 10"));
        for (int i = 1; i <= 9; i++) expected.add("Screen " + i);
        // The same order is expected from the live repository and from one opened again by
        // restart().
        for (int run = 0; run < 2; run++) {
            List<String> names = new ArrayList<>();
            for (IRideScreenEntity screen : screens.getScreensList()) names.add(screen.getName());
            assertEquals(expected, names);
            screens = restart().getRideScreensRepository();
        }
    }

    /**
     * The steps array holds one block with a single 600-second warmup step, so the stored workout
     * has exactly one step block.
     */
    private static JSONObject serverWorkout(String id, String name, String updateTime) throws Exception {
        return new JSONObject().put("_id", id).put("name", name).put("updateTime", updateTime)
                .put("creationTime", "2020-01-01T10:00:00.000Z").put("userImageUrl", "").put("privacy", "public")
                .put("difficulty", "easy").put("intensityType", "powerW").put("description", "")
                .put("userId", "u1").put("userName", "Rider").put("intensityType2", "")
                .put("durationType", "timeSec")
                .put("steps", new org.json.JSONArray("[{\"repeatCount\":1,\"data\":[{\"duration\":{\"timeSec\":600},"
                        + "\"intensityRange\":{\"from\":100,\"to\":150},\"stepType\":\"warmup\"}]}]"));
    }

    @Test
    public void workoutsListed() throws Exception {
        // as ZalrafenApi.updateWorkoutsDatabase stores the server's list
        IWorkoutRepository workouts = db.getWorkoutRepository();
        // w1 has the earlier updateTime and w2 the later one.
        for (JSONObject json : asList(serverWorkout("w1", "Old", "2020-01-01T10:00:00.000Z"),
                serverWorkout("w2", "New", "2020-02-01T10:00:00.000Z"))) {
            IWorkoutEntity workout = workouts.createOrUpdateByJSON(json);
            // The flag is only set when it is not already set, matching how the server list is
            // stored.
            if (!workout.isOnServer()) workout.setOnServer(true);
        }
        awaitDelayedSaves();

        // Workouts on the server come newest first by updateTime, so w2 comes before w1.
        assertEquals(asList("w2", "w1"), workouts.getWorkoutsOnServerQuery().getIds());
        assertEquals(2, workouts.getAllViewQuery().run().getCount());
        assertEquals(1, workouts.getEntityById("w2").getSteps().length);
    }

    @Test
    public void liveQueryTellsItsListenerAboutAChange() throws Exception {
        IRidesRepository rides = db.getRidesRepository();
        // The listener may be called off the test thread, so counts go through a blocking queue.
        // poll returns null if nothing arrives within 5 seconds, which fails the comparison.
        final BlockingQueue<Integer> counts = new LinkedBlockingQueue<>();
        // the home screen's pending-rides badge (HomeScreenFragment)
        ILiveQuery<IRideEntity> live = rides.getPendingPostRidesQuery().toLiveQuery();
        live.addChangeListener(event -> counts.add(event.getRows().getCount()));
        live.start();
        // Starting the live query reports the current result once: no pending rides.
        assertEquals(Integer.valueOf(0), counts.poll(5, TimeUnit.SECONDS));

        rideFromGlasses(rides, GLASSES_NEW);
        awaitDelayedSaves();
        // A ride taken from the glasses becomes PENDING_POST, and once saved the listener sees a
        // count of 1.
        assertEquals(Integer.valueOf(1), counts.poll(5, TimeUnit.SECONDS));
        // Stopped so the live query sends no more changes after the test ends.
        live.stop();
    }
}

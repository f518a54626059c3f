/*
 * Fetches the current weather for the device's last known location from the OpenWeatherMap
 * endpoint on a background thread pool and hands the raw response body to a
 * ZalrafenApi.RequestCompleted listener. getWeatherData sets a static flag and queues a Runnable
 * through addToWorkQueue, which submits it to a shared ThreadPoolExecutor unless too many tasks
 * are already waiting. The task picks a location provider, checks permission, builds the query
 * with metric or imperial units from the user's configuration, and caches a successful body before
 * calling the listener. The task clears the flag when it finishes, whichever way it exits.
 */
package com.zalrafen.phone.ride.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zalrafen.shared.http.HTTPHelper;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WeatherApi {

    public static final String TAG= "WeatherAPI";

    /**
     * The query already starts with "?appid=", so every later parameter is appended with "&".
     */
    public static final String WEATHER_API_ENDPOINT="https://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_APP_ID";

    public static final int HTTP_REQUEST_TIMEOUT=5000;

    /**
     * Set before the task is queued and cleared in the task's finally block; a call made while it
     * is true returns at once and never calls the listener.
     */
    public static boolean weatherRequestRunning = false;

    /**
     * Holds the last HTTP 200 body; it stays null until one arrives and is not cleared by later
     * failures.
     */
    public static String _weatherResult=null;


    /**
     * The listener is called on a pool thread, not the caller's. It is not called at all when
     * there is no LocationManager, no location permission or no last known location.
     */
    public static void getWeatherData(final Context context, final ZalrafenApi.RequestCompleted listener) throws IOException {


            if (weatherRequestRunning) {

                        return;

            }

        // Setting the flag before queueing also rejects a second call made before the first task
        // has started.
        weatherRequestRunning = true;

        addToWorkQueue(new Runnable() {

            @Override
            public void run() {
                try {

                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager == null)
                        return;

                    // With enabledOnly false the chosen provider may be disabled, in which case
                    // getLastKnownLocation can return null, which is handled below.
                    final String provider = locationManager.getBestProvider(new Criteria(), false);
                    // Either fine or coarse permission is enough; without both,
                    // getLastKnownLocation would throw a SecurityException.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    Location lastLocation = locationManager.getLastKnownLocation(provider);

                    if(lastLocation == null)
                        return;

                    // Using OPEN weather map

                    String request;

                        boolean useMetricUnits = ZalrafenApi.isMetricTempConfiguration(context);

                        if(useMetricUnits)
                        {
                            // For example, metric units at lon 13.4 and lat 52.5 append
                            // "&units=metric&lon=13.4&lat=52.5" to the endpoint.
                            request =WEATHER_API_ENDPOINT + "&units=metric" + "&lon=" +lastLocation.getLongitude() +"&lat=" +lastLocation.getLatitude();
                        }else
                        {
                            request =WEATHER_API_ENDPOINT + "&units=imperial" + "&lon=" +lastLocation.getLongitude() +"&lat=" +lastLocation.getLatitude();
                        }


                        HTTPHelper.HTTPReply reply = HTTPHelper.httpGet(request, null, HTTP_REQUEST_TIMEOUT);

                        // Any other outcome, including 200 with null data, is reported as "ERROR="
                        // plus the code, e.g. "ERROR=404".
                        if(reply.httpCode == 200 && reply.data != null)
                        {
                            _weatherResult = new String(reply.data);
                            listener.RequestCompleted(_weatherResult);
                        }else
                            listener.RequestFailed("ERROR="+reply.httpCode);


                } catch (Exception e) {

                    // Exceptions from the location lookup, the HTTP call or the listener itself
                    // all end up in RequestFailed with the exception's message.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    e.printStackTrace();
                    listener.RequestFailed(e.getMessage());

                } finally {
                    weatherRequestRunning = false;
                }
            }

        });
    }




    //--------------------------------------------------------------------------------------------
    //                      Weather updates thread

    public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    // web agents thread pool
    public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, 6, 60, TimeUnit.SECONDS, workQueue);

    /**
     * Returns false without running the task when more than 20 tasks are waiting; a queue of 20
     * still accepts one more, so up to 21 can wait. Because workQueue is unbounded, the pool stays
     * at its 3 core threads.
     */
    public static boolean addToWorkQueue(Runnable runnable)
    {
        if(workQueue.size()>20)
        {
            Log.e(TAG, "NETWORK QUE FULL? " +workQueue.size());
            new Exception("NETWORK QUE FULL").printStackTrace();
            return false;
        }
        threadPool.execute(runnable);
        return true;
    }

}

package com.zalrafen.phone.ride.utils;

import android.content.Context;

import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.shared.data.userdata.EvsUserPerformance;

/**
 * Maps a workout's intensity type to heart-rate, power, speed or cadence zones scaled to the
 * user's performance data.
 */
public class WorkoutUtils {
    /**
     * @return The user's max value for the workout's intensity type, or -1 if it's an unsupported intensity.
     */
    public static int getZoneMaxValue(Context context, IWorkoutEntity workoutEntity)
    {
        // A max of 0 or below, such as an unset FTP, makes getZoneRangesForWorkout return the {-1,
        // -2, -1} marker.
        EvsUserPerformance perf = ZalrafenApi.getUserData(context).getPerformance();
        switch (workoutEntity.getIntensityType())
        {
            case powerW:
            case powerPercentageFtp:
            case powerZones:
                return perf.getFtp();
            case hrBpm:
            case hrZones:
                return perf.getMaxHr();
            case speedKph:
                return perf.getMaxSpeedKph();
            case cadenceRpm:
                return perf.getMaxCadence();
            default:
                return -1;
        }
    }

    /**
     * The list of ranges is built from the intensity type of the given workout (from {@link IWorkoutEntity#getIntensityType()}) and
     * the user's performance params.
     * @return The list of range upper threshold values, or {-1, -2, -1} when no max value is known for the intensity type.
     */
    public static int[] getZoneRangesForWorkout(Context context, IWorkoutEntity workoutEntity)
    {
        int[] ranges = null;
        switch (workoutEntity.getIntensityType())
        {
            case powerW:
            case powerPercentageFtp:
            case powerZones:
                // Percentages of the max value. The upper ones go past 100 so the top zone can
                // extend above FTP.
                ranges = new int[]{55, 75, 90, 105};
                break;
            case hrBpm:
            case hrZones:
                ranges = new int[]{60, 70, 80, 90};
                break;
            case speedKph:
                ranges = new int[]{55, 75, 90, 105};
                break;
            case cadenceRpm:
                ranges = new int[]{55, 75, 90, 105};
                break;
        }

        int max;
        // For an intensity type not listed above, the max is -1 and ranges stays null, so the else
        // branch runs and the null array is never indexed.
        if((max=getZoneMaxValue(context, workoutEntity))>0) {
            // We have the max intensity for this workout's Intensity Type from the user's data
            for (int i = 0; i < ranges.length; i++) {
                // Integer math, multiply before divide. Example: FTP 250 gives 137, 187, 225, 262.
                ranges[i] = ranges[i] * max / 100;
            }
        } else
        {
            ranges = new int[]{-1,-2,-1};
        }
        return ranges;
    }
}

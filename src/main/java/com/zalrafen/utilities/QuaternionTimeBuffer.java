/*
 * Keeps a fixed-size ring of timestamped quaternions and looks up the orientation at a requested
 * time. Each add overwrites the slot at idx and advances idx, so once the ring is full the newest
 * sample sits just before idx and the oldest sits at idx. find works out the written range, picks
 * the part of the ring whose times increase, and calls findContinuousIndex for the nearest slot,
 * then either copies that sample or slerps toward a neighbour. A time of 0 marks a slot that was
 * never written, and the public methods lock on the instance.
 */
package com.zalrafen.utilities;

import android.hardware.SensorEvent;
import android.util.Log;

public class QuaternionTimeBuffer {
    public class SensorData {
        public long time = 0;
        public Quaternion q = new Quaternion();
    }

    /**
     * The length is seconds times rate, rounded; for example, 2 s at 50 Hz gives 100 slots.
     */
    public SensorData[] data;
    /**
     * This is the slot the next add writes, so the slot before it (wrapping) holds the newest
     * sample.
     */
    public int idx = 0;
    public long DELTA_SENSOR_TIME_NANO;

    public static final String TAG="TimeBuffer";

    public QuaternionTimeBuffer(int seconds, float sensorRate) {
        // This is the nominal gap between samples; for example, 50 Hz gives 20,000,000 ns.
        DELTA_SENSOR_TIME_NANO = (long)(1000000000/((double)sensorRate));
        data = new SensorData[Math.round(seconds*sensorRate)];
        reset();
    }

    /**
     * Searches a slice whose times increase without wrapping. Up to three times, it jumps by the
     * time offset divided by the nominal gap, clamped to the slice, and stops early once the
     * offset is under ten gaps. For example, a time 100 ms past the first slot at a 20 ms gap
     * jumps 5 slots. It then walks slot by slot toward the time.
     */
    private int findContinuousIndex(long time, int firstIdx, int lastIdx) {
        int estimatedIdx = firstIdx;
        int tryCount=0;
        while(tryCount++ < 3) {
            long relative = time - data[estimatedIdx].time;
            estimatedIdx += Math.round(relative/DELTA_SENSOR_TIME_NANO);

            if (estimatedIdx < firstIdx)
                estimatedIdx = firstIdx;
            if (estimatedIdx > lastIdx)
                estimatedIdx = lastIdx;
            if( relative < 10*DELTA_SENSOR_TIME_NANO) {
                break;
            }
        }
        long relative = time - data[estimatedIdx].time;
        if(relative == 0) {
            return estimatedIdx;
        }
        long prev = Math.abs(relative);
        // walk towards the requested time until the distance starts growing again
        if(relative < 0) {
            // Moves back while the distance shrinks; the first slot that is farther means the one
            // after it is nearest.
            while(estimatedIdx >= firstIdx) {
                long dist = Math.abs(time - data[estimatedIdx].time);
                if(dist > prev) {
                    return estimatedIdx+1;
                }
                estimatedIdx--;
                prev = dist;
            }
        }
        else {
            while(estimatedIdx <= lastIdx) {
                long dist = Math.abs(time - data[estimatedIdx].time);
                if(dist > prev) {
                    return estimatedIdx-1;
                }
                estimatedIdx++;
                prev = dist;
            }
        }
        // The walk left the slice, so the endpoint on that side is the nearest.
        return relative < 0 ? firstIdx : lastIdx;
    }

    public synchronized SensorData add(SensorEvent event) {
        // The slot object is reused, so the returned reference is live and a later add will
        // overwrite it.
        SensorData last = data[idx];
        last.time = event.timestamp;
        last.q.setValues(event.values);
        idx = (idx + 1) % data.length;
        return last;
    }

    public synchronized SensorData find(long time, boolean interpolate) {
        SensorData ret = new SensorData();
        if(!find(time, interpolate, ret)) {
            return null;
        }
        return ret;
    }

    public synchronized SensorData last() {
        int lastIdx = idx-1;
        if(lastIdx < 0)
            lastIdx = data.length-1;
        if(data[lastIdx].time == 0)
            return null;
        return data[lastIdx];
    }

    /**
     * Fresh objects replace every slot, so references handed out earlier no longer belong to the
     * ring.
     */
    public void reset() {
        synchronized (this) {
            idx = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = new SensorData();
            }
        }
    }

    public boolean find(long time, boolean interpolate, SensorData out) {
        synchronized (this) {
            // With idx at 0 the ring is empty or has just wrapped, so the whole array 0..length-1
            // is the range.
            int firstIdx = idx;
            int lastIdx = idx-1;
            if(lastIdx < 0) {
                firstIdx = 0;
                lastIdx = data.length-1;
            }
            long lastTime  = data[lastIdx].time;
            long firstTime = data[firstIdx].time;
            // Before the ring is full, the slot at idx is unwritten, so this scans from 0 for the
            // first written slot, but only when the newest slot is written.
            if(firstTime == 0) {
                int i = 0;
                firstIdx = 0;
                firstTime = data[0].time;
                while(lastTime != 0 && firstTime == 0 && i < lastIdx) {
                    i++;
                    firstIdx = i % data.length;
                    firstTime = data[firstIdx].time;
                }
            }

            if(firstTime != 0) {
                if (time > lastTime) {
                    Log.e(TAG, "time newer; firstTime=" + firstTime + " time=" + time + " lastTime=" + lastTime);
                    return false;
                }

                if (time < firstTime) {
                    Log.e(TAG, "time older; firstTime=" + firstTime + " time=" + time + " lastTime=" + lastTime);
                    return false;
                }

                int closestIdx = -1;
                // A wrapped range holds two increasing runs, 0..lastIdx and firstIdx..end;
                // comparing against data[0] picks the run that holds the time.
                if(firstIdx < lastIdx) {
                    closestIdx = findContinuousIndex(time, firstIdx, lastIdx);
                }
                else {
                    if(time > data[0].time) {
                        closestIdx = findContinuousIndex(time, 0, lastIdx);
                    }
                    else {
                        closestIdx = findContinuousIndex(time, firstIdx, data.length-1);
                    }
                }

                if(closestIdx < 0) {
                    return false;
                }

                if(!interpolate) {
                    out.time = data[closestIdx].time;
                    out.q.setValues(data[closestIdx].q);
                    return true;
                }

                // The neighbours wrap around the array ends.
                SensorData beforeClosest = data[(closestIdx > 0 ? closestIdx - 1 : data.length - 1)];
                SensorData closest       = data[closestIdx];
                SensorData afterClosest  = data[(closestIdx + 1) % data.length];

                float frac;
                // Interpolates on the side whose neighbour is nearer. For example, with before at
                // 0 ms, closest at 20 ms and time 15 ms, frac is 0.75.
                if(Math.abs(time-beforeClosest.time) < Math.abs(time-afterClosest.time)) {
                    frac = (float) (time - beforeClosest.time) / (closest.time - beforeClosest.time);
                    Quaternion.Slerp(beforeClosest.q, closest.q, frac, out.q);
                }
                else {
                    frac = (float) (time - closest.time) / (afterClosest.time - closest.time);
                    Quaternion.Slerp(closest.q, afterClosest.q, frac, out.q);
                }
                // The result carries the requested time, not a sample's time.
                out.time = time;
            }
            else {
                Log.e(TAG, "empty firstIndex=" + firstIdx + " lastIdx=" + lastIdx
                + " firstTime=" + firstTime + " lastTime=" + lastTime);
                return false;
            }
        }
        return true;
    }
    public synchronized SensorData add(long sensor_timestamp_ns, Quaternion q) {
        SensorData last = data[idx];
        last.time = sensor_timestamp_ns;
        last.q.setValues(q);
        idx = (idx + 1) % data.length;
        return last;
    }
}

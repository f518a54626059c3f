/*
 * Overlays a blurred copy of a region of another ImageView's bitmap on top of this view's own
 * content. blur() records the source bitmap, cache key and target rectangle on the view, then
 * either redraws at once when the key is already cached or posts a message carrying the view to a
 * shared background HandlerThread. That thread crops the rectangle, downscales and blurs it with
 * RenderScript, stores the result in the static map under the view's key, and posts an invalidate
 * to the main thread. dispatchDraw then stretches the cached bitmap into blurRect. The cache and
 * the background handler are static, so every instance shares them, and clearBitmapCache empties
 * the map for all of them.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;

public class BlurableImageView extends ImageView {

    /**
     * Used twice: as the crop region, in the source bitmap's pixels, and as the destination
     * rectangle in this view where dispatchDraw draws the blurred result.
     */
    public Rect blurRect;

    /**
     * Keyed by the caller's cache id and shared by all instances; filled in blurBitmapForView and
     * read on the UI thread in dispatchDraw.
     */
    public static HashMap<String,Bitmap> cacheBlurBitmapMap = new HashMap<>();
    public String cacheBlurId;

    public Bitmap bitmapToBlur;
    public static final int BLUR_WHAT = 1;

    /**
     * Shared by all instances; recreateBackgroundHandler replaces it only when its thread is no
     * longer alive.
     */
    public static Handler backgroundHandler;

    /**
     * Main-thread handler, used to invalidate the view after a blur and to retry after a failed
     * one.
     */
    public Handler handler;

    public BlurableImageView(Context context) {
        super(context);
        init();
    }

    public BlurableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BlurableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static void clearBitmapCache()
    {
        cacheBlurBitmapMap.clear();
    }
    private boolean isBackgroundHandlerAlive ()
    {
        // Each link is checked in turn, so a handler that was never created and a thread that has
        // stopped both count as not alive.
        return ((backgroundHandler != null) && (backgroundHandler.getLooper() != null) && (backgroundHandler.getLooper().getThread() != null) && (backgroundHandler.getLooper().getThread().isAlive()));
    }
    private void recreateBackgroundHandler()
    {
        if (isBackgroundHandlerAlive())
            return;
        //need to create again
        HandlerThread ht=new HandlerThread("blurBitmapThread");
        ht.start();
        backgroundHandler = new BlurHandler(ht.getLooper());
    }
    public void blur (String cacheId, ImageView imageView, Rect blurRect)
    {
        bitmapToBlur = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        cacheBlurId = cacheId;

        // A cache hit skips the background work, and only the rectangle is updated, so the cached
        // bitmap for this id is redrawn into the new blurRect.
        if (cacheBlurBitmapMap.containsKey(cacheId))
        {
            this.blurRect = blurRect;
            invalidate();
            return;
        }
        //drop any pending blur request for this view
        backgroundHandler.removeMessages(BLUR_WHAT, this);
        this.blurRect = blurRect;

        Message m = backgroundHandler.obtainMessage();
        m.what = BLUR_WHAT;
        // The view itself is the message object, which lets removeMessages(BLUR_WHAT, this) drop
        // only this view's pending request.
        m.obj = this;
        recreateBackgroundHandler();
        backgroundHandler.sendMessage(m);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        //draw blurred bitmap to the canvas

        Bitmap b = cacheBlurBitmapMap.get(cacheBlurId);
        if ((b != null) && (blurRect != null))
            canvas.drawBitmap(b, null, blurRect, null);
    }

    private static class BlurHandler extends Handler {

        public BlurHandler (Looper looper)
        {
            super (looper);
        }
        @Override
        public void handleMessage(Message inputMessage) {
            final BlurableImageView iv = (BlurableImageView) inputMessage.obj;
            final Bitmap bitmap = iv.bitmapToBlur;
            try {
                blurBitmapForView(iv, bitmap);
            }
            catch (Exception e)
            {
                // On failure the blur is retried 250 ms later on the main thread, using a snapshot
                // of this view's own drawing cache as the source instead of the other view's
                // bitmap.
                iv.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        iv.setDrawingCacheEnabled(true);
                        Bitmap drawingCache = iv.getDrawingCache();
                        iv.setDrawingCacheEnabled(false);

                        try {
                            blurBitmapForView(iv, drawingCache);
                        } catch (Exception ignored) {
                            // leave the view without a blurred overlay
                        }
                    }
                }, 250);
            }
        }

        private void blurBitmapForView (final BlurableImageView iv, Bitmap bitmap)
        {
            //try to blur that
            Rect blurRect = iv.blurRect;
            String blurId = iv.cacheBlurId;
            // Returns silently when no rectangle was set or the source bitmap is missing or
            // recycled, so nothing is cached and no redraw is posted.
            if ((blurRect == null) || (bitmap == null) || bitmap.isRecycled())
                return;

            //crop bitmap
            Bitmap cropped = Bitmap.createBitmap(bitmap, blurRect.left, blurRect.top, blurRect.width(), blurRect.height());
            Context c = iv.getContext();
            cacheBlurBitmapMap.put(blurId, blurBitmap(c, cropped));
            // createBitmap can return the source itself when the crop covers all of it, so only a
            // distinct copy is recycled.
            if (cropped != bitmap)
                cropped.recycle();
            iv.handler.post(new Runnable() {
                @Override
                public void run() {
                    iv.invalidate();
                }
            });
        }

        public Bitmap blurBitmap (Context context, Bitmap bitmap) {
            // Example: a 400x200 crop is scaled to 48x24 before blurring, so the radius of 12 acts
            // on this small bitmap, and dispatchDraw stretches the result back up, which widens
            // the blur.
            float scale = 0.12f; //(0,1]
            int radius = 12;

            int width = Math.round(bitmap.getWidth() * scale);
            int height = Math.round(bitmap.getHeight() * scale);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // The output starts as a copy of the scaled input, so both allocations have the same
            // size and pixel config.
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            inputBitmap.recycle();
            return outputBitmap;
        }

    }

    public void init() {
        handler = new Handler(Looper.getMainLooper());
        recreateBackgroundHandler();
    }

    public String getCacheBlurId() {
        return cacheBlurId;
    }
}

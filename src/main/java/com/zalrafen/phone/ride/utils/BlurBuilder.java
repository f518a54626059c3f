/*
 * Makes a blurred and optionally tinted copy of a view's pixels or of a bitmap, and shows it in an
 * ImageView. with returns a Builder whose setters only store options. into records the target and
 * callback, then posts createBlurRunnable to the main-thread handler. The runnable picks a source
 * (an ImageView's bitmap, a view's drawing cache or the given bitmap), crops it, shrinks it by
 * blurScale, blurs it with a RenderScript intrinsic, optionally punches a transparent cut-out,
 * then sets the result on the target and calls success. The two handlers are created once in the
 * static block and shared by every Builder.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class BlurBuilder {
    /**
     * backgroundHandler runs on its own thread named blurBuilderThread; mainHandler posts to the
     * main looper.
     */
    public static Handler backgroundHandler;
    public static Handler mainHandler;

    static {
        // The thread is started before getLooper is called, because a HandlerThread has a looper
        // only after start.
        final HandlerThread handlerThread = new HandlerThread("blurBuilderThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call returns a fresh Builder, so options never carry over from one blur to the next.
     */
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public interface Callback {
        void success(Bitmap blurredBitmap);

        void error(String error);
    }

    public static class Builder {
        public final Context context;
        /**
         * Fraction of the cropped size the blur works at, e.g. 0.12 turns 1000x500 into 120x60;
         * the result keeps that reduced size unless cutRect is set.
         */
        public float blurScale = 0.12f;
        /**
         * Passed to ScriptIntrinsicBlur.setRadius, which accepts values above 0 up to 25.
         */
        public float blurRadius = 12f;
        public View blurView;
        public Bitmap blurBitmap;
        /**
         * Null means the whole source bitmap is used.
         */
        public Rect blurRect;
        /**
         * Area in source pixel coordinates that is outlined faintly and cleared to transparent
         * after the blur; the run narrows it in place.
         */
        public Rect cutRect;
        public ImageView targetView;
        public Callback callback;
        /**
         * 0 means no tint; any other ARGB value is painted over the blurred pixels, so its alpha
         * sets how strong the tint is.
         */
        public int blurTintColor = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setScale(float scale) {
            blurScale = scale;
            return this;
        }

        public Builder setRadius(float radius) {
            blurRadius = radius;
            return this;
        }

        public Builder blur(View view) {
            this.blurView = view;
            return this;
        }

        public Builder blur(Bitmap bitmap) {
            this.blurBitmap = bitmap;
            return this;
        }

        public Builder setBlurRect(Rect rect) {
            blurRect = rect;
            return this;
        }

        /**
         * Samples a grid every 10 pixels and returns true at the first difference, e.g. a 25x25
         * bitmap is checked at rows and columns 0, 10 and 20, nine pixels in all; target must be
         * at least as large as view.
         */
        private boolean shouldRecreateBitmap(Bitmap view, Bitmap target) {
            for (int i = 0; i < view.getHeight(); i += 10) {
                for (int j = 0; j < view.getWidth(); j += 10) {
                    if (view.getPixel(j, i) != target.getPixel(j, i)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public Builder setBlurTintColor(int blurTintColor) {
            this.blurTintColor = blurTintColor;
            return this;
        }

        /**
         * Destroying the old cache before building makes the returned bitmap match the view's
         * current drawing; the elapsed time is logged under the BLUR tag.
         */
        public static Bitmap loadBitmapFromView(View v) {
            final long startTm = System.currentTimeMillis();
            v.destroyDrawingCache();
            v.buildDrawingCache();
            final long endTm = System.currentTimeMillis();

            Log.d("BLUR", "BLUR load bitmap = " + (endTm-startTm) + "ms");
            return v.getDrawingCache();
        }

        /**
         * Copies the source into a new ARGB_8888 bitmap of rect's size, shrinks it by blurScale,
         * blurs the small copy and returns that small blurred bitmap, tinted if a tint is set;
         * sourceBitmap itself is left unchanged.
         */
        private Bitmap blurBitmap(Context context, Bitmap sourceBitmap, Rect rect) {
            final long startTm = System.currentTimeMillis();
            if (rect == null)
                rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Bitmap croppedBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, new Paint());

            // Each side must round to at least one pixel, or createScaledBitmap rejects the size.
            int width = Math.round(croppedBitmap.getWidth() * blurScale);
            int height = Math.round(croppedBitmap.getHeight() * blurScale);

            Bitmap inputBitmap = Bitmap.createScaledBitmap(croppedBitmap, width, height, false);
            // The output starts as a copy of the input so both RenderScript allocations have the
            // same size and format (createBitmap may hand back the input itself, recycled below).
            Bitmap outputBitmap = inputBitmap.copy(inputBitmap.getConfig(), true);

            RenderScript rs = RenderScript.create(context);
            // U8_4 matches the four bytes per pixel of the ARGB_8888 bitmaps made above.
            ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

            //Set the radius of the blur
            intrinsicBlur.setRadius(blurRadius);

            //Set the input of the blur
            intrinsicBlur.setInput(tmpIn);

            //Perform blur and save result
            intrinsicBlur.forEach(tmpOut);
            // The blurred allocation is copied back into outputBitmap, after which the small input
            // is no longer needed.
            tmpOut.copyTo(outputBitmap);
            inputBitmap.recycle();

            Matrix matrix = new Matrix();
            matrix.setScale(croppedBitmap.getWidth() / (float)outputBitmap.getWidth(), croppedBitmap.getHeight() / (float)outputBitmap.getHeight());

            final long endTm = System.currentTimeMillis();
            Log.d("BLUR", "BLUR inner time = " + (endTm-startTm) + "ms");

            // Drawing at the crop's full size covers the whole smaller output, since drawing past
            // its edges is clipped.
            if (blurTintColor != 0) {
                Canvas overlayCanvas = new Canvas(outputBitmap);
                Paint paint = new Paint();
                paint.setColor(blurTintColor);
                overlayCanvas.drawRect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), paint);
            }

            return outputBitmap;
        }

        public Builder cutRect(Rect rect) {
            this.cutRect = rect;
            return this;
        }

        /**
         * Reads the Builder's fields only when it runs, so every setter called before into takes
         * effect.
         */
        public Runnable createBlurRunnable = new Runnable() {
            @Override
            public void run() {

                final long startTm = System.currentTimeMillis();
                Bitmap source;
                if (blurView != null) {
                    // The drawable must be a BitmapDrawable; its bitmap is blurred directly,
                    // without the drawing cache.
                    if (blurView instanceof ImageView) {
                        Bitmap nativeBitmap = ((BitmapDrawable)((ImageView)blurView).getDrawable()).getBitmap();
                        source = blurBitmap(context, nativeBitmap, blurRect);
                    } else {
                        // A cache that was off is turned on at low quality; caching is turned off
                        // again after blurBitmap has already copied the pixels into its own
                        // bitmap.
                        if (!blurView.isDrawingCacheEnabled()) {
                            blurView.setDrawingCacheEnabled(true);
                            blurView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                        }
                        blurView.buildDrawingCache();
                        Bitmap currentBitmap = blurView.getDrawingCache();
                        source = blurBitmap(context, currentBitmap, blurRect);
                        blurView.setDrawingCacheEnabled(false);

                        final long endTm = System.currentTimeMillis();
                        Log.d("BLUR", "BLUR time = " + (endTm-startTm) + "ms");
                    }
                } else {
                    source = blurBitmap(context, blurBitmap, blurRect);
                }

                if (cutRect != null) {
                    // The blurred bitmap is stretched back to the source's full size so cutRect
                    // can be given in source coordinates; the bitmap's size is used when both a
                    // bitmap and a view are set.
                    int blurViewWidth = blurBitmap != null ? blurBitmap.getWidth() : blurView.getWidth();
                    int blurViewHeight = blurBitmap != null ? blurBitmap.getHeight() : blurView.getHeight();
                    Bitmap sourceCutBitmap = Bitmap.createScaledBitmap(source, blurViewWidth, blurViewHeight, false);
                    source.recycle();
                    source = sourceCutBitmap;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(source);
                    paint.setStrokeWidth(1f);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.parseColor("#33000000"));
                    canvas.drawRect(cutRect, paint);
                    // Narrowing by one pixel on the left and right keeps those sides of the
                    // outline from being cleared; the change stays in cutRect afterwards.
                    cutRect.left += 1;
                    cutRect.right -= 1;
                    paint.setStyle(Paint.Style.FILL);
                    // CLEAR sets the covered pixels to fully transparent, so whatever lies behind
                    // the ImageView shows through the hole.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(cutRect, paint);
                }

                final Bitmap finalSource = source;
                // into posts this runnable to mainHandler, so it normally runs on the main thread
                // and calls blurDone directly; the post branch covers runs started on any other
                // thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    blurDone(finalSource);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            blurDone(finalSource);
                        }
                    });
                }
            }

            // targetView must be set, which into does; callback is optional and receives the same
            // bitmap that is shown in the view.
            public void blurDone(Bitmap bitmap) {
                targetView.setImageBitmap(bitmap);
                if (callback != null)
                    callback.success(bitmap);
            }
        };

        public void into(ImageView target) {
            into(target, null);
        }

        /**
         * Returns at once; the blur, the image update and the callback all happen later on the
         * main thread.
         */
        public void into(ImageView target, Callback callback) {
            this.callback = callback;
            this.targetView = target;

            mainHandler.post(createBlurRunnable);
        }

        /**
         * Crops bitmap to the given region and returns a copy with 20 dp rounded corners and an
         * optional light gray border borderSize pixels wide; bitmap is recycled in either branch,
         * so the caller must not use it afterwards.
         */
        public Bitmap transform(Bitmap bitmap, int borderSize, int x, int y, int width, int height) {

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            if (resizedBitmap != bitmap)
                bitmap.recycle();
            // bitmap may already be recycled here, so the crop's config is read instead.
            Bitmap output = Bitmap.createBitmap(width,
                    height, resizedBitmap.getConfig());

            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            // The round rect matches the crop's size exactly, so the shader draws the crop's own
            // pixels and leaves the cut corners transparent.
            paint.setShader(new BitmapShader(resizedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);

            // Example: at density 2.0 the 20 dp corner radius is 40 pixels.
            final float roundPx = dpToPixels(context, 20);

            RectF rectF = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            if (borderSize > 0) {
                Paint paintBorder = new Paint();
                paintBorder.setColor(Color.LTGRAY);
                paintBorder.setStyle(Paint.Style.STROKE);
                paintBorder.setAntiAlias(true);
                // The stroke is centred on the rect's edge, so only the inner half of borderSize
                // falls inside the bitmap.
                paintBorder.setStrokeWidth(borderSize);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paintBorder);
            }
            resizedBitmap.recycle();
            return output;
        }

        public static int dpToPixels(Context context, float dp) {
            // The cast truncates, e.g. 20 dp at density 1.33 is 26.6 pixels and becomes 26.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,context.getResources().getDisplayMetrics());
        }
    }
}

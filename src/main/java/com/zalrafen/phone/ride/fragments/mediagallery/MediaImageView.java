/*
 * Keeps a pair of integer resting translations. Each setter also applies its value as the live
 * translation, so the getters still report the last resting position while animations move the
 * view freely.
 */
package com.zalrafen.phone.ride.fragments.mediagallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView that remembers an original translation; setting it also applies it as the view's
 * current translation.
 */
public class MediaImageView extends ImageView {

  private int originalTranslationX;
  private int originalTranslationY;

  public MediaImageView(Context context) {
    super(context);
  }

  @SuppressWarnings("unused")
  public int getOriginalTranslationX() {
    return originalTranslationX;
  }

  @SuppressWarnings("unused")
  public int getOriginalTranslationY() {
    return originalTranslationY;
  }

  /**
   * Writes the field before applying it, so an animator may later overwrite the live translation
   * without changing the stored value.
   */
  public void setOriginalTranslationX(int originalTranslationX) {
    this.originalTranslationX = originalTranslationX;
    setTranslationX(originalTranslationX);
  }

  public void setOriginalTranslationY(int originalTranslationY) {
    this.originalTranslationY = originalTranslationY;
    setTranslationY(originalTranslationY);
  }
}

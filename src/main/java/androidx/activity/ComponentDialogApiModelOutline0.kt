/*
 * Gathers small static helpers that each make one direct platform call: a constructor, a cast, a
 * getter, a field setter or a forwarded method call. They keep no state and do not depend on each
 * other, so they can be called in any order; `@JvmStatic` lets Java callers reach them as plain
 * static methods.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.content.res.TypedArray
import android.media.session.MediaSession
import android.os.Bundle
import android.util.AttributeSet
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.coordinatorlayout.widget.CoordinatorLayout

object ComponentDialogApiModelOutline0 {
  @JvmStatic
  public fun createJobWorkItem(intent: Intent): JobWorkItem = JobWorkItem(intent)

  /**
   * Returns the builder unbuilt; the caller must finish it and call `build()`.
   */
  @JvmStatic
  public fun createShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder =
      ShortcutInfo.Builder(context, id)

  @JvmStatic
  public fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession =
      MediaSession(context, tag, sessionInfo)

  /**
   * Only creates the exception; the caller decides whether to throw it.
   */
  @JvmStatic
  public fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException =
      InspectionCompanion.UninitializedPropertyMapException()

  /**
   * The nullable cast returns null for null input but throws `ClassCastException` for any non-null
   * object that is not an `OnBackInvokedCallback`.
   */
  @JvmStatic
  public fun asOnBackInvokedCallback(callback: Any?): OnBackInvokedCallback? = callback as OnBackInvokedCallback?

  @JvmStatic
  public fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
      dialog.getOnBackInvokedDispatcher()

  @JvmStatic
  public fun noOp() {
    // do nothing
  }

  @JvmStatic
  public fun setColorMode(configuration: Configuration, colorMode: Int) {
    // Assigns the whole bit field, so any existing bits the caller wants to keep must already be
    // in `colorMode`.
    configuration.colorMode = colorMode
  }

  @JvmStatic
  public fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }

  @JvmStatic
  public fun saveAttributeDataForStyleable(
    layout: CoordinatorLayout,
    context: Context,
    styleable: IntArray,
    attrs: AttributeSet?,
    typedArray: TypedArray,
    defStyleAttr: Int,
    defStyleRes: Int,
  ) {
    // Passes all six arguments through unchanged and in the same order.
    layout.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes)
  }
}

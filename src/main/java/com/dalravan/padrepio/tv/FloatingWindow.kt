/*
 * Builds and shows a PopupWindow centred over the activity's decor view. It holds an image and,
 * unless hidden, a close icon in the top end corner. The setters only store values that show
 * reads, so they take effect on the next show and leave a window already showing unchanged.
 * dismiss closes the current popup and forgets it. dismiss is wired to the close icon and, when
 * enabled, to clicks on the image.
 */
package com.dalravan.padrepio.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow

/**
 * A small window floating over the activity: an image on a background, with a close icon that may be
 * hidden, closed by a click on the image when that is allowed.
 */
class FloatingWindow(private val activity: Activity) {
    /**
     * WRAP_CONTENT until set. The same width and height size both the image view and the popup.
     */
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT
    private var backgroundColor = Color.TRANSPARENT
    private var hideCloseIcon = false
    private var imageOnClickClose = true
    private var image: Drawable? = null
    private var popup: PopupWindow? = null

    fun setWindowWidth(width: Int) {
        this.width = width
    }

    fun setWindowHeight(height: Int) {
        this.height = height
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setHideCloseIcon(hide: Boolean) {
        hideCloseIcon = hide
    }

    fun setImageOnClickClose(close: Boolean) {
        imageOnClickClose = close
    }

    fun setImage(drawable: Drawable?) {
        image = drawable
    }

    fun show() {
        val layout = FrameLayout(activity)
        layout.setBackgroundColor(backgroundColor)
        val imageView = ImageView(activity)
        imageView.setImageDrawable(image)
        // The flag is read now, so setImageOnClickClose after show has no effect on this view.
        if (imageOnClickClose) imageView.setOnClickListener { dismiss() }
        layout.addView(imageView, FrameLayout.LayoutParams(width, height, Gravity.CENTER))
        if (!hideCloseIcon) {
            val close = ImageView(activity)
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            close.setOnClickListener { dismiss() }
            layout.addView(close, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        // A second show without dismiss replaces this reference, after which dismiss closes only
        // the newest popup.
        popup = PopupWindow(layout, width, height).also {
            it.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }
    }

    fun dismiss() {
        // Does nothing when no popup is held, because popup is null then.
        popup?.dismiss()
        popup = null
    }
}

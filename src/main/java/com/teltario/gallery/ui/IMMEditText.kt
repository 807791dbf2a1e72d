/*
 * Keeps the soft keyboard in step with this text field: a configuration change restarts input only
 * when the input method is serving this view, and regaining window focus while the view holds
 * focus asks for the keyboard.
 */
package com.teltario.gallery.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

@SuppressLint("AppCompatCustomView")
class IMMEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (context != null) {
            val imm = context.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            // Re-attach the input method so it picks up the new configuration
            if (imm.isActive(this)) {
                imm.restartInput(this)
            }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Both checks are needed, since window focus alone may return while another view owns
        // input focus.
        if (hasWindowFocus && isFocused) {
            val inputMethodManager = context.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A flag value of 0 asks for the keyboard with neither the implicit nor the forced
            // flag set.
            inputMethodManager.showSoftInput(this, 0)
        }
    }
}

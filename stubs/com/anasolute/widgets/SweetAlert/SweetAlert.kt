// Stand-in for the maker's alert widget: a plain AlertDialog with a title, a text and two buttons.
package com.anasolute.widgets.SweetAlert

import android.app.AlertDialog
import android.content.Context

class SweetAlert(context: Context, type: Int) : AlertDialog(context) {
    private var onConfirm: (SweetAlert) -> Unit = {}
    private var onCancel: (SweetAlert) -> Unit = {}

    fun setTitleText(text: String) = setTitle(text)

    fun setContentText(text: String) = setMessage(text)

    fun setConfirmText(text: String) = setButton(BUTTON_POSITIVE, text) { _, _ -> onConfirm(this) }

    fun setCancelText(text: String) = setButton(BUTTON_NEGATIVE, text) { _, _ -> onCancel(this) }

    fun setConfirmClickListener(listener: (SweetAlert) -> Unit) {
        onConfirm = listener
    }

    fun setCancelClickListener(listener: (SweetAlert) -> Unit) {
        onCancel = listener
    }

    fun dismissAlert() = dismiss()
}

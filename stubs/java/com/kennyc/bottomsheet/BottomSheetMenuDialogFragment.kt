// Replacement for com.kennyc:bottomsheet, which no registry here serves: a material bottom sheet that
// lists a menu resource's items under a title, in a grid on a dark sheet, and hands a tapped item to
// its listener.
package com.kennyc.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheetMenuDialogFragment, obj: Any?)
    fun onSheetItemSelected(bottomSheet: BottomSheetMenuDialogFragment, menuItem: MenuItem?, obj: Any?)
    fun onSheetDismissed(bottomSheet: BottomSheetMenuDialogFragment, obj: Any?, dismissEvent: Int)
}

class BottomSheetMenuDialogFragment : BottomSheetDialogFragment() {
    private var listener: BottomSheetListener? = null
    private var dismissEvent = DISMISSED

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val menu = MenuBuilder(context)
        MenuInflater(context).inflate(args.getInt(SHEET), menu)
        val dark = args.getBoolean(DARK)
        val textColor = if (dark) Color.WHITE else Color.BLACK
        val items = GridLayout(context).apply { columnCount = if (args.getBoolean(GRID)) 3 else 1 }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Each item shows only its title and no icon, while the kennyc bottom sheet shows each
            // menu item's icon with its title.
            items.addView(TextView(context).apply {
                text = item.title
                setTextColor(textColor)
                setPadding(48, 32, 48, 32)
                setOnClickListener {
                    dismissEvent = ITEM_SELECTED
                    listener?.onSheetItemSelected(this@BottomSheetMenuDialogFragment, item, null)
                    dismiss()
                }
            })
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (dark) Color.rgb(33, 33, 33) else Color.WHITE)
            addView(TextView(context).apply {
                setText(args.getInt(TITLE))
                setTextColor(textColor)
                setPadding(48, 32, 48, 16)
            })
            addView(items)
        }
    }

    override fun onStart() {
        super.onStart()
        listener?.onSheetShown(this, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onSheetDismissed(this, null, dismissEvent)
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private val args = Bundle()
        private var listener: BottomSheetListener? = null

        fun setSheet(sheet: Int) = apply { args.putInt(SHEET, sheet) }
        fun grid() = apply { args.putBoolean(GRID, true) }
        fun dark() = apply { args.putBoolean(DARK, true) }
        fun setTitle(title: Int) = apply { args.putInt(TITLE, title) }
        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun show(manager: FragmentManager) {
            val sheet = BottomSheetMenuDialogFragment()
            sheet.arguments = args
            sheet.listener = listener
            sheet.show(manager, null)
        }
    }

    private companion object {
        const val SHEET = "sheet"
        const val TITLE = "title"
        const val GRID = "grid"
        const val DARK = "dark"
        const val DISMISSED = 0
        const val ITEM_SELECTED = 1
    }
}

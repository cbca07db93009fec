package com.garlador.easy.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Easy adapter
 *
 * @property itemLayoutRes Item layout resource
 * @property itemCount Item count
 * @property binder Callback will be called when onBind
 */
abstract class EasyAdapter(
    private val itemLayoutRes: Int,
    private val itemCount: Int,
    private var binder:((EasyViewHolder) -> Unit) = {})
    : RecyclerView.Adapter<EasyViewHolder>() {


    // The count is fixed when the adapter is built; showing a different number of rows needs a new
    // adapter.
    override fun getItemCount(): Int = itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EasyViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(itemLayoutRes, parent, false)

        return EasyViewHolder(view)
    }

    override fun onBindViewHolder(holder: EasyViewHolder, position: Int) {
        // The binder receives only the holder, not the position, so every row gets the same
        // binding.
        this.binder.invoke(holder)
    }
}

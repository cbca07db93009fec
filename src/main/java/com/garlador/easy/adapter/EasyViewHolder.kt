package com.garlador.easy.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Easy view holder
 */
class EasyViewHolder (itemView: View): RecyclerView.ViewHolder(itemView)

package com.sellenor.notie

import com.garlador.easy.adapter.EasyAdapter
import com.garlador.easy.adapter.EasyViewHolder

/**
 * Emoji adapter
 */
class EmojiAdapter(itemLayoutRes: Int, itemCount: Int, binder: (EasyViewHolder) -> Unit = {} ) : EasyAdapter(itemLayoutRes, itemCount, binder)

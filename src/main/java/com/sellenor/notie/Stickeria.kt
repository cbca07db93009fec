/*
 * Shows a grid of drawable stickers named by a prefix plus an index, and returns the tapped name
 * to the caller. onCreate reads the title, count and prefix from the intent extras. emojiTime
 * builds resource URIs on a background dispatcher, then binds the adapter back on the main thread.
 * onDestroy cancels any unfinished coroutine.
 */
package com.sellenor.notie

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Stickeria : AppCompatActivity(), CoroutineScope {

    /**
     * The Main dispatcher keeps UI work in launched coroutines on the main thread, and the
     * SupervisorJob is what cancel() in onDestroy stops.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()
    val STICKER_RESULT = 102
    var job: Job? = null
    var emojiAdapter: EmojiAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stickeria)

        // Extras are required, so launching this activity without them throws here.
        val extras = intent.extras!!
        val name = extras.getString("name")
        val count = extras.getInt("count")
        val sticker = extras.getString("sticker")

        val toolbar = findViewById<Toolbar>(R.id.toolbars)
        toolbar.title = name
        toolbar.setNavigationOnClickListener {
            finishAndRemoveTask()
        }
        emojiTime(sticker!!, count)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    fun emojiTime(stickers: String, counter: Int) {
        val uris = ArrayList<Uri>()
        val recycler = findViewById<RecyclerView>(R.id.emoji_recycler)
        recycler.adapter = null
        // uris is filled on the Default dispatcher and only read on Main after withContext
        // returns.
        job = launch {
            // Build drawable resource URIs off the main thread
            withContext(Dispatchers.Default) {
                // Indices run from 0 to counter-1, so counter 3 with prefix "cat" gives cat0, cat1
                // and cat2. A counter of 0 or less gives an empty grid.
                for (i in 0..counter - 1) {
                    val uri = Uri.parse(
                        "android.resource://"
                                + packageName + "/drawable/" + (stickers + i)

                    )
                    uris.add(uri)
                }
            }
            emojiAdapter = EmojiAdapter(R.layout.emoji_row, uris.size) { holder ->
                val uri = uris[holder.adapterPosition]
                // This is the same name as the drawable loaded for this cell, so the caller
                // receives the resource name.
                val name = stickers + holder.adapterPosition
                GlideApp.with(holder.itemView.context)
                    .load(uri)
                    .into(holder.itemView.findViewById<ImageView>(R.id.emoji_cover))
                holder.itemView.setOnClickListener {
                    // The launching intent is reused, so the result also carries the original
                    // name, count and sticker extras.
                    val intent = getIntent()
                    intent.putExtra("result", name)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
            recycler.layoutManager = GridLayoutManager(this@Stickeria, 4)
            recycler.adapter = emojiAdapter
            emojiAdapter!!.notifyDataSetChanged()
        }
    }

}

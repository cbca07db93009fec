// Stand-in for the view properties that the Kotlin Android Extensions plugin (Gradle only) generates
// from layout/historia.xml: just the two that Historia uses.
package kotlinx.android.synthetic.main.historia

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.sellenor.notie.R

val Activity.toolbars: Toolbar get() = findViewById(R.id.toolbars)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)

/*
 * Shows the signed-in user's notes from Firestore in a live list, newest first, and opens a dark
 * grid bottom-sheet menu on a tapped row to copy the note, delete it, or post it as a
 * notification. onCreate builds the query under users/{uid}/notes and hands it to the inner
 * FirestoreRecyclerAdapter, whose rows are filled by UserViewHolder. onStart and onStop start and
 * stop the adapter's listening, and the adapter is assigned in onCreate. Each menu choice calls
 * back into the activity through copyToClipboard, deleteNote or startNotifier.
 */
package com.sellenor.notie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment
import com.sellenor.notie.firecloud.Users
import kotlinx.android.synthetic.main.historia.*
import java.util.concurrent.ThreadLocalRandom

class Historia : AppCompatActivity() {
    /**
     * Null until onCreate runs; onStart and deleteNote dereference it with !!.
     */
    private var adapter: UserFirestoreRecyclerAdapter? = null
    var rootRef: FirebaseFirestore? = null
    var query: Query? = null
    var mAuth: FirebaseAuth? = null
    /**
     * Read once in onCreate; its uid names the notes collection both for the query and for
     * deletes.
     */
    var currentUser: FirebaseUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.historia)
        mAuth = FirebaseAuth.getInstance()
        currentUser = mAuth!!.currentUser
        val title = getString(R.string.historia)
        toolbars.title = title
        toolbars.setNavigationOnClickListener { finishAndRemoveTask() }
        recycler_view.layoutManager = LinearLayoutManager(this)
        // A signed-in user is required here; with none, currentUser is null and this !! throws
        // before the list is set up.
        val uid = currentUser!!.uid

        rootRef = FirebaseFirestore.getInstance()
        // Ordering by timestamp descending puts the newest note in row 0, so row positions follow
        // this order.
        query = rootRef!!.collection("users").document(uid).collection("notes")
            .orderBy("timestamp", Query.Direction.DESCENDING)
        val options = FirestoreRecyclerOptions.Builder<Users>()
            .setQuery(query!!, Users::class.java)
            .build()
        adapter = UserFirestoreRecyclerAdapter(options)
        recycler_view.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // Attaches the snapshot listener, so rows appear and change as the collection changes;
        // stopListening in onStop detaches it again.
        adapter!!.startListening()
    }

    override fun onStop() {
        super.onStop()
        adapter?.stopListening()
    }

    fun copyToClipboard(clips: String) {
        val copied = getString(R.string.copied)
        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The string "notie" is the clip's label; only clips, the note text, is what gets pasted.
        val clip = ClipData.newPlainText("notie", clips)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, copied, Toast.LENGTH_LONG).show()
    }

    inner class UserViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        internal fun setUserNote(userNote: String) {
            val nota = view.findViewById<TextView>(R.id.note_text)
            nota.text = userNote
        }

        internal fun setUserIcon(userIcon: String) {
            val icono = view.findViewById<ImageView>(R.id.note_icon)
            val options = RequestOptions()
            options.placeholder(R.drawable.ic_smile)
            // The stored icon string is used as a drawable name inside this app's package;
            // ic_smile shows while Glide loads it.
            val emoji = Uri.parse("android.resource://$packageName/drawable/$userIcon")
            GlideApp.with(this@Historia).load(emoji).apply(options).into(icono)
        }

        internal fun setUserTime(userTime: String) {
            // The timestamp is stored as text and must hold only digits, or toLong throws
            // NumberFormatException; TimeAgo turns the milliseconds into a relative phrase.
            val time = userTime.toLong()
            val timestamp = view.findViewById<TextView>(R.id.note_time)
            timestamp.text = TimeAgo.using(time)
        }

    }

    inner class UserFirestoreRecyclerAdapter(options: FirestoreRecyclerOptions<Users>) :
        FirestoreRecyclerAdapter<Users, UserViewHolder>(options) {
        /**
         * Fills the row's text, relative time and icon from the Users object bound at this
         * position.
         */
        override fun onBindViewHolder(userViewHolder: UserViewHolder, position: Int, users: Users) {
            userViewHolder.setUserNote(users.note)
            userViewHolder.setUserTime(users.timestamp)
            userViewHolder.setUserIcon(users.icon)
            // The listener keeps the note and icon as they were at this bind, and takes the row's
            // position at the tap, since rows move without being rebound.
            userViewHolder.itemView.setOnClickListener {
                showmenu(
                    users.note,
                    users.icon,
                    userViewHolder.bindingAdapterPosition
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.note_item, parent, false)
            return UserViewHolder(view)
        }

        /**
         * note and icon are used by copy and notify; position is only used by delete, to find the
         * document.
         */
        fun showmenu(note: String, icon: String, position: Int) {
            BottomSheetMenuDialogFragment.Builder(this@Historia)
                .setSheet(R.menu.bottom_menu)
                .grid()
                .dark()
                .setTitle(R.string.menu_options)
                .setListener(object : BottomSheetListener {
                    override fun onSheetShown(
                        bottomSheet: BottomSheetMenuDialogFragment,
                        obj: Any?
                    ) {
                    }

                    override fun onSheetItemSelected(
                        bottomSheet: BottomSheetMenuDialogFragment,
                        menuItem: MenuItem?,
                        obj: Any?
                    ) {
                        // An item id other than these three is ignored.
                        when (menuItem!!.itemId) {
                            R.id.copy -> {
                                copyToClipboard(note)
                            }
                            R.id.delete -> {
                                deleteNote(position)
                            }
                            R.id.notify -> {
                                startNotifier(icon, note)
                            }
                        }
                    }

                    override fun onSheetDismissed(
                        bottomSheet: BottomSheetMenuDialogFragment,
                        obj: Any?,
                        dismissEvent: Int
                    ) {
                    }
                })
                .show(supportFragmentManager)
        }
    }

    fun startNotifier(icon: String, noties: String) {
        val image = getImage(icon)
        // getImage yields 0 when no drawable has that name.
        val myLogo = BitmapFactory.decodeResource(resources, image)
        // nextInt's upper bound is exclusive, so ids fall in 1..7999; a fresh id each time means a
        // new notification usually does not replace an earlier one, though two can collide.
        val mNotificationID = ThreadLocalRandom.current().nextInt(1, 8000)
        val mIntent = Intent(this, MainActivity::class.java)
        // A tap on the notification starts MainActivity in a new task and clears that task's
        // existing activities.
        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // check android oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "my channel"
            val description = "channel description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("notie", name, importance)
            mChannel.description = description
            // register channel in system
            val mManager = getSystemService(NotificationManager::class.java)
            mManager.createNotificationChannel(mChannel)
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0)
        // The channel id "notie" matches the channel registered above, which carries the high
        // importance on O and later; setPriority covers older versions.
        val mBuilder = NotificationCompat.Builder(this, "notie")
            .setSmallIcon(R.drawable.ic_notifier)
            .setLargeIcon(myLogo)
            .setContentTitle("Notie")
            .setContentText(noties)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        // Notification Manager
        val mNotificationManager = NotificationManagerCompat.from(this)
        mNotificationManager.notify(mNotificationID, mBuilder.build())
    }

    /**
     * Maps a drawable name to its resource id, or 0 when none matches.
     */
    fun getImage(imageName: String): Int {
        return resources.getIdentifier(imageName, "drawable", packageName)
    }

    fun deleteNote(elposicion: Int) {
        // Reads the document at the position taken when the row was tapped; its id completes the
        // users/{uid}/notes/{id} path below.
        val snapshot = adapter!!.snapshots.getSnapshot(elposicion)
        // Shows the Firestore document id of the note being deleted.
        Toast.makeText(this, snapshot.id, Toast.LENGTH_LONG).show()
        val reference = rootRef!!.collection("users")
        reference.document(currentUser!!.uid).collection("notes").document(snapshot.id)
            .delete()
            .addOnSuccessListener {
                // Runs only after Firestore confirms the delete.
                Toast.makeText(this@Historia, "Deleted", Toast.LENGTH_LONG).show()
            }
        // Runs at once, before the delete completes; the row itself disappears when the snapshot
        // listener receives the removal.
        adapter!!.notifyDataSetChanged()
    }
}

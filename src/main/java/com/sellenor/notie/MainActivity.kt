/*
 * Lets the user type a short note and post it as a high-priority local notification, and also
 * saves it to Firestore under the user's uid when someone is signed in. onCreate wires the
 * buttons, starts loading an interstitial ad that shows itself once loaded, and builds a
 * horizontal row of emoji categories inside a coroutine. Tapping a category starts the Stickeria
 * screen for a result, and onActivityResult stores the chosen drawable name in returnIcon, which
 * pushNotification then uses as the large icon and saves with the note. Opening history needs a
 * signed-in user; otherwise a login dialog launches FirebaseUI Google sign-in, and a successful
 * result opens Historia.
 */
package com.sellenor.notie

import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.SignInButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

import java.io.File
import java.util.concurrent.ThreadLocalRandom

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), CoroutineScope {
    var iconURL = ""
    var defaultsIcon = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/notifications.png?alt=media&token=YOUR_STORAGE_TOKEN"
    var mInterstitialAd: InterstitialAd? = null
    var imagestore: ImageStorageManager? = null
    /**
     * Coroutines launched from this activity run on the main thread, and the SupervisorJob keeps
     * one failing child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()
    var emojiAdapter : EmojiAdapter? = null
    var mAuth: FirebaseAuth? = null
    /**
     * Request codes that let onActivityResult tell a sticker pick apart from a sign-in result.
     */
    val STICKER_RESULT = 102
    private val RC_SIGN_IN = 107
    var dialog: Dialog? = null
    var job : Job? = null

    var currentUser : FirebaseUser? = null
    val providers = arrayListOf( AuthUI.IdpConfig.GoogleBuilder().build() )
    /**
     * Drawable resource name used as the notification's large icon and stored with each note; it
     * starts as "notification" and is replaced by the sticker screen's result.
     */
    var returnIcon = "notification"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        mAuth = FirebaseAuth.getInstance()
        imagestore = ImageStorageManager()

        // Loading is asynchronous, so the listener assigned in loadAds a few lines later is
        // already in place when onAdLoaded fires.
        MobileAds.initialize(this) {}
        mInterstitialAd =  InterstitialAd(this)
        mInterstitialAd!!.adUnitId = getString(R.string.notie_ads)
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())


        val emptyGone = findViewById<ConstraintLayout>(R.id.everywhere)

        // Tapping the root layout closes the activity and removes its task.
        emptyGone.setOnClickListener {
            finishAndRemoveTask()
        }

        loadAds()
        // Captured once here and refreshed only after a successful sign-in result.
        currentUser = mAuth!!.currentUser

        val pushbtn = findViewById<MaterialButton>(R.id.post)
        val historyBtn = findViewById<ImageView>(R.id.history_icon)
        val upgrader = findViewById<MaterialButton>(R.id.upgrade)

        pushbtn.setOnClickListener {
            val noteField = findViewById<EditText>(R.id.note)
            val note = noteField.text.toString()

            // Uses the private EditText.isEmpty extension, so a note of only whitespace is
            // ignored.
            if(!noteField.isEmpty()) {
                pushNotification("Notie",note)
            }
        }

        historyBtn.setOnClickListener {
                showHistory(currentUser)
        }

        upgrader.setOnClickListener {
            rateApp()
        }
        emojiTime()
    }

    /**
     * Saves the note remotely when signed in, then always shows the local notification, whatever
     * the signed-in state or the write's outcome.
     */
    private fun pushNotification(title: String,text: String) {
        if(currentUser != null) {
            val db = FirebaseFirestore.getInstance()
            val userRef = db.collection("users")
                .document(currentUser?.uid.toString())

            val notesData = hashMapOf(
                "note" to text,
                "icon" to returnIcon,
                "timestamp" to System.currentTimeMillis().toString()
            )
            // add() creates a document with a generated id; the write completes later and only
            // logs success or failure.
            userRef.collection("notes").add(notesData)
                .addOnSuccessListener {
                    Log.v("TAGX", "DocumentSnapshot successfully written!")
                }
                .addOnFailureListener { e -> Log.v("TAGX", e.message.toString(), e)}
        }

        val imageFrom = getImage(returnIcon)
        val bitmapLogo = BitmapFactory.decodeResource(resources, imageFrom)

        // A random id from 1 to 7999 keeps successive notifications from replacing each other,
        // except when two draws happen to match.
        val id = ThreadLocalRandom.current().nextInt(1, 8000)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Tapping the notification reopens MainActivity in a freshly cleared task.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        val CHANNEL_ID = "notie"

        // Android O and later need a channel before posting; creating the same channel id on each
        // call leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O) {

            val name = "my channel"
            val descriptionText = "channel description"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)

        }


        // On versions below O the channel id is ignored and setPriority decides how prominent the
        // notification is.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifier)
            .setLargeIcon(bitmapLogo)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(id, builder.build())
        }
        // reset text
        findViewById<EditText>(R.id.note).setText("")
    }

    /**
     * A signed-in user goes straight to Historia; anyone else gets the login dialog, whose success
     * path in onActivityResult opens Historia.
     */
    fun showHistory(user : FirebaseUser?) {
        if(user != null) {
            Toast.makeText(this, "Hello ${user.displayName}", Toast.LENGTH_LONG).show()
            startActivity(Intent(this,Historia::class.java))
        }
        else {
            showLogin()
        }

    }

    // if file exist in the "images" folder of the app's files directory
    fun fileExist(fname: String): Boolean {
        val file = File(File(baseContext.filesDir, "images"), fname)
        return file.exists()
    }

    fun emojiTime() {
        val emojiArray =  arrayListOf<Int>()

        val emojiRecycler = findViewById<RecyclerView>(R.id.emoji_recycler)
        // Detaches any earlier adapter until the new one is built.
        emojiRecycler.adapter = null

        // The list is filled on Dispatchers.Default, then the coroutine resumes on the main thread
        // to touch the RecyclerView; the steps run one after another, so the plain list is never
        // used by two threads at once.
        job = launch{
            withContext(Dispatchers.Default) {
                emojiArray.add(R.drawable.people_347)
                emojiArray.add(R.drawable.symbols_28)
                emojiArray.add(R.drawable.activity_28)
                emojiArray.add(R.drawable.food_34)
                emojiArray.add(R.drawable.nature_121)
                emojiArray.add(R.drawable.travel_8)
                emojiArray.add(R.drawable.objects_115)
                emojiArray.add(R.drawable.flag_171)
                emojiArray.add(R.drawable.regional_13)
            }

            // The lambda receives each view holder at bind time, loads that position's drawable
            // with Glide and attaches the click handler.
            emojiAdapter  = EmojiAdapter(R.layout.emoji_row,emojiArray.size,{

                val emoji = emojiArray[it.adapterPosition]
                val position = it.adapterPosition
                GlideApp.with(it.itemView.context).load(emoji).into(it.itemView.findViewById<ImageView>(R.id.emoji_cover))
                it.itemView.setOnClickListener {
                    // Indexes follow the order of emojiArray, and each branch passes a category
                    // title, a count and a filename prefix; for example, index 3 opens "Food" with
                    // 112 and "food_".
                    when (position) {
                        0 -> openEmoji("People",422,"people_")
                        1 -> openEmoji("Symbols",302,"symbols_")
                        2 -> openEmoji("Activity",110,"activity_")
                        3 -> openEmoji("Food",112,"food_")
                        4 -> openEmoji("Nature",184,"nature_")
                        5 -> openEmoji("Travel",123,"travel_")
                        6 -> openEmoji("Objects",202,"objects_")
                        7 -> openEmoji("Flags",267,"flag_")
                        8 -> openEmoji("Regional",25,"regional_")
                    }
                }
            })
            emojiRecycler.layoutManager = LinearLayoutManager(this@MainActivity,LinearLayoutManager.HORIZONTAL,false)
            emojiRecycler.adapter = emojiAdapter
            emojiAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Shows the interstitial as soon as it finishes loading; the other callbacks do nothing.
     */
    fun loadAds() {
        mInterstitialAd!!.adListener = object: AdListener() {
            override fun onAdLoaded() {
                mInterstitialAd!!.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
            }
        }
    }



    /**
     * Extras carry the category title, item count and drawable prefix; the reply arrives in
     * onActivityResult under STICKER_RESULT.
     */
    fun openEmoji(name: String,count: Int,sticker: String) {
        val go = Intent(this,Stickeria::class.java)
        go.putExtra("name", name)
        go.putExtra("count",count)
        go.putExtra("sticker",sticker)
        startActivityForResult(go,STICKER_RESULT)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == STICKER_RESULT && resultCode  == Activity.RESULT_OK) {
            // The result is a drawable name such as "food_34"; getImage turns it into a resource
            // id for the chip icon, and the next notification uses the same name.
            val result = data!!.getStringExtra("result").toString()
            //return result icon
            returnIcon = result
            val imagefrom = getImage(returnIcon)
            findViewById<Chip>(R.id.chips).setChipIconResource(imagefrom)
        } else if(requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data)

            if(resultCode == Activity.RESULT_OK) {
                // Refreshes the cached user, closes the login dialog and goes straight to the
                // history screen.
                currentUser = FirebaseAuth.getInstance().currentUser
                dialog?.dismiss()
                startActivity(Intent(this,Historia::class.java))
            }
            else {
                // Any non-OK sign-in result, including the user backing out, shows the failure
                // message.
                val failed = getString(R.string.failed)
                Toast.makeText(this,failed,Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a title-less, transparent-background dialog whose Google button starts FirebaseUI
     * sign-in under RC_SIGN_IN.
     */
    fun showLogin() {
        val layoutInner = layoutInflater.inflate(R.layout.login_pop,null)
        val cancel = layoutInner.findViewById<ImageView>(R.id.cancel_btn)
        val googleSign = layoutInner.findViewById<SignInButton>(R.id.sign_in_button)

        cancel.setOnClickListener {
            // dialog is assigned before it is shown, so it is set by the time cancel can
            // be tapped.
            dialog!!.dismiss()
        }

        googleSign.setOnClickListener  {
            startActivityForResult(
                AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .build(), RC_SIGN_IN)
        }

        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(layoutInner)
        dialog!!.show()
        // Set after show so the dialog window spans the full width and wraps its height.
        dialog!!.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)

    }

    /**
     * Looks up a drawable by name in this package; getIdentifier returns 0 when no drawable has
     * that name.
     */
    fun getImage(imageName: String): Int {
        return this.resources.getIdentifier(imageName, "drawable", this.packageName)
    }

    /**
     * Trims before checking, so "   " counts as empty.
     */
    private fun EditText.isEmpty(): Boolean = text.toString().trim().isEmpty()

    fun rateApp()
    {

        // The market scheme opens an installed store app; when no app handles it,
        // ActivityNotFoundException sends the user to the web store page instead.
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }



}

/*
 * Robolectric tests that drive the note app's screens end to end. MainActivity, Stickeria,
 * Historia and Login are built, tapped, and their activity results handed back by hand. The
 * in-memory Firestore and the local Firebase Auth, sign-in and ad classes keep their state in
 * process-wide singletons, so the state is reset before each test. Work that the app and those
 * classes post to the main looper only runs when idle() turns the looper, which is why every tap
 * or post is followed by idle(). Notifications, activity starts, toasts and dialogs are then read
 * back through Robolectric shadows.
 */
package com.sellenor.notie

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.SignInActivity
import com.google.android.gms.ads.AdActivity
import com.google.android.material.chip.Chip
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read lists the notifications posted so far rather than a list
     * captured when the test was built.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val store get() = FirebaseFirestore.getInstance()

    /**
     * FirebaseAuth and FirebaseFirestore return one instance for the whole process, so without
     * this reset a user or note from an earlier test would show up in the next one.
     */
    @Before
    fun signOut() {
        FirebaseAuth.getInstance().currentUser = null
        store.documents.clear()
    }

    /** Runs the main looper while background work (coroutines, Glide) lands, up to 3 s for [done]. */
    private fun idle(done: () -> Boolean = { true }) {
        // The limit is 300 rounds of 10 ms, which is 3 s. The first 20 rounds always run, so even
        // when done() is true at once, about 200 ms passes before returning. That gives work
        // posted from other threads time to reach the looper.
        for (round in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (round >= 20 && done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Removes and returns the next recorded activity start, or gives null once none remain.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** MainActivity as the launcher starts it, with the start-up ad already shown and set aside. */
    private fun main(): MainActivity {
        // This is built with the launcher's intent, so the activity sees the same intent as at a
        // real start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Waiting until the emoji strip has laid out children also gives the ad load posted at
        // start-up time to finish and start AdActivity.
        idle { activity.findViewById<RecyclerView>(R.id.emoji_recycler).childCount > 0 }
        // This drains both queues of recorded starts, including the start-up AdActivity, so that
        // nextStarted() in a test sees only starts caused by that test's own taps.
        while (nextStarted() != null || shadowOf(activity).nextStartedActivityForResult != null) Unit
        return activity
    }

    /**
     * The idle() after the click lets the notification and any store write land before the caller
     * asserts.
     */
    private fun MainActivity.post(text: String) {
        findViewById<EditText>(R.id.note).setText(text)
        findViewById<View>(R.id.post).performClick()
        idle()
    }

    private fun RecyclerView.tap(position: Int) {
        // The holder must already be laid out at that position, or the !! throws. Callers idle
        // first so the rows exist.
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Notes live at users/<uid>/notes/<id>, and the trailing slash keeps users apart:
     * "users/u10/notes/x" does not start with "users/u1/notes/".
     */
    private fun notes(uid: String) = store.documents.filterKeys { it.startsWith("users/$uid/notes/") }.values

    private fun signedInAs(uid: String) {
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, "Ann")
    }

    /**
     * The timestamp is stored as a decimal string, the form the app writes (see the toLong at the
     * timestamp check), so orderBy compares strings. Every test value has seven digits, so string
     * order and number order agree.
     */
    private fun addNote(uid: String, note: String, icon: String, timestamp: Long) =
        store.collection("users").document(uid).collection("notes").add(hashMapOf("note" to note, "icon" to icon, "timestamp" to "$timestamp"))

    private fun historia(): Pair<Historia, RecyclerView> {
        val activity = Robolectric.buildActivity(Historia::class.java).setup().get()
        // The snapshot listener's first event is posted to the main looper, so this idle() fills
        // the list before the recycler is returned.
        idle()
        return activity to activity.findViewById(R.id.recycler_view)
    }

    /** The drawable that the large icon was decoded from, through the copies that notifying makes. */
    private fun Notification.largeIconRes(): Int {
        var bitmap = getLargeIcon().bitmap
        while (shadowOf(bitmap).createdFromBitmap != null) bitmap = shadowOf(bitmap).createdFromBitmap
        return shadowOf(bitmap).createdFromResId
    }

    @Test
    fun postNotesANotificationAndClearsTheField() {
        val activity = main()
        activity.post("buy milk")
        // single() also asserts that exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("notie", notification.channelId)
        assertEquals("Notie", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("buy milk", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notifier, notification.smallIcon.resId)
        assertEquals(R.drawable.notification, notification.largeIconRes())
        assertEquals("", activity.findViewById<EditText>(R.id.note).text.toString())
        // When signed out, a post notifies but writes nothing to the store.
        assertTrue(store.documents.isEmpty())

        // Whitespace-only text posts nothing, so the count stays at one.
        activity.post("  \n ")
        assertEquals(1, notifications.size)
    }

    @Test
    fun postSignedInStoresTheNote() {
        signedInAs("u1")
        val before = System.currentTimeMillis()
        main().post("call mum")
        val note = notes("u1").single()
        assertEquals("call mum", note["note"])
        // With no sticker picked, the icon name defaults to "notification", the same drawable the
        // signed-out test expects as the large icon.
        assertEquals("notification", note["icon"])
        // The stored time is read during the post, so it cannot be earlier than the moment read
        // just before it.
        assertTrue((note["timestamp"] as String).toLong() >= before)
        assertEquals(1, notifications.size)
    }

    @Test
    fun aStickerPickedInStickeriaIsUsedForTheNextNotes() {
        val activity = main()
        val strip = activity.findViewById<RecyclerView>(R.id.emoji_recycler)
        // The strip has nine categories. Position 3 opens Food, passing its label, sticker count
        // and name prefix as extras.
        assertEquals(9, strip.adapter!!.itemCount)
        strip.tap(3)
        val request = shadowOf(activity).nextStartedActivityForResult
        val extras = request.intent.extras!!
        assertEquals(listOf("Food", 112, "food_"), listOf(extras.getString("name"), extras.getInt("count"), extras.getString("sticker")))

        // Stickeria is built from the very intent MainActivity asked to start, as the system would
        // do.
        val stickeria = Robolectric.buildActivity(Stickeria::class.java, request.intent).setup().get()
        val grid = stickeria.findViewById<RecyclerView>(R.id.emoji_recycler)
        idle { grid.childCount > 0 }
        assertEquals(112, grid.adapter!!.itemCount)
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        // Position 5 in the grid yields the prefix plus the position: "food_" + 5 gives "food_5".
        grid.tap(5)
        assertEquals(Activity.RESULT_OK, shadowOf(stickeria).resultCode)
        val result = shadowOf(stickeria).resultIntent
        assertEquals("food_5", result.getStringExtra("result"))

        // Robolectric does not carry one activity's result to another, so the result is handed to
        // MainActivity here.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        val chipIcon = activity.findViewById<Chip>(R.id.chips).chipIcon!!
        // The chip now shows the picked sticker, and the next post's large icon must use the same
        // drawable.
        assertEquals(R.drawable.food_5, shadowOf(chipIcon).createdFromResId)
        activity.post("flag day")
        assertEquals(R.drawable.food_5, notifications.single().largeIconRes())
    }

    @Test
    fun historyAsksSignedOutUsersToSignInAndOpensForSignedInOnes() {
        main().findViewById<View>(R.id.history_icon).performClick()
        // When signed out, the history icon opens a sign-in dialog instead of Historia. Cancelling
        // it must start nothing.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.cancel_btn).performClick()
        assertFalse(dialog.isShowing)
        assertNull(nextStarted())

        signedInAs("u3")
        main().findViewById<View>(R.id.history_icon).performClick()
        // The toast greets the display name that signedInAs gave the user.
        assertEquals("Hello Ann", ShadowToast.getTextOfLatestToast())
        assertEquals(Historia::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun signingInFromTheDialogOpensHistoriaAndSavesLaterNotes() {
        val activity = main()
        activity.findViewById<View>(R.id.history_icon).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The sign-in button's first child takes the click, which asks for a sign-in result
        // through startActivityForResult.
        dialog.findViewById<ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        // A cancelled sign-in shows the failure toast and leaves the dialog open for another try.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        val signIn = Robolectric.buildActivity(SignInActivity::class.java, Intent(request.intent)).setup().get()
        // SignInActivity's only content view is its button. Tapping it signs in "local-user" and
        // finishes with RESULT_OK.
        signIn.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        // Handing SignInActivity's own result to MainActivity closes the dialog and opens
        // Historia. Later posts are then stored under local-user.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signIn).resultIntent)
        assertFalse(dialog.isShowing)
        assertEquals(Historia::class.java.name, nextStarted()!!.component!!.className)
        activity.post("saved now")
        assertEquals("saved now", notes("local-user").single()["note"])
    }

    @Test
    fun loginScreenOpensHistoriaOnSuccessAndMainActivityOtherwise() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(SignInActivity.ACTION, request.intent.action)

        // On a cancelled result, Login sends the user on to MainActivity and stays open.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFalse(login.isFinishing)

        // An empty result intent is enough for success here: Historia opens and Login finishes.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(Historia::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun historiaListsTheUsersNotesNewestFirst() {
        signedInAs("u6")
        // These are added out of time order. The note under another user must not appear in the
        // list.
        addNote("u6", "older", "food_1", 1_000_000)
        addNote("u6", "newest", "travel_2", 3_000_000)
        addNote("u6", "middle", "people_3", 2_000_000)
        addNote("someone-else", "not mine", "food_1", 4_000_000)
        val (_, list) = historia()
        // Rows are taken in adapter order, which must be newest first.
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        val icons = rows.map { it.findViewById<ImageView>(R.id.note_icon) }
        // Loaded stickers, not the placeholder that shows while loading or when loading fails
        idle { icons.none { shadowOf(it.drawable).createdFromResId == R.drawable.ic_smile } }
        assertEquals(listOf("newest", "middle", "older"), rows.map { it.findViewById<TextView>(R.id.note_text).text.toString() })
        // Each row must show some time text; its format is not checked.
        assertTrue(rows.all { it.findViewById<TextView>(R.id.note_time).text.isNotEmpty() })
        // This is checked again after the wait, because idle() gives up after 3 s without failing.
        assertTrue(icons.none { shadowOf(it.drawable).createdFromResId == R.drawable.ic_smile })
    }

    @Test
    fun noteMenuCopiesDeletesAndNotifies() {
        signedInAs("u7")
        addNote("u7", "first", "food_1", 1_000_000)
        addNote("u7", "second", "nature_4", 2_000_000)
        val (activity, list) = historia()
        // Taps a row, takes the newest fragment as the bottom sheet, and clicks the entry with
        // that label. The sheet holds a title and then a grid of items, so child 1 is the grid.
        fun choose(row: Int, item: String) {
            list.tap(row)
            val sheet = activity.supportFragmentManager.fragments.last().requireView() as ViewGroup
            val grid = sheet.getChildAt(1) as ViewGroup
            val items = (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
            assertEquals(listOf("Copy", "Delete", "Notify"), items.map { it.text.toString() })
            items.first { it.text == item }.performClick()
            idle()
        }

        // Row 1 holds "first" because "second" (2,000,000) is newer and sits at row 0.
        choose(1, "Copy")
        assertEquals("first", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())

        // Notify reposts the note with its own sticker as the large icon, so nature_4 is expected.
        choose(0, "Notify")
        assertEquals("second", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.nature_4, notifications.single().largeIconRes())

        // Delete must remove both the stored note and its row.
        choose(0, "Delete")
        assertEquals(listOf("first"), notes("u7").map { it["note"] })
        assertEquals(1, list.adapter!!.itemCount)
        addNote("u7", "third", "food_2", 3_000_000) // arrives while the list shows and moves "first" down
        idle()
        // After "third" (3,000,000) arrives on top, "first" has moved to row 1. Deleting row 1
        // must remove "first", which shows that the adapter's positions follow the added index.
        choose(1, "Delete")
        assertEquals(listOf("third"), notes("u7").map { it["note"] })
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheWebPage() {
        val activity = main()
        activity.findViewById<View>(R.id.upgrade).performClick()
        // The store link is recorded even though no app claims market: links, because Robolectric
        // does not check that started activities resolve by default.
        assertEquals(Uri.parse("market://details?id=com.sellenor.notie"), nextStarted()!!.data)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sellenor.notie"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // From here, starting an intent that nothing resolves throws, so the app must fall back to
        // the web page, which the line above makes resolvable.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.upgrade).performClick()
        assertEquals(web.data, nextStarted()!!.data)
    }

    @Test
    fun startShowsTheInterstitialAd() {
        // This uses a plain build rather than main(), which would drain the AdActivity start that
        // this test needs. One looper pass runs the ad load posted at start-up.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val ad = nextStarted()!!
        assertEquals(AdActivity::class.java.name, ad.component!!.className)
        // The ad unit id comes from the notie_ads string resource.
        assertEquals(app.getString(R.string.notie_ads), ad.getStringExtra(AdActivity.UNIT))
    }

    @Test
    fun backgroundTapClosesAndANotificationTapOpensMain() {
        val activity = main()
        activity.post("tap me")
        // The PendingIntent's saved intent shows where a tap on the notification leads.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // A click on the background view finishes MainActivity.
        activity.findViewById<View>(R.id.everywhere).performClick()
        assertTrue(activity.isFinishing)
    }
}

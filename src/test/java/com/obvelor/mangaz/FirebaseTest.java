/*
 * Drives the app's Firebase features end to end under Robolectric: each test starts the app or a
 * service, acts through real views, dialogs and menu items, then reads the database back through a
 * value listener to check what was written. A LocalServer shared by the class serves a two-entry
 * manga feed and a config, and serveAddresses points the app at it before every test. openManga
 * and openCommentsTab chain the main screen, the Blue Sky cover and the manga screen's pager.
 * AppStart.settle runs pending main-thread work after each step, so listeners and callbacks have
 * fired before any assertion.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.control.activity.SplashActivity;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;
import com.obvelor.mangaz.control.chaplist.ChapListFragment;
import com.obvelor.mangaz.control.chaplist.CommentsFragment;
import com.obvelor.mangaz.control.chaplist.InfoMangaFragment;
import com.obvelor.mangaz.control.firebase.MyFirebaseInstanceIdService;
import com.obvelor.mangaz.control.firebase.MyFirebaseMessagingService;
import com.obvelor.mangaz.control.firebase.NotificationActionService;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.user.Comment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Comments, the notice, favourite sync, reports, push messages and the database connection, run
 * from the app's start on the in-memory database and the Auth and Messaging stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    /** Rows are numbered as the served list is stored: Blue Sky comes first. */
    private static final long MANGA_ID = 1;
    /**
     * Started once in serve and closed in stop, so its port and served bodies stay the same across
     * all tests of the class.
     */
    private static LocalServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = new LocalServer();
        // Template for one feed entry: %d and %s take the id and title, and %1$d in the link
        // reuses the id, so formatting with 1 and Blue Sky gives id "1" and a link path ending in
        // manga-1. The server URL is joined in before formatting, so it must contain no percent
        // sign.
        String manga = "{\"id\":\"%d\",\"name\":\"%s\",\"language\":\"en\",\"top\":\"0\","
                + "\"link\":\"" + server.url("/blogtruyen.com/manga-%1$d") + "\"}";
        // The feed is one JSON object whose data array holds both formatted entries, with ids 1
        // and 2.
        server.put("/data.json", "{\"data\":["
                + String.format(manga, MANGA_ID, "Blue Sky") + "," + String.format(manga, 2, "Red Sea") + "]}");
        server.put("/config.json", "{\"DataVersion\":1}");
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Before
    public void serveAddresses() {
        // Set before every test rather than once, because FreshApp.onCreate points both addresses
        // at a closed port each time the app is created, and the app is created anew for each
        // test.
        Constants.mangaDataJsonUrl = server.url("/data.json");
        Constants.appConfigJsonUrl = server.url("/config.json");
    }

    // --- 1. Comments tab -------------------------------------------------------------------

    @Test
    public void signedInUserSendsCommentThatAppearsInList() {
        // Signing in first lets the send click reach the confirm dialog instead of the
        // not-signed-in toast checked in the next test.
        signIn();
        View tab = openCommentsTab(openManga());
        TextView empty = tab.findViewById(R.id.tv_no_comment);
        // Nothing is stored under this manga's comments yet, so the empty-list label shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        EditText input = tab.findViewById(R.id.edt_comment);
        input.setText("Great story");
        // Send opens a confirm dialog, and only its positive button writes the comment; settle
        // then lets the write and the list update reach the views.
        tab.findViewById(R.id.btn_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Comments are pushed under comments/<manga id>, so the map is keyed by generated push
        // ids; exactly one key means one send stored one comment.
        Map<?, ?> stored = (Map<?, ?>) value("comments/" + MANGA_ID);
        assertEquals(1, stored.size());
        Map<?, ?> comment = (Map<?, ?>) stored.values().iterator().next();
        assertEquals("Great story", comment.get("text"));
        // The name and photo address are taken from the user set in signIn, not typed into the
        // screen.
        assertEquals("Kim", comment.get("name"));
        assertEquals("http://127.0.0.1/kim.png", comment.get("photoUrl"));
        List<String> texts = AppStart.screenTexts(tab.findViewById(R.id.comments_recycle));
        assertTrue(texts.contains("Great story") && texts.contains("Kim"));
        // Once a comment exists, the empty label is hidden with INVISIBLE rather than GONE, and
        // the input is cleared after sending.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void sendNeedsTextAndASignedInUser() {
        // No user is signed in here, so whether send is enabled depends only on the text.
        ChapActivity chap = openManga();
        View tab = openCommentsTab(chap);
        EditText input = tab.findViewById(R.id.edt_comment);
        View send = tab.findViewById(R.id.btn_send);
        // Send starts disabled and stays disabled for whitespace-only text. Any other character
        // enables it, even with spaces around it.
        assertFalse(send.isEnabled());
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText(" hi ");
        assertTrue(send.isEnabled());

        // Clicking while signed out only shows a toast: no confirm dialog opens and nothing is
        // written, so the whole comments node stays null.
        send.performClick();
        AppStart.settle();
        assertEquals(chap.getString(R.string.not_signin_yet), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(value("comments"));
    }

    @Test
    public void commentsTabListsOnlyTheLastThirty() {
        // Thirty-one comments, c0 to c30, are pushed before the screen opens. That is one more
        // than the list shows.
        for (int i = 0; i < 31; i++) {
            FirebaseDatabase.getInstance().getReference("comments/" + MANGA_ID).push()
                    .setValue(new Comment(MANGA_ID + "", "c" + i, "Lee", null));
        }
        ChapActivity chap = openManga();
        View tab = openCommentsTab(chap);
        RecyclerView list = tab.findViewById(R.id.comments_recycle);
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>) list.getAdapter();
        // The adapter keeps the last thirty in push order, so c0 is dropped and c1 comes first.
        assertEquals(30, adapter.getItemCount());
        assertEquals("c1", ((Comment) adapter.getItem(0)).getText());
        assertTrue(AppStart.screenTexts(list).contains("c30")); // scrolled to the newest

        // Once the screen is gone its list no longer follows the comments, and the next screen
        // gets tabs of its own, not the old screen's.
        Fragment[] tabs = {InfoMangaFragment.getInstance(), ChapListFragment.getInstance(), CommentsFragment.getInstance()};
        // destroy runs pause, stop and destroy through the instrumentation and then settles, so
        // listener removal has taken effect before the next push.
        destroy(chap);
        FirebaseDatabase.getInstance().getReference("comments/" + MANGA_ID).push()
                .setValue(new Comment(MANGA_ID + "", "late", "Lee", null));
        AppStart.settle();
        // The adapter was captured before destroy, so its contents show whether it kept listening:
        // its last item is still c30, and late never arrives.
        assertEquals("c30", ((Comment) adapter.getItem(adapter.getItemCount() - 1)).getText());
        assertNotSame(tabs[0], InfoMangaFragment.getInstance());
        assertNotSame(tabs[1], ChapListFragment.getInstance());
        assertNotSame(tabs[2], CommentsFragment.getInstance());
    }

    // --- 2. Notice ------------------------------------------------------------------------

    @Test
    public void infoTabShowsNoticeAsHtmlAndFollowsItsChange() {
        // startApp ends on the main screen, whose info view follows notification/<language>.
        // English is the default choice, so only the en value reaches the view and the vi write is
        // ignored.
        Activity main = AppStart.startApp();
        notice("en", "<b>News</b>");
        notice("vi", "<i>Tin</i>");
        TextView info = main.findViewById(R.id.tv_infor);
        assertEquals("News", info.getText().toString());
        // The HTML is rendered, not shown raw: the tags are gone from the text, and the bold tag
        // leaves exactly one StyleSpan over the four characters of News.
        assertEquals(1, ((Spanned) info.getText()).getSpans(0, 4, StyleSpan.class).length);

        // A later write to the same path replaces the text at once, because the view keeps
        // listening while its screen lives.
        notice("en", "Update");
        assertEquals("Update", info.getText().toString());

        // Once the screen is gone its view no longer follows the notice
        destroy(main);
        // After destroy the write still succeeds, but the view keeps Update, which shows its
        // listener was removed.
        notice("en", "Later");
        assertEquals("Update", info.getText().toString());
    }

    @Test
    public void noticeFollowsTheChosenLanguage() {
        Activity main = AppStart.startApp();
        // The language menu opens a list dialog. Choosing position 0 moves the info view over to
        // notification/vi.
        shadowOf(main).clickMenuItem(R.id.action_language);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(languages.getChildAt(0), 0, 0); // Vietnamese
        AppStart.settle();
        // Both paths are written after the choice, so the shown text can only come from the
        // listener on the chosen language.
        notice("en", "News");
        notice("vi", "Tin moi");
        assertEquals("Tin moi", ((TextView) main.findViewById(R.id.tv_infor)).getText().toString());
    }

    // --- 3. Favourite sync ------------------------------------------------------------------

    @Test
    public void favouriteFromCoverSyncsWhenSignedIn() {
        signIn();
        // The star on the Blue Sky cover in the main screen's library.
        assertStarSyncs(blueSkyCover(AppStart.startApp()).findViewById(R.id.btn_favorite));
    }

    @Test
    public void favouriteFromMangaScreenSyncsWhenSignedIn() {
        signIn();
        // The same star on the manga screen must sync in the same way.
        assertStarSyncs(openManga().findViewById(R.id.btn_favorite));
    }

    /** Starring stores the manga under the user's favorites; unstarring removes it. */
    private static void assertStarSyncs(View star) {
        star.performClick();
        AppStart.settle();
        // Favourites are keyed by the signed-in user's uid and then the manga id, with true as the
        // value.
        assertEquals(Boolean.TRUE, value("favorites/kim-uid/" + MANGA_ID));
        star.performClick();
        AppStart.settle();
        // The check is at favorites rather than at the user's node: once the only child is
        // removed, the database drops every empty parent, so the whole node reads null.
        assertNull(value("favorites"));
    }

    @Test
    public void favouriteSignedOutChangesOnlyLocalStore() {
        Activity main = AppStart.startApp();
        // Signed out, the star still updates the manga's row in the local MangaStore, but nothing
        // reaches the database.
        blueSkyCover(main).findViewById(R.id.btn_favorite).performClick();
        AppStart.settle();
        assertTrue(new MangaStore(main).getManga(MANGA_ID).isFavorite());
        assertNull(value("favorites"));
    }

    // --- Reports ---------------------------------------------------------------------------

    @Test
    public void reportFromInfoTabIsStoredWithTheAccount() {
        signIn();
        openManga();
        // The report button sits on the info tab, whose fragment is reached through its static
        // instance after openManga.
        InfoMangaFragment.getInstance().getView().findViewById(R.id.btn_report).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_request)).setText("Chap 3 broken");
        // The dialog's edt_request field holds the report text, and the positive button sends it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Reports are pushed under reports with generated keys, so the first and only value is the
        // report just sent.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) value("reports")).values().iterator().next();
        assertEquals("Chap 3 broken", report.get("reportText"));
        // The id is stored as a string, hence MANGA_ID joined with an empty string. The title
        // comes from the stored manga, the account carries the user's uid, and the timestamp must
        // be a Long.
        assertEquals(MANGA_ID + "", report.get("id"));
        assertEquals("Blue Sky", report.get("manga"));
        assertEquals("kim-uid", ((Map<?, ?>) report.get("account")).get("user_id"));
        assertTrue(report.get("timestamp") instanceof Long);
        assertEquals("Your report is sent", ShadowToast.getTextOfLatestToast());
    }

    // --- 4. Push messages -------------------------------------------------------------------

    @Test
    public void pushMessagePostsNotificationThatOpensSplash() {
        // setupService creates the service and runs its onCreate, so onMessageReceived is called
        // on a live instance.
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        messaging.onMessageReceived(new RemoteMessage.Builder("topic").addData("title", "New chapter")
                .addData("text", "Blue Sky 12 is out").build());
        // The messaging service does not post anything itself; it starts
        // NotificationActionService, and getNextStartedService takes that intent so it can be
        // handed over.
        Intent start = shadowOf(messaging).getNextStartedService();
        assertEquals(NotificationActionService.class.getName(), start.getComponent().getClassName());
        // handleIntent runs the intent service's work on this thread, which is where the
        // notification gets posted.
        Robolectric.buildIntentService(NotificationActionService.class, start).create().handleIntent();

        NotificationManager manager = (NotificationManager) messaging.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title and text from the message's data map reach the notification's extras
        // unchanged.
        assertEquals("New chapter", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Blue Sky 12 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent opens SplashActivity, the same screen the launcher intent
        // starts in the connection test.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshSubscribesTopic() {
        // Refreshing the token subscribes the app to manga_engage. FreshApp clears the topics
        // before each test, so only this call could have added it.
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopicsForTest().contains("manga_engage"));
    }

    // --- 5. Connection ----------------------------------------------------------------------

    @Test
    public void databaseOnlineWhileAnActivityIsStarted() {
        // Collects every value of the database's .info/connected flag, in order.
        List<Object> connected = new ArrayList<>();
        // Going offline first makes the listener's first value false, so each later switch shows
        // up as a new entry.
        FirebaseDatabase.getInstance().goOffline();
        listen(".info/connected", connected);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Setting up the splash screen starts it, which puts the database online.
        AppStart.settle();
        assertEquals(Arrays.asList(false, true), connected);
        // The main screen is built from the intent the splash screen started, and it is started
        // before splash stops.
        ActivityController<MainHomeActivity> main = Robolectric.buildActivity(MainHomeActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop();
        AppStart.settle();
        assertEquals(Arrays.asList(false, true), connected); // the main screen is still started
        main.pause().stop();
        AppStart.settle();
        // The database goes offline only once no screen is started.
        assertEquals(Arrays.asList(false, true, false), connected);
        main.start();
        AppStart.settle();
        // Starting a screen again brings it back online. The connection follows whether any
        // activity is started, not any one screen in particular.
        assertEquals(Arrays.asList(false, true, false, true), connected);
    }

    // --- helpers ----------------------------------------------------------------------------

    /** The host's part when the user leaves a screen for good. */
    private static void destroy(Activity screen) {
        // settle comes after the three callbacks so that work they posted, such as listener
        // removal, has run before the caller goes on.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        host.callActivityOnDestroy(screen);
        AppStart.settle();
    }

    private static void signIn() {
        // Sets a current user whose uid, display name and photo address are the values the
        // comment, favourite and report assertions compare against.
        FirebaseAuth.getInstance().setCurrentUserForTest(new FirebaseUser("kim-uid", "Kim",
                Uri.parse("http://127.0.0.1/kim.png"), "kim@mail.test"));
    }

    private static void notice(String language, String html) {
        // Writes a raw HTML string at notification/<language> and settles, so any listening view
        // has updated before the caller asserts.
        FirebaseDatabase.getInstance().getReference("notification/" + language).setValue(html);
        AppStart.settle();
    }

    /**
     * Reads a path once. A temporary listener records what it delivers while the main looper is
     * idled, then is removed so it stops collecting. The last value seen is returned, which is
     * null for an empty path; the listener must deliver at least once during the idle.
     */
    private static Object value(String path) {
        List<Object> seen = new ArrayList<>();
        ValueEventListener listener = listen(path, seen);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return seen.get(seen.size() - 1);
    }

    /** Adds each value the path takes to seen. */
    private static ValueEventListener listen(String path, final List<Object> seen) {
        // Returns the listener so the caller can remove it. Cancellation is ignored, so a denied
        // read leaves seen unchanged.
        return FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue yields plain Java values: maps for nodes, strings, Booleans or Longs
                // for leaves, and null for a missing path.
                seen.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static View blueSkyCover(Activity main) {
        RecyclerView list = main.findViewById(R.id.rv_lib);
        // Only cells currently laid out as children of the library list are searched, matched by
        // their title text; a cover scrolled off screen counts as absent and fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View cover = list.getChildAt(i);
            if ("Blue Sky".equals(((TextView) cover.findViewById(R.id.person_name)).getText().toString())) {
                return cover;
            }
        }
        throw new AssertionError("Blue Sky is not in the library");
    }

    private static ChapActivity openManga() {
        Activity main = AppStart.startApp();
        blueSkyCover(main).findViewById(R.id.re_cv).performClick();
        // Robolectric records the activity the tap asked for instead of launching it, and
        // AppStart.startActivity builds the manga screen from that intent.
        return AppStart.startActivity(shadowOf(main).getNextStartedActivity());
    }

    private static View openCommentsTab(ChapActivity chap) {
        ((ViewPager) chap.findViewById(R.id.chap_pager)).setCurrentItem(2, false);
        // Page 2 of chap_pager is the comments tab, reached without smooth scrolling. settle lets
        // the pager create the fragment, so getView is not null.
        AppStart.settle();
        // Reached through the fragment's static instance, which FreshApp clears before each test.
        return CommentsFragment.getInstance().getView();
    }
}

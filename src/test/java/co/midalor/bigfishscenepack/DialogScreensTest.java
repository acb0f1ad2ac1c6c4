/*
 * Robolectric tests of the scene pack's dialogs: newsletter opt-in, the progress dialog, the
 * welcome-back toast, and find friends with the phone book. Each test starts a host activity
 * through ScreenHost and often adds and signs in an account. It drives the scene by element names
 * and checks the effect on the fake servers or the SDK's state. PhoneBook is a content provider
 * registered for the contacts authority, so find friends reads a controlled list of emails.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.ScreenHost.await;
import static co.midalor.bigfishscenepack.ScreenHost.find;
import static co.midalor.bigfishscenepack.ScreenHost.shot;
import static co.midalor.bigfishscenepack.ScreenHost.shows;
import static co.midalor.bigfishscenepack.ScreenHost.signIn;
import static co.midalor.bigfishscenepack.ScreenHost.tap;
import static co.midalor.bigfishscenepack.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.ui.RaveToastImplementation;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.mcgooglef2p.GameHost;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogScreensTest {
    /**
     * Tears down the started screens after every test, so no scene or activity carries into the
     * next one.
     */
    @After
    public void finish() throws Exception {
        ScreenHost.finish();
    }

    /** The newsletter scene sends the player's choice to the sign-in server and tells the game. */
    @Test
    public void newsletterOptInSendsTheChoice() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("gus@example.com", "secret1", "Gus");
        ScreenHost.signInWith(activity, "gus@example.com", "secret1");
        // Collects every value the scene passes to the game's callback, to check it is called once
        // with the choice.
        List<Boolean> told = new ArrayList<>();
        BigFishScenePack.showNewsletterOptInScene(activity, told::add);
        ((CompoundButton) find("newsletter-switch")).setChecked(true);
        shot("newsletter-opt-in");
        tap("handle-continue");
        // The fake server keys newsletter choices by the player's hmid, so the same id is used to
        // look the choice up.
        String hmid = bfgRaveInternal.sharedInstance().hmid();
        // Sending is asynchronous; the test waits until the server has any entry for this player
        // before checking its value.
        await(() -> signIn().newsletter.containsKey(hmid));
        assertEquals(true, signIn().newsletter.get(hmid));
        assertEquals(List.of(true), told);
        // Continue also closes the scene.
        assertFalse(shows("newsletter-switch"));
    }

    /** The scene pack's progress dialog shows the message; once a scene offers cancel, it cancels. */
    @Test
    public void progressDialogShowsAndCancels() throws Exception {
        Activity activity = ScreenHost.start();
        // A shown scene is needed because the progress dialog offers cancel only after a scene
        // sets its visibility.
        FindFriendsScene scene = new FindFriendsScene(activity);
        scene.show();
        List<String> cancelled = new ArrayList<>();
        // The callback records each cancel, so the test can check it ran exactly once.
        MidaLor.getProgress().show("Saving Profile", () -> cancelled.add("cancel"));
        await(() -> shows("status-label"));
        assertEquals("Saving Profile", text("status-label"));
        // Cancel stays hidden at first, even though a cancel callback was given.
        assertFalse(shows("cancel-button"));
        scene.updateCancelButtonVisibility(View.VISIBLE);
        shot("progress");
        tap("cancel-button");
        assertEquals(List.of("cancel"), cancelled);
        // Cancelling also dismisses the dialog.
        assertFalse(shows("status-label"));
    }

    /** The welcome-back toast greets the signed-in player by name. */
    @Test
    public void welcomeBackToastGreetsThePlayer() throws Exception {
        Activity activity = ScreenHost.start();
        signIn().addAccount("fay@example.com", "secret1", "Fay");
        ScreenHost.signInWith(activity, "fay@example.com", "secret1");
        // Sets the toast implementation that the welcome toast is shown through.
        RaveToast.setImplementation(new RaveToastImplementation());
        RaveToast.showWelcomeToast(activity, false);
        // The welcome toast is posted later, so clearing the record after the call drops only
        // older toasts and the await catches the new one.
        ShadowToast.reset();
        await(() -> ShadowToast.getLatestToast() != null);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Welcome back, Fay", ((TextView) XMLSceneUtils.findXMLViewById(toast, "toast-label")).getText().toString());
        // A toast's window is the system's: the test shows its view over the game to look at it.
        ((ViewGroup) activity.getWindow().getDecorView()).addView(toast, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs pending main-thread work so the added toast view is laid out before the screenshot.
        ShadowLooper.idleMainLooper();
        shot(activity.getWindow().getDecorView(), "welcome-back-toast");
    }

    /** The device's phone book: the email addresses it holds, and how often it was read. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates sees what the test adds. It is
         * never cleared here, so entries from one test stay for later ones in the same JVM.
         */
        static final List<String> EMAILS = new ArrayList<>();
        /**
         * Counts query calls, so the test can check that find friends read the book exactly once.
         */
        static int reads;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            reads++;
            // Every query returns one email-address column holding all stored emails, whatever
            // URI, projection or selection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS});
            for (String email : EMAILS) {
                cursor.addRow(new Object[] {email});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Find friends reads the phone book, the players among its entries become contacts, and it
     * then offers to forget them.
     */
    @Test
    public void findFriendsConnectsThePhoneBook() throws Exception {
        Activity activity = ScreenHost.start();
        // Grants READ_CONTACTS so a permission check does not block the read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers PhoneBook under the contacts authority, so contacts queries in this test reach
        // it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        List<String> players = new ArrayList<>();
        for (String name : new String[] {"kim", "lou", "max"}) {
            // nanoTime makes each address unique, so entries left in EMAILS or on the fake server
            // by earlier tests cannot match.
            String email = name + System.nanoTime() + "@example.com";
            PhoneBook.EMAILS.add(email);
            // Two of the three names become players on the fake social server; the third has no
            // account, so only two contacts should result.
            if (!name.equals("max")) {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                // A random UUID without dashes is the player's id on the fake server, and its
                // email is what the phone book entry matches.
                GameHost.social.users.put(uuid, new JSONObject().put("uuid", uuid).put("email", email));
                players.add(uuid);
            }
        }
        new FindFriendsScene(activity).show();
        assertTrue(shows("connect-view-Phonebook"));
        shot("find-friends");
        tap("connect-view-Phonebook");
        await(() -> shows("disconnect-view-Phonebook"));
        assertFalse(shows("connect-view-Phonebook"));
        // The book is read once, on connect.
        assertEquals(1, PhoneBook.reads);
        // Refreshes contacts from the server with an empty callback; the await below waits for the
        // result.
        MidaLor.contactsManager.updateAll(e -> { });
        await(() -> MidaLor.contactsManager.getAll().size() == 2);
        for (RaveContact contact : MidaLor.contactsManager.getAll()) {
            // Each of the two contacts must be a player added above, so the address without an
            // account never becomes one.
            assertTrue(players.contains(contact.getUser().getRaveId()));
        }
    }
}

/*
 * Robolectric tests of the main screen, the category screens and the player, all fed by the
 * StubServer panel. Before each test, the panel's login answer is fetched, encrypted and stored as
 * the cache that MainActivity loads, and this run's category unlocks are cleared. start then
 * stores the favourite ids and builds the activity. Helpers find the Live and Movies tab pages
 * inside MainFragment's child fragments, click grid items, and drive the options menu and category
 * dialogs. They read the started intents, dialogs and toasts that follow.
 */
package com.obbevik.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences preferences;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @ClassRule
    public static final TestRule SERVER = StubServer.running();

    // the login answer as LoginActivity stores it after a sign-in
    @Before
    public void storeLoginAnswer() throws Exception {
        // Installed before AppPreferences.encrypt is called below.
        FakeAndroidKeyStore.install();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Fetched from the stub just as a real sign-in would be, so every test starts from the
        // same channel data.
        URL panel = new URL("http://localhost:8080/panel_api.php?mode=live&username=alice&password=secret");
        preferences.edit().putString("dataCache", AppPreferences.encrypt(new String(panel.openStream().readAllBytes(), StandardCharsets.UTF_8))).apply();
        // AppData is static and outlives a test, so without this the unlocks from one test would
        // carry into the next.
        AppData.unlockedCategoryIds.clear();
    }

    private void start(String... favourites) {
        set(R.string.key_favourite_channel_ids, favourites);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling runs posted work such as the fragment transaction from onStart.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void set(int key, String... ids) {
        // apply updates the in-memory preferences at once, so an activity built right after sees
        // the values.
        preferences.edit().putStringSet(RuntimeEnvironment.getApplication().getString(key), new HashSet<>(Arrays.asList(ids))).apply();
    }

    // the view of the Live (0) or Movies (1) tab
    private View page(int section) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The tab pages are child fragments of MainFragment, told apart by their section_number
        // argument.
        for (Fragment page : main.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("section_number") == section)
                return page.getView();
        throw new AssertionError("no page " + section);
    }

    private GridView grid(int section) {
        return (GridView) page(section).findViewById(R.id.gridview_channels);
    }

    private static Intent click(GridView grid, int position) {
        // The position is passed as both position and id. The started intent is read from the
        // application, so a click that starts nothing returns null.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Menu menu() {
        // Builds a fresh menu and runs the activity's create and prepare steps on it, so the
        // checked states and icons reflect the current layout.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private Intent choose(int itemId) {
        // Calls the activity's menu handler directly with the item taken from a fresh menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsListTheFavouritesAndTheMenuSwitchesLayout() {
        // Both ids are live channels, so the Live tab holds two and the Movies tab shows its empty
        // hint.
        start("101", "201");
        assertEquals(2, grid(0).getCount());
        assertEquals("News One", ((Channel) grid(0).getItemAtPosition(0)).getName());
        TextView hint = (TextView) page(1).findViewById(R.id.textview_1);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getText().toString().startsWith("No movies here!"));
        assertTrue(menu().findItem(R.id.action_grid).isChecked());

        // Switching to list rebuilds the fragment, so the pages are looked up again instead of
        // being reused.
        choose(R.id.action_list);
        ListView list = (ListView) page(0).findViewById(R.id.listview_channels);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getCount());
        assertTrue(menu().findItem(R.id.action_list).isChecked());
        // The icon of the layout item follows the chosen mode.
        assertEquals(R.drawable.ic_list_selector, shadowOf(menu().findItem(R.id.action_layout).getIcon()).getCreatedFromResId());
    }

    @Test
    public void aClickPlaysTheChannelUntilItCompletes() {
        // One live favourite and one movie, so each tab has a first item to click.
        start("101", "401");
        Intent live = click(grid(0), 0);
        assertEquals(VitamioActivity.class.getName(), live.getComponent().getClassName());
        // The path is built from the server and user info, the stream id and an extension that
        // differs between live and movie.
        assertEquals("http://localhost:8080/live/alice/secret/101.ts", live.getStringExtra("path"));
        assertEquals("News One", live.getStringExtra("title"));
        assertEquals("http://localhost:8080/movie/alice/secret/401.mp4", click(grid(1), 0).getStringExtra("path"));

        // Registers the stream with the media player shadow as a 1000 ms clip with no preparation
        // delay, so it can start and then finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(live.getStringExtra("path"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VitamioActivity player = Robolectric.buildActivity(VitamioActivity.class, live).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, player.findViewById(R.id.probar).getVisibility());
        assertFalse(player.isFinishing());
        // After 2 s the 1 s clip has completed, and completion closes the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPlayerErrorSaysSoAndClosesTheScreen() {
        Intent intent = new Intent().putExtra("path", "http://localhost:8080/live/alice/secret/102.ts").putExtra("title", "News Two");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires 100 ms into a 5 s clip, so idling for 500 ms reaches it.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(intent.getStringExtra("path"))), info);
        VitamioActivity player = Robolectric.buildActivity(VitamioActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to play video", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open until the error dialog is dismissed.
        assertFalse(player.isFinishing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    private String unlock(GridView grid, int position, String password) {
        ShadowToast.reset();
        // The lock mark has to show. A click on a locked item starts nothing and opens the
        // password dialog instead.
        assertTrue(grid.getChildAt(position).findViewById(R.id.imageview_lock).isShown());
        assertEquals(null, click(grid, position));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lockedChannelsAskThePassword() {
        set(R.string.key_locked_channel_ids, "102");
        set(R.string.key_category_lock, "2");
        // Channel 102 is locked directly and 201 is locked through category 2; the first favourite
        // has no lock.
        start("101", "102", "201");
        GridView grid = grid(0);
        assertFalse(grid.getChildAt(0).findViewById(R.id.imageview_lock).isShown());
        // An empty password and a wrong one are refused, then 1234 is accepted while no password
        // preference is stored.
        assertEquals("Please enter a password", unlock(grid, 1, ""));
        assertEquals("Invalid password", unlock(grid, 1, "0000"));
        assertEquals("Channel unlocked successfully", unlock(grid, 1, "1234"));
        // Unlocking a channel removes its id from the stored locked set for good.
        assertFalse(preferences.getStringSet(activity.getString(R.string.key_locked_channel_ids), null).contains("102"));
        assertFalse(grid.getChildAt(1).findViewById(R.id.imageview_lock).isShown());

        // A stored password replaces that default, after which the old one is refused.
        preferences.edit().putString(activity.getString(R.string.key_password), "9999").apply();
        assertEquals("Invalid password", unlock(grid, 2, "1234"));
        assertEquals("Channel unlocked successfully", unlock(grid, 2, "9999"));
        // Unlocking a channel that is locked through its category records the category in
        // AppData's set for this run.
        assertTrue(AppData.unlockedCategoryIds.contains(2));
        assertFalse(grid.getChildAt(2).findViewById(R.id.imageview_lock).isShown());
        // Once unlocked, a click plays the channel.
        assertEquals("Sport One", click(grid, 2).getStringExtra("title"));
    }

    @Test
    public void aLongClickRemovesAFavourite() {
        start("101");
        GridView grid = grid(0);
        // On the main screen the long tap asks to remove the favourite with a positive button,
        // unlike the item list of the category screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getStringSet(activity.getString(R.string.key_favourite_channel_ids), null).isEmpty());
        // The grid drops the removed channel at once, and the empty hint appears.
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.textview_1).getVisibility());
    }

    @Test
    public void rowsShowNameAndIconWithThePlaceholderWhileLoadingAndOnFailure() throws Exception {
        // Rewrites the cached answer so that one channel's icon points at a file the stub does not
        // serve, which exercises the failure image.
        preferences.edit().putString("dataCache", AppPreferences.encrypt(AppPreferences.decrypt(preferences.getString("dataCache", "")).replace("sport.png", "missing.png"))).apply();
        start("101", "201");
        GridView grid = grid(0);
        View row = grid.getChildAt(0);
        assertEquals("News One", ((TextView) row.findViewById(R.id.textview_channel_name)).getText().toString());
        // Rows on this tab keep the favourite mark invisible even though every listed channel is a
        // favourite.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageview_favourite).getVisibility());
        final ImageView icon = (ImageView) row.findViewById(R.id.imageview_channel);
        // The icon starts as the placeholder and is replaced once the real image has loaded.
        StubServer.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);

        // A freshly built view for the failing row, so its first drawable is the loading
        // placeholder.
        final ImageView missing = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageview_channel);
        final Drawable loading = missing.getDrawable();
        assertEquals(R.drawable.placeholder, shadowOf(loading).getCreatedFromResId());
        StubServer.waitFor(() -> missing.getDrawable() != loading);
        // After the failed load the placeholder is set again: the drawable object changed but its
        // resource did not.
        assertEquals(R.drawable.placeholder, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuExtrasShareAboutAndOpenTheirPages() {
        start();
        AppPreferences config = new AppPreferences(activity);
        Intent share = choose(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent, and the send intent's text is the share message.
        assertEquals(config.getShareMessage(), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.action_about);
        // The about WebView sits in the dialog's custom frame.
        ViewGroup custom = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.support.v7.appcompat.R.id.custom);
        WebView about = (WebView) custom.getChildAt(0);
        assertEquals(config.getAboutHtml(), shadowOf(about).getLastLoadData().data);

        Intent facebook = choose(R.id.action_facebook);
        assertEquals(WebActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(config.getFbPath(), facebook.getStringExtra("link"));
        // The titles are the menu items' titles.
        assertEquals("Facebook", facebook.getStringExtra("title"));
        Intent premium = choose(R.id.action_premium);
        assertEquals(config.getPremiumIptv(), premium.getStringExtra("link"));
        assertEquals("Premium IPTV", premium.getStringExtra("title"));
    }

    // chooses a category in the Live TV or Movies dialog of the menu and opens its channels
    private GridView browse(int menuItemId, String category) {
        choose(menuItemId);
        // Items are matched by name. Clicking one starts ChannelsActivity, which is then built
        // from that started intent.
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemAtPosition(i).equals(category))
                categories.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) channels.findViewById(R.id.gridview_channels);
    }

    private void longClick(GridView grid, int position, int option) {
        // option indexes the items of the long-tap dialog: 0 is favourite, 1 is lock channel, 2 is
        // lock category.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean marked(GridView grid, int position, int markId) {
        // isShown is true only when the mark and all its ancestors are visible.
        return grid.getChildAt(position).findViewById(markId).isShown();
    }

    @Test
    public void browseACategoryPlayAndAddAFavourite() {
        start();
        // With no favourites stored, the categories are reached from the Live TV menu.
        GridView news = browse(R.id.action_live_tv, "News");
        assertEquals(2, news.getCount());
        assertEquals("News One", click(news, 0).getStringExtra("title"));
        // Option 0 adds the first channel as a favourite, and only its row gets the mark.
        longClick(news, 0, 0);
        assertTrue(marked(news, 0, R.id.imageview_favourite));
        assertFalse(marked(news, 1, R.id.imageview_favourite));

        // Cycling back through onStart rebuilds the main fragment, so the Live tab now holds the
        // new favourite.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News One", ((Channel) grid(0).getItemAtPosition(0)).getName());
        assertEquals("Second Movie", ((Channel) browse(R.id.action_movies, "Drama").getItemAtPosition(1)).getName());
        // The No Category entry holds one live channel in the stub data.
        assertEquals(1, browse(R.id.action_live_tv, "No Category").getCount());
    }

    @Test
    public void browseLocksAChannelOrItsCategoryAndRemovesAFavourite() {
        start("101");
        GridView news = browse(R.id.action_live_tv, "News");
        // Locking one channel marks only that row.
        longClick(news, 0, 1);
        assertTrue(marked(news, 0, R.id.imageview_lock));
        assertFalse(marked(news, 1, R.id.imageview_lock));
        // The lock is lifted with the default password, and the other channel, which was never
        // locked, plays on click.
        assertEquals("Channel unlocked successfully", unlock(news, 0, "1234"));
        assertEquals("News Two", click(news, 1).getStringExtra("title"));

        // Locking the category through the second channel marks both rows, including the one whose
        // channel lock was just lifted.
        longClick(news, 1, 2);
        assertTrue(marked(news, 0, R.id.imageview_lock));
        assertTrue(marked(news, 1, R.id.imageview_lock));
        // Option 0 on a favourite removes it, which leaves the stored set empty.
        longClick(news, 0, 0);
        assertTrue(preferences.getStringSet(activity.getString(R.string.key_favourite_channel_ids), null).isEmpty());
    }
}

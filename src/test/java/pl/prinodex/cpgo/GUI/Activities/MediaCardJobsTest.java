/*
 * Drives the app through its screens under Robolectric, as a user would: AppDriver logs in, each
 * step clicks a view, and waitFor polls until the expected view or text appears. Robolectric
 * records started activities instead of launching them, so each test reads the recorded intent
 * with getNextStartedActivity and builds the next activity from it. Products granted on the test
 * server from AppTest before login decide which buttons the card offers. The helpers find tiles by
 * title, dialogs by fragment tag and menu rows by their text.
 */
package pl.prinodex.cpgo.GUI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.text;
import static pl.prinodex.cpgo.General.AppDriver.tile;
import static pl.prinodex.cpgo.General.AppDriver.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import pl.prinodex.cpgo.GUI.Components.OptionsMenuDialog;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.Fragments.bookmarks.ObservedFragment;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentVodsFragment;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;

/**
 * The media card as a user reaches it from a tile of the home screen: the item's details from
 * getMedia, the buy path when checkProductAccess refuses, the play button that puts the item into
 * the recent list (page 1000, where it can be removed again), and the favourite ("observed", page
 * 1001) added on the card.
 */
public class MediaCardJobsTest extends AppTest {

    @Test
    public void tileOpensTheCardWithTheItemsDetailsAndTheBuyPath() throws Exception {
        // No product is granted, so access is refused and the card should offer buying instead of
        // playing.
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        MediaCardActivity card = openCardFromHome(main, "City of Glass");

        // Details arrive after the card is set up, so the text is polled rather than read once.
        assertTrue("details shown", AppDriver.waitFor(() -> text(card.getWindow().getDecorView(), R.id.material_card_description)
                .equals("A detective works in a city without shadows.")));
        assertTrue(text(card.getWindow().getDecorView(), R.id.material_card_title).startsWith("City of Glass"));
        // the Premium packet is unpaid: the card offers buying access, and its button opens the payment screen for this item
        String buy = card.getString(R.string.material_card_buy_access);
        assertTrue("buy access offered", AppDriver.waitFor(() -> withText(card.findViewById(R.id.material_card_access_options_container), buy) != null));
        withText(card.findViewById(R.id.material_card_access_options_container), buy).performClick();
        // The click only records the payment intent; its target class and the item id in
        // keyMediaId are checked from it.
        Intent payment = shadowOf(card).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("m7", payment.getStringExtra("keyMediaId"));
        // With no access, the main play button stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.material_card_btn_main).getVisibility());
    }

    @Test
    public void liveCardWithoutAProductShowsItsTransmissionTime() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // The card is opened straight from a cached media definition, through the same click
        // handler a tile uses.
        MediaElementClickHandler.onMediaClick(MediaDefCache.getInstance().load("104", 0), main);
        // setup drives the activity through create, start and resume with the recorded intent.
        MediaCardActivity card = Robolectric.buildActivity(MediaCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The live layout's title may not exist until the card is drawn, so it is null-checked
        // before isShown.
        assertTrue("the card is drawn", AppDriver.waitFor(() -> card.findViewById(R.id.live_material_card_title) != null
                && card.findViewById(R.id.live_material_card_title).isShown()));
        // the channel's first programme today started at 00:00, so the card names its start as live
        String live = "(" + card.getString(R.string.live).toLowerCase() + ")";
        assertTrue("the transmission row reads the channel's programme", AppDriver.waitFor(() ->
                ((TextView) card.findViewById(R.id.live_material_card_transmission_time)).getText().toString().endsWith(live)));
    }

    @Test
    public void playingFromTheCardListsTheItemInRecent() throws Exception {
        // Playing needs the grants, so this test logs in through logInWithAccess.
        MainActivity main = logInWithAccess();
        MediaCardActivity card = openCardFromHome(main, "City of Glass");
        String watch = card.getString(R.string.watch);
        // The button must be visible and labelled with the watch string before it is clicked.
        assertTrue("play button shown", AppDriver.waitFor(() -> shown(card, R.id.material_card_btn_main)
                && watch.equals(text(card.getWindow().getDecorView(), R.id.material_card_btn_main))));

        card.findViewById(R.id.material_card_btn_main).performClick();
        // Playing starts FlexiPlayerActivity; only its intent is checked, and the player itself is
        // never built.
        Intent player = shadowOf(card).getNextStartedActivity();
        assertEquals(FlexiPlayerActivity.class.getName(), player.getComponent().getClassName());

        // Page 1000 is the recent list, where the item should appear once play was pressed.
        main.navigateTo(1000);
        assertTrue("recent lists the item", AppDriver.waitFor(() -> tile(main.getWindow().getDecorView(), "City of Glass") != null));

        // removed again: Edit, the tile's tick, Remove, confirmed
        RecentVodsFragment recent = (RecentVodsFragment) main.getSupportFragmentManager().findFragmentByTag("1000");
        // the grid's first scroll sets the app bar's scroll behaviour, which its CoordinatorLayout parent carries
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        recent.getView().findViewById(R.id.edit_top_bar_edit_textview).performClick();
        // After Edit, the remove tick on the tile must be visible before it can be clicked.
        assertTrue("tiles can be ticked", AppDriver.waitFor(() -> recent.getView().findViewById(R.id.media_grid_icons_remove).isShown()));
        recent.getView().findViewById(R.id.media_grid_icons_remove).performClick();
        recent.getView().findViewById(R.id.edit_top_bar_remove_textview).performClick();
        // The YesNoDialog exists before its view is created, so both are awaited before confirm is
        // pressed.
        assertTrue("removal confirmed", AppDriver.waitFor(() -> dialog(main, RecentVodsFragment.RECENT_VODS_DIALOG_TAG) != null
                && dialog(main, RecentVodsFragment.RECENT_VODS_DIALOG_TAG).getView() != null));
        dialog(main, RecentVodsFragment.RECENT_VODS_DIALOG_TAG).getView().findViewById(R.id.dialog_yes_no_button_confirm).performClick();
        String empty = main.getString(R.string.recent_vods_empty_text);
        // Both the empty-list text and the tile's absence are required, so a leftover tile fails
        // the wait.
        assertTrue("recent is empty again", AppDriver.waitFor(() -> withText(recent.getView(), empty) != null
                && tile(recent.getView(), "City of Glass") == null));
    }

    @Test
    public void favouriteAddedOnTheCardIsListedInObservedAndCanBeRemoved() throws Exception {
        MainActivity main = logInWithAccess();
        MediaCardActivity card = openCardFromHome(main, "City of Glass");
        assertTrue("options menu shown", AppDriver.waitFor(() -> shown(card, R.id.material_card_btn_second)));
        // The favourite is added through the options menu behind the second card button.
        chooseOption(card, card.getString(R.string.add_to_favorite));

        // the card keeps its category ("Series") as the observed item
        main.navigateTo(1001);
        assertTrue("observed lists it", AppDriver.waitFor(() -> tile(main.getWindow().getDecorView(), "Series") != null));

        // The observed page is found with its page number as fragment tag.
        ObservedFragment observed = (ObservedFragment) main.getSupportFragmentManager().findFragmentByTag("1001");
        observed.getView().findViewById(R.id.edit_top_bar_edit_textview).performClick();
        // Select all ticks every observed tile, so the removal empties the list.
        observed.getView().findViewById(R.id.edit_top_bar_select_all_textview).performClick();
        observed.getView().findViewById(R.id.edit_top_bar_remove_textview).performClick();
        // dialog(main) looks under ObservedFragment's dialog tag.
        assertTrue("removal confirmed", AppDriver.waitFor(() -> dialog(main) != null && dialog(main).getView() != null));
        dialog(main).getView().findViewById(R.id.dialog_yes_no_button_confirm).performClick();

        String empty = main.getString(R.string.observed_empty_text);
        assertTrue("observed is empty again", AppDriver.waitFor(() -> withText(observed.getView(), empty) != null
                && tile(main.getWindow().getDecorView(), "Series") == null));
    }

    /** anna with the Premium packet (City of Glass) and the Go service the card's play button needs. */
    private MainActivity logInWithAccess() throws Exception {
        // Both grants are made before login, so the session starts with them.
        server.grantProduct("anna", "premium");
        server.grantProduct("anna", "go");
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // getPinRequired turning true is the sign awaited that the granted access has reached
        // AuthManager.
        assertTrue("Go access known", AppDriver.waitFor(() -> AuthManager.getInstance().getPinRequired()));
        return main;
    }

    private static MediaCardActivity openCardFromHome(MainActivity main, String title) throws Exception {
        // the first start of the app in a test run is slow: the home screen gets a longer wait
        assertTrue("home shows the tile", AppDriver.waitFor(() -> tile(main.getWindow().getDecorView(), title) != null)
                || AppDriver.waitFor(() -> tile(main.getWindow().getDecorView(), title) != null));
        // The tile is looked up again after the wait and clicked; the recorded intent must target
        // MediaCardActivity.
        tile(main.getWindow().getDecorView(), title).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaCardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MediaCardActivity.class, intent).setup().get();
    }

    /**
     * Opens the options menu, reads the text of each row in turn, and clicks the first row whose
     * text equals name.
     */
    private static void chooseOption(MediaCardActivity card, String name) throws Exception {
        card.findViewById(R.id.material_card_btn_second).performClick();
        // The dialog is found under the options tag and must have a view before its list can be
        // read.
        assertTrue("menu open", AppDriver.waitFor(() -> card.getSupportFragmentManager().findFragmentByTag("options") instanceof OptionsMenuDialog
                && card.getSupportFragmentManager().findFragmentByTag("options").getView() != null));
        ListView list = (ListView) card.getSupportFragmentManager().findFragmentByTag("options").getView()
                .findViewById(R.id.material_card_options_menu_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made fresh from the adapter instead of being taken from the laid-out list,
            // so entries off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // A row that is not a TextView is searched for its first text; a row with none is
            // recorded as the string null.
            names.add(row instanceof TextView ? ((TextView) row).getText().toString() : String.valueOf(withAnyText(row)));
            if (names.get(i).equals(name)) {
                // The click passes the row index as both the position and the id.
                list.performItemClick(row, i, i);
                // A condition that never holds makes waitFor spend its whole wait, giving the
                // chosen option time to take effect; the result is ignored.
                AppDriver.waitFor(() -> false);
                return;
            }
        }
        // Reached only when no row matched; the message lists every row text that was read.
        throw new AssertionError(name + " not in " + names);
    }

    /**
     * Returns the observed page's confirm dialog, or null when no fragment carries that tag.
     */
    private static YesNoDialog dialog(MainActivity main) {
        return dialog(main, ObservedFragment.DIALOG_TAG);
    }

    private static YesNoDialog dialog(MainActivity main, String tag) {
        return (YesNoDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Checks only this view's own visibility, unlike isShown, which also needs every parent to be
     * visible.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search that returns the first TextView's text, or null if the tree has none; a
     * row holding an icon and then a label returns the label.
     */
    private static String withAnyText(View root) {
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String found = withAnyText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

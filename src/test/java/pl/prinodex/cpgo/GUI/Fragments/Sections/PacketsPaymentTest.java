/*
 * Checks packet screens and the payment flow against the test server's data. Expected prices are
 * computed from stubs/backend/catalogue.json, so the test follows that file rather than fixed
 * numbers. The online payment is played through by hand: the payment page is fetched without
 * following its redirect, and the app's return link is handed to WatcherActivity as the browser
 * would. Helpers open the packets page and a packet card by grid position, waiting until rows and
 * titles are shown.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.button;
import static pl.prinodex.cpgo.General.AppDriver.texts;
import static pl.prinodex.cpgo.General.AppDriver.tile;
import static pl.prinodex.cpgo.General.AppDriver.withText;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Activities.WatcherActivity;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentErrorFragment;
import pl.prinodex.cpgo.GUI.Contracts.CategoryIds;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * Packets (page 8) against the replacement backend: the list, buying a packet online (the
 * backend's payment page refuses, the browser brings the app's return link back through
 * WatcherActivity) and the packet card once the test's own grant gives access; a row of My packets
 * (page 6) opens its own packet; a rental's offer reads its duration.
 */
public class PacketsPaymentTest extends AppTest {

    @Test
    public void packetListShowsTheBackendsPackets() throws Exception {
        // Logged in with no grants, the test opens packets page 8 and gets its grid once the grid
        // has rows.
        RecyclerView grid = openPackets(AppDriver.logInToMain("anna", "anna123"));

        // the backend's packets in its order, each with its lowest price (phones show the price grid)
        List<String> expected = new ArrayList<>();
        // Gson parses the catalogue file's products array, and only entries of subType packet
        // count.
        for (JsonElement product : new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("products")) {
            if ("packet".equals(product.getAsJsonObject().get("subType").getAsString())) {
                // Prices are whole hundredths: 3499 becomes 34,99 and 505 becomes 5,05, with the
                // %02d padding keeping two digits after the comma.
                int price = product.getAsJsonObject().getAsJsonArray("offers").get(0).getAsJsonObject().get("price").getAsInt();
                expected.add(price / 100 + "," + String.format("%02d", price % 100));
            }
        }
        // The adapter must hold every packet, while only the rows currently laid out are compared
        // one by one.
        assertEquals(expected.size(), grid.getAdapter().getItemCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // getChildAdapterPosition maps a laid-out row to its list index, and the two price
            // boxes hold the parts before and after the comma.
            assertEquals(expected.get(grid.getChildAdapterPosition(item)),
                    ((TextView) item.findViewById(R.id.price_box_first_part)).getText() + ","
                            + ((TextView) item.findViewById(R.id.price_box_second_part)).getText());
        }
    }

    @Test
    public void buyWithoutAGrantEndsInThePaymentErrorScreen() throws Exception {
        // Position 1 is the grid's second laid-out row; with no grant, its card offers the buy.
        MediaCardActivity card = openPacketCard(AppDriver.logInToMain("anna", "anna123"), 1);
        assertTrue("premium card offers the buy", AppDriver.waitFor(() -> button(card.getWindow().getDecorView(),
                card.getString(R.string.material_card_buy_access)) != null));
        button(card.getWindow().getDecorView(), card.getString(R.string.material_card_buy_access)).performClick();

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        View paymentRoot = payment.getWindow().getDecorView();
        // The offer button's label is the buy string followed by the price and currency.
        assertTrue("the offer is shown", AppDriver.waitFor(() -> button(paymentRoot, payment.getString(R.string.payments_buy) + " 34,99 zł") != null));
        button(paymentRoot, payment.getString(R.string.payments_buy) + " 34,99 zł").performClick();

        // The pay button is null until the online step's layout exists, hence the null check.
        assertTrue("online payment ready", AppDriver.waitFor(() -> {
            View pay = paymentRoot.findViewById(R.id.payment_pay_online_pay_button);
            return pay != null && pay.isShown();
        }));
        paymentRoot.findViewById(R.id.payment_pay_online_pay_button).performClick();

        // the browser opens the payment page, which refuses and sends it to the app's fail link
        Intent browser = shadowOf(payment).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Redirects are not followed, so the 302 and its Location header can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // The Location holds the app's return link in intent URI form, which is parsed back into
        // an Intent.
        Intent back = Intent.parseUri(page.getHeaderField("Location"), Intent.URI_INTENT_SCHEME);
        // WatcherActivity receives the link's data in a view intent, as it would from the browser.
        Robolectric.buildActivity(WatcherActivity.class, new Intent(Intent.ACTION_VIEW, back.getData())).setup();

        // The order id from the return link must appear in the error text.
        String orderId = back.getData().getQueryParameter("orderId");
        assertTrue("the app's failure screen", AppDriver.waitFor(() -> {
            Fragment current = payment.getSupportFragmentManager().findFragmentById(R.id.fragment_container_payment);
            return current instanceof PaymentErrorFragment && current.getView() != null;
        }));
        // The expected error text is the transaction-error resource filled in with that order id.
        assertEquals(String.format(payment.getString(R.string.payments_wallet_transaction_error_info), orderId),
                ((TextView) paymentRoot.findViewById(R.id.payment_error_text)).getText().toString());
    }

    @Test
    public void grantedPacketShowsAccessOnItsCard() throws Exception {
        // The grant is made before login, so the session starts with it.
        server.grantProduct("anna", "premium");
        MediaCardActivity card = openPacketCard(AppDriver.logInToMain("anna", "anna123"), 1);
        View root = card.getWindow().getDecorView();

        // The expected end date is now plus 30 days; 30L keeps the product in long, since 30 ×
        // 86,400,000 = 2,592,000,000 exceeds the int maximum.
        String validTo = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 30L * 86_400_000L));
        // The expected line nests the valid-to label and date inside the granted-access format.
        String granted = String.format(card.getString(R.string.access_granted_watch_stb),
                card.getString(R.string.packet_activated_access_valid_to) + " " + validTo);
        assertTrue("access shown with its end date", AppDriver.waitFor(() -> texts(root).contains(granted)));
        assertEquals("Premium", ((TextView) root.findViewById(R.id.packet_card_title)).getText().toString());
        // With access granted, the buy text must be absent from the whole window.
        assertFalse("nothing to buy", texts(root).contains(card.getString(R.string.material_card_buy_access)));
    }

    @Test
    public void linkToAWithdrawnPacketEndsInTheErrorPanel() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // A deep link names the packet id withdrawn; the card's start is then read from the main
        // activity's recorded intents.
        Robolectric.buildActivity(WatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cpgo://cmd-cmd=gotopack&packid=withdrawn&packtype=packet"))).setup();
        MediaCardActivity card = Robolectric.buildActivity(MediaCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue("after its retries the card shows the error panel", AppDriver.waitFor(() -> {
            View error = card.findViewById(R.id.packet_card_error);
            return error != null && error.isShown();
        }));
    }

    @Test
    public void myPacketsRowOpensItsOwnPacket() throws Exception {
        // Two grants give My packets exactly two rows, which the wait below requires.
        server.grantProduct("anna", "docs");
        server.grantProduct("anna", "kids");
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(6);
        assertTrue("my packets listed", AppDriver.waitFor(() -> {
            View grid = main.findViewById(R.id.packets_grid);
            return grid != null && grid.isShown() && ((RecyclerView) grid).getChildCount() == 2;
        }));
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.packets_grid);
        // The first row must open the Documentaries packet, which is checked on the card's title
        // below.
        grid.getChildAt(0).findViewById(R.id.packets_grid_item_layout).performClick();

        MediaCardActivity card = Robolectric.buildActivity(MediaCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue("the row's packet opens", AppDriver.waitFor(() -> {
            View title = card.findViewById(R.id.packet_card_title);
            return title != null && title.isShown() && "Documentaries".equals(((TextView) title).getText().toString());
        }));
    }

    @Test
    public void rentalOfferReadsItsDuration() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(CategoryIds.getPageId(10)); // Movies, where the rental stands
        assertTrue("the rental's tile", AppDriver.waitFor(() -> tile(main.getWindow().getDecorView(), "Midnight Signal") != null));
        tile(main.getWindow().getDecorView(), "Midnight Signal").performClick();
        MediaCardActivity card = Robolectric.buildActivity(MediaCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String buy = card.getString(R.string.material_card_buy_access);
        assertTrue("buy access offered", AppDriver.waitFor(() -> withText(card.findViewById(R.id.material_card_access_options_container), buy) != null));
        withText(card.findViewById(R.id.material_card_access_options_container), buy).performClick();

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        // The expected line joins the access-for text, 48 and the hour word with spaces.
        String access = payment.getString(R.string.payments_access_for) + " 48 " + payment.getString(R.string.payments_access_for_hour_3);
        assertTrue("the 48-hour offer", AppDriver.waitFor(() -> texts(payment.getWindow().getDecorView()).contains(access)));
    }

    /**
     * Page 8 is the packets list; it counts as shown only when the grid is visible and holds at
     * least one row.
     */
    private static RecyclerView openPackets(MainActivity main) throws Exception {
        main.navigateTo(8);
        assertTrue("packets shown", AppDriver.waitFor(() -> {
            View grid = main.findViewById(R.id.packets_grid);
            return grid != null && grid.isShown() && ((RecyclerView) grid).getChildCount() > 0;
        }));
        return (RecyclerView) main.findViewById(R.id.packets_grid);
    }

    /**
     * Clicks the item layout of the grid row at the given child position, builds the card from
     * main's recorded intent, and returns the card once its packet title is visible.
     */
    private static MediaCardActivity openPacketCard(MainActivity main, int position) throws Exception {
        RecyclerView grid = openPackets(main);
        grid.getChildAt(position).findViewById(R.id.packets_grid_item_layout).performClick();
        MediaCardActivity card = Robolectric.buildActivity(MediaCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue("packet card shown", AppDriver.waitFor(() -> {
            View title = card.findViewById(R.id.packet_card_title);
            return title != null && title.isShown();
        }));
        return card;
    }
}

/*
 * Seeds the app's database with Result rows, launches, and checks the history page through the
 * static HistoryFragment.adapter: the texts of a row, the order each sort button gives, and the
 * details page with its delete row.
 */
package com.quavinix.speedtest.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinix.speedtest.DatabaseHandler;
import com.quavinix.speedtest.Launch;
import com.quavinix.speedtest.R;
import com.quavinix.speedtestlibrary.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The rows are stored before the Launch is created, so they are already in the database when
     * the history page first loads.
     */
    private Launch launchWith(Result... results) {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (Result result : results) {
            db.addResult(result);
        }
        return new Launch();
    }

    /**
     * Every field except upload, download, network name and date is the same in each row, so the
     * tests tell rows apart only by these four.
     */
    static Result result(String name, double upload, double download, String date) {
        return new Result(0, upload, download, 1.5, 3.25, 7, 23.6, "Wifi", name, date, -0.12, 51.5,
                2, 4, "10.0.0.1", "192.168.1.2", "203.0.113.9", "London");
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < HistoryFragment.adapter.getCount(); i++) {
            names.append(HistoryFragment.adapter.getItem(i).getNetworkName()).append(' ');
        }
        // Names are joined with one space each and trim drops the trailing one, so three rows give
        // a string such as "Alpha gamma beta".
        return names.toString().trim();
    }

    private View row(Launch app, int position) {
        ListView list = ((ListFragment) app.page(1)).getListView();
        // Asking the adapter for a view with no convertView inflates and fills a fresh row,
        // independent of what the ListView itself has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private Launch launchWithThree() {
        return launchWith(result("beta", 5, 50, "12-31-2025 23:00:00"),
                result("Alpha", 20, 10, "03-01-2026 14:00:00"),
                result("gamma", 10, 30, "01-05-2026 09:00:00"));
    }

    @Test
    public void listShowsOneRowPerSavedResult() {
        Launch app = launchWith(result("HomeNet", 12.3456, 48.5, "03-01-2026 14:00:00"));
        assertEquals(1, HistoryFragment.adapter.getCount());
        View row = row(app, 0);
        // Upload 12.3456 is expected rounded to two decimals as 12.35, and download 48.5 padded to
        // 48.50.
        assertEquals("12.35 Mbps", ((TextView) row.findViewById(R.id.upload_speed_history)).getText().toString());
        assertEquals("48.50 Mbps", ((TextView) row.findViewById(R.id.download_speed_history)).getText().toString());
        assertEquals("24 ms", ((TextView) row.findViewById(R.id.ping_history_text)).getText().toString());
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.history_network_name)).getText().toString());
        assertEquals("03-01-2026 14:00:00", ((TextView) row.findViewById(R.id.history_dateTime)).getText().toString());
    }

    @Test
    public void sortButtonsReorderTheList() {
        Launch app = launchWithThree();
        // The default order is newest first: 03-01-2026, 01-05-2026, 12-31-2025. Compared as text,
        // 12-31-2025 would come first, so this passes only if the dates are compared as dates.
        assertEquals("Alpha gamma beta", names());
        // Expected orders: name A to Z; upload highest first (20, 10, 5); download highest first
        // (50, 30, 10); date back to newest first.
        app.click(R.id.history_sort_name);
        assertEquals("Alpha beta gamma", names());
        app.click(R.id.history_sort_upload);
        assertEquals("Alpha gamma beta", names());
        app.click(R.id.history_sort_download);
        assertEquals("beta gamma Alpha", names());
        app.click(R.id.history_sort_date);
        assertEquals("Alpha gamma beta", names());
    }

    @Test
    public void tappingARowOpensItsDetailsAndTheDeleteRowDeletesIt() {
        Launch app = launchWithThree();
        ListView list = ((ListFragment) app.page(1)).getListView();
        // Under the default date order position 1 is gamma, so its download of 30 is what the
        // details page must show.
        Result shown = HistoryFragment.adapter.getItem(1);
        list.performItemClick(row(app, 1), 1, 0);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ResultDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(shown.getId(), intent.getIntExtra("Result", -1));

        ResultDetailsActivity details = Robolectric.buildActivity(ResultDetailsActivity.class, intent).setup().get();
        ListView rows = details.getListView();
        // Seven detail rows are expected: row 1 holds the speeds, row 4 the client position, and a
        // click on row 6 deletes the result.
        assertEquals(7, rows.getAdapter().getCount());
        View results = rows.getAdapter().getView(1, null, rows);
        assertEquals("30.00 Mbps", ((TextView) results.findViewById(R.id.details_download_speed)).getText().toString());
        View client = rows.getAdapter().getView(4, null, rows);
        assertEquals("51.50, -0.12", ((TextView) client.findViewById(R.id.details_client)).getText().toString());

        rows.performItemClick(rows.getAdapter().getView(6, null, rows), 6, 0);
        assertTrue(details.isFinishing());
        assertNull(new DatabaseHandler(details).getResult(shown.getId()));
        // The list is only checked after the launcher has been paused, resumed and idled, and it
        // must then hold the two remaining rows in date order, without gamma.
        app.controller.pause().resume();
        Launch.idle();
        assertEquals("Alpha beta", names());
    }
}

/*
 * Robolectric checks of DatabaseHandler against a real SQLite store: the sort keys, the id
 * bookkeeping after inserts and deletes, and that every Result field is written and read back
 * unchanged. Each test relies on starting from an empty store.
 */
package com.quavinix.speedtest;

import static org.junit.Assert.assertEquals;

import com.quavinix.speedtestlibrary.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    /**
     * A new handler for each test instance, on the Robolectric application.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    /**
     * Builds a Result that holds only the fields the sorts look at.
     */
    private static Result result(String name, double upload, double download, String date) {
        Result result = new Result();
        result.setNetworkName(name);
        result.setUpload(upload);
        result.setDownload(download);
        result.setDateTime(date);
        return result;
    }

    /**
     * Joins the network names of the results in order with single spaces, so one string shows a
     * whole ordering.
     */
    private String names(List<Result> results) {
        StringBuilder names = new StringBuilder();
        for (Result result : results) {
            names.append(result.getNetworkName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void resultSetsSortByDateAcrossYearsNameAndFastestSpeeds() {
        db.addResult(result("beta", 5, 50, "12-31-2025 23:00:00"));
        db.addResult(result("Alpha", 20, 10, "03-01-2026 14:00:00"));
        db.addResult(result("gamma", 10, 30, "03-01-2026 09:00:00"));
        // Date order puts the year first: beta, from the earlier year, sorts last even though its
        // "12-31" prefix is the highest, and the two rows from the same day sort by time.
        assertEquals("Alpha gamma beta", names(db.getAllResults()));
        assertEquals("Alpha gamma beta", names(db.getResultSet("Date")));
        // Name order ascending: Alpha, beta, gamma.
        assertEquals("Alpha beta gamma", names(db.getResultSet("Name")));
        assertEquals("Alpha gamma beta", names(db.getResultSet("Upload")));
        // Download order is fastest first: 50, 30, 10.
        assertEquals("beta gamma Alpha", names(db.getResultSet("Download")));
    }

    @Test
    public void lastInsertIsTheNewestIdOrMinusOneWhenEmpty() {
        // An empty table gives -1, not 0.
        assertEquals(-1, db.getLastInsert());
        db.addResult(result("a", 1, 1, "01-01-2026 10:00:00"));
        db.addResult(result("b", 1, 1, "01-01-2026 10:00:00"));
        // Ids start at 1, so the second insert gets 2.
        assertEquals(2, db.getLastInsert());
        db.deleteResult(2);
        // After the newest row is deleted, the maximum falls back to 1.
        assertEquals(1, db.getLastInsert());
    }

    @Test
    public void everyFieldSurvivesTheRoundTrip() {
        // The id 0 passed in is not stored; the row gets the first autoincrement id, 1, as checked
        // below.
        db.addResult(new Result(0, 12.5, 48.25, 1.5, 3.25, 7, 23.6, "Wifi", "HomeNet",
                "03-01-2026 14:00:00", -0.12, 51.5, 2.5, 4.5, "10.0.0.1", "192.168.1.2", "203.0.113.9", "London"));
        Result back = db.getResult(db.getLastInsert());
        assertEquals(1, back.getId());
        // A delta of 0 demands exact equality, which REAL columns holding doubles give.
        assertEquals(12.5, back.getUpload(), 0);
        assertEquals(48.25, back.getDownload(), 0);
        assertEquals(1.5, back.getDataUp(), 0);
        assertEquals(3.25, back.getDataDown(), 0);
        assertEquals(7, back.getTraceHops());
        assertEquals(23.6, back.getPingTime(), 0);
        assertEquals("Wifi", back.getNetworkType());
        assertEquals("HomeNet", back.getNetworkName());
        assertEquals("03-01-2026 14:00:00", back.getDateTime());
        assertEquals(-0.12, back.getLongitude(), 0);
        assertEquals(51.5, back.getLatitude(), 0);
        assertEquals(2.5, back.getTimeUp(), 0);
        assertEquals(4.5, back.getTimeDown(), 0);
        assertEquals("10.0.0.1", back.getServerIP());
        assertEquals("192.168.1.2", back.getClientIP());
        assertEquals("203.0.113.9", back.getClientExt());
        assertEquals("London", back.getServer());
    }
}

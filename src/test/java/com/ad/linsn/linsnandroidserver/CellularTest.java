/*
 * Checks the service's APN handling against the telephony content provider that BoxHost registers.
 * The SET+[8] command adds and prefers an APN only once a SIM is present. At startup with a ready
 * SIM, a cmnet APN of the SIM's operator ends up preferred. Each test builds a fresh host, may
 * seed the SIM or the carriers table before booting, and reads results back from the provider.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CellularTest {
    private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
    /**
     * A JSON row for operator 460/00, which matches the SIM that sim() installs.
     */
    private static final String N1 = "SET+[8]+[{\"name\":\"n1\",\"apn\":\"cmnet\",\"mcc\":\"460\",\"mnc\":\"00\"}]";
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    // A SIM of operator 46000 on subscription 1, ready when asked
    private void sim(boolean ready) {
        TelephonyManager telephony = box.app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator("46000");
        // Only slot 0's state is set; the operator 46000 agrees with the subscription's mcc 460
        // and mnc 00.
        shadowOf(telephony).setSimState(0, ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_UNKNOWN);
        shadowOf(box.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setMcc("460").setMnc("00").buildSubscriptionInfo());
    }

    // name/apn of the preferred row, or null
    private String preferred() {
        // The preferapn path of the carriers URI returns the preferred row, if there is one.
        try (Cursor c = box.app.getContentResolver().query(Uri.withAppendedPath(CARRIERS, "preferapn"),
                new String[]{"name", "apn"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
        }
    }

    private int rows() {
        try (Cursor c = box.app.getContentResolver().query(CARRIERS, null, null, null, null)) {
            return c.getCount();
        }
    }

    // The SIM is not reported ready here, so the APN thread that the command also starts waits
    @Test
    public void apnIsAddedAndPreferredOnlyWithASim() throws Exception {
        box.start();
        // Before any SIM is installed, the command is refused.
        assertEquals("error unSupport", box.ask(N1));
        sim(false);
        assertEquals("ok", box.ask(N1));
        assertEquals("n1/cmnet", preferred());
        // This second command is refused, and the count of one shows that it left the table
        // unchanged.
        assertEquals("error unSupport", box.ask("SET+[8]+[{\"name\":\"n2\"}]"));
        assertEquals(1, rows());
    }

    @Test
    public void readySimGetsANewCmnetApnPreferredAtStart() throws Exception {
        sim(true);
        box.boot();
        // The APN work runs on its own thread after boot, so the test polls the provider, serving
        // the host, for up to 5 s.
        assertTrue(box.await(5000, () -> preferred() != null));
        assertEquals("linsnMoble/cmnet", preferred());
        assertEquals(1, rows());
    }

    // The SIM operator's cmnet row, marked current as the framework marks it
    private Uri addMine() {
        ContentValues mine = new ContentValues();
        mine.put("name", "mine");
        mine.put("apn", "cmnet");
        mine.put("mcc", "460");
        mine.put("mnc", "00");
        mine.put("numeric", "46000");
        mine.put("type", "default");
        // The numeric 46000 ties this row to the SIM's operator.
        mine.put("current", 1);
        return box.app.getContentResolver().insert(CARRIERS, mine);
    }

    @Test
    public void readySimGetsItsExistingCmnetRowPreferredAtStart() throws Exception {
        addMine();
        sim(true);
        box.boot();
        assertTrue(box.await(5000, () -> preferred() != null));
        // The existing row is preferred and no second row is created.
        assertEquals("mine/cmnet", preferred());
        assertEquals(1, rows());
    }

    @Test
    public void readySimKeepsAPreferredApnOfItsOperatorAtStart() throws Exception {
        ContentValues selected = new ContentValues();
        selected.put("apn_id", ContentUris.parseId(addMine()));
        // Writing apn_id to preferapn makes the new row the preferred one before boot.
        box.app.getContentResolver().update(Uri.withAppendedPath(CARRIERS, "preferapn"), selected, null, null);
        sim(true);
        box.boot();
        // No row changes here, so the test waits for the service's log line instead.
        assertTrue(box.await(5000, () -> ShadowLog.getLogsForTag("Celluar4g").stream().anyMatch(l -> l.msg.equals("apn is right"))));
        assertEquals("mine/cmnet", preferred());
    }
}

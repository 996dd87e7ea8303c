/*
 * Robolectric tests that drive the DVR list, the add/edit form and the host details the way a user
 * would, by clicks, menu items, key events and touch drags. The results are checked both on screen
 * and in the saved dvr table. Each test launches its own DvrClient, which seeds one row, "Your
 * DVR". Results from the form activity are handed back by hand through returnResult, because
 * Robolectric does not deliver them to the client by itself.
 */
package kr.co.quavora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The DVR list, the add/edit form and the host details, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class DvrClientTest {

    /**
     * setup runs the activity through create, start and resume. The splash that DvrClient starts
     * on launch is taken off the queue here, so later started-activity queries see only what the
     * test itself triggered.
     */
    private static DvrClient launch() {
        DvrClient client = Robolectric.buildActivity(DvrClient.class).setup().get();
        shadowOf(client).getNextStartedActivity(); // the splash
        return client;
    }

    private static RecyclerView list(DvrClient client) {
        return client.findViewById(android.R.id.list);
    }

    /**
     * Measures and lays the list out at 320 x 470 first, because before a layout pass the
     * RecyclerView has no child views. The row argument is a child index, so it only reaches rows
     * that fit on screen. Some tests call this only to force that layout.
     */
    private static String rowText(DvrClient client, int row, int id) {
        RecyclerView list = list(client);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The rows of the dvr table, ordered by dvrID, as "dvrID name address port id pass". */
    private static List<String> table() {
        // Reads the database file itself, read-only, so the assertions see what was actually
        // stored rather than what the adapter shows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("Dvr.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("select dvrID,name,address,port,id,pass from dvr order by dvrID", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3)
                        + " " + c.getString(4) + " " + c.getString(5));
            }
        }
        db.close();
        return rows;
    }

    /** Opens the form the client asked for, fills it and presses the given button. */
    private static DvrEdit fillForm(Intent request, int button, String... fields) {
        // Fields are filled in the order name, address, port, login id, password. Passing fewer
        // strings leaves the remaining fields untouched.
        DvrEdit edit = Robolectric.buildActivity(DvrEdit.class, request).setup().get();
        int[] ids = {R.id.editName, R.id.editAddress, R.id.editPort, R.id.editId, R.id.editPass};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) edit.findViewById(ids[i])).setText(fields[i]);
        }
        edit.findViewById(button).performClick();
        return edit;
    }

    /**
     * Passes the form's result code and result intent to the client under the original request,
     * which is what makes the client act on the form's outcome.
     */
    private static void returnResult(DvrClient client, IntentForResult request, Activity form) {
        shadowOf(client).receiveResult(request.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
    }

    @Test
    public void launchListsTheSeededDvr() {
        DvrClient client = launch();
        assertEquals(1, list(client).getAdapter().getItemCount());
        assertEquals("Your DVR", rowText(client, 0, R.id.toptext));
        assertEquals("192.168.1.1:7000", rowText(client, 0, R.id.bottomtext));
    }

    @Test
    public void addSavesTheFormAsANewRow() {
        DvrClient client = launch();
        client.findViewById(R.id.btnAddDvr).performClick();
        IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        assertEquals(DvrEdit.class.getName(), request.intent.getComponent().getClassName());
        // Adding uses request code 0. Editing uses 1, as the edit test checks.
        assertEquals(0, request.requestCode);

        DvrEdit form = fillForm(request.intent, R.id.btnOkEditDvr, "Shop", "10.0.0.2", "8000", "admin", "pw");
        assertTrue(form.isFinishing());
        returnResult(client, request, form);

        // The new row gets dvrID 2, the next id after the seeded row 1.
        assertEquals(List.of("1 Your DVR 192.168.1.1 7000 remote 1111", "2 Shop 10.0.0.2 8000 admin pw"), table());
        assertEquals(2, list(client).getAdapter().getItemCount());
        assertEquals("Shop", rowText(client, 1, R.id.toptext));
        assertEquals("10.0.0.2:8000", rowText(client, 1, R.id.bottomtext));
    }

    @Test
    public void menuAddAndDoneSaveTooWithPortFallingBackTo7000() {
        DvrClient client = launch();
        assertTrue(shadowOf(client).clickMenuItem(R.id.dvr_add));
        IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        // "70a" is not a number, so the stored port becomes 7000. The btnDone button saves just as
        // OK does.
        DvrEdit form = fillForm(request.intent, R.id.btnDone, "Home", "10.0.0.3", "70a", "me", "secret");
        returnResult(client, request, form);
        assertEquals("2 Home 10.0.0.3 7000 me secret", table().get(1));
    }

    @Test
    public void blankFieldShowsTheAlertAndKeepsTheForm() {
        DvrClient client = launch();
        client.findViewById(R.id.btnAddDvr).performClick();
        IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        // A login id made only of spaces counts as blank.
        DvrEdit form = fillForm(request.intent, R.id.btnOkEditDvr, "Shop", "10.0.0.2", "8000", "   ", "pw");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("Please fill in every field.", shadowOf(alert).getMessage().toString());
        assertFalse(form.isFinishing());
        // No result intent and an unchanged table show that nothing was saved and the form stayed
        // open.
        assertNull(shadowOf(form).getResultIntent());
        assertEquals(1, table().size());
    }

    @Test
    public void editUpdatesTheRowAndCancelChangesNothing() {
        DvrClient client = launch();
        // Outside delete mode, the row's disclosure button opens the edit form for that row.
        list(client).getChildAt(0).findViewById(R.id.disclosureBtn).performClick();
        IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        DvrEdit form = Robolectric.buildActivity(DvrEdit.class, request.intent).setup().get();
        assertEquals("Your DVR", ((TextView) form.findViewById(R.id.editName)).getText().toString());
        form.findViewById(R.id.btnCancelEditDvr).performClick();
        returnResult(client, request, form);
        assertEquals(List.of("1 Your DVR 192.168.1.1 7000 remote 1111"), table());

        list(client).getChildAt(0).findViewById(R.id.disclosureBtn).performClick();
        request = shadowOf(client).getNextStartedActivityForResult();
        form = fillForm(request.intent, R.id.btnOkEditDvr, "Office", "127.0.0.1", "7001", "remote", "1111");
        returnResult(client, request, form);
        assertEquals(List.of("1 Office 127.0.0.1 7001 remote 1111"), table());
        assertEquals("Office", rowText(client, 0, R.id.toptext));
    }

    @Test
    public void deleteModeAsksThenDeletes() {
        DvrClient client = launch();
        // The row is inserted straight into the database, and the client is launched again so that
        // its list reloads with two rows.
        client.database.execSQL("insert into dvr(name,address,port,id,pass)values(?,?,?,?,?)",
                new Object[]{"Shop", "10.0.0.2", 8000, "admin", "pw"});
        client = launch();
        TextView edit = client.findViewById(R.id.btnEditDvr);
        edit.performClick();
        assertEquals("Done", edit.getText().toString());
        rowText(client, 0, R.id.toptext);
        ImageView action = list(client).getChildAt(0).findViewById(R.id.disclosureBtn);
        // In delete mode the row's action button shows the delete icon instead of the arrow.
        assertEquals(R.drawable.icon_delete_normal, shadowOf(action.getDrawable()).getCreatedFromResId());

        action.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper until idle lets the work posted by the dialog button finish
        // before the table is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, table().size());

        action.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The remaining row keeps dvrID 2, so deleting does not renumber the rows.
        assertEquals(List.of("2 Shop 10.0.0.2 8000 admin pw"), table());
        assertEquals("Shop", rowText(client, 0, R.id.toptext));

        edit.performClick();
        assertEquals("Edit", edit.getText().toString());
        rowText(client, 0, R.id.toptext);
        action = list(client).getChildAt(0).findViewById(R.id.disclosureBtn);
        assertEquals(R.drawable.icon_arrow_selector, shadowOf(action.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressDragSwapsRowsAndTheOrderSurvivesARestart() {
        DvrClient client = launch();
        client.database.execSQL("insert into dvr(name,address,port,id,pass)values(?,?,?,?,?)",
                new Object[]{"Shop", "10.0.0.2", 8000, "admin", "pw"});
        client = launch();
        RecyclerView list = list(client);
        rowText(client, 0, R.id.toptext);
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;
        float y = first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Presses down at the centre of the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting 100 ms past the long-press timeout lets the long press fire, which starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ten moves of one fifth of a row each add up to two row heights, enough to carry the
        // first row past the second.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() / 5f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + 2 * first.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The swap exchanges the rows' dvrIDs, which is what stores the new order.
        assertEquals(List.of("1 Shop 10.0.0.2 8000 admin pw", "2 Your DVR 192.168.1.1 7000 remote 1111"), table());
        // A fresh launch reads the order back from the table.
        DvrClient restarted = launch();
        assertEquals("Shop", rowText(restarted, 0, R.id.toptext));
        assertEquals("Your DVR", rowText(restarted, 1, R.id.toptext));
    }

    @Test
    public void menuInfoShowsTheAppName() {
        DvrClient client = launch();
        assertTrue(shadowOf(client).clickMenuItem(R.id.info));
        assertEquals("DVR Client", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void exitAndBackCloseTheDatabaseAndFinish() {
        DvrClient client = launch();
        // The database reference is kept before exiting, so it can still be checked once the
        // activity has closed it.
        SQLiteDatabase db = client.database;
        shadowOf(client).clickMenuItem(R.id.exit);
        assertFalse(db.isOpen());
        assertTrue(client.isFinishing());

        client = launch();
        db = client.database;
        client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(db.isOpen());
        assertTrue(client.isFinishing());
    }

    @Test
    public void rowTapOpensTheLiveViewForThatHost() {
        DvrClient client = launch();
        list(client).getChildAt(0).performClick();
        IntentForResult request = shadowOf(client).getNextStartedActivityForResult();
        assertEquals(DvrLiveView.class.getName(), request.intent.getComponent().getClassName());
        // The host reaches the live view as the "dvrHost" parcelable extra, carrying the seeded
        // row's id 1.
        DvrHost host = request.intent.getParcelableExtra("dvrHost");
        assertEquals(1, host.getId());
        assertEquals("192.168.1.1", host.getAddress());
    }

    @Test
    public void hostDetailsShowTheHostAndOpenItsLiveView() {
        // Builds the host by hand and passes it in the "dvrHost" extra, which is how DvrMenu
        // receives it.
        DvrHost host = new DvrHost();
        host.setName("Shop");
        host.setAddress("10.0.0.2");
        host.setPort(8000);
        host.setLoginId("admin");
        DvrMenu menu = Robolectric.buildActivity(DvrMenu.class,
                new Intent().putExtra("dvrHost", host)).setup().get();
        assertEquals("Shop", ((TextView) menu.findViewById(R.id.dvr_name)).getText().toString());
        assertEquals("10.0.0.2:8000", ((TextView) menu.findViewById(R.id.dvr_addr)).getText().toString());
        assertEquals("admin", ((TextView) menu.findViewById(R.id.login_id)).getText().toString());

        menu.findViewById(R.id.button_live_view).performClick();
        Intent live = shadowOf(menu).getNextStartedActivity();
        assertEquals(DvrLiveView.class.getName(), live.getComponent().getClassName());
        assertEquals("Shop", ((DvrHost) live.getParcelableExtra("dvrHost")).getName());
    }
}

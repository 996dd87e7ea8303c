/*
 * Shows the DVR hosts kept in a SQLite table named dvr as a RecyclerView list and keeps that table
 * in step with the list. One ArrayList is shared by the activity, the adapter and DbHelper, whose
 * onOpen fills it when onCreate first opens the database, so the list must exist before
 * getWritableDatabase is called. Long-press dragging reorders rows by swapping their stored
 * contents while each dvrID stays at its list index, so reading the table ordered by dvrID
 * reproduces the order. Row taps open DvrLiveView; the action icon opens DvrEdit or a delete
 * prompt depending on editMode, and DvrEdit results come back through onActivityResult.
 */
package kr.co.quavora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DvrClient extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Lets the touch callback hand a drag step to the adapter without depending on its type;
     * onMove ignores the boolean result.
     */
    public interface HostMover {
        boolean move(RecyclerView.ViewHolder receiver, RecyclerView.ViewHolder other);
    }

    /**
     * Drives drag reordering for the list: ItemTouchHelper asks it which directions are allowed
     * and reports each drag step, which it forwards to the HostMover.
     */
    public class HostTouchCallback extends ItemTouchHelper.Callback {
        private final HostMover mover;

        /* HostTouchCallback 생성자 메소드 */
        public HostTouchCallback(HostMover mover) {
            this.mover = mover;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Up and down are the drag directions; start and end are given as swipe directions,
            // but isItemViewSwipeEnabled returns false, so swipes are never started from a touch
            // and onSwiped stays empty.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            mover.move(source, target);
            // Returning true tells ItemTouchHelper the move was accepted, whatever the mover
            // returned, so it keeps dragging from the new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }

    /**
     * Binds rows to the shared hosts list and implements the drag step; it holds the activity's
     * list by reference, so changes made by the activity show up after a notify call.
     */
    private class HostAdapter extends RecyclerView.Adapter implements HostMover {
        private ArrayList<DvrHost> hosts;

        /* HostAdapter 생성자 메소드 */
        public HostAdapter(ArrayList<DvrHost> hosts) {
            this.hosts = hosts;
        }

        @Override
        public int getItemCount() {
            return this.hosts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return this.createHolder(viewGroup, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((HostViewHolder) holder, position);
        }

        @Override
        public boolean move(RecyclerView.ViewHolder fromPosition, RecyclerView.ViewHolder toPosition) {
            final int from = fromPosition.getAdapterPosition();
            final int to = toPosition.getAdapterPosition();
            DvrHost dvr1;
            DvrHost dvr2;

            // Bubbles the dragged entry from from to to one neighbor at a time, each step swapping
            // two rows' contents in the database and in the list while each index keeps its dvrID.
            // Example with [A id1, B id2, C id3] dragged from 0 to 2: step i=0 gives [B id1, A
            // id2, C id3], step i=1 gives [B id1, C id2, A id3], which matches a dvrID-ordered
            // query.
            if (from < to) {
                for (int i=from; i < to; i++) {
                    dvr1 = this.hosts.get(i);
                    dvr2 = this.hosts.get(i+1);
                    swapRows(dvr1, dvr2);

                    // New objects are built with the copy constructor and then given the dvrID of
                    // the slot they land in, so the list stays ordered by dvrID like the table.
                    DvrHost newDvr2 = new DvrHost(dvr1);
                    DvrHost newDvr1 = new DvrHost(dvr2);
                    newDvr1.dvrID = dvr1.dvrID;
                    newDvr2.dvrID = dvr2.dvrID;
                    this.hosts.set(i, newDvr1);
                    this.hosts.set(i+1, newDvr2);
                }
            } else {
                // Dragging upward runs the same swap toward lower indexes.
                for (int i=from; i > to; i--) {
                    dvr1 = this.hosts.get(i);
                    dvr2 = this.hosts.get(i-1);
                    swapRows(dvr1, dvr2);

                    DvrHost newDvr2 = new DvrHost(dvr1);
                    DvrHost newDvr1 = new DvrHost(dvr2);
                    newDvr1.dvrID = dvr1.dvrID;
                    newDvr2.dvrID = dvr2.dvrID;
                    this.hosts.set(i, newDvr1);
                    this.hosts.set(i-1, newDvr2);
                }
            }

            // notifyItemMoved does not rebind the holders, so the click listeners set in
            // bindHolder still carry the positions captured at bind time; the code below replaces
            // them on the two holders involved.
            this.notifyItemMoved(from, to);

            ((HostViewHolder)fromPosition).rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLiveView(view, hosts, to);
                }
            });
            ((HostViewHolder)toPosition).rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLiveView(view, hosts, from);
                }
            });

            ((HostViewHolder)fromPosition).actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowAction(view, hosts, to);
                }
            });
            ((HostViewHolder)toPosition).actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowAction(view, hosts, from);
                }
            });

            return true;
        }

        /* Each Row View Holder */
        public class HostViewHolder extends RecyclerView.ViewHolder {
            protected TextView titleView;
            protected TextView subtitleView;
            protected ImageView actionView;
            public final View rowView;

            public HostViewHolder(View view) {
                super(view);
                this.rowView = view;
                this.titleView = (TextView) view.findViewById(R.id.toptext);
                this.subtitleView = (TextView) view.findViewById(R.id.bottomtext);
                this.actionView = (ImageView) view.findViewById(R.id.disclosureBtn);
            }
        }

        /* Each Row View **/
        public HostViewHolder createHolder(ViewGroup parent, int position) {
            // Inflated with attachToRoot false because the RecyclerView adds the row to itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
            return new HostViewHolder(itemView);
        }

        /* Each Row Data **/
        public void bindHolder(HostViewHolder holder, final int position) {
            DvrHost host = this.hosts.get(position);
            holder.titleView.setText(host.getName());
            holder.subtitleView.setText(host.getAddress() + ":" + host.getPort());

            // position is captured when the row is bound, so the listener keeps using it until the
            // row is bound again or move replaces the listener.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLiveView(view, hosts, position);
                }
            });

            // The icon shows the mode, delete in edit mode and arrow otherwise; the edit button
            // calls notifyDataSetChanged so every visible row rebinds with the new icon.
            if (editMode) {
                holder.actionView.setImageResource(R.drawable.icon_delete_normal);
            } else {
                holder.actionView.setImageResource(R.drawable.icon_arrow_selector);
            }

            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowAction(view, hosts, position);
                }
            });
        }
    }

    /**
     * Opens Dvr.db at schema version 1, creating the dvr table with a seeded default row on first
     * creation, and loads every row into the activity's hosts list whenever the database is
     * opened.
     */
    class DbHelper extends SQLiteOpenHelper {
        /* DbHelper 생성자 메소드 */
        public DbHelper(Context context) {
            super(context, "Dvr.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // dvrID is autoincremented, so inserts leave it out and new hosts get their id from
            // SQLite.
            db.execSQL("create table if not exists dvr (dvrID integer PRIMARY KEY autoincrement," +
                    "name text,address text,port integer," +
                    "id text,pass text," +
                    "email text,phone text);");
            // Seeds one example host so a fresh install shows a row; the quoted port converts to
            // 7000 through the column's integer affinity.
            db.execSQL("insert into dvr(name,address,port,id,pass,email,phone)values('Your DVR','192.168.1.1','7000','remote','1111','admin@dvr.example','00000000000');");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Ordered by dvrID so list indexes follow the order that swapRows maintains; rows are
            // appended to the outer hosts list, which must already exist when the helper opens the
            // database.
            Cursor cursor = db.query(
                    "dvr",
                    new String[]{"dvrID", "name", "address", "port", "id", "pass", "email", "phone"}, null, null, null,
                    null, "dvrID");

            // Column indexes are looked up once before the loop rather than per row.
            int index01 = cursor.getColumnIndex("dvrID");
            int index02 = cursor.getColumnIndex("name");
            int index03 = cursor.getColumnIndex("address");
            int index04 = cursor.getColumnIndex("port");
            int index05 = cursor.getColumnIndex("id");
            int index06 = cursor.getColumnIndex("pass");
            int index07 = cursor.getColumnIndex("email");
            int index08 = cursor.getColumnIndex("phone");

            while (cursor.moveToNext()) {
                DvrHost host = new DvrHost();

                host.dvrID = cursor.getInt(index01);
                host.name = cursor.getString(index02);
                host.address = cursor.getString(index03);
                host.port = cursor.getInt(index04);

                host.id = cursor.getString(index05);
                host.password = cursor.getString(index06);

                host.email = cursor.getString(index07);
                host.phone = cursor.getString(index08);
                hosts.add(host);

                System.out.println(">>>>>> adding :" + host.dvrID + ">>>" + host);
            }

            cursor.close();
        }
    }

    /**
     * Chooses what the row action icon does: false opens the editor, true asks to delete.
     */
    boolean editMode = false;
    /**
     * Created in onCreate and shared with the adapter and DbHelper; replacing the object would
     * detach it from the adapter, so the code clears and refills it instead.
     */
    private ArrayList<DvrHost> hosts = null;
    /**
     * -1 means no row is selected; editHost and confirmDelete read it, and addHost, editHost and
     * the delete paths reset it to -1.
     */
    private int selectedIndex = -1;
    DbHelper dbHelper;
    SQLiteDatabase database = null;

    private HostAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main);

        final Button editButton = (Button)findViewById(R.id.btnEditDvr);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling edit mode relabels the button and rebinds all rows so their icons
                // switch.
                editMode = !editMode;
                if (editMode) {
                    editButton.setText(getString(R.string.str_dvrclient_done));
                } else {
                    editButton.setText(getString(R.string.str_dvrclient_edit));
                }
                adapter.notifyDataSetChanged();
            }
        });

        Button button = (Button)findViewById(R.id.btnAddDvr);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addHost();
            }
        });

        // open splash window
        Intent intent = new Intent(this, SplashActivity.class);
        // startActivity returns at once, so the splash shows over this activity while the setup
        // below continues underneath it.
        startActivity(intent);

        // Initialize recyclerview
        recyclerView = (RecyclerView)findViewById(android.R.id.list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        registerForContextMenu(recyclerView);
        gestureDetector = new GestureDetector(this);

        // Created before the adapter and before the database is opened, because DbHelper.onOpen
        // appends into this list during getWritableDatabase.
        hosts = new ArrayList<DvrHost>();

        adapter = new HostAdapter(hosts);
        recyclerView.setAdapter(adapter);

        // The adapter is the HostMover, so drag steps reach HostAdapter.move.
        HostTouchCallback touchCallback = new HostTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the event to the RecyclerView, so scrolling and drag
                // handling go on whatever the gesture detector returns.
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        // DB
        dbHelper = new DbHelper(this);
        // Opening the database runs DbHelper.onCreate on first run and onOpen every time, which
        // fills hosts before the list is first laid out.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Writes dvr1's fields into dvr2's row and dvr2's fields into dvr1's row, so the two rows
     * trade contents while keeping their dvrIDs. Both updates run in one transaction: if either
     * throws, the exception is swallowed, setTransactionSuccessful is skipped and endTransaction
     * rolls both back.
     */
    private void swapRows(DvrHost dvr1, DvrHost dvr2) {
        database.beginTransaction();
        try {
            DvrHost host1 = new DvrHost(dvr1);
            DvrHost host2 = new DvrHost(dvr2);
            database.execSQL("UPDATE dvr SET name=?, address=?, port=?, id=?, pass=?, email=?, phone=? WHERE dvrID=?;",
                    new Object[]{host1.name, host1.address, host1.port, host1.id, host1.password,
                            host1.email, host1.phone, host2.dvrID});
            database.execSQL("UPDATE dvr SET name=?, address=?, port=?, id=?, pass=?, email=?, phone=? WHERE dvrID=?;",
                    new Object[]{host2.name, host2.address, host2.port, host2.id, host2.password,
                            host2.email, host2.phone, host1.dvrID});
            database.setTransactionSuccessful();
        } catch(Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Appends every stored host ordered by dvrID, reading the same columns as DbHelper.onOpen;
     * callers clear hosts first so entries are not duplicated.
     */
    private void loadHosts() {
        String[] columns = new String[]{"dvrID", "name", "address", "port", "id", "pass", "email", "phone"};
        Cursor cursor = database.query("dvr", columns, null, null, null,
                null, "dvrID");
        int index01 = cursor.getColumnIndex("dvrID");
        int index02 = cursor.getColumnIndex("name");
        int index03 = cursor.getColumnIndex("address");
        int index04 = cursor.getColumnIndex("port");
        int index05 = cursor.getColumnIndex("id");
        int index06 = cursor.getColumnIndex("pass");
        int index07 = cursor.getColumnIndex("email");
        int index08 = cursor.getColumnIndex("phone");
        while (cursor.moveToNext()) {
            DvrHost host = new DvrHost();

            host.dvrID = cursor.getInt(index01);
            host.name = cursor.getString(index02);
            host.address = cursor.getString(index03);
            host.port = cursor.getInt(index04);

            host.id = cursor.getString(index05);
            host.password = cursor.getString(index06);

            host.email = cursor.getString(index07);
            host.phone = cursor.getString(index08);
            System.out.println("SQLiteDatabase.initDatabase2222");
            hosts.add(host);
        }
        cursor.close();
    }

    /**
     * Inserts without a dvrID so SQLite assigns one; the passed host's dvrID is not set from it,
     * which is why the add path reloads the whole list afterward.
     */
    private void insertHost(DvrHost host) {
        database.beginTransaction();
        try {
            DvrHost host1 = new DvrHost(host);
            database.execSQL("insert into dvr(name,address,port,id,pass,email,phone)values(?,?,?,?,?,?,?);",
                    new Object[]{host1.name, host1.address, host1.port, host1.id, host1.password,
                            host1.email, host1.phone});
            database.setTransactionSuccessful();
        } catch(Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Overwrites the row matching host.dvrID with the host's fields; a failure is swallowed and
     * rolled back, and a dvrID matching no row changes nothing.
     */
    private void updateHost(DvrHost host) {
        database.beginTransaction();
        try {
            DvrHost host1 = new DvrHost(host);
            database.execSQL("UPDATE dvr SET name=?, address=?, port=?, id=?, pass=?, email=?, phone=? WHERE dvrID=?;",
                    new Object[]{host1.name, host1.address, host1.port, host1.id, host1.password,
                            host1.email, host1.phone, host1.dvrID});
            database.setTransactionSuccessful();
        } catch(Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the row with the host's dvrID in its own transaction; callers remove the list entry
     * themselves.
     */
    private void deleteHost(DvrHost host) {
        database.beginTransaction();
        try {
            DvrHost host1 = new DvrHost(host);
            database.execSQL("DELETE FROM dvr WHERE dvrID=" + host1.dvrID + ";");
            database.setTransactionSuccessful();
        } catch(Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Passes the current list size as the index a new host would take and starts DvrEdit with
     * request code 0, which onActivityResult treats as an insert.
     */
    void addHost() {
        selectedIndex = -1;
        adapter.notifyDataSetChanged();

        Intent intent = new Intent(getBaseContext(), DvrEdit.class);
        intent.putExtra("selIndex", hosts.size());
        startActivityForResult(intent, 0);
    }

    /**
     * Starts DvrEdit with request code 1 for the selected row; selectedIndex is put into the
     * intent before being reset, since startActivityForResult returns at once and the index comes
     * back in the result.
     */
    void editHost(final DvrHost host) {
        System.out.println("edit this : " + selectedIndex);

        Intent intent = new Intent(getBaseContext(), DvrEdit.class);
        intent.putExtra("selIndex", selectedIndex);
        intent.putExtra("dvrHost", host);

        startActivityForResult(intent, 1);

        selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the host at position to DvrLiveView with request code 2; onActivityResult has no
     * branch for that code, so its result changes nothing here.
     */
    public void openLiveView(View view, ArrayList<DvrHost> mlistData, int position) {
        // Show LiveView Activity.
        DvrHost item = mlistData.get(position);
        System.out.println(">>>>>> OnHolderViewClick Listener DvrName:" + item.getName() + ", Addr:" + item.getAddress()
                + ", POSITION:" + position);

        Context ctx = view.getContext();
        Intent intent = new Intent(ctx, DvrLiveView.class);
        intent.putExtra("dvrHost", item);
        startActivityForResult(intent, 2);
    }

    /**
     * In edit mode asks before deleting the row at position, removing it from the database and the
     * list on Yes; otherwise opens the same host in DvrEdit with request code 1 so the edited copy
     * replaces it on return.
     */
    public void onRowAction(View view, ArrayList<DvrHost> mlistData, int position) {
        final DvrHost item = mlistData.get(position);
        final int index = position;
        if (editMode) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.str_dvrclient_dvr_list))
                    .setMessage(getString(R.string.str_dvrclient_dvr_delete_question))
                    .setPositiveButton(
                            getString(R.string.str_dvrclient_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteHost(item);
                                    // Removes by the index captured when the dialog was built;
                                    // notifyDataSetChanged then rebinds every row, so later
                                    // listeners get the shifted positions.
                                    hosts.remove(index);
                                    selectedIndex = -1;
                                    adapter.notifyDataSetChanged();
                                }
                            })
                    .setNegativeButton(getString(R.string.str_dvrclient_no), null)
                    .show();
        }
        else {
            Context ctx = view.getContext();
            Intent intent = new Intent(ctx, DvrEdit.class);
            intent.putExtra("selIndex", index);
            intent.putExtra("dvrHost", item);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same confirmation as the edit-mode row action, but removes the list entry at selectedIndex,
     * which must be a valid index when Yes is pressed.
     */
    void confirmDelete(final DvrHost host) {
        System.out.println("delete this : " + selectedIndex);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.str_dvrclient_dvr_list))
                .setMessage(getString(R.string.str_dvrclient_dvr_delete_question))
                .setPositiveButton(
                        getString(R.string.str_dvrclient_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteHost(host);
                                hosts.remove(selectedIndex);
                                selectedIndex = -1;
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(getString(R.string.str_dvrclient_no), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 1) {
            DvrHost dvrHost = data.getParcelableExtra("dvrHost");
            // This local selectedIndex shadows the field; if the extra were missing, the default
            // hosts.size() is one past the end and set would throw.
            int selectedIndex = data.getIntExtra("selIndex", hosts.size());

            updateHost(dvrHost);
            hosts.set(selectedIndex, dvrHost);

            adapter.notifyDataSetChanged();
        } else {
            if (requestCode == 0) {
                DvrHost dvrHost = data.getParcelableExtra("dvrHost");

                insertHost(dvrHost);

                // Cleared before reloading because loadHosts appends.
                hosts.clear();
                loadHosts();

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retCode = false;
        DvrHost dvrHost = null;
        System.out.println(">>>>>> ItemSelected CurrIndex: " + selectedIndex);
        if (dvrHost != null) {
            switch(item.getItemId()) {
                case R.id.dvr_edit:
                    editHost(dvrHost);
                    retCode = true;
                    break;
                case R.id.dvr_del:
                    confirmDelete(dvrHost);
                    retCode = true;
                    break;
            }
        }

        return retCode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Builds the options menu from R.menu.menu; its items are handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retCode = true;

        switch(item.getItemId()) {
            case R.id.dvr_add:
                addHost();
                break;

            // Exit closes the database and nulls the field, so the null check in onKeyDown skips
            // closing it a second time.
            case R.id.exit:
                database.close();
                database = null;
                super.finish();
                break;

            case R.id.info:
                // The info dialog shows the inflated info_dialog layout under the app name, with
                // one OK button that only dismisses it.
                final View layout = getLayoutInflater().inflate(R.layout.info_dialog, null);
                new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                        .setTitle(getString(R.string.app_name))
                        .setPositiveButton(getString(R.string.str_dvrclient_ok), null)
                        .setView(layout)
                        .show();
                break;

            default:
                // Returning false for unknown items lets the framework continue its default
                // handling.
                retCode = false;
                break;
        }
        return retCode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retCode = false;

        // Only the first Back press event is acted on, skipping key repeats; it closes the
        // database if still open and finishes instead of using the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (database != null) {
                database.close();
            }
            super.finish();
            retCode = true;
        } else {
            retCode = super.onKeyDown(keyCode, event);
        }
        return retCode;
    }

    /**
     * GestureDetector callbacks; the touch listener ignores their results, so returning true from
     * onFling or onScroll does not stop the RecyclerView from scrolling.
     */
    @Override
    public boolean onDown(android.view.MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(android.view.MotionEvent e) {

    }

    @Override
    public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(android.view.MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(android.view.MotionEvent e) {
        return false;
    }
}

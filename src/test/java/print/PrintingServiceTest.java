package print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import activities.FragmentHostActivity;
import activities.MainActivity;
import bluetooth.BluetoothHelper;
import com.mayer.esale3.R;
import data.AppDatabase;
import data.ExchangeRows;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.SalesDocument;
import fragments.Screens;
import net.standin.PosnetPrinter;

/**
 * Print jobs as the program starts them: PrintingService with its PRINT and TEST_PAGE intents,
 * printers stood in for by a loopback socket or Robolectric's Bluetooth socket. The app is
 * unlicensed here, so text printouts carry the DEMO banner. The printer settings screens are driven
 * as the user does: Bluetooth device choice and pairing, the user-defined commands, test pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingServiceTest {

    private Application context;
    private AppDatabase database;
    private SharedPreferences prefs;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        ReflectionHelpers.setStaticField(PrintingService.class, "stickyIntent", null);
    }

    @After
    public void close() {
        database.close();
    }

    @Test
    public void invoicePrintedFromTheDocumentsListReachesThePrinter() throws Exception {
        SalesDocument invoice = saveDocument(DocumentType.FK);
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Reader printer = tcpPrinter(server);

            // The documents module as the drawer opens it, the invoice selected, print chosen.
            Fragment documents = selectFirstRow(R.id.menu_item_modules_documents);
            assertTrue(Screens.tapSelectionAction(documents.getView().getRootView(), R.id.menu_item_print));
            confirmPrintDialog(documents, "dialog:print");

            assertEquals(5, awaitState());
            byte[] bytes = printer.await();
            // CTRL_INIT and INTERLINE_SINGLE of the model (res/xml/printers.xml), then the text in
            // the model's code page, under the DEMO banner of the unlicensed app
            assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x32}, java.util.Arrays.copyOf(bytes, 4));
            String text = new String(bytes, Charset.forName("CP852"));
            assertTrue(text, text.contains("***** DEMO *****"));
            assertTrue(text, text.contains("\r\nŁódź Trade\r\n"));
            assertTrue(text, text.contains(invoice.documentId));
            assertTrue(text, text.contains("Blue pen"));
            assertTrue(text, text.contains("Ink"));

            // Once more with the PDF printer, set to hand its file to a viewer app: the viewer
            // gets a FileProvider URI whose PDF holds the invoice.
            prefs.edit().putString("pdf:interface", "APPLICATION").commit();
            ComponentName viewer = new ComponentName("org.viewer", "org.viewer.PdfActivity");
            IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
            pdfs.addCategory(Intent.CATEGORY_DEFAULT);
            pdfs.addDataType("application/pdf");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
            ReflectionHelpers.setStaticField(PrintingService.class, "stickyIntent", null);
            RecyclerView list = documents.getView().findViewById(R.id.list);
            assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
            Screens.idle();
            assertTrue(Screens.tapSelectionAction(documents.getView().getRootView(), R.id.menu_item_print));
            Spinner printers = printers(documents);
            assertEquals(PrinterType.PDF, printers.getItemAtPosition(1));
            printers.setSelection(1);
            confirmPrintDialog(documents, "dialog:print");

            assertEquals(5, awaitState());
            Intent view = shadowOf(context).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("content://com.mayer.esale3.b2b.files/cache/print/print.pdf", view.getDataString());
            String pdf = new String(new Reader(context.getContentResolver().openInputStream(view.getData())).await(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf, pdf.contains(invoice.documentId));
        }
    }

    @Test
    public void receivablesPrintedFromTheClientsListReachThePrinter() throws Exception {
        String text = printReceivables();
        assertTrue(text, text.contains("Łódź Trade"));
    }

    @Test
    public void receivablesPrintWithoutCompanyConfigStillReachThePrinter() throws Exception {
        database.execute("DELETE FROM konfig");
        printReceivables();
    }

    /** Prints client K1's receivable FK/7/2026 from the clients list and returns the printer's text. */
    private String printReceivables() throws Exception {
        ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "LODZ", "nazwa1", "Łódź Trade", "nip", "1234567890");
        database.execute("INSERT INTO rozrachunki (idklienta, iddokumentu, typ, numer, datawyst, dataplat, dozaplaty, wartoscpocz) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "K1", "FK/7/2026", "FK", 7, "2026-12-01", "2026-12-10", 123.45, 150);
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Reader printer = tcpPrinter(server);

            // The clients module as the drawer opens it, the client selected, print chosen.
            Fragment clients = selectFirstRow(R.id.menu_item_modules_clients);
            assertTrue(Screens.tapSelectionAction(clients.getView().getRootView(), R.id.menu_item_print));
            confirmPrintDialog(clients, "dialog:printParamsAccounts");

            assertEquals(5, awaitState());
            String text = new String(printer.await(), Charset.forName("CP852"));
            assertTrue(text, text.contains("FK/7/2026"));
            assertTrue(text, text.contains("123.45"));
            return text;
        }
    }

    @Test
    public void testPageFromThePrinterSettingsReachesTheBluetoothPrinter() throws Exception {
        String address = "00:11:22:AA:BB:CC";
        prefs.edit().putString("printer:interface", "BLUETOOTH").putString("printer:address", address)
                .putBoolean("printer:secure", true).putString("printer:model", "EPSON")
                .putInt("printer:delay-copy", 1).commit();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(BluetoothHelper.SPP_UUID);
        Reader printer = new Reader(shadowOf(socket).getOutputStreamSink());

        // The printer settings as PreferenceActivity opens them on a phone, then the menu item.
        FragmentHostActivity activity = Screens.openSettingsSection(R.id.menu_item_printers).get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_test_page);
        Intent testPage = shadowOf(context).getNextStartedService();
        assertEquals("esale.intent.action.printer.TEST_PAGE", testPage.getAction());
        startService(testPage);

        assertEquals(5, awaitState());
        String text = new String(printer.await(), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("\u001b@\u001b2"));
        assertTrue(text, text.contains("123456789|123456789|123456789|123456789|"));
        assertTrue(text, text.contains("\u000f123456789|"));
        assertTrue(text, text.contains("ABCDEFGHIJKLMNOPQRSTUVWXYZ ĄĆĘŁŃÓŚŻŹ\r\n"));
    }

    @Test
    public void bondedDeviceIsChosenInThePrinterSettings() throws Exception {
        String address = "00:11:22:DD:EE:FF";
        prefs.edit().putString("printer:interface", "BLUETOOTH").commit();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("TM-P20");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));

        // The device row lists the bonded devices by name and stores the chosen one's address.
        FragmentHostActivity activity = Screens.openSettingsSection(R.id.menu_item_printers).get();
        AlertDialog devices = preferenceDialog(activity, "printer:address");
        assertEquals("TM-P20", devices.getListView().getItemAtPosition(0).toString());
        devices.getListView().performItemClick(null, 0, 0);
        Screens.idle();
        assertEquals(address, new content.PreferencesStore(context).getPrinterSettings().address);
    }

    @Test
    public void deviceFoundByDiscoveryInThePrinterSettingsIsPairedAndStored() {
        String address = "00:11:22:DD:EE:FF";
        prefs.edit().putString("printer:interface", "BLUETOOTH").commit();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setCreatedBond(true);

        // "Add device" opens BluetoothDeviceDialog, which scans and lists what it finds.
        FragmentHostActivity activity = Screens.openSettingsSection(R.id.menu_item_printers).get();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content_primary);
        ((PreferenceFragmentCompat) settings).findPreference("printer:device-add").performClick();
        Screens.idle();
        DialogFragment discovery = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("dialog:deviceDiscovery");
        assertTrue(adapter.isDiscovering());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "TM-P20"));
        Screens.idle();
        ListView found = discovery.getView().findViewById(R.id.list);
        assertEquals(1, found.getCount());

        // Tapping it starts the bond; once bonded, the address is the printer's.
        found.performItemClick(null, 0, 0);
        Screens.idle();
        assertEquals(null, new content.PreferencesStore(context).getPrinterSettings().address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Screens.idle();
        assertEquals(address, new content.PreferencesStore(context).getPrinterSettings().address);
        assertTrue(((PreferenceFragmentCompat) settings).findPreference("printer:device-remove").isEnabled());
    }

    @Test
    public void removingABondedDeviceUnpairsItAndClearsItsAddress() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        int[] sections = {R.id.menu_item_printers, R.id.menu_item_fiscal_printers};
        String[] keys = {"printer", "fiscal"};
        for (int i = 0; i < 2; i++) {
            String address = "00:11:22:DD:EE:0" + i;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(device).setCreatedBond(true);
            prefs.edit().putString(keys[i] + ":interface", "BLUETOOTH").putString(keys[i] + ":address", address).commit();

            FragmentHostActivity activity = Screens.openSettingsSection(sections[i]).get();
            Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content_primary);
            ((PreferenceFragmentCompat) settings).findPreference(keys[i] + ":device-remove").performClick();
            Screens.idle();
            ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("dialog:deviceRemoval"))
                    .getView().findViewById(R.id.button1).performClick();
            Screens.idle();
            assertEquals(keys[i], BluetoothDevice.BOND_NONE, device.getBondState());
            assertEquals(keys[i], null, prefs.getString(keys[i] + ":address", null));
        }
    }

    @Test
    public void commandsEnteredAsHexAreTheControlBytesOfTheTestPage() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Reader printer = tcpPrinter(server);
            prefs.edit().putString("printer:model", "USER_DEFINED").putString("printer:charset", "CP852").commit();

            // The commands screen as the printer settings' menu opens it on a phone.
            FragmentHostActivity settings = Screens.openSettingsSection(R.id.menu_item_printers).get();
            shadowOf(settings).clickMenuItem(R.id.menu_item_printer_commands);
            FragmentHostActivity commands = Robolectric.buildActivity(FragmentHostActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            enterHex(commands, "printer:command-init", "1b40");
            enterHex(commands, "printer:command-bold", "1B4501");
            enterHex(commands, "printer:command-bold-end", "1B4500");
            enterHex(commands, "printer:command-deinit", "1D5601");

            shadowOf(settings).clickMenuItem(R.id.menu_item_test_page);
            startService(shadowOf(context).getNextStartedService());
            assertEquals(5, awaitState());
            String text = new String(printer.await(), StandardCharsets.ISO_8859_1);
            // No line spacing command entered, so the ruler follows the init bytes.
            assertTrue(text, text.startsWith("\u001b@123456789|"));
            assertTrue(text, text.contains("\u001bE\u0001Bold text\u001bE\u0000"));
            assertTrue(text, text.endsWith("\u001dV\u0001"));
        }
    }

    @Test
    public void fiscalReceiptPrintedFromTheDocumentsListIsFiscalizedOnce() throws Exception {
        SalesDocument receipt = saveDocument(DocumentType.PR);
        try (PosnetPrinter printer = new PosnetPrinter(
                new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US).format(receipt.created))) {
            fiscalPrinter(printer);
            prefs.edit().putString("printer:interface", "NETWORK").putString("printer:network-address", "127.0.0.1").commit();

            // The receipt selected in the documents module, print chosen, the fiscal printer picked.
            Fragment documents = selectFirstRow(R.id.menu_item_modules_documents);
            assertTrue(Screens.tapSelectionAction(documents.getView().getRootView(), R.id.menu_item_print));
            Spinner printers = printers(documents);
            assertEquals(PrinterType.FISCAL, printers.getItemAtPosition(1));
            printers.setSelection(1);
            confirmPrintDialog(documents, "dialog:print");

            assertEquals(5, awaitState());
            List<String> commands = printer.await();
            assertEquals("[trcancel, rtcget, vatget, trinit, trline, trline, sprn, trend]", names(commands).toString());
            assertTrue(commands.get(4), commands.get(4).matches("trline\tna\\w+\tvt0\tpr\\d+\twa\\d+\til2\\.000\top\t"));
            assertTrue(commands.get(7), commands.get(7).matches("trend\tto\\d+\t"));
            Screens.idle();
            assertEquals(2, database.queryInt("SELECT flagi & ? FROM dokumenty WHERE rowid = ?", 2, receipt.oid));

            // Selected again, the fiscalized receipt is not offered the fiscal printer.
            RecyclerView list = documents.getView().findViewById(R.id.list);
            assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
            Screens.idle();
            assertTrue(Screens.tapSelectionAction(documents.getView().getRootView(), R.id.menu_item_print));
            assertEquals(1, printers(documents).getCount());
        }
    }

    @Test
    public void fiscalTestPageFromTheFiscalSettingsSendsAFormWhoseFramesCheck() throws Exception {
        try (PosnetPrinter printer = new PosnetPrinter("")) {
            fiscalPrinter(printer);

            // The fiscal settings from the main menu's Settings, then the menu item.
            FragmentHostActivity activity = Screens.openSettingsSection(R.id.menu_item_fiscal_printers).get();
            shadowOf(activity).clickMenuItem(R.id.menu_item_test_page);
            startService(startedService("esale.intent.action.printer.TEST_PAGE"));

            assertEquals(5, awaitState());
            List<String> commands = printer.await();
            assertEquals("[trcancel, formstart, formformattedline, formcmd, formformattedline, formformattedline, "
                    + "formformattedline, formformattedline, formcmd, formend]", names(commands).toString());
            assertEquals("formformattedline\ts1123456789|123456789|123456789|123456789|\tfn200\t", commands.get(4));
        }
    }

    @Test
    public void refusedConnectionFailsAndOffersARetryOfTheCopiesLeft() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        prefs.edit().putString("printer:interface", "NETWORK").putString("printer:network-address", "127.0.0.1")
                .putInt("printer:port", port).commit();

        startService(new Intent("esale.intent.action.printer.TEST_PAGE", null, context, PrintingService.class)
                .putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN));

        assertEquals(6, awaitState());
        Intent sticky = PrintingService.getStickyIntent();
        assertTrue(sticky.getSerializableExtra("esale.intent.extra.ERROR") instanceof java.net.ConnectException);
        Intent retry = sticky.getParcelableExtra("esale.intent.extra.INTENT");
        assertEquals("esale.intent.action.printer.TEST_PAGE", retry.getAction());
        assertEquals(1, retry.getIntExtra("esale.intent.extra.COPIES", 0));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification error = shadowOf(manager).getNotification(R.id.notify_printing_error);
        assertNotNull(error);
        assertEquals("Retry", error.actions[0].title.toString());
    }

    // -----------------------------------------------------------------------------------------

    private void startService(Intent intent) {
        Robolectric.buildService(PrintingService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the job's last state: 5 done, 6 failed, 7 cancelled. */
    private static int awaitState() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Intent sticky = PrintingService.getStickyIntent();
            int state = sticky != null ? sticky.getIntExtra("esale.intent.extra.STATE", 0) : 0;
            if (state >= 5) {
                return state;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the job did not end");
    }

    /** A raw printer on the given loopback socket, set as the main printer. */
    private Reader tcpPrinter(ServerSocket server) {
        prefs.edit().putString("printer:interface", "NETWORK").putString("printer:network-address", "127.0.0.1")
                .putInt("printer:port", server.getLocalPort()).putString("printer:model", "DATECS_DPP")
                .putInt("printer:delay-copy", 1).commit();
        return new Reader(server);
    }

    /** The POSNET stand-in set as the fiscal printer, as the fiscal settings store it. */
    private void fiscalPrinter(PosnetPrinter printer) {
        prefs.edit().putString("fiscal:interface", "NETWORK").putString("fiscal:network-address", "127.0.0.1")
                .putInt("fiscal:port", printer.getPort()).putString("fiscal:protocol", "POSNET").commit();
    }

    /** The printer choice of the list's print dialog. */
    private static Spinner printers(Fragment list) {
        Screens.idle();
        DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("dialog:print");
        return dialog.getView().findViewById(R.id.printers);
    }

    /** Taps the settings screen's preference and returns the dialog it shows. */
    private static AlertDialog preferenceDialog(FragmentHostActivity host, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
        fragment.findPreference(key).performClick();
        Screens.idle();
        return (AlertDialog) ((DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    private static void enterHex(FragmentHostActivity host, String key, String hex) {
        AlertDialog dialog = preferenceDialog(host, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(hex);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** Opens a module from the drawer as MainActivity does and long-presses its first row. */
    private static Fragment selectFirstRow(int module) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectModule((NavigationView) main.findViewById(R.id.navigation), module);
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = host.findViewById(R.id.list);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.content_primary);
    }

    /** Confirms the list's print dialog, then runs the print job the list started. */
    private void confirmPrintDialog(Fragment list, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getView().findViewById(R.id.button1).performClick());
        startService(startedService("esale.intent.action.printer.PRINT"));
    }

    /** The service intent the screen started, past those the app starts by itself. */
    private Intent startedService(String action) {
        Intent intent = shadowOf(context).getNextStartedService();
        while (!action.equals(intent.getAction()))
            intent = shadowOf(context).getNextStartedService();
        return intent;
    }

    /** The menu bar of the selection mode, the one that holds the print item. */
    private SalesDocument saveDocument(DocumentType type) throws Exception {
        ExchangeRows.importRow(database, "klienci", "id", "K1", "skrot", "LODZ", "nazwa1", "Łódź Trade", "nip", "1234567890");
        ExchangeRows.importRow(database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "jm", "pcs", "vatstawka", "23", "cena", "2.50", "stan", "10");
        ExchangeRows.importRow(database, "towary", "id", "T2", "skrot", "INK", "nazwa", "Ink", "jm", "pcs", "vatstawka", "23", "cena", "2.50", "stan", "10");
        DocumentSession session = new DocumentSession(context);
        SalesDocument document = session.createDocument(type, "K1", 0);
        for (String code : new String[] {"T1", "T2"}) {
            DocumentLine line = new DocumentLine(document, database.getMerchandiseById(code));
            line.quantity = 2;
            document.getItems().add(line);
        }
        session.updateDocument(document, false);
        long oid = database.saveDocument(document, session.getSettings());
        // As a list reads a saved document for printing: the header and its lines.
        SalesDocument saved = database.getDocument(oid);
        database.loadPositions(saved);
        return saved;
    }

    private static List<String> names(List<String> commands) {
        List<String> names = new ArrayList<>();
        for (String command : commands)
            names.add(command.substring(0, command.indexOf('\t')));
        return names;
    }

    /** A raw printer: takes everything sent until the job closes the connection or goes quiet. */
    private static final class Reader extends Thread {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final ServerSocket server;
        private InputStream input;

        Reader(ServerSocket server) {
            this.server = server;
            setDaemon(true);
            start();
        }

        Reader(InputStream input) {
            this.server = null;
            this.input = input;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                InputStream in = server != null ? server.accept().getInputStream() : input;
                int b;
                while ((b = in.read()) != -1) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (Exception ignore) {
            }
        }

        /** What arrived, once the connection closed or nothing came for half a second. */
        byte[] await() throws InterruptedException {
            int last = -1;
            while (isAlive()) {
                join(500);
                synchronized (received) {
                    if (received.size() == last) break;
                    last = received.size();
                }
            }
            synchronized (received) {
                return received.toByteArray();
            }
        }
    }
}

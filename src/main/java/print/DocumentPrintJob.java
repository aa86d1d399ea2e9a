/*
 * Renders a printable into a text file and a PDF file in the app cache, then delivers one of them.
 * It either opens the file in a viewer app, attaches the PDF to an e-mail draft, or streams the
 * text file to a printer over TCP, Wi-Fi Direct, Bluetooth or USB. The constructor loads printer
 * and PDF settings once. run does the rendering and delivery on the calling thread and reports
 * each step through notifyState. cancel interrupts the thread that run recorded, and resume wakes
 * run while it waits between copies or after the last one. Both output files have fixed names, so
 * each job overwrites the previous job's output.
 */
package print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import bluetooth.BluetoothHelper;
import bluetooth.BluetoothSocketChannel;
import bluetooth.BluetoothStateReceiver;

import connection.ConnectionType;
import usb.UsbAccessoryPrinter;
import usb.UsbDeviceFinder;
import usb.UsbDevicePrinter;
import usb.UsbPermissionRequester;

import app.util2.AppLog;
import app.util2.DateFormats;

import content.IntentFactory;
import content.PreferencesStore;

import data.AppDatabase;
import data.ClientRecord;
import data.CompanyInfo;
import data.DocumentType;
import data.SalesDocument;

import net.TcpSocketChannel;
import net.wifi.WifiEnabler;
import net.wifi.WifiPrinter;

import print.jobs.JobId;
import print.report.DocumentPrinter;
import print.report.PrinterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Created by PrintJob.create for the PDF and MAIN printer types; pdf selects which of the two
 * outputs is delivered.
 */
final class DocumentPrintJob extends PrintSession  {

    /**
     * Loaded in the constructor; its commands and possibly its charset are then overwritten from
     * the selected model for the rest of this job.
     */
    private PrinterSettings settings;
    /**
     * Governs PDF delivery: connectionType picks viewer or mail, and the dealer, client, payer and
     * buyer flags pick the mail recipients.
     */
    private PdfSettings pdfSettings;
    private DocumentType documentType;
    /**
     * Both output files sit in the cache subdirectory "print". The finally block of run deletes
     * each file unless its connection type is APPLICATION.
     */
    private File printDir;
    private File textFile;
    private File pdfFile;
    /**
     * Set at the start of run and cleared in its finally block. It is volatile so that cancel,
     * called from another thread, sees the current value. A cancel before run starts or after it
     * ends interrupts nothing.
     */
    private volatile Thread printThread;
    /**
     * True delivers the PDF under pdfSettings; false delivers the text output under settings.
     */
    private boolean pdf;

    /**
     * service must not be null; the super call runs first, as Java requires, so the null check
     * only guards the cache and preference lookups below.
     */
    public DocumentPrintJob(PrintingService service, Printable printable, String title, int copies, boolean pdf, DocumentType documentType) {
        super(service, printable, title, copies);

        if (service == null) {
            throw new IllegalArgumentException("Service is null");
        }
        // The print subdirectory is created on first use and reused by later jobs.
        printDir = new File(service.getCacheDir(), "print");
        if (!printDir.exists()) {
            printDir.mkdirs();
        }
        textFile = new File(printDir, "print.txt");
        pdfFile = new File(printDir, "print.pdf");

        this.pdf = pdf;
        settings = new PreferencesStore(service).getPrinterSettings();
        // The charset is replaced by the model's default charset when the model has one; otherwise
        // the stored value is kept.
        settings.commands = PrinterModel.getCommands(service, settings.model);
        // settings.model is dereferenced here, so the stored settings must name a model or
        // construction fails with a NullPointerException.
        String defaultCharset = settings.model.getDefaultCharset();
        if (defaultCharset != null)
            settings.charset = defaultCharset;

        pdfSettings = new PreferencesStore(service).getPdfSettings();

        this.documentType = documentType;
    }

    /**
     * Opens a write channel to the printer chosen by settings.connectionType. Returns null when no
     * type is set or the type has no case here, and run turns that into an IOException. Connection
     * failures are thrown as IOException, and the retry sleeps can throw InterruptedException.
     */
    private ByteChannel openChannel() throws IOException, InterruptedException {

        if (settings.connectionType == null) {
            return null;
        }

        switch (settings.connectionType) {

            case NETWORK: {
                // The host name is read from settings.networkAddress, paired with settings.port.
                InetSocketAddress address = new InetSocketAddress(settings.networkAddress, settings.port);
                return TcpSocketChannel.open(address);
            }

            case WIFI_DIRECT: {
                // A false result from ensureEnabled(true) ends the job as a failure before any
                // connection attempt.
                if (!new WifiEnabler(service).ensureEnabled(true)) {
                    throw new IOException("WiFi enable timeout");
                }

                // retry counts attempts. The first two failures raise it to 2 and 3, each followed
                // by a 5-second pause. The third failure raises it to 4 and rethrows, so there are
                // at most three attempts with 10 seconds of pauses in total.
                int retry = 1;
                do {
                    try {
                        return WifiPrinter.open(service, settings.macAddress, settings.port);

                    } catch (IOException ex) {
                        if (++retry > 3) {
                            throw ex;
                        }
                        Thread.sleep(5000);
                    }
                } while (true);
            }

            case BLUETOOTH: {

                // No default adapter means the device has no Bluetooth support.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    throw new IOException("Bluetooth not supported");
                }

                // A false result from setEnabled(true) ends the job with an enable-timeout
                // IOException.
                if (!new BluetoothStateReceiver(service, adapter).setEnabled(true)) {
                    throw new IOException("Bluetooth enable timeout");
                }

                // Discovery is stopped before connecting, since an active discovery slows
                // Bluetooth connections.
                adapter.cancelDiscovery();
                // settings.address must be a valid Bluetooth hardware address; otherwise
                // getRemoteDevice throws IllegalArgumentException, which run reports as a failure.
                BluetoothDevice device = adapter.getRemoteDevice(settings.address);

                // Uses the same three-attempt, 5-second-pause retry as the Wi-Fi Direct case. Each
                // attempt creates a new socket from the stored channel and secure flag on the SPP
                // UUID.
                int retry = 1;
                do {
                    try {
                        return BluetoothSocketChannel.open(BluetoothHelper.createSocketForDevice(device, settings.channel, settings.secure, BluetoothHelper.SPP_UUID));

                    } catch (IOException ex) {
                        if (++retry > 3) {
                            throw ex;
                        }
                        Thread.sleep(5000);
                    }

                } while (true);
            }

            case USB: {

                // getSystemService returns null when the USB service is not available on the
                // device.
                UsbManager usbm = (UsbManager) service.getSystemService(Context.USB_SERVICE);
                if (usbm == null) {
                    throw new IOException("Usb service not available");
                }

                // A usbInterface of -1 or less selects USB accessory mode; any other value picks
                // host mode and is passed on to UsbDevicePrinter.open.
                if (settings.usbInterface > -1) {

                    // In host mode a device is looked up, permission is requested, and
                    // settings.usbInterface selects the interface to open.
                    UsbDevice device = UsbDeviceFinder.findDevice(usbm, -1);
                    if (device == null) {
                        throw new IOException("Usb device not found");
                    }

                    // If permission is refused, the job stops before any data is sent.
                    UsbPermissionRequester requester = new UsbPermissionRequester(service, usbm);
                    if (!requester.requestDevicePermission(device)) {
                        throw new IOException("Usb permission denied");
                    }

                    return UsbDevicePrinter.open(usbm, device, settings.usbInterface);

                } else {

                    // getAccessoryList returns null when no accessory is attached; only the first
                    // accessory in the list is used.
                    UsbAccessory[] accessories = usbm.getAccessoryList();
                    if (accessories == null || accessories.length == 0) {
                        throw new IOException("Usb accessory not found");
                    }

                    UsbPermissionRequester requester = new UsbPermissionRequester(service, usbm);
                    UsbAccessory accessory = accessories[0];
                    if (!requester.requestAccessoryPermission(accessory)) {
                        throw new IOException("Usb permission denied");
                    }

                    return UsbAccessoryPrinter.open(usbm, accessory);
                }
            }

            // Connection types without a case here yield null.
            default:
                return null;
        }
    }

    /**
     * Interrupts the thread inside run. A blocking channel write then ends with
     * ClosedByInterruptException, and a sleep or wait ends with InterruptedException; both are
     * reported as state 7.
     */
    @Override
    public void cancel() {
        if (printThread != null) {
            printThread.interrupt();
        }
    }

    /**
     * Wakes run from one of its wait calls. notify needs the monitor, hence the synchronized
     * block. A resume while nothing is waiting is not remembered for a later wait.
     */
    @Override
    public void resume() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Reports state 2 and renders the output. It then either hands the file to an app (viewer or
     * mail) and reports state 5, or streams the text file to the printer once per copy. It ends
     * with 5 on success, 7 when interrupted, and 6 with the exception on any other failure. The
     * finally block closes the streams and deletes output not kept for a viewer.
     */
    @Override
    public void run() {

        FileInputStream ins = null;
        FileChannel chan = null;
        ByteChannel out = null;

        try {
            // Recorded first so that cancel can interrupt rendering as well as delivery.
            printThread = Thread.currentThread();
            notifyState(2, null);

            // The renderer is chosen from service, printable and document type, and it receives
            // both output files even when only one of them is delivered.
            DocumentPrinter printObj = PrinterFactory.create(service, printable, documentType);
            // The job title becomes the rendered footer.
            printObj.setFooter(status.title);
            printObj.setSettings(settings);
            printObj.printDocument(printable, textFile, pdfFile);

            // && binds tighter than ||, so this reads as (PDF job with pdfSettings APPLICATION) or
            // (text job with settings APPLICATION). Example: pdf=false with
            // settings.connectionType APPLICATION opens print.txt in a viewer.
            if (pdf && pdfSettings.connectionType == ConnectionType.APPLICATION
                    || !pdf && settings.connectionType == ConnectionType.APPLICATION) {
                notifyState(3, null);
                Intent intent;
                if (pdf) {
                    intent = IntentFactory.makeViewFileIntent(pdfFile, "application/pdf");
                } else {
                    intent = IntentFactory.makeViewFileIntent(textFile, "text/plain");
                }
                // NEW_TASK is needed to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no app can handle the intent, nothing is opened, but the job still reports
                // state 5.
                if (IntentFactory.canResolve(service, intent)) {
                    service.startActivity(intent);
                }

                notifyState(5, null);
                return;
            }

            // Mail delivery applies only to the PDF; a text job falls through to the printer path
            // whatever pdfSettings holds.
            if (pdf && pdfSettings.connectionType == ConnectionType.MAIL) {
                List<String> recipients = new ArrayList<>();
                String subject = "";
                String mailBody = "";

                notifyState(3, null);
                // The shared database instance is opened on its default database before the
                // lookups.
                AppDatabase db = AppDatabase.getInstance();
                db.openDefault(service);

                // Recipients are added in the order dealer, client, payer, buyer. Each address is
                // trimmed, blank ones are skipped and duplicates are kept, so one client in two
                // roles is listed twice.
                if (pdfSettings.dealer) {
                    CompanyInfo ci = db.getConfig();
                    if (ci != null && ci.email != null && ci.email.trim().length() != 0) {
                        recipients.add(ci.email.trim());
                    }
                }

                if (printable instanceof SalesDocument) {
                    // Each role is used only when its pdfSettings flag is on and the document
                    // carries the matching id.
                    if (pdfSettings.client && ((SalesDocument) printable).clientId != null) {
                        ClientRecord client = db.getClient(((SalesDocument) printable).clientId);
                        if (client.email != null && client.email.trim().length() != 0) {
                            recipients.add(client.email.trim());
                        }
                    }

                    if (pdfSettings.payer && ((SalesDocument) printable).payerId != null) {
                        ClientRecord client = db.getClient(((SalesDocument) printable).payerId);
                        if (client.email != null && client.email.trim().length() != 0) {
                            recipients.add(client.email.trim());
                        }
                    }

                    if (pdfSettings.buyer && ((SalesDocument) printable).recipientId != null) {
                        ClientRecord client = db.getClient(((SalesDocument) printable).recipientId);
                        if (client.email != null && client.email.trim().length() != 0) {
                            recipients.add(client.email.trim());
                        }
                    }

                    SalesDocument document = (SalesDocument) printable;
                    // The subject is the localized document type name, a space, then the document
                    // id, e.g. id 42 gives the type name followed by " 42".
                    subject = document.type.getName(service.getResources())
                            + " " + ((SalesDocument) printable).documentId;
                    // The body is text with <br/> breaks that names the attachment and repeats the
                    // subject.
                    mailBody = "W za\u0142\u0105czniku (plik print.pdf) dokument:<br/><br/>"
                            + subject
                            + "<br/><br/>wydrukowany z aplikacji mobilnej Acme Mobile";

                } else if (printable instanceof JobId) {
                    // For a JobId printable, jobId is looked up as a client row id, and that
                    // client's address is the only role recipient.
                    if (pdfSettings.client) {
                        ClientRecord client = db.getClientByRowId(((JobId) printable).jobId);
                        if (client.email != null && client.email.trim().length() != 0) {
                            recipients.add(client.email.trim());
                        }
                    }

                    subject = "Lista nale\u017cno\u015bci";
                    // The body embeds the current date and time in yyyy/MM/dd HH:mm form.
                    mailBody = "W za\u0142\u0105czniku (plik print.pdf) lista nale\u017cno\u015bci aktualna na dzie\u0144:"
                            + "<br/><br/>" + DateFormats.formatDate(new Date(), "yyyy/MM/dd HH:mm")
                            + "<br/><br/>wydrukowana z aplikacji mobilnej Acme Mobile";
                }

                // The PDF is attached with no cc or bcc; the recipient array is empty when no flag
                // produced an address.
                Intent intent = IntentFactory.makeEmailIntentWithAttachment(
                        recipients.toArray(new String[0]), // to
                        null, // cc
                        null, // bcc
                        subject, // subject
                        mailBody, // body
                        pdfFile); // attachment

                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                if (IntentFactory.canResolve(service, intent)) {
                    service.startActivity(intent);
                }

                notifyState(5, null);
                return;
            }

            // Interrupted clears the flag while checking it, so a cancel that arrived during
            // rendering stops the job before any connection is opened.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Opening can block in the retry pauses and the permission requests; an interrupt
            // during a pause ends the job as cancelled.
            out = openChannel();
            if (out == null) {
                throw new IOException("Could not open channel");
            }

            // Only the text output goes to the printer. Its size is read once, and each copy
            // streams bytes 0 to stmSize.
            ins = new FileInputStream(textFile);
            chan = ins.getChannel();
            long stmSize = chan.size();

            // settings.delay is a delay in milliseconds before the first copy, not
            // as a copy count; status.copies drives the loop.
            if (settings.delay > 0) {
                Thread.sleep(settings.delay);
            }

            // status.copies is fixed for the job, while copiesLeft counts down as copies are sent.
            for (int i = 0; i < status.copies; i++) {

                // A pageHeight of 0 enables the interrupt check and the tear-off pause below; any
                // other height sends copies back to back, separated only by delayCopy.
                if (settings.pageHeight == 0) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // With pageHeight at 0 and delayCopy at 0 or below, every copy after the first waits
                    // for resume(), which lets the user tear off the paper. With delayCopy above 0,
                    // the delay below is used instead.
                    if (settings.delayCopy <= 0 && i != 0) {
                        // wait until resume() is called
                        notifyState(4, Boolean.TRUE);
                        // State 4 with TRUE marks a pause between copies, and the thread waits on
                        // this object until resume.
                        synchronized (this) {
                            this.wait();
                        }
                    }
                }

                // State 3 is reported before each copy is transferred.
                notifyState(3, null);
                chan.transferTo(0, stmSize, out);

                // Example: with 3 copies and delayCopy 2000, copiesLeft goes to 2 and then 1, each
                // followed by a 2-second pause. After the last copy it reaches 0, so no pause
                // follows.
                if (--status.copiesLeft > 0 && settings.delayCopy > 0) {
                    Thread.sleep(settings.delayCopy);
                }
            }

            // With delayCopy at 0 or below, the job waits once more after the last copy, whatever
            // pageHeight is. State 4 with FALSE marks this final pause.
            if (settings.delayCopy <= 0) {
                notifyState(4, Boolean.FALSE);
                synchronized (this) {
                    this.wait();
                }
            }

            // delayEnd is in milliseconds and keeps the printer channel open after sending, before
            // the finally block closes it.
            if (settings.delayEnd > 0) {
                Thread.sleep(settings.delayEnd);
            }

            notifyState(5, null);

        } catch (ClosedByInterruptException ex) {
            // Raised when an interrupt closes the printer channel during a transfer; it is
            // reported as cancelled, like the other interrupt paths.
            notifyState(7, null);

        } catch (InterruptedException ex) {
            notifyState(7, null);

        } catch (final Exception ex) {
            ex.printStackTrace();
            AppLog.log(ex);
            // Any other exception is logged and passed on with state 6. This includes the
            // IOException raised when openChannel returns null.
            notifyState(6, ex);

        } finally {
            // Each close is attempted on its own, so one failure does not skip the others.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // ignore
                }
            }

            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ex) {
                    // ignore
                }
            }

            if (chan != null) {
                try {
                    chan.close();
                } catch (IOException ex) {
                    // ignore
                }
            }

            // Output whose connection type is APPLICATION is kept because the viewer started above
            // may still read it after run returns.
            if (textFile.exists() && settings.connectionType != ConnectionType.APPLICATION) {
                textFile.delete();
            }
            if (pdfFile.exists() && pdfSettings.connectionType != ConnectionType.APPLICATION) {
                pdfFile.delete();
            }
            // Cleared last so that a later cancel does not interrupt whatever this thread runs
            // next.
            printThread = null;
        }
    }

}

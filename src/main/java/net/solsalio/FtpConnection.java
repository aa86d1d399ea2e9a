/*
 * Speaks FTP over a control socket and a separate data socket opened per transfer, and turns
 * server reply codes into the inherited errorCode and exception fields. Most public operations
 * reset those fields first, and callers read them after a false, null, -1 or 0 result. Commands go
 * out through sendCommand, which writes one CRLF-terminated line in the current encoding and then
 * calls readReply to collect a whole, possibly multi-line, reply into replyBuffer and replyCode.
 * Transfers and listings run setTransferType, then openDataConnection, then the command; in active
 * mode acceptDataConnection follows the preliminary reply, the data moves, closeDataConnection
 * runs and a last readReply expects 226. connect must succeed before login or any other command,
 * and disconnect releases every socket.
 */
package net.solsalio;

import android.text.TextUtils;

import app.text.StringUtils;
import app.util2.DateFormats;
import app.util2.TextConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A client for Internet File Transfer operations using the File Transfer Protocol
final class FtpConnection extends TransferClient
{
    /**
     * The command channel, set by connect and cleared by disconnect; its local address feeds PORT
     * and its remote address is the passive loopback fallback.
     */
    private Socket controlSocket;
    /**
     * Per-transfer socket, either connected out in passive mode or returned by accept in active
     * mode; closeDataConnection sets it back to null after each transfer.
     */
    private Socket dataSocket;
    /**
     * Listening socket, created only in active mode by openDataConnection and closed together with
     * the data connection.
     */
    private ServerSocket serverSocket;
    private InputStream controlInput;
    private InputStream dataInput;
    private OutputStream controlOutput;
    private OutputStream dataOutput;
    /**
     * Raw read chunk for the control channel; a read that fills all 4096 bytes makes readReply
     * read again at once.
     */
    private byte[] readBuffer;
    /**
     * Text of the latest reply, starting with its three-digit code; getFileSize and
     * getLastModified take the value after the code from here.
     */
    private StringBuilder replyBuffer;
    /**
     * Whole text of the last LIST or NLST data stream, one '\n'-terminated line per entry.
     */
    private StringBuilder dataBuffer;
    /**
     * Text received after the end of the previous reply, such as a second reply that arrived in
     * the same read; the next readReply starts from it, and disconnect clears it.
     */
    private final StringBuilder pendingReply = new StringBuilder();
    /**
     * Code of the latest reply, or 0 when no reply was read or the start did not parse; checkReply
     * maps it to an ErrorCode.
     */
    private int replyCode;
    /**
     * When non-empty, connect routes the control socket through a SOCKS proxy at this host.
     */
    private String proxyHost;
    /**
     * True selects PASV, where this side connects to the server; false selects PORT, where the
     * server connects to a local listening socket.
     */
    private boolean passiveMode;
    /**
     * Charset used for command bytes, reply text and listing text; setEncoding falls back to
     * ISO-8859-1 on null.
     */
    private String encoding;

    /**
     * Initializes an instance of {@code FtpConnection} to connect to the FTP File Transfer Protocol
     * support on the specified FTP server with the specified {@code settings}.
     */
    public FtpConnection(ExchangeClient settings)
    {
        super(settings);
        passiveMode = settings.passive;
        encoding = "ISO-8859-1";
        // These buffers are reused across commands and cleared at the start of each read.
        replyBuffer = new StringBuilder(300);
        dataBuffer = new StringBuilder(1024);
        readBuffer = new byte[4096];
    }

    /**
     * Prepares the data channel for the next transfer command and must run before that command is
     * sent. Passive mode connects at once to the address from the 227 reply; active mode only
     * listens and announces the port, leaving the connection to acceptDataConnection after the
     * server's preliminary reply. Returns false with errorCode set on a bad reply or a socket
     * failure.
     */
    private boolean openDataConnection()
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (passiveMode)
        {
            if (sendCommand("PASV"))
            {
                if (replyCode == 227)
                {
                    // The host and port sit between the first '(' and the last ')', as in "227
                    // Entering Passive Mode (h1,h2,h3,h4,19,137)".
                    int start = replyBuffer.indexOf("(");
                    int end = replyBuffer.lastIndexOf(")");

                    if (start != -1 && end != -1 && start < end)
                    {
                        // Reads the numbers separated by commas
                        String[] ips = replyBuffer.substring(start + 1, end).split(",");

                        // Four address parts plus two port bytes; any other count means the reply
                        // cannot be used.
                        if (ips.length != 6)
                        {
                            this.errorCode = ErrorCode.INVALID_RESPONSE;
                            return false;
                        }

                        try
                        {
                            // The first 4 numbers are the IP address
                            String address = StringUtils.joinRange(ips, ".", 0, 4);
                            InetAddress ipAddress = InetAddress.getByName(address);
                            // The last 2 numbers are the port number in network order
                            int port = (TextConverter.parseIntOrZero(ips[4]) << 8) + TextConverter.parseIntOrZero(ips[5]);

                            // A loopback address falls back to the control connection's address
                            if (ipAddress.isLoopbackAddress())
                            {
                                ipAddress = controlSocket.getInetAddress();
                            }

                            // The port comes from the last two parts as high byte times 256 plus
                            // low byte, so 19 and 137 give 19 * 256 + 137 = 5001; a part that does
                            // not parse counts as 0.
                            dataSocket = new Socket();
                            // Reads on the data socket fail after 30 seconds of silence, and the
                            // connect itself waits at most 60 seconds.
                            dataSocket.setSoTimeout(30000);
                            dataSocket.connect(new InetSocketAddress(ipAddress, port), 60000);
                            dataInput = dataSocket.getInputStream();
                            dataOutput = dataSocket.getOutputStream();

                            return true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.errorCode = ErrorCode.DATA_CONN_FAILURE;
                            this.exception = e;
                            // Releases whatever part of the socket was opened before the failure.
                            closeDataConnection();
                            return false;
                        }
                    }
                    // Malformed reply
                    this.errorCode = ErrorCode.INVALID_RESPONSE;
                    return false;
                }
                // Any reply other than 227 becomes an errorCode here, and the method falls through
                // to false.
                checkReply();
            }
            else
            {
                closeDataConnection();
            }
        }
        else
        {
            try
            {
                // Port 0 lets the system pick a free port; a backlog of 1 fits the single
                // connection the server opens per transfer.
                serverSocket = new ServerSocket(0, 1); // Listen for a connection on any available port
                // accept in acceptDataConnection gives up after 30 seconds without a server
                // connection.
                serverSocket.setSoTimeout(30000);
                // The announced address is the local side of the control socket, the interface the
                // server already reaches.
                InetAddress address = controlSocket.getLocalAddress();
                int port = serverSocket.getLocalPort();
                // The port is split into high and low bytes: port 5001 gives 19 and 137, so the
                // command ends ",19,137".
                String command = String.format(Locale.US, "PORT %s,%d,%d", address.getHostAddress().replace('.', ','), port >> 8, port & 0xFF);

                if (sendCommand(command))
                {
                    // The listening socket stays open on success; acceptDataConnection takes it
                    // over once the transfer command is answered.
                    if (replyCode == 200)
                    {
                        return true;
                    }
                    checkReply();
                }
                else
                {
                    closeDataConnection();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.errorCode = ErrorCode.DATA_CONN_FAILURE;
                this.exception = e;
                closeDataConnection();
            }
        }
        return false;
    }

    /**
     * Reads the data connection until the server closes it, collecting lines into dataBuffer with
     * each line ending turned into '\n'. Closing the reader also closes dataInput, so callers
     * still call closeDataConnection to release the socket. Returns false if no data stream is
     * open or reading fails; dataBuffer then holds whatever was read before the failure.
     */
    private boolean readDataBuffer()
    {
        BufferedReader reader = null;
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        dataBuffer.setLength(0);

        // Without a prior openDataConnection, and accept in active mode, there is nothing to read;
        // errorCode stays NONE here.
        if (dataInput == null)
        {
            return false;
        }

        try
        {
            // Decoding uses the current encoding, so non-ASCII file names come out right only when
            // setEncoding matches the server.
            reader = new BufferedReader(new InputStreamReader(dataInput, encoding));
            String line;

            while ((line = reader.readLine()) != null)
            {
                dataBuffer.append(line).append('\n');
            }
            return true;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            this.errorCode = ErrorCode.UNKNOWN;
            this.exception = e;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.errorCode = ErrorCode.RESPONSE_FAILURE;
            this.exception = e;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return false;
    }

    /**
     * Reads one complete reply into replyBuffer and replyCode. A reply counts as complete once the
     * buffer holds its code followed by a space; for "230-Welcome\r\n230 Ready\r\n" that is the
     * start of the second line, so the "230-" lines are passed over. Returns false on a read
     * error, on end of stream before a complete reply, or when no control stream is open.
     */
    private boolean readReply()
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        int read;
        replyCode = 0;
        replyBuffer.setLength(0);
        // Text left after the previous reply starts this one and is checked before reading more
        replyBuffer.append(pendingReply);
        pendingReply.setLength(0);
        // Pending text is checked before any socket read, because it may already hold a full
        // reply, and a read would then block until the socket timeout.
        boolean hasPending = replyBuffer.length() > 0;

        if (controlInput == null)
        {
            return false;
        }

        while (true)
        {
            try
            {
                do
                {
                    // read is 0 when pending text is used, so this round runs once without
                    // touching the socket.
                    read = hasPending ? 0 : controlInput.read(readBuffer);

                    if (read > 0)
                    {
                        replyBuffer.append(decodeReply(readBuffer, 0, read));
                    }
                }
                while (read == readBuffer.length);
                // Only the first round may skip the socket; if the pending text was incomplete,
                // later rounds read more.
                hasPending = false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.errorCode = ErrorCode.RESPONSE_FAILURE;
                this.exception = e;
                return false;
            }

            // At least four characters are needed before the code and the character after it can
            // be tested.
            if (replyBuffer.length() > 3)
            {
                // A start that is not a number gives code 0.
                replyCode = TextConverter.parseIntOr(replyBuffer.substring(0, 3), 0);
                // Reply buffer must contain code and a space: "530 "
                int end = replyBuffer.indexOf(replyCode + " ");
                if (end > -1)
                {
                    // Any text after the line that ends this reply belongs to the next reply
                    int lineEnd = replyBuffer.indexOf("\n", end);
                    if (lineEnd > -1)
                    {
                        // When "150 Opening\r\n226 Done\r\n" arrives in one read, replyBuffer
                        // keeps the 150 line and "226 Done\r\n" waits in pendingReply for the next
                        // readReply.
                        pendingReply.append(replyBuffer.substring(lineEnd + 1));
                        replyBuffer.setLength(lineEnd + 1);
                    }
                    return true;
                }
            }

            // The server closed the connection before a complete reply arrived
            if (read == -1)
            {
                // Without this check an incomplete reply at end of stream would loop forever,
                // since every further read returns -1.
                this.errorCode = ErrorCode.RESPONSE_FAILURE;
                return false;
            }
        }
    }

    /**
     * Sends a command and waits for its reply, so when it returns true, replyCode belongs to this
     * command.
     */
    private boolean sendCommand(String command)
    {
        return sendCommandWithReply(command, true);
    }

    /**
     * Writes the command plus CRLF on the control channel and, with checkReply true, reads the
     * reply as well. Returns false with errorCode NONE when there is no open control connection.
     */
    private boolean sendCommandWithReply(String command, boolean checkReply)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(command))
        {
            this.errorCode = ErrorCode.INVALID_COMMAND;
            return false;
        }

        // Check connection
        if (controlSocket == null || controlOutput == null || controlSocket.isOutputShutdown())
        {
            return false;
        }

        try
        {
            // The line terminator is added here, so callers pass bare commands such as "PASV".
            controlOutput.write(encodeCommand(command + "\r\n"));
            controlOutput.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.errorCode = ErrorCode.COMMAND_FAILURE;
            this.exception = e;
            return false;
        }
        // A false result from readReply keeps the errorCode that readReply set.
        return !checkReply || readReply();
    }

    /**
     * Turns the current replyCode into errorCode after a reply that was not the expected success
     * code; any code not listed, including 0, becomes UNKNOWN.
     */
    private void checkReply()
    {
        switch (replyCode)
        {
        case 421:
            errorCode = ErrorCode.SERVICE_UNAVAILABLE;
            break;
        case 532:
            errorCode = ErrorCode.NEED_ACCOUNT;
            break;
        case 425:   // Can't open data connection
            errorCode = ErrorCode.DATA_CONN_FAILURE;
            break;
        case 426: // Connection closed; transfer aborted
            errorCode = ErrorCode.TRANSFER_ABORTED;
            break;
        case 451: // Requested action aborted: local error in processing
            errorCode = ErrorCode.DATA_CONN_FAILURE;
            break;
        case 530: // Not logged in
            errorCode = ErrorCode.NOT_LOGGED_IN;
            break;
        case 552: // Requested file action aborted
            errorCode = ErrorCode.NOT_ENOUGH_SPACE;
            break;
        case 452: // Out of space
            errorCode = ErrorCode.NOT_ENOUGH_SPACE;
            break;
        case 550: // Requested action not taken
            errorCode = ErrorCode.ACCESS_DENIED; // File unavailable
            break;
        case 553: // File name not allowed
            errorCode = ErrorCode.INVALID_PARAMETER;
            break;
        case 450: // Requested file action not taken
            errorCode = ErrorCode.ACCESS_DENIED;
            break;
        case 500:
        case 502: // Command not implemented
        case 504: // Command not implemented for that parameter
            errorCode = ErrorCode.INVALID_COMMAND;
            break;
        case 501:
            errorCode = ErrorCode.INVALID_PARAMETER;
            break;
        case 503:
            errorCode = ErrorCode.INVALID_COMMAND_SEQ;
            break;
        default:
            errorCode = ErrorCode.UNKNOWN;
            break;
        }
    }

    /**
     * Sends TYPE with a single letter; this class uses 'A' for listings, and 'I' for file data and
     * for SIZE.
     */
    private boolean setTransferType(char transferType)
    {
        return setTransferTypeWithArg(transferType, null);
    }

    /**
     * With an argument the command reads, for example, "TYPE A N"; only a 200 reply counts as
     * success.
     */
    private boolean setTransferTypeWithArg(char transferType, Object arg)
    {
        boolean sent;

        if (arg == null)
        {
            sent = sendCommand("TYPE " + transferType);
        }
        else
        {
            sent = sendCommand(String.format("TYPE %c %s", transferType, arg));
        }

        if (sent)
        {
            if (replyCode == 200)
            {
                return true;
            }
            checkReply();
        }
        return false;
    }

    /**
     * Active-mode step that waits for the server to connect to the socket from openDataConnection.
     * It has to run after the transfer command's preliminary reply, because the server connects
     * only once it has that command. Without a listening socket it fails at once with
     * DATA_CONN_FAILURE.
     */
    private boolean acceptDataConnection()
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (serverSocket == null)
        {
            this.errorCode = ErrorCode.DATA_CONN_FAILURE;
            return false;
        }

        try
        {
            // Blocks for up to the 30-second timeout set on the listening socket; a timeout
            // arrives as an IOException.
            dataSocket = serverSocket.accept();
            if (dataSocket == null)
            {
                throw new IOException("Accept returned null");
            }
            dataInput = dataSocket.getInputStream();
            dataOutput = dataSocket.getOutputStream();

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.errorCode = ErrorCode.DATA_CONN_FAILURE;
            this.exception = e;
            closeDataConnection();
        }
        return false;
    }


    /**
     * Closes the output stream, input stream, data socket and listening socket in that order and
     * ignores close errors. Each field is set to null in a finally block, so a second call, or a
     * call when nothing is open, does nothing.
     */
    private void closeDataConnection()
    {
        if (dataOutput != null)
        {
            try
            {
                dataOutput.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                dataOutput = null;
            }
        }

        if (dataInput != null)
        {
            try
            {
                dataInput.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                dataInput = null;
            }
        }

        if (dataSocket != null)
        {
            try
            {
                dataSocket.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                dataSocket = null;
            }
        }

        if (serverSocket != null)
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                serverSocket = null;
            }
        }
    }

    /**
     * An unknown charset name surfaces here as UnsupportedEncodingException, which
     * sendCommandWithReply reports as COMMAND_FAILURE.
     */
    private byte[] encodeCommand(String data) throws UnsupportedEncodingException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("Data is null");
        }
        return data.getBytes(encoding);
    }

    /**
     * Decodes one chunk of control-channel bytes with the current encoding.
     */
    private String decodeReply(byte[] data, int offset, int length) throws UnsupportedEncodingException
    {
        return new String(data, offset, length, encoding);
    }

    // May throw NetworkOnMainThreadException
    @Override
    public boolean connect()
    {
        // An already connected control socket is kept, so repeated calls return true without a new
        // session.
        if (isConnected())
        {
            return true;
        }

        synchronized (this)
        {
            this.errorCode = ErrorCode.NONE;
            this.exception = null;
            // Each new session starts with no cancellation pending.
            this.cancelled = false;
        }

        // Clears any half-open sockets and leftover reply text from an earlier attempt before new
        // sockets are made.
        disconnect();
        Proxy proxy = Proxy.NO_PROXY;

        if (!TextUtils.isEmpty(proxyHost))
        {
            InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, port);
            // The SOCKS proxy at proxyHost is addressed with the same port number as the server.
            proxy = new Proxy(Proxy.Type.SOCKS, socketAddress);
        }

        try
        {
            controlSocket = new Socket(proxy);
            controlSocket.setTcpNoDelay(true); // Disable Nagle Algorithm
            // Every later control read fails after 30 seconds without data; connecting waits at
            // most 60 seconds.
            controlSocket.setSoTimeout(30000);
            controlSocket.connect(new InetSocketAddress(host, port), 60000);
            controlOutput = controlSocket.getOutputStream();
            controlInput = controlSocket.getInputStream();
        }
        catch (IOException e)
        {
            // An unresolvable name is kept apart from other connection failures.
            if (e instanceof UnknownHostException)
            {
                this.errorCode = ErrorCode.HOST_UNKNOWN;
            }
            else
            {
                this.errorCode = ErrorCode.HOST_UNREACHABLE;
            }
            e.printStackTrace();
            disconnect();
            return false;
        }

        // A server greets a new control connection with 220; any other first reply ends the
        // connection.
        if (readReply())
        {
            if (replyCode != 220)
            {
                disconnect();
                // checkReply still sees the greeting's code, because disconnect does not touch
                // replyCode.
                checkReply();
            }
            else
            {
                return true;
            }
        }
        else
        {
            disconnect();
        }
        return false;
    }

    // Issue an MKD (MAKE DIRECTORY) command to the current ftp connection to create the given
    // remote directory.
    @Override
    public boolean createDirectory(String path)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(path))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // Remove the ending slash
        if (path.endsWith("/"))
        {
            // For "docs/" the command becomes "MKD docs"; only one trailing slash is removed.
            int len = path.length();
            path = path.substring(0, len - 1);
        }

        if (sendCommand("MKD " + path))
        {
            // 257 is the reply for a created directory; anything else goes through checkReply.
            if (replyCode == 257)
            {
                return true;
            }
            checkReply();
        }
        return false;
    }

    // Disconnect from the current FTP server.
    @Override
    public void disconnect()
    {
        // Data sockets close first and the leftover reply text is dropped, so the next connect
        // never reads a reply meant for the old session.
        closeDataConnection();
        pendingReply.setLength(0);

        if (controlSocket != null)
        {
            try
            {
                controlSocket.close();
            }
            catch (IOException ignored)
            {
            }
            finally
            {
                // Closing a socket also closes its streams, so the stream fields are only cleared
                // here.
                controlSocket = null;
                controlInput = null;
                controlOutput = null;
            }
        }
    }

    // Retrieve a remote file from the current ftp server to the given local path, using the
    // existing ftp connection.
    @Override
    public boolean download(String remotePath, String localPath, ProgressListener listener, boolean overwrite)
    {
        long currentSize;
        long fileSize;
        FileOutputStream outputStream = null;
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(remotePath))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // The SIZE value drives the space check, the progress figure and the final length check;
        // -1 means it could not be read, and errorCode is already set.
        fileSize = getFileSize(remotePath);

        if (fileSize == -1)
        {
            return false;
        }

        // Try creating parent folders
        File newFile = new File(localPath);
        File parentFile = newFile.getParentFile();

        // Missing parent folders are created before the space check, since getUsableSpace reports
        // 0 for a path that does not exist.
        if (parentFile != null && !parentFile.exists())
        {
            // Create the path to the directory
            parentFile.mkdirs();
        }

        if (parentFile != null && fileSize > parentFile.getUsableSpace())
        {
            this.errorCode = ErrorCode.NOT_ENOUGH_SPACE;
            return false;
        }

        if (!overwrite && newFile.exists())
        {
            this.errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }

        // An empty remote file needs no transfer: any local file is replaced by a new empty one
        // without sending RETR.
        if (fileSize == 0)
        {
            if (newFile.exists())
            {
                newFile.delete();
            }

            try
            {
                newFile.createNewFile();
                return true;
            }
            catch (IOException e)
            {
                this.errorCode = ErrorCode.DATA_DOWNLOAD;
                e.printStackTrace();
                return false;
            }
        }

        // 'I' is the binary (image) transfer type
        if (setTransferType('I') && openDataConnection() &&
            sendCommand("RETR " + remotePath))
        {
            // 125 and 150 are the preliminary replies that announce the transfer; the final reply
            // is read after the data.
            if (replyCode == 125 || replyCode == 150)
            {
                // If the connection is in active mode, invoke accept
                if (!passiveMode && !acceptDataConnection())
                {
                    return false;
                }

                // First, check if file exists and delete it
                if (newFile.exists())
                {
                    // The local file is replaced only once the server has agreed to send, so a
                    // refused RETR leaves an existing file untouched.
                    newFile.delete();
                }

                try
                {
                    int bytesRead;
                    newFile.createNewFile();
                    outputStream = new FileOutputStream(newFile);
                    byte[] buffer = new byte[8192];

                    currentSize = 0;

                    while ((bytesRead = dataInput.read(buffer)) != -1)
                    {
                        if (isCancelled())
                        {
                            // On cancel the data socket is closed first and the server's reply to
                            // the aborted transfer is read, so it is not taken later as the reply
                            // to another command.
                            closeDataConnection();
                            readReply();
                            this.errorCode = ErrorCode.TRANSFER_ABORTED;
                            return false;
                        }
                        // Write to output stream
                        outputStream.write(buffer, 0, bytesRead);
                        currentSize += bytesRead;

                        if (listener != null)
                        {
                            // Percent of the SIZE value: 4096 of 8192 bytes gives 50. fileSize is
                            // above 0 here, because 0 and -1 both returned earlier.
                            int percentDone = (int) (currentSize * 100 / fileSize);
                            listener.onProgress(percentDone);
                        }
                    }
                    // Flush output
                    outputStream.flush();
                }
                catch (IOException e)
                {
                    this.errorCode = ErrorCode.DATA_DOWNLOAD;
                    e.printStackTrace();
                    closeDataConnection();
                    return false;
                }
                finally
                {
                    if (outputStream != null)
                    {
                        try
                        {
                            outputStream.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
            }
            else
            {
                checkReply();
                closeDataConnection();
                return false;
            }
        }
        else
        {
            closeDataConnection();
            return false;
        }

        // Read server response
        closeDataConnection();

        // The final reply, normally 226, comes after the data. Only 226 with a local length equal
        // to the SIZE value leaves errorCode at NONE.
        if (readReply())
        {
            if (replyCode != 226)
            {
                checkReply();
            }
            else if (newFile.length() != fileSize)
            {
                this.errorCode = ErrorCode.FILE_CORRUPTED;
            }
        }

        // The result follows errorCode, so a failed final readReply also fails the download.
        return (errorCode == ErrorCode.NONE);
    }

    /**
     * Sends SIZE in binary mode, since the standard lets the reported size depend on the transfer
     * type. Returns the number after the 213 code, or -1 on any failure or on a value that does
     * not parse.
     */
    @Override
    public long getFileSize(String remoteFile)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(remoteFile))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return -1;
        }

        long fileSize = -1;

        if (setTransferType('I') && sendCommand("SIZE " + remoteFile))
        {
            if (replyCode == 213)
            {
                String reply = replyBuffer.toString().trim();
                // Drops the code and the space: "213 1234" gives "1234".
                String size = reply.substring(4);

                fileSize = TextConverter.parseLongOr(size, -1L);
            }
            else
            {
                checkReply();
            }
        }
        return fileSize;
    }

    // Issue an MDTM command; the 213 reply carries the time of the file, as in "213 20240105120000".
    @Override
    public long getLastModified(String remoteFile)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(remoteFile))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return 0;
        }

        if (sendCommand("MDTM " + remoteFile))
        {
            if (replyCode == 213)
            {
                // The text after "213 " is handed to parseModificationTime; every failure path
                // returns 0.
                return parseModificationTime(replyBuffer.toString().trim().substring(4));
            }
            checkReply();
        }
        return 0;
    }

    @Override
    public long getRemoteSize(String remotePath)
    {
        return 0;
    }

    @Override
    public boolean isConnected()
    {
        // Reports whether the control socket was connected; it sends nothing to the server.
        return controlSocket != null && controlSocket.isConnected();
    }

    // Retrieve a list of files in the given remote directory, with fileFilter appended to the path
    // when given. Return these files as a list of RemoteFile objects.
    @Override
    public ArrayList<RemoteFile> listFiles(String remotePath, String fileFilter)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(remotePath))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return null;
        }

        ArrayList<RemoteFile> fileList = null;
        String remoteFile = remotePath;

        if (fileFilter != null)
        {
            remoteFile += fileFilter;
        }

        // 'A' is the ASCII transfer type
        if (setTransferType('A') && openDataConnection())
        {
            boolean sent;

            if (TextUtils.isEmpty(remoteFile))
            {
                sent = sendCommand("LIST");
            }
            else
            {
                sent = sendCommand("LIST " + remoteFile);
            }

            if (sent)
            {
                // Preliminary replies 125, 150 and 154 let the listing start; the data is read to
                // end of stream before the final reply.
                if (replyCode == 125 || replyCode == 150 || replyCode == 154)
                {
                    if (!passiveMode && !acceptDataConnection())
                    {
                        return null;
                    }

                    if (readDataBuffer())
                    {
                        // The data connection is closed in both branches, and the final reply is
                        // read only after that.
                        closeDataConnection();
                    }
                    else
                    {
                        closeDataConnection();
                        return null;
                    }
                }
                else
                {
                    checkReply();
                    closeDataConnection();
                    return null;
                }
            }
            else
            {
                closeDataConnection();
                return null;
            }
        }
        else
        {
            return null;
        }

        // Read server response
        if (readReply())
        {
            // Only a final 226 leads to parsing; the listing text is already complete in
            // dataBuffer.
            if (replyCode == 226)
            {
                // Split response
                fileList = new ArrayList<>(12);
                String fileInfo = dataBuffer.toString();

                // Match regexp
                final Pattern regex = Pattern.compile("([ld-])(.+)\\s+(\\d*)\\s+((?:\\w{3}[ ]{1,2}\\d{1,2}[ ]\\d{2}[:]\\d{2})|(?:\\w{3}[ ]{1,2}\\d{1,2}[ ]{1,2}\\d{4}))\\s+(.+)(?:\r\n|\n|\r)?");
                // Groups: 1 is the type letter l, d or -, 2 the rest of the mode, link and owner
                // columns, 3 the size, 4 the date as month, day and either hh:mm or a four-digit
                // year, and 5 the name. A line with size 1234 and name notes.txt yields "1234" as
                // group 3 and "notes.txt" as group 5.
                final Matcher assMatcher = regex.matcher(fileInfo);

                while (assMatcher.find())
                {
                    // Read filetype
                    String filetype = assMatcher.group(1);

                    // Ignore symlinks, chr and all special files
                    if ("*.*".equals(fileFilter) && !"-".equals(filetype))
                    {
                        // Only the "*.*" filter drops these; with any other filter, links and
                        // directories stay in the list.
                        continue;
                    }

                    String filename = assMatcher.group(assMatcher.groupCount());
                    // Keep only the last path segment
                    int lastSlash = filename.lastIndexOf('/');

                    // "a/b/c.txt" becomes "c.txt".
                    if (lastSlash != -1)
                    {
                        filename = filename.substring(lastSlash + 1);
                    }

                    // Skip the current and parent directory entries
                    if (!".".equals(filename) && !"..".equals(filename))
                    {
                        // Each entry gets remotePath as its parent, not the path with the filter
                        // appended.
                        fileList.add(new FtpListEntry(assMatcher, remotePath, filename));
                    }
                }
            }
            else
            {
                checkReply();
            }
        }
        // Any failure, including a final reply other than 226, yields null rather than a partial
        // list.
        return (errorCode == ErrorCode.NONE) ? fileList : null;
    }

    // Return a list of the names in the specified dir
    @Override
    public ArrayList<String> listNames(String remotePath)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(remotePath))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return null;
        }

        ArrayList<String> folderList = null;

        // Follows the same steps as listFiles, but with NLST, which returns names only, one per
        // line.
        if (setTransferType('A') && openDataConnection())
        {
            boolean sent;

            if (TextUtils.isEmpty(remotePath))
            {
                // Current directory
                sent = sendCommand("NLST");
            }
            else
            {
                // Send command
                sent = sendCommand("NLST " + remotePath);
            }

            if (sent)
            {
                if (replyCode == 125 || replyCode == 150 || replyCode == 154)
                {
                    if (!passiveMode && !acceptDataConnection())
                    {
                        return null;
                    }

                    // Read response
                    if (readDataBuffer())
                    {
                        closeDataConnection();
                    }
                    else
                    {
                        closeDataConnection();
                        return null;
                    }
                }
                else
                {
                    checkReply();
                    closeDataConnection();
                    return null;
                }
            }
            else
            {
                closeDataConnection();
                return null;
            }
        }
        else
        {
            return null;
        }

        // Read server response
        if (readReply())
        {
            if (replyCode == 226)
            {
                // Split response
                folderList = new ArrayList<>(12);
                String fileInfo = dataBuffer.toString();
                // Match regexp
                final Pattern regex = Pattern.compile("(.+)(?:\r\n|\n|\r)?");
                // Each non-empty line is one match, since '.' stops at line ends; group 1 is the
                // whole line.
                final Matcher assMatcher = regex.matcher(fileInfo);

                while (assMatcher.find())
                {
                    // Get file name/path
                    String filename = assMatcher.group(assMatcher.groupCount());
                    // Keep only the last path segment
                    int lastSlash = filename.lastIndexOf('/');

                    // "dir/sub/name" gives "name", as in listFiles.
                    if (lastSlash != -1)
                    {
                        filename = filename.substring(lastSlash + 1);
                    }

                    if (!".".equals(filename) && !"..".equals(filename))
                    {
                        folderList.add(filename);
                    }
                }
            }
            else
            {
                checkReply();
            }
        }
        return (errorCode == ErrorCode.NONE) ? folderList : null;
    }

    /**
     * Log into the FTP server using the supplied username and password, falling back to an
     * anonymous login when they are not set.
     */
    @Override
    public boolean login()
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        String username = user;
        String pwd = password;

        // A null user or a null password is replaced on its own by the anonymous default.
        if (username == null)
        {
            username = "anonymous";
        }
        if (pwd == null)
        {
            pwd = "anonymous@anonymous.net";
        }
        // Send user and password
        if (sendCommand("USER " + username))
        {
            // Each pass handles the reply to the previous command: 331 sends PASS, 332 sends ACCT
            // with the user name, and 202 or 230 ends in success. Any other code, or a failed
            // send, ends the loop with false.
            while (true)
            {
                if (replyCode == 202 || replyCode == 230)
                {
                    // User is already logged in, success
                    return true;
                }
                if (replyCode == 331)
                {
                    // Password required
                    if (!sendCommand("PASS " + pwd))
                    {
                        return false;
                    }
                }
                else if (replyCode == 332)
                {
                    // Account required
                    if (!sendCommand("ACCT " + username))
                    {
                        return false;
                    }
                }
                else
                {
                    checkReply();
                    return false;
                }
            }
        }
        return false;
    }

    //Log out from the FTP server.
    @Override
    public void logout()
    {
        // Sends QUIT without reading the reply and ignores write errors; the socket stays open
        // until disconnect.
        if (controlOutput == null)
        {
            return;
        }

        try
        {
            controlOutput.write(encodeCommand("QUIT\r\n"));
            controlOutput.flush();
        }
        catch (IOException ignored)
        {
        }
    }

    // Delete a remote file from the current ftp server
    @Override
    public boolean deleteFile(String remoteFile)
    {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(remoteFile))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        boolean sent = sendCommand("DELE " + remoteFile);

        if (sent)
        {
            // 250 is the completed-action reply to DELE.
            if (replyCode == 250)
            {
                return true;
            }
            checkReply();
        }
        return false;
    }

    @Override
    public void setEncoding(String value)
    {
        // Applies to later commands, replies and listings; a name Java does not know fails only
        // when text is next encoded or decoded.
        encoding = (value == null) ? "ISO-8859-1" : value;
    }

    /**
     * Set a specific option. Some ftp servers offer some optional features that can be
     * enabled/disabled with this command
     */
    @Override
    public boolean setOption(String name, Object value)
    {
        // Sends OPTS with the name alone, or followed by the value's string form as in "OPTS UTF8
        // ON"; only 200 counts as success.
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        boolean sent;

        if (value == null)
        {
            sent = sendCommand("OPTS " + name);
        }
        else
        {
            sent = sendCommand(String.format("OPTS %s %s", name, value));
        }

        if (sent)
        {
            if (replyCode == 200)
            {
                return true;
            }
            checkReply();
        }
        return false;
    }

    // Uploads a local file to the given remote path.
    @Override
    public boolean upload(String localPath, String remotePath, ProgressListener listener, boolean overwrite)
    {
        this.errorCode = ErrorCode.NONE;
        FileInputStream inputStream = null;
        this.exception = null;

        if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(remotePath))
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        File targetIn = new File(localPath);

        // A missing local file is reported as INVALID_PATH before anything is sent.
        if (!targetIn.exists())
        {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }

        // With overwrite false, an existing remote file stops the upload with FILE_OVERWRITE.
        if (!overwrite && exists(remotePath))
        {
            this.errorCode = ErrorCode.FILE_OVERWRITE;
            return false;
        }

        if (setTransferType('I') && openDataConnection() &&
            sendCommand("STOR " + remotePath))
        {
            if (replyCode == 125 || replyCode == 150)
            {
                if (!passiveMode && !acceptDataConnection())
                {
                    return false;
                }

                try
                {
                    long currentSize = 0;
                    int bytesRead;
                    inputStream = new FileInputStream(targetIn);
                    byte[] buffer = new byte[8192];
                    // An empty local file returns -1 here, so the loop body and its division by
                    // the file length never run.
                    bytesRead = inputStream.read(buffer);

                    // loop and read data
                    while (bytesRead != -1)
                    {
                        if (isCancelled())
                        {
                            // As in download, the socket is closed and the server's reply to the
                            // aborted STOR is read before returning.
                            closeDataConnection();
                            readReply();
                            this.errorCode = ErrorCode.TRANSFER_ABORTED;
                            return false;
                        }

                        // Write data to the data connection
                        dataOutput.write(buffer, 0, bytesRead);
                        currentSize += bytesRead;

                        if (listener != null)
                        {
                            // Percent of the local file length: 8192 of 16384 bytes gives 50.
                            int percentDone = (int) (currentSize * 100 / targetIn.length());
                            listener.onProgress(percentDone);
                        }
                        bytesRead = inputStream.read(buffer);
                    }
                    // Flush output
                    dataOutput.flush();
                }
                catch (IOException e)
                {
                    this.errorCode = ErrorCode.DATA_UPLOAD;
                    e.printStackTrace();
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
            }
            else
            {
                checkReply();
            }
        }
        // Closing the data connection marks the end of the file for the server, which sends its
        // final reply only after that; every path that reaches here passes through it.
        closeDataConnection();

        // A failed write or a refused STOR stops here, before any wait for a final reply.
        if (errorCode != ErrorCode.NONE)
        {
            return false;
        }

        // Read server response
        if (readReply())
        {
            if (replyCode != 226)
            {
                checkReply();
            }
            else
            {
                // check file size
                long fileSize = getFileSize(remotePath);
                if (errorCode != ErrorCode.NONE)
                {
                    return false;
                }

                if (targetIn.length() == fileSize)
                {
                    return true;
                }
                this.errorCode = ErrorCode.FILE_CORRUPTED;
            }
        }
        return false;
    }

    /**
     * Fixed view of one parsed LIST line, built from the matcher's current match. It takes the
     * type from group 1 and counts back from the last group to find the date and size.
     */
    private static final class FtpListEntry implements RemoteFile
    {
        private boolean directory;
        private boolean regularFile;
        private Date lastModified;
        /**
         * Stays -1 when the size text is missing or not a number.
         */
        private long size = -1;
        private File file;

        public FtpListEntry(Matcher regexMatcher, String path, String fullName)
        {
            if (regexMatcher == null)
            {
                throw new IllegalArgumentException("Matcher is null");
            }

            if (path == null)
            {
                throw new IllegalArgumentException("Parent is null");
            }

            if (fullName == null)
            {
                throw new IllegalArgumentException("Name is null");
            }
            int groupCount = regexMatcher.groupCount();
            String fileType = regexMatcher.group(1);
            // With the five groups of the listFiles pattern this is group 4, the date, and the
            // next line takes group 3, the size.
            String lastModifiedText = groupCount > 2 ? regexMatcher.group(groupCount - 1) : null;
            String fileSize = groupCount > 3 ? regexMatcher.group(groupCount - 2) : null;

            file = new File(path, fullName);
            // Only 'd' marks a directory and '-' a regular file; 'l' entries are neither.
            directory = "d".equalsIgnoreCase(fileType);
            regularFile = "-".equals(fileType);
            size = TextConverter.parseLongOr(fileSize, -1L);
            lastModified = DateFormats.parseDate(lastModifiedText, "MMM dd HH:mm", "MMM dd  yyyy", "MMM dd yyyy");
            //This is to correct the year to current instead of 1970
            Calendar now = Calendar.getInstance();
            // A parsed year of 1970 is taken to mean the listing gave no year, and the current
            // year replaces it; month, day and time stay as parsed.
            if (lastModified != null)
            {
                final int currYear = now.get(Calendar.YEAR);
                now.setTime(lastModified);
                if (now.get(Calendar.YEAR) == 1970)
                {
                    now.set(Calendar.YEAR, currYear);
                    this.lastModified = now.getTime();
                }
            }
        }

        @Override
        public String getPath()
        {
            // File joins the parent path and the name, so "/pub" and "a.txt" give "/pub/a.txt".
            return file.getPath();
        }

        @Override
        public long getLastModified()
        {
            // 0 when the date text could not be parsed.
            return lastModified != null ? lastModified.getTime() : 0;
        }

        @Override
        public long length()
        {
            return size;
        }

        @Override
        public String getName()
        {
            return file.getName();
        }
    }
}

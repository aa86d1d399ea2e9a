package net.solsalio;

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import net.standin.StorageServer;

/**
 * The exchange servers of the tests on 127.0.0.1 with free ports: Apache FtpServer (types 1 and 2)
 * and the HTTP storage stand-in (type 0), both keeping the files in the given home folder, and the
 * connection settings the app reads for them.
 */
final class ExchangeServers {

    static final String USER = "esale";
    static final String PASSWORD = "secret";

    private final File home;
    private FtpServer ftpServer;
    private int ftpPort;
    private StorageServer storageServer;

    ExchangeServers(File home) {
        this.home = home;
    }

    File getHome() {
        return home;
    }

    StorageServer getStorageServer() {
        return storageServer;
    }

    void start() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        ftpPort = freePort();
        listenerFactory.setPort(ftpPort);
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        ftpServer = serverFactory.createServer();
        ftpServer.start();

        storageServer = new StorageServer(home, USER, PASSWORD);
    }

    void stop() throws IOException {
        if (ftpServer != null)
            ftpServer.stop();
        if (storageServer != null)
            storageServer.close();
    }

    /**
     * Writes the primary server settings of the company database "name" as the exchange settings
     * screen stores them, for transfer type 0 (HTTP), 1 (commons-net FTP) or 2 (own FTP).
     */
    ExchangeClient configure(Context context, String name, int type, String password) {
        context.getSharedPreferences("server_" + name, Context.MODE_PRIVATE).edit()
                .putInt("exchange:primary-type", type)
                .putString("exchange:primary-address", "127.0.0.1")
                .putInt("exchange:primary-port", type == 0 ? storageServer.getPort() : ftpPort)
                .putString("exchange:primary-user", USER)
                .putString("exchange:primary-password", password)
                .putBoolean("exchange:primary-passive", true)
                .commit();
        return new ExchangeClient(context, name, true);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

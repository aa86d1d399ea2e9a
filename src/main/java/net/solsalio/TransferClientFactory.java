/*
 * Picks the client from the numeric type in the preferences: 1 gives ApacheFtpClient, 2 gives
 * FtpConnection, and any other value gives OkHttpStorage. Null preferences return null.
 */
package net.solsalio;

final class TransferClientFactory {
    public static TransferClient create(ExchangeClient prefs) {
        if (null == prefs)
            return null;

        TransferClient client;
        switch (prefs.type) {
            case 1:
                client = new ApacheFtpClient(prefs);
                break;

            case 2:
                client = new FtpConnection(prefs);
                break;

            default:
                client = new OkHttpStorage(prefs);
        }

        return client;
    }
}

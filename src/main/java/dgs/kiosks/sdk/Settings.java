/*
 * Static access to settings: getBillbirdUrl reads the "billbird.url" property from the registered
 * database, setupSSL points the JVM's SSL trust and key stores at local keystore files, and
 * isEmulated always returns false.
 */
package dgs.kiosks.sdk;

public class Settings
{
    public static String getBillbirdUrl()
    {
        return RaspuiApplication.getDb().getPropertyStr("billbird.url");
    }

    public static void setupSSL()
    {
        System.setProperty("javax.net.ssl.trustStore", "trust-local.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "");
        System.setProperty("javax.net.ssl.keyStore", "key-local.jks");
        System.setProperty("javax.net.ssl.keyStorePassword", "<KEYSTORE_PASSWORD>");
    }

    public static boolean isEmulated()
    {
        return false;
    }

}

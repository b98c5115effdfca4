package eu.prideno.db;

import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Schema of a part of the application: before(), then every public table*() method (in no set
 * order, so a table must not need another one to exist), then after(). SQL files are looked up
 * in the "sql" folder of the subclass's package.
 */
public abstract class DatabaseSchemaRunner implements DatabaseRunnable {

    private SdbClientConnection db;

    public DatabaseSchemaRunner() {
    }

    @Override
    public void run(SdbClientConnection db) throws IOException {
        this.db = db;
        // Set before before() so SQL files in every step resolve against the subclass's package.
        db.setBaseForSqlFiles(getClass());
        before();
        // getMethods lists public methods only, inherited ones included; a table method with
        // parameters is skipped.
        for (Method method : getClass().getMethods()) {
            if (method.getName().startsWith("table") && method.getParameterCount() == 0) {
                try {
                    method.invoke(this);
                } catch (InvocationTargetException ex) {
                    // An IOException from a table method passes through unwrapped; any other cause
                    // is wrapped with the method's name.
                    if (ex.getCause() instanceof IOException)
                        throw (IOException) ex.getCause();
                    throw new IOException("Schema method " + method.getName() + " failed", ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IOException(ex);
                }
            }
        }
        after();
    }

    public void before() throws IOException {
    }

    public void after() throws IOException {
    }

    public SdbClientConnection getDb() {
        return db;
    }

    public SdbClientConnection.TableExpectation expectTable(String tableName) throws IOException {
        return db.expectTable(tableName);
    }

    public void setProperty(String key, String value) {
        db.setProperty(key, value);
    }

    public void executeCommandFile(String file, Object... args) {
        db.executeCommandFile(file, args);
    }
}

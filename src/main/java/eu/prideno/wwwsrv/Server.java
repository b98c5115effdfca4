/*
 * Only the socket and its handlers differ between subclasses; the loop and dispatch live here. The
 * socket arrives already bound, contexts may be registered before or after start, and stop ends
 * the accept thread and the workers. The context map is the one state shared between the
 * registering thread and the workers, so both sides lock it. Any exception from parsing, filtering
 * or a handler turns into one answer: an ErrorResult keeps its code and status, anything else
 * becomes 500 "Server error".
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

/**
 * Accepts connections and runs each on the executor: the exchange is parsed, filtered and handed
 * to the context handler with the longest matching path; afterwards it is closed unless it was
 * left open.
 */
public abstract class Server {

    private final BaseWebServer webServer;
    private final ServerSocket serverSocket;
    private final RequestFilter requestFilter;
    private final ExecutorService executor;
    /**
     * Keys always start with one '/', as createContext builds them; guarded by its own monitor.
     */
    private final TreeMap<String, BaseHttpHandler> contexts = new TreeMap<>();
    private Thread acceptThread;

    protected Server(BaseWebServer webServer, ServerSocket serverSocket, RequestFilter requestFilter, ExecutorService executor) {
        this.webServer = webServer;
        this.serverSocket = serverSocket;
        this.requestFilter = requestFilter;
        this.executor = executor;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void createContext(String path, BaseHttpHandler handler) {
        synchronized (contexts) {
            // Normalizes the path: "api/", "/api" and "//api//" all become "/api", and "" becomes
            // "/".
            contexts.put("/" + RouteUtils.join(path), handler);
        }
    }

    public void start() {
        // Names the thread after the class and port, e.g. "HttpServer-8080".
        acceptThread = new Thread(this::acceptLoop, getClass().getSimpleName() + "-" + getPort());
        acceptThread.start();
    }

    public void stop() {
        try {
            // Closing the socket makes a blocked accept throw SocketException and ends the loop;
            // shutdownNow then interrupts running exchanges, and queued ones never run.
            serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (SocketException ex) {
                // the server socket was closed
            } catch (Exception ex) {
                Log.warning("Error while accepting a connection", ex);
            }
        }
    }

    BaseHttpHandler findContext(String path) {
        synchronized (contexts) {
            BaseHttpHandler best = null;
            int bestLength = -1;
            for (Map.Entry<String, BaseHttpHandler> e : contexts.entrySet()) {
                String context = e.getKey();
                // "/" matches every path; any other key matches the whole path or a prefix
                // followed by '/', ignoring case, so "/api" matches "/API/x" but not "/apix". The
                // longest key wins: with "/" and "/api", "/api/users" goes to "/api".
                boolean matches = context.equals("/") || path.equalsIgnoreCase(context)
                        || path.regionMatches(true, 0, context + "/", 0, context.length() + 1);
                if (matches && context.length() > bestLength) {
                    best = e.getValue();
                    bestLength = context.length();
                }
            }
            return best;
        }
    }

    private void serve(Socket socket) {
        BaseHttpExchange he = webServer.createHttpExchange(socket);
        try {
            // A 60-second read timeout keeps a silent client from holding a worker thread.
            socket.setSoTimeout(60000);
            // A request that could not be read is closed without any answer.
            if (!he.readRequest()) {
                he.close();
                return;
            }
            if (requestFilter != null && !requestFilter.accept(he)) {
                he.sendResponse(403, "Forbidden");
            } else {
                BaseHttpHandler handler = findContext(he.getDocument() == null ? "/" : he.getDocument());
                if (handler == null) {
                    he.sendResponse(404, "Not found");
                } else {
                    handler.handle(he);
                }
            }
        } catch (Exception ex) {
            // An ErrorResult's code is kept, so a 404 or a redirect is not logged; only codes of
            // 500 and above are.
            int code = ex instanceof ErrorResult ? ((ErrorResult) ex).getCode() : 500;
            if (code >= 500) {
                Log.warning("Error while serving \"" + he.getDocument() + "\" to " + he.getPeerInfo(), ex);
            }
            try {
                // An answer is only attempted if nothing was sent yet, and any failure while
                // answering is swallowed so it does not escape the worker.
                if (!he.sent && !socket.isClosed()) {
                    ErrorHandlerIntf errorHandler = webServer.getErrorHandlerIntf();
                    String status = ex instanceof ErrorResult ? ((ErrorResult) ex).getStatus() : "Server error";
                    if (errorHandler != null) {
                        errorHandler.handle(he, ex, code, status);
                    } else {
                        he.sendResponse(code, status);
                    }
                }
            } catch (Exception ignored) {
            }
        } finally {
            // An exchange that set leaveOpen is not closed here.
            if (!he.leaveOpen) {
                he.close();
            }
        }
    }
}

/*
 * Runs an HTTP or HTTPS server that dispatches requests to annotated methods of handler classes.
 * On the first start, each handler class is read once with reflection. Routes without path
 * parameters go into a case-insensitive map, and routes with {param} segments go into a tree where
 * every parameter segment shares the "?" key. For each request, runFragmentHandler, runDataHandler
 * or runActionHandler resolves the route and checks the session rules. runHandler then builds the
 * handler from the leading path values, initialises and authenticates it, and invokes the method
 * with the remaining values, including JSON conversion and error mapping. Cached SQL actions are
 * also kept here, each under an address derived from an MD5 hash.
 */
package eu.prideno.wwwsrv;

import com.google.gson.Gson;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SSLContext;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.utils.GsonUtils;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.FlatTimeout;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.JsonErrors;
import eu.prideno.wwwsrv.annotations.RedirectWhenNoSession;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.annotations.SessionRequired;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public abstract class BaseWebServer {
    
    /**
     * Content type for JSON API response bodies and for JSON error bodies written in runHandler.
     */
    private static final String MIME_APPLICATION_JSON = "application/json";

    /**
     * Passed to every server built in internalStartHttpOrHttps; setRequestFilter refuses changes
     * once prepare has run, so it must be set before the first start.
     */
    protected RequestFilter requestFilter;
    
    /**
     * This method should be overridden by the WebServer implementations.
     * 
     * @param addContext AddContext callback to add endpoints
     */
    protected abstract void defineRoutes(AddContext addContext);
    
    /**
     * This method should be overridden by the WebServer implementations.
     * 
     * @return ErrorHandler instance
     */
    protected abstract ErrorHandlerIntf defineErrorHandler();
    
    /**
     Hook for subclasses; does nothing by default.
     */
    protected void beforeOpen() {
    }

    /**
     * This method should be overridden by the WebServer implementations.
     * 
     * @return new HttpExchange instance created on the socket
     */
    protected abstract BaseHttpExchange createHttpExchange(Socket socket);

    public abstract List<File> getSourceDebugDirectories();

    /**
     * Defaults to a random UUID per instance; setCacheCrumb replaces it with a value wrapped in
     * double underscores or clears it.
     */
    protected String cacheCrumb = UUID.randomUUID().toString();

    /**
     * Stays null until setDefaultDb is called; getDB returns it unchanged.
     */
    DatabaseConnection defaultDb = null;

    /**
     * Assigned in prepare from defineErrorHandler, so it is null before any start; runHandler uses
     * it for failures of endpoints without a JSON error format.
     */
    ErrorHandlerIntf errorHandler;

    public ErrorHandlerIntf getErrorHandlerIntf() {
        return errorHandler;
    }

    /**
     * Each server created by internalStartHttpOrHttps is appended here; nothing in this class
     * removes entries.
     */
    List<Server> httpList = new ArrayList<>();
    
    /**
     * Keyed by "file::scope" with a case-insensitive comparator, so keys that differ only in
     * letter case resolve to the same cached action.
     */
    TreeMap <String,CachedAction> sqlActionCacheByKey=new TreeMap<>(
        (String e1, String e2)-> e1.compareToIgnoreCase(e2));

    /**
     * Same actions keyed by their MD5 hash; the case-insensitive comparator lets a hash match
     * whether its hex digits are upper or lower case.
     */
    TreeMap <String,CachedAction> sqlActionCacheByHash=new TreeMap<>(
        (String e1, String e2)-> e1.compareToIgnoreCase(e2));

    /**
     * Store the cached action (reused unless in design mode) and return its address.
     */
    String storeSqlAction(String currentFile, StringList code, StringList message, String scope) {
        // Example: file "pages/a.gx" and scope "save" give key "pages/a.gx::save" and the result
        // "~/__saction/" followed by the MD5 of that key. Outside design mode a repeated key keeps
        // the first code and message; in design mode a new action replaces the old one under the
        // same hash.
        String hash, key = currentFile + "::" + scope;
        if (sqlActionCacheByKey.containsKey(key) && !designMode) {
            hash = sqlActionCacheByKey.get(key).getHash();
        } else {
            CachedAction action = new CachedAction();
            action.setMessage(message);
            action.setPath(currentFile);
            action.setScope(scope);
            action.setCode(code);
            action.setKey(key);
            // The hash depends only on the key, so one file and scope always map to one address,
            // even when design mode rebuilds the action.
            hash = StringUtils.calculateMD5(key);
            action.setHash(hash);
            sqlActionCacheByKey.put(key, action);
            sqlActionCacheByHash.put(hash, action);
        }
        return "~/__saction/" + hash;
    }

    /**
     * Returns null for a hash that storeSqlAction never produced.
     */
    CachedAction getCachedAction(String hash) {
        return sqlActionCacheByHash.get(hash);
    }

    /**
     * Relative to addrBase; getDefaultLoginPage prepends it, so with the default base "/" the page
     * is "/public/Login.gx".
     */
    String defaultLoginPage = "public/Login.gx";

    boolean loggingRequests = false;

    boolean redirectingHtmlToGx = true;

    String getDefaultLoginPage() {
        return getAddrBase() + defaultLoginPage;
    }

    public boolean isRedirectingHtmlToGx() {
        return redirectingHtmlToGx;
    }

    public void setRedirectingHtmlToGx(boolean redirectingHtmlToGx) {
        this.redirectingHtmlToGx = redirectingHtmlToGx;
    }

    public void setDefaultLoginPage(String defaultLoginPage) {
        this.defaultLoginPage = defaultLoginPage;
    }

    public boolean isLoggingRequests() {
        return loggingRequests;
    }

    public void setLoggingRequests(boolean loggingRequests) {
        this.loggingRequests = loggingRequests;
    }

    /**
     * This abstract method should be overridden by the WebServer.
     *
     * Implementations register the handler classes in the given repository.
     */
    protected abstract void listClasses(HandlerClassRepository classRepository)
        throws Exception;

    /**
     * One slash-separated segment of an endpoint route; for a parameter segment the name is stored
     * without its braces.
     */
    class RouteElement {

        String name;
        boolean isParameter;
    }

    /**
     * Holds everything needed to dispatch one annotated method: the handler class, a constructor
     * chosen by how many parameters fall in the class part of the route, and how the captured path
     * values split between constructor and method.
     */
    class CallEndpoint {

        Class<? extends BaseCodeHandler> handlerClass;
        Method method;
        HandlerType type;
        String route;
        String handlerRoute;
        /**
         * Zero means no flat timeout; createRouteList copies the FlatTimeout annotation value
         * here.
         */
        int flatTimeoutMs = 0;
        Class<?>[] methodParamTypes;
        Class<?>[] constructorParamTypes;
        String redirectWithoutSession;
        Class<? extends BaseSession> sessionRequired;
        Class<? extends JsonErrorFormat> errorFormat;
        /**
         * apiRequestClass stays null when a JSON method takes only route values, and
         * apiResponseClass stays null for a void method; both are set only for JSON API endpoints.
         */
        Class apiRequestClass;
        Class apiResponseClass;
        int methodParameterCount;
        int constructorParameterCount;
        ArrayList<RouteElement> routeElements = new ArrayList<>();
        private final Constructor<? extends BaseCodeHandler> handlerClassConstructor;

        /**
         * route is the joined scope, class route and method path, and handlerRoute is the same
         * without the method path; parse compares the two to count parameters.
         */
        public CallEndpoint(
            Class<? extends BaseCodeHandler> handlerClass, 
            HandlerType type, 
            String scope,
            String baseRoute, 
            String fullRoute) {
                
            if (handlerClass == null) {
                throw new RuntimeException("Handler class must not be null");
            }
            try {
                this.handlerClass = handlerClass;
                this.type = type;
                route = RouteUtils.join(scope, baseRoute, fullRoute);
                handlerRoute = RouteUtils.join(scope, baseRoute);
                // parse must run before findConstructor, because it sets
                // constructorParameterCount, which picks the constructor.
                parse();
                handlerClassConstructor = findConstructor();
                // Lets non-public constructors be invoked; the boolean result is ignored, so an
                // inaccessible constructor fails later at newInstance.
                handlerClassConstructor.trySetAccessible();
                constructorParamTypes = handlerClassConstructor.getParameterTypes();
            } catch (NoSuchMethodException | SecurityException ex) {
                // Reflection failures are rethrown unchecked with the handler class name attached.
                throw new RuntimeException("Error while preparing handler class " + handlerClass.getName(), ex);
            }
        }

        /**
         * Returns the first declared constructor whose parameter count equals
         * constructorParameterCount; parameter types are not compared here, and prepareArguments
         * converts values by type later. Java does not guarantee the order of
         * getDeclaredConstructors, so with several matching constructors the choice is
         * unspecified.
         */
        private Constructor<? extends BaseCodeHandler> findConstructor() throws SecurityException, NoSuchMethodException {
            for (Constructor<?> declaredConstructor: handlerClass.getDeclaredConstructors()) {
                if (declaredConstructor.getParameterCount() == constructorParameterCount) {
                    return (Constructor<? extends BaseCodeHandler>)declaredConstructor;
                }
            }
            throw new NoSuchMethodException("Could not find a constructor with the right number of arguments");
        }

        /**
         * Example: route segments [api, {id}, items, {n}] with a two-segment handler route put
         * {id} at index 1, inside the handler part, so the constructor count becomes 1; {n} at
         * index 3 makes the method count 1.
         */
        private void parse() {
            methodParameterCount = 0;
            constructorParameterCount = 0;
            String[] elements = route.split("/");
            String[] handlerRouteElements = handlerRoute.split("/");

            for (int i = 0; i < elements.length; i++) {
                String element=elements[i];
                // Segments are classed by position alone, which relies on handlerRoute being a
                // prefix of route, as the two joins in the constructor produce.
                boolean inHandler = i < handlerRouteElements.length;
                RouteElement re = new RouteElement();
                // A segment is a parameter only if it both starts with "{" and ends with "}", so
                // "{id" stays a literal segment.
                re.isParameter = element.startsWith("{") && element.endsWith("}");
                re.name = re.isParameter ? element.substring(1, element.length() - 1) : element;
                routeElements.add(re);
                if (re.isParameter) {
                    if (inHandler) {
                        constructorParameterCount++;
                    } else {
                        methodParameterCount++;
                    }
                }
            }
        }
    }

    /**
     * One tree level per route segment; children are keyed case-insensitively by literal name or
     * by "?" for any parameter, and endpoint is set where a parameterized route ends.
     */
    class RouteTreeNode {

        CallEndpoint endpoint = null;
        TreeMap <String,RouteTreeNode> children = null;
    }

    /**
     * Root of the parameterized route tree; it has no segment of its own.
     */
    RouteTreeNode baseParameterizedRouteNode = new RouteTreeNode();
    /**
     * Routes with no parameters in either the class or the method part, matched exactly but
     * ignoring case.
     */
    TreeMap <String,CallEndpoint> simpleRoutes = new TreeMap<>(
        (String e1, String e2) -> e1.compareToIgnoreCase(e2));

    /**
     * Only setDesignMode turns this on, and only when a "src" directory exists; storeSqlAction
     * rebuilds cached actions while it is on.
     */
    boolean designMode = false;
    /**
     * getEndpoint strips this prefix from request routes, and getDefaultLoginPage and redirects
     * prepend it.
     */
    String addrBase = "/";

    public String getAddrBase() {
        return addrBase;
    }

    public void setAddrBase(String addrBase) {
        this.addrBase = addrBase;
    }

    public DatabaseConnection getDB() {
        return defaultDb;
    }

    public void setDefaultDb(DatabaseConnection defaultDb) {
        this.defaultDb = defaultDb;
    }

    /**
     * For each scope and class pair, reads the class-level Route, SessionRequired,
     * RedirectWhenNoSession and JsonErrors annotations, then builds one CallEndpoint per annotated
     * public method. Signature mismatches are only logged, and the endpoint is registered anyway.
     * simpleRoutes is cleared, but the tree is not.
     */
    private void createRouteList() {
        simpleRoutes.clear();
        try {
            HandlerClassRepository classes = new HandlerClassRepository();
            // An exception from listClasses or from the loop is caught at the end and logged, so
            // the routes registered up to that point stay and the rest are not added.
            listClasses(classes);
            classes.forEach((scope, codeHandlerClass)->{
                Route routeAnnotation = codeHandlerClass.getAnnotation(Route.class);
                if (routeAnnotation == null) {
                    // A class without Route is skipped with a warning, and none of its methods get
                    // routes.
                    Log.warning("Handler " + codeHandlerClass.getCanonicalName() + " skipped due to lack of the Route annotation");
                } else {
                    String baseRoute = routeAnnotation.value();
                    SessionRequired sessionRequiredAnnotation = codeHandlerClass.getAnnotation(SessionRequired.class);
                    Class<? extends BaseSession> sessionRequired;
                    if (sessionRequiredAnnotation != null) {
                        sessionRequired = sessionRequiredAnnotation.value();
                    } else {
                        sessionRequired = null;
                    }
                    RedirectWhenNoSession redirectWithoutSessionAnnotation = codeHandlerClass.getAnnotation(RedirectWhenNoSession.class);
                    String redirectWithoutSession;
                    if (redirectWithoutSessionAnnotation != null) {
                        redirectWithoutSession = redirectWithoutSessionAnnotation.value();
                    } else {
                        redirectWithoutSession = null;
                    }
                    JsonErrors classJsonErrors = codeHandlerClass.getAnnotation(JsonErrors.class);
                    
                    // getMethods returns only public methods, inherited ones included, so an
                    // annotated non-public method never gets a route.
                    for (Method method: codeHandlerClass.getMethods()) {
                        HandlerType handlerType = null;
                        String declaredPath = "";
                        
                        Action actionAnnotation = method.getAnnotation(Action.class);
                        JsonApiCall jsonApiAnnotation = method.getAnnotation(JsonApiCall.class);
                        Data dataAnnotation = method.getAnnotation(Data.class);
                        Fragment fragmentAnnotation = method.getAnnotation(Fragment.class);
                        // When a method carries several annotations, the first match in the order
                        // Action, JsonApiCall, Data, Fragment decides its type and path.
                        if (actionAnnotation != null) {
                            handlerType = HandlerType.ActionHandler;
                            declaredPath = actionAnnotation.value();
                        } else if (jsonApiAnnotation != null) {
                            handlerType = HandlerType.JsonApiHandler;
                            declaredPath = jsonApiAnnotation.value();
                        } else if (dataAnnotation != null) {
                            handlerType = HandlerType.DataHandler;
                            declaredPath = dataAnnotation.value();
                        } else if (fragmentAnnotation != null) {
                            handlerType = HandlerType.FragmentHandler;
                            declaredPath = fragmentAnnotation.value();
                        }
                        if (handlerType != null) {
                            // Lets invoke call the method even when the declaring class is not
                            // public.
                            method.setAccessible(true);
                            String methodName = method.getName();
                            // An empty or null annotation value falls back to the method name, so
                            // an Action on a method named save gets the path "save".
                            if (declaredPath == null || declaredPath.isEmpty()) {
                                declaredPath = methodName;
                            }

                            CallEndpoint endpoint = new CallEndpoint(codeHandlerClass, handlerType, scope, baseRoute, declaredPath);
                            int parameterCount = endpoint.methodParameterCount;
                            String route = endpoint.route;
                            // These checks only log errors; a mismatched method is still
                            // registered and fails when it is called.
                            switch (handlerType) {
                            case JsonApiHandler:
                                // A JSON method may take at most one request body plus the route
                                // values; with one route parameter, up to two method parameters
                                // are accepted.
                                if (method.getParameterCount() > (1 + parameterCount)) {
                                    Log.error("Method for json handler \"" + route
                                        + "\" is expected to have none or one Request parameter and "
                                        + parameterCount
                                        + " route parameters");
                                }
                                break;
                            case FragmentHandler:
                                // A fragment method must take the output StringList first,
                                // followed by exactly the route values, and return void.
                                if ((method.getParameterCount() == (1 + parameterCount))
                                    && (method.getParameterTypes()[0] == StringList.class)) {
                                    if (method.getReturnType() != void.class) {
                                        Log.error("Method for fragment handler \"" + route
                                            + "\" is not expected to return a value");
                                    }
                                } else {
                                    Log.error("Method for fragment handler \"" + route
                                        + "\" is expected to have one StringList parameter and "
                                        + parameterCount
                                        + " route parameters");
                                }
                                break;
                            default:
                                // Action and data methods must take exactly the method's route
                                // values and return nothing.
                                if (method.getParameterCount() != parameterCount) {
                                    Log.error("Method for handler \"" + route
                                        + "\" is expected to have "
                                        + parameterCount
                                        + " route parameters");
                                } else if ((handlerType != HandlerType.JsonApiHandler)
                                    && (method.getReturnType() != void.class)) {
                                    Log.error("Method for handler \"" + route
                                        + "\" is not expected to return a value");
                                }
                                break;
                            }
                            
                            endpoint.method = method;
                            FlatTimeout flatTimeoutAnnotation = method.getAnnotation(FlatTimeout.class);
                            if (flatTimeoutAnnotation != null) {
                                endpoint.flatTimeoutMs = flatTimeoutAnnotation.value();
                            }
                            // Kept so that prepareArguments can convert each captured string to
                            // the type the method expects.
                            endpoint.methodParamTypes = method.getParameterTypes();
                            endpoint.sessionRequired = sessionRequired;
                            // A method-level JsonErrors annotation overrides the class-level one;
                            // without either, errorFormat stays null and failures go to
                            // errorHandler.
                            JsonErrors effectiveJsonErrors = method.getAnnotation(JsonErrors.class);
                            if (effectiveJsonErrors == null) {
                                effectiveJsonErrors = classJsonErrors;
                            }
                            if (effectiveJsonErrors != null) {
                                endpoint.errorFormat = effectiveJsonErrors.format();
                            }
                            endpoint.redirectWithoutSession = redirectWithoutSession;
                            if (handlerType == HandlerType.JsonApiHandler) {
                                endpoint.apiRequestClass = null;
                                // One parameter more than the route values means the first
                                // parameter is the request body type; for example, (Order o, int
                                // n) with one route parameter makes Order the request class.
                                if (method.getParameterCount() == (endpoint.methodParameterCount + 1)) {
                                    endpoint.apiRequestClass = method.getParameterTypes()[0];
                                }
                                endpoint.apiResponseClass = method.getReturnType();
                                if (endpoint.apiResponseClass == void.class) {
                                    endpoint.apiResponseClass = null;
                                }
                            }
                            // Endpoints without parameters go into the flat map, all others into
                            // the tree; in both, a later method with the same route replaces the
                            // earlier endpoint.
                            if ((parameterCount == 0) && (endpoint.constructorParameterCount == 0)) {
                                simpleRoutes.put(route, endpoint);
                            } else {
                                // create endpoint in the tree
                                RouteTreeNode node = baseParameterizedRouteNode;
                                for (RouteElement routeElement: endpoint.routeElements) {
                                    if (node.children == null) {
                                        node.children = new TreeMap<>(
                                            (String e1, String e2)->e1.compareToIgnoreCase(e2));
                                    }
                                    // Parameter names are dropped here, so {id} and {name} at the
                                    // same position share one "?" child, and routes that differ
                                    // only by parameter name end on the same node.
                                    String key = routeElement.isParameter ? "?" : routeElement.name;
                                    RouteTreeNode child = node.children.get(key);
                                    if (child == null) {
                                        child = new RouteTreeNode();
                                        node.children.put(key, child);
                                    }
                                    node = child;
                                }
                                node.endpoint = endpoint;
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // The whole build is guarded by this single catch, so one failing class stops the
            // registration of those that follow.
            Log.error(ex);
        }
    }

    /**
     * Prints, depth-first and in case-insensitive key order, each tree path that ends in an
     * endpoint; parameter segments appear as "?", and the root adds no leading slash.
     */
    void showRoute(RouteTreeNode node, String path) {
        if (node.endpoint != null) {
            System.out.println("  " + path);
        }
        if (node.children != null) {
            node.children.forEach((name,child)->
                showRoute(child, (node == baseParameterizedRouteNode ? "" : (path + "/")) + name));
        }
    }

    public void setRequestFilter(RequestFilter requestFilter) {
        // The filter is given to servers at creation, so it is frozen once prepare has run.
        if (prepared) {
            throw new RuntimeException("Can't set up the request filter. The server is already started...");
        }
        this.requestFilter = requestFilter;
    }

    boolean prepared = false;

    /**
     * Called on every start: the error handler is created and bound again each time, but the route
     * list is built only on the first call, so later servers share the same routes.
     */
    private void prepare() {
        errorHandler = defineErrorHandler();
        errorHandler.setServer(this);
        if (prepared) {
            return;
        }
        prepared = true;

        createRouteList();
    }

    public void startHttp(int port) throws IOException {
        // Listens on every local address at the given port.
        startHttp(new InetSocketAddress(port));
    }

    public void startHttp(InetSocketAddress address) throws IOException {
        // The server is built and its contexts registered before start is called.
        Server srv = internalStartHttpOrHttps(false, address, null);
        srv.start();
    }

    /**
     * Each call creates a separate server with its own fixed pool of 16 threads and records it in
     * httpList. defineRoutes then runs once per server, with a callback that adds each handler as
     * a context on this server and binds it to this web server.
     */
    private Server internalStartHttpOrHttps(boolean https, InetSocketAddress address, SSLContext sslc) throws IOException {
        prepare();
        Server http;
        if (https) {
            http = new HttpsServer(sslc, this, address, requestFilter, Executors.newFixedThreadPool(16));
        } else {
            http = new HttpServer(this, address, requestFilter, Executors.newFixedThreadPool(16));
        }
        httpList.add(http);
        AddContext ac = handler -> {
            http.createContext(handler.getHttpContext(), handler);
            handler.setServer(this);
        };
        defineRoutes(ac);
        String addressToDisplay = address.getHostString().replace("/", "") + ":" + address.getPort();
        Log.info((https ? "Secure web server" : "Web server") + " " + getClass().getName() + " listening on " + Log.MAGENTA + addressToDisplay + Log.RESET);
        return http;
    }

    /**
     * Start the server on specified port
     * @param port the port to listen on to
     * @param sslc SSL context of the server
     * @throws IOException problems with obtaining the socket
     */
    public void startHttps(int port, SSLContext sslc) throws IOException {
        // Binds to every local address on the given port.
        startHttps(new InetSocketAddress(port), sslc);
    }

    /**
     * Start the server on specified address
     * @param address the address to listen on to
     * @param sslc SSL context of the server
     * @throws IOException problems with obtaining the socket
     */
    public void startHttps(InetSocketAddress address, SSLContext sslc) throws IOException {
        // Same sequence as startHttp, but with an HttpsServer built with the given SSL context.
        Server srv = internalStartHttpOrHttps(true, address, sslc);
        srv.start();
    }

    /**
     * Start the server on specified port without an explicit SSL context
     * @param port the port to listen on
     * @throws IOException problems with obtaining the socket
     */
    public void startHttps(int port) throws IOException {
        // Passes a null SSL context through to the address overload.
        startHttps(new InetSocketAddress(port), null);
    }

    /**
     * Start the server on specified address without an explicit SSL context
     * @param address the address to listen on
     * @throws IOException problems with obtaining the socket
     */
    public void startHttps(InetSocketAddress address) throws IOException {
        // Delegates with a null SSL context.
        startHttps(address, null);
    }

    public void setDesignMode(boolean designMode) {
        // Resolved against the working directory, so design mode stays off when the process does
        // not run from a tree that contains "src".
        File srcDir = new File("src");
        this.designMode = designMode && srcDir.exists() && srcDir.isDirectory();
    }

    public String getCacheCrumb() {
        return cacheCrumb;
    }

    /**
     * Example: "v2" is stored as "__v2__"; null or empty input clears the crumb to "".
     */
    public void setCacheCrumb(String cacheCrumb) {
        if (cacheCrumb == null || cacheCrumb.isEmpty()) {
            this.cacheCrumb = "";
        } else {
            this.cacheCrumb = "__" + cacheCrumb + "__";
        }
    }

    /**
     * Lookup and session failures propagate as ErrorResult to the caller, unlike in
     * runActionHandler; the output list becomes the fragment method's first argument.
     */
    void runFragmentHandler(String route, BaseHttpExchange bhe, BaseSession session, DataValues data, StringList output) {
        CallOfEndpoint coe = getEndpoint(route, bhe, session);
        if (coe.ce.type != HandlerType.FragmentHandler) {
            throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not a fragment handler");
        }
        runHandler(route, coe, bhe, session, data, output);
    }

    /**
     * Same lookup and validation as for fragments, but with no output list; a route of any other
     * type throws.
     */
    void runDataHandler(String route, BaseHttpExchange bhe, BaseSession session, DataValues data) {
        CallOfEndpoint coe = getEndpoint(route, bhe, session);
        if (coe.ce.type != HandlerType.DataHandler) {
            throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not a data handler");
        }
        runHandler(route, coe, bhe, session, data, null);
    }

    /**
     * Lookup or session failures are answered here with the ErrorResult's code and status; only
     * action and JSON API endpoints are run, and other types throw.
     */
    void runActionHandler(String route, BaseHttpExchange bhe, BaseSession session) {
        CallOfEndpoint coe;
        try {
            coe = getEndpoint(route, bhe, session);
        } catch (ErrorResult er) {
            try {
                // For the 302 from validateEndpoint, the Location header was already set before
                // the ErrorResult was thrown.
                bhe.sendResponse(er.getCode(), er.getStatus());
            } catch (IOException ignored) {
            }
            return;
        }
        switch (coe.ce.type) {
        case JsonApiHandler:
        case ActionHandler:
            runHandler(route, coe, bhe, session, null, null);
            break;
        default:
            throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not an action handler");
        }
    }

    /**
     * One Gson instance, shared by all servers and requests, for JSON request bodies, responses
     * and error bodies.
     */
    private static final Gson GSON = GsonUtils.newGson(true);
    
    /**
     * Works in two phases. On the calling thread it builds the handler, calls init, authenticate
     * and beforeRequest, and answers 401 or 501 when one of these fails. The method call, the
     * response and the error mapping then run through executeOnRunner, which is told whether this
     * handler type must always stay on the local thread.
     */
    private void runHandler(String route, CallOfEndpoint coe, final BaseHttpExchange he, BaseSession session, DataValues data, StringList output) {
        CallEndpoint ce = coe.ce;
        BaseCodeHandler handler;
        try {
            int constructorParameterCount = ce.constructorParameterCount;
            if (constructorParameterCount == 0) {
                // Endpoints without class-level parameters use the no-argument constructor found
                // by findConstructor.
                handler = ce.handlerClassConstructor.newInstance();
            } else {
                ArrayList<Object> arguments = prepareArguments(coe, ce, true);
                handler = ce.handlerClassConstructor.newInstance(arguments.toArray());
            }
            handler.init(route, data, he, this, session);
            // The annotated method never runs for an unauthenticated request; the 401 goes out
            // directly.
            if (!handler.authenticate()) {
                he.sendResponse(401, "Authentication required");
                Log.info("Rejecting unauthorized request to \"" + route + "\" handler " + handler.getClass().getCanonicalName());
                return;
            }
            handler.beforeRequest();
        } catch (Exception ex) {
            Log.warning("Failed to prepare the handler for route \"" + route + "\"", ex);
            try {
                he.sendResponse(501, "Server error on request preparation");
            } catch (IOException ignored) {
            }
            return;
        }

        handler.executeOnRunner(ce.type.isAlwaysLocalThread(), he, () -> {
            // The start time drives both the flat timeout on failures and the slow-request warning
            // in the outer finally.
            long start = System.currentTimeMillis();
            try {
                try {
                    // Method arguments start after the constructor's share of the captured path
                    // values.
                    ArrayList<Object> arguments = prepareArguments(coe, ce, false);
                    switch (ce.type) {
                        case ActionHandler:
                        case DataHandler:
                            ce.method.invoke(handler, arguments.toArray());
                            break;

                        case JsonApiHandler: {
                            Object response;
                            if (ce.apiRequestClass == null) {
                                response = ce.method.invoke(handler, arguments.toArray());
                            } else {
                                String json;
                                Object request;
                                // Reads the body with a limit of 1024*1024*64 bytes and parses it
                                // into the declared request type; try-with-resources closes the
                                // stream before the method is invoked.
                                try (InputStream is = he.getRequestBody()){
                                    json = StreamUtils.readToStringUpTo(is, 1024 * 1024 * 64);
                                    request = GSON.fromJson(json, ce.apiRequestClass);
                                }
                                // The request object goes first, matching the firstParameter of 1
                                // that prepareArguments uses when a request class exists.
                                arguments.add(0, request);
                                response = ce.method.invoke(handler, arguments.toArray());
                                // Logged only after a successful invocation, so a request whose
                                // method throws is not logged here.
                                if (handler.isLoggingCommunication()) {
                                    Log.debug("Json request:\n" + json);
                                }
                            }
                            // Void JSON methods answer with the handler's code and status and no
                            // body.
                            if (ce.apiResponseClass != null) {
                                String responseJson = GSON.toJson(response);
                                if (handler.isLoggingCommunication()) {
                                    Log.debug("Json response:\n" + responseJson);
                                }
                                he.sendResponse(handler.getResponseCode(), handler.getResponseStatus(), MIME_APPLICATION_JSON, responseJson);
                            } else {
                                he.sendResponse(handler.getResponseCode(), handler.getResponseStatus());
                                if (handler.isLoggingCommunication()) {
                                    Log.debug("No response body");
                                }
                            }
                            break;
                        }

                        case FragmentHandler:
                            // The output list is passed as the first argument
                            arguments.add(0, output);
                            ce.method.invoke(handler, arguments.toArray());
                            break;
                        default:
                            break;
                    }
                    // Runs only when the method completed without an exception.
                    handler.afterRequest();
                } catch (Exception ex) {
                    // Unwraps reflection wrappers until it reaches the exception the method threw,
                    // so that ErrorResult and RedirectionResult are recognised; it stops at a
                    // cause that is an Error rather than an Exception.
                    while (ex instanceof InvocationTargetException && ex.getCause() != null && ex.getCause() instanceof Exception) {
                        ex = (Exception)ex.getCause();
                    }
                    // The flat timeout applies to every failure except an ErrorResult with a code
                    // below 400, and only when the endpoint declares one.
                    if ((!(ex instanceof ErrorResult) || (((ErrorResult)ex).getCode() >= 400)) && (ce.flatTimeoutMs > 0)) {
                        BaseCodeHandler.flatTimeout(start, ce.flatTimeoutMs);
                    }
                    // A redirection result always sets the Location header; the response is sent
                    // by one of the branches below.
                    if (ex instanceof RedirectionResult) {
                        String location = ((RedirectionResult)ex).getLocation();
                        he.getResponseHeaders().put("Location", location);
                    }
                    if (ex instanceof ErrorResult) {
                        int code = ((ErrorResult) ex).getCode();
                        // A 302 sends only the redirect and returns, skipping logging, JSON errors
                        // and the error handler.
                        if (code == 302) {
                            try {
                                he.sendResponse(302, "Redirect");
                            } catch (IOException ignored) {
                            }
                            return;
                        }
                    }
                    // Plain exceptions and ErrorResults of 500 or more are logged with up to two
                    // levels of cause; client errors below 500 are not logged.
                    if (!(ex instanceof ErrorResult) || (((ErrorResult)ex).getCode() >= 500)) {
                        StringBuilder exMsg = new StringBuilder();
                        exMsg.append("Processing exception \"").append(ex.getClass()).append("\" in \"").append(route).append("\". ").append(ex.getMessage());
                        Throwable cause = ex.getCause();
                        if (cause != null) {
                            exMsg.append("\n\tcause: ").append(cause.getClass()).append(" ").append(cause.getMessage());
                            Throwable secondCause = cause.getCause();
                            if (secondCause != null) {
                                exMsg.append("\n\tcause: ").append(secondCause.getClass()).append(" ").append(secondCause.getMessage());
                            }
                        }
                        // After the unwrapping loop, ex is still an InvocationTargetException only
                        // when its cause is null or not an Exception, so the target is reported
                        // separately when it differs from the cause.
                        if (ex instanceof InvocationTargetException) {
                            Throwable te = ((InvocationTargetException)ex).getTargetException();
                            if (te !=cause) {
                                exMsg.append("\n\ttarget exception: ").append(te.getClass()).append(" ").append(te.getMessage());
                                Throwable targetCause = te.getCause();
                                if (targetCause != null) {
                                    exMsg.append("\n\ttarget cause: ").append(targetCause.getClass()).append(" ").append(targetCause.getMessage());
                                }
                            }
                        }
                        Log.error(exMsg.toString());
                    }
                    // A new error format instance is built through its no-argument constructor for
                    // each failure; an ErrorResult keeps its code and status, and anything else
                    // becomes 500 "Exception". Failures while formatting are only printed.
                    if (ce.errorFormat != null) {
                        try {
                            JsonErrorFormat errorFormat = ce.errorFormat.getConstructor().newInstance();
                            Object errorToSerialize = errorFormat.getErrorObject(ex);
                            String serializedError = GSON.toJson(errorToSerialize);
                            if (handler.isLoggingCommunication()) {
                                Log.debug("Json error response:\n" + serializedError);
                            }
                            if (ex instanceof ErrorResult) {
                                ErrorResult er = ((ErrorResult) ex);
                                he.sendResponse(er.getCode(), er.getStatus(), MIME_APPLICATION_JSON, serializedError);
                            } else {
                                he.sendResponse(500, "Exception", MIME_APPLICATION_JSON, serializedError);
                            }
                        } catch (Exception ex1) {
                            System.out.println(ex1.getMessage());
                        }
                    } else {
                        // Without a JSON format, the configured error handler renders the failure,
                        // and its own exceptions are swallowed.
                        try {
                            if (ex instanceof ErrorResult) {
                                ErrorResult er = (ErrorResult) ex;
                                errorHandler.handle(he, ex, er.getCode(), er.getStatus());
                            } else {
                                errorHandler.handle(he, ex, 500, "Exception");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                finally {
                    // For types needing termination, a request that sent nothing gets a default
                    // 200 OK unless the exchange is marked to stay open.
                    if (ce.type.isNeedingConnectionTermination() && !he.sent && !he.leaveOpen && !he.socket.isClosed()) {
                        try {
                            he.sendResponse(200, "OK");
                            he.close();
                        } catch (IOException ex) {
                            Log.warning("Error while sending response", ex);
                        }
                    }
                    // This second check closes connections whose response was already sent but
                    // that are still open.
                    if (ce.type.isNeedingConnectionTermination() && !he.leaveOpen && !he.socket.isClosed()) {
                        he.close();
                    }
                }
            } finally {
                long end = System.currentTimeMillis();
                // Requests taking over 2000 ms are logged with their raw query, for example
                // "/api/x?id=3".
                if (end - start > 2000) {
                    String query = "";
                    if (he.requestUri != null && he.requestUri.getRawQuery() != null) {
                        query += "?" + he.requestUri.getRawQuery();
                    }
                    Log.warning("A request to \"" + route + query + "\" have taken " + (end - start) + "ms to process");
                }
            }
        });
    }

    /**
     * Simple routes have null parameters and get an empty list. For a constructor, values are
     * taken from index 0. For a method, the constructor's share and a request slot are skipped;
     * for example, values [42, abc] with one constructor value and a method (Req r, String s) map
     * parameter index 1 to value index 1-1+1 = 1, which is "abc".
     */
    private ArrayList<Object> prepareArguments(CallOfEndpoint coe, CallEndpoint ce, boolean constructor) throws RuntimeException {
        ArrayList<Object> arguments = new ArrayList<>();
        if (coe.parameters != null) {
            // Interpret the parameters according to a target method
            Class<?>[] parameterTypes;
            int parameterCount;
            int firstParameter;
            if (constructor) {
                firstParameter = 0;
                parameterTypes = ce.constructorParamTypes;
                parameterCount = ce.constructorParamTypes.length;
                // The constructor must declare at least as many parameters as the captured values
                // minus the method's share.
                if (parameterCount < (coe.parameters.size() - ce.methodParameterCount)) {
                    throw new RuntimeException("Constructor has fewer parameters than declared in the action for \"" + coe.ce.route + "\"");
                }
            } else {
                firstParameter = (ce.apiRequestClass != null) ? 1 : 0;
                parameterTypes = ce.methodParamTypes;
                parameterCount = ce.methodParamTypes.length;
                // The method must declare at least as many parameters as the captured values minus
                // the constructor's share.
                if (parameterCount < (coe.parameters.size() - ce.constructorParameterCount)) {
                    throw new RuntimeException("Constructor has fewer parameters than declared in the action for \"" + coe.ce.route + "\"");
                }
            }
            // Only int, long and String parameters are supported. Integer.valueOf and Long.valueOf
            // throw NumberFormatException on text such as "abc", and any other parameter type
            // throws. Method arguments follow the constructor's share of the captured values.
            for (int parameterIndex=firstParameter; parameterIndex < parameterCount; parameterIndex++) {
                int coeParameterIndex = parameterIndex - firstParameter + (constructor ? 0 : ce.constructorParameterCount);
                String param = coe.parameters.get(coeParameterIndex);
                Class<?> methodParamType = parameterTypes[parameterIndex];
                if (methodParamType == int.class) {
                    arguments.add(Integer.valueOf(param));
                } else if (methodParamType == long.class) {
                    arguments.add(Long.valueOf(param));
                } else if (methodParamType == String.class) {
                    arguments.add(param);
                } else {
                    throw new RuntimeException("Method argument type " + methodParamType + " is not supported for path \"" + coe.ce.route + "\"");
                }
            }
        }
        return arguments;
    }

    /**
     * Pairs a resolved endpoint with the path values captured in route order; parameters is null
     * for a match in the flat map.
     */
    class CallOfEndpoint {

        CallEndpoint ce;
        ArrayList<String> parameters;

        public CallOfEndpoint(CallEndpoint ce, ArrayList<String> parameters) {
            this.ce = ce;
            this.parameters = parameters;
        }
    }

    private CallOfEndpoint getEndpoint(String route, BaseHttpExchange he, BaseSession session) {
        // Example: with base "/app/", the route "/app/api/x" becomes "api/x"; with the default
        // base "/", "/api/x" also becomes "api/x".
        if (addrBase != null && route.startsWith(addrBase)) {
            route = route.substring(addrBase.length());
        }

        if (route.startsWith("/")) {
            route = route.substring(1);
        }
        CallOfEndpoint coe = getMostAppropriateEndpoint(route, he, session);

        validateEndpoint(coe, he, route, session);

        return coe;
    }

    private CallOfEndpoint getMostAppropriateEndpoint(String route, BaseHttpExchange he, BaseSession session) {
        // Only one trailing slash is removed, so "a/b/" matches "a/b".
        if (route.endsWith("/")) {
            route = route.substring(0, route.length() - 1);
        }
        CallEndpoint ce = simpleRoutes.get(route);
        if (ce != null) {
            return new CallOfEndpoint(ce, null);
        }
        // Example: "api/7/items" misses the flat map, then walks literal "api", captures "7"
        // through the "?" child, and takes literal "items". A literal child always wins over "?",
        // and a dead end after a literal match is not retried through "?".
        String[] elements = route.split("/");
        RouteTreeNode node = baseParameterizedRouteNode;
        ArrayList<String> parameters = new ArrayList<>();

        for (String element: elements) {
            RouteTreeNode newNode = null;
            // A node without children before all segments are used means no route, which
            // validateEndpoint turns into a 404.
            if (node.children == null) return null;

            newNode = node.children.get(element);
            if (newNode == null) {
                newNode = node.children.get("?");
                if (newNode == null) return null;

                parameters.add(element);
            }
            node = newNode;
        }
        // A route that only reaches an inner node has no endpoint
        if (node.endpoint == null) return null;
        return new CallOfEndpoint(node.endpoint, parameters);
    }

    /**
     * Checks run in this order: no match gives 404, a missing session on a redirecting class gives
     * 302, and a required session that is missing or of the wrong type gives 403. A class with
     * both annotations therefore redirects rather than answering 403.
     */
    private void validateEndpoint(CallOfEndpoint coe, BaseHttpExchange he, String route, BaseSession session)
        throws ErrorResult {
            
        if (coe == null) {
            Log.warning("Rejecting call from \"" + he.getPeerInfo() + "\" for \"" + route + "\", because no matching route was found");
            throw new ErrorResult(404, "Route " + route + " not found");
        }
        if (coe.ce.redirectWithoutSession != null && session == null) {
            // "~/" is replaced with the address base, so "~/public/Login.gx" becomes
            // "/public/Login.gx" under the default base.
            String location = coe.ce.redirectWithoutSession.replace("~/", he.getWebServer().getAddrBase());
            he.getResponseHeaders().put("Location", location);
            throw new ErrorResult(302, "Redirect", false);
        }
        if (coe.ce.sessionRequired != null) {
            if (session == null) {
                throw new ErrorResult(403, "Authenticated session required");
            }
            // Walks the superclass chain, so a subclass of the required session class passes;
            // interfaces are not considered.
            Class cls = session.getClass();
            while (cls != null && coe.ce.sessionRequired != cls) cls = cls.getSuperclass();
            if (cls == null) {
                throw new ErrorResult(403, "Wrong authenticated session type");
            }
        }
    }

    /**
     * Default language data with a single entry, keyed case-insensitively, so "EN" and "en" find
     * the same name.
     */
    static final TreeMap<String, String> DUMMY_LANGUAGE_LIST = new TreeMap<>(
        (String k1, String k2)->k1.compareToIgnoreCase(k2));

    static final BaseTranslator[] DUMMY_TRANSLATORS = new BaseTranslator[1];

  static {
        // The static block fills both defaults when the class loads, before any server exists.
        DUMMY_LANGUAGE_LIST.put("en", "English");
        DUMMY_TRANSLATORS[0] = new BaseTranslator("en", "English");
    }
    
    /**
     * Return map of all of the supported languages
     *
     * @return map of [ISO code]->[Name] elements of all possible languages
     */
    public Map<String, String> getSupportedLanguagesMap() throws IOException {
        // Returns the same shared map instance on every call, for all servers.
        return DUMMY_LANGUAGE_LIST;
    }

    /**
     * Retrieve the array of the existing translators
     *
     * @return array of all of the instantiated translators
     */
    public BaseTranslator[] getTranslators() {
        // Returns the same one-element array on every call.
        return DUMMY_TRANSLATORS;
    }

    /**
     * Retrieve a common translator specified by name
     *
     * @param langSymbol language symbol
     *
     * @return BaseTranslator of the requested language; by default always the English one
     */
    public BaseTranslator getTranslator(String langSymbol) {
        // The language symbol is ignored, and the first default translator is always returned.
        return DUMMY_TRANSLATORS[0];
    }
}

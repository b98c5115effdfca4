/*
 * Expands a line-based template language into an output list of lines. Each source line is scanned
 * for @-directives, and its @{...} placeholders are filled from a shared DataValues map; any line
 * that is not a directive is appended as it stands. Block directives (if, repeat, aggregate, sql,
 * sact) are gathered line by line in renderGxModule and then handed to executor methods that
 * render the gathered body recursively. Fragments, inline files and layouts also render into the
 * one output field. SQL blocks, handlers and datatype directives write into the data map,
 * placeholders and conditions read it, and warnings are added to it as indexed entries. The need*
 * helpers throw a RuntimeException when a directive needs an exchange, server or stream provider
 * that was never supplied.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.wwwsrv.annotations.EnumDescription;
import eu.prideno.wwwsrv.annotations.EnumDisplay;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings("all")
public class GxProcessor {
    /**
     * Null when built with the data-only constructor. Directives that touch the request or
     * response reach it through needExchange.
     */
    private final BaseHttpExchange he;
    private final DataValues data;
    private final BaseSession session;
    private final BaseWebServer webServer;
    private final String path;
    private final boolean designMode;
    /**
     * Appended only to server log messages. Stays null unless the setter is called.
     */
    private String documentNameForLogging = null;
    /**
     * Replaces every "~/" in rendered lines. Falls back to "/" when no address base is given.
     */
    private String baseAddress;
    private DatabaseConnection db = null;
    /**
     * Every emitted line goes here. executeSql swaps it for a scratch list while it renders a
     * query body, then restores it.
     */
    private StringList output;
    /**
     * Source of the documents read by fragment, jsfragment, layout, inline and import directives.
     * See needDocumentStreamProvider.
     */
    private DocumentStreamProvider streamProvider = null;

    /**
     * Data-only processor: there is no exchange, session, path or server, the base address becomes
     * "/" and design mode is off. Only directives that work on the data map alone can complete.
     */
    public GxProcessor(DataValues data) {
        this(data, null, null, null, null, null, false);
    }

    /**
     * Takes the server, its address base and its design flag from the exchange. The exchange is
     * dereferenced here, so a null he throws a NullPointerException.
     */
    public GxProcessor(DataValues data, BaseHttpExchange he, BaseSession session, String path, boolean designMode) {
        this(data, he, session, path, he.getWebServer(), he.getWebServer().getAddrBase(), he.getWebServer().designMode);
    }

    private GxProcessor(DataValues data, BaseHttpExchange he, BaseSession session, String path, BaseWebServer webServer, String baseAddress, boolean designMode) {
        this.data = data;
        this.he = he;
        this.session = session;
        this.path = path;
        this.webServer = webServer;
        this.designMode = designMode;
        this.baseAddress = baseAddress;
        if (this.baseAddress == null) {
            this.baseAddress = "/";
        }
    }

    /**
     * The setters return this so they can be chained after construction. Rendering reads these
     * fields as it goes, so they must be set before process is called.
     */
    public GxProcessor setDocumentNameForLogging(String documentNameForLogging) {
        this.documentNameForLogging = documentNameForLogging;
        return this;
    }

    public GxProcessor setStreamProvider(DocumentStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
        return this;
    }

    public GxProcessor setDatabase(DatabaseConnection db) {
        this.db = db;
        return this;
    }

    public void process(StringList source, StringList output) throws Exception {
        process(source, output, CharsetRestrictions.HTML);
    }

    /**
     * Keeps the output target in a field, so every recursive render, fragments and layouts
     * included, appends to the same list. The top-level module starts with no content queue and no
     * repeater, and uses path as its file name in messages.
     */
    public void process(StringList source, StringList output, CharsetRestrictions restrictions) throws Exception {
        this.output = output;
        renderGxModule(source, null, null, path, 0, restrictions);
    }

    /**
     * Makes a single pass over the module. Open if blocks are tracked on two parallel stacks, and
     * the body of an open block directive is gathered into its own buffer until the closing tag.
     * The gathered lines skip ~/ and placeholder expansion here; the block's executor renders them
     * later, so per-row values resolve correctly. The first matching directive in each dispatch
     * chain wins. currentLine is the offset of this module in the enclosing file and is used only
     * for messages.
     */
    private void renderGxModule(StringList module, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
        try {
            // ifAllowed holds, for each open if block, whether its test passed. parentHidden holds
            // whether output was already hidden when the block opened, so @endif can restore that
            // state.
            ArrayList<Boolean> ifAllowed = new ArrayList<Boolean>();
            ArrayList<Boolean> parentHidden = new ArrayList<Boolean>();
            boolean contentHidden = false;
            // Depth of @repeat: lines nested inside the repeat being gathered, so that only the
            // matching @rend; closes it.
            int repeaterStack = 0;
            StringList aggregatorRecord = null;
            StringList aggregatorWhenEmpty = null;
            StringList repeaterRecord = null;
            StringList repeaterWhenEmpty = null;
            StringList sql = null;
            StringList sqlAction = null;
            StringList sqlActionMessage = null;

            int moduleLineNumber = -1;
            for (String l : module) {
                moduleLineNumber++;
                // Inside a repeat, aggregate, sql or sact block being captured, else and endif belong
                // to that block
                boolean capturing = repeaterRecord != null || aggregatorRecord != null || sql != null || sqlAction != null;
                // @else; / @ieelse; switches the innermost if block
                if (!capturing && (ifAllowed.size() > 0) && (l.contains("@ieelse;") || l.contains("@else;"))) {
                    // Example: a passed test has ifAllowed true, so the else part is hidden. A
                    // failed test under a visible parent shows the else part. Under a hidden
                    // parent the else part stays hidden either way.
                    contentHidden = parentHidden.get(parentHidden.size() - 1) || ifAllowed.get(ifAllowed.size() - 1);
                    continue;
                }
                // @endif; / @ieend; closes the innermost if block
                if (!capturing && (ifAllowed.size() > 0) && (l.contains("@endif;") || l.contains("@ieend;"))) {
                    // Both stacks pop together, which restores the visibility the block had when
                    // it opened.
                    ifAllowed.remove(ifAllowed.size() - 1);
                    contentHidden = parentHidden.remove(parentHidden.size() - 1);
                    continue;
                }
                // @if etc. tags
                if (contentHidden) {
                    // While output is hidden, a nested if opener pushes a hidden, not-allowed
                    // entry so that its own @else/@endif pair with it rather than with the outer
                    // block. Every other hidden line is dropped, so block openers inside a hidden
                    // region are never started.
                    if ((l.contains("@if-exists:") || l.contains("@if-not-exists:") || l.contains("@if ")) && l.contains(";")) {
                        parentHidden.add(true);
                        ifAllowed.add(false);
                    }
                    continue;
                }
                // @repeat handling
                if (repeaterRecord != null) {
                    if (l.contains("@rend;")) {
                        // With repeaterStack, a nested repeat keeps its own @rend; in the gathered
                        // body. For @repeat:a;, @repeat:b;, @rend;, @rend; only the second @rend;
                        // runs the outer block, and the inner one is handled when each row is
                        // rendered.
                        if (repeaterStack == 0) {
                            executeRepeater(content, repeaterRecord, repeaterWhenEmpty, currentFile, moduleLineNumber, restrictions);
                            repeaterWhenEmpty = null;
                            repeaterRecord = null;
                        } else {
                            repeaterStack--;
                            repeaterRecord.add(l);
                        }
                    } else if (repeaterWhenEmpty != null && repeaterStack == 0) {
                        repeaterWhenEmpty.add(l);
                    } else if (l.contains("@relse;") && repeaterStack == 0) {
                        repeaterWhenEmpty = new StringList();
                    } else {
                        if (l.contains("@repeat:")) {
                            repeaterStack++;
                        }
                        repeaterRecord.add(l);
                    }
                    continue;
                }
                // @aggregate handling
                if (aggregatorRecord != null) {
                    // Aggregate blocks do not count nesting: the first @aend; closes the block,
                    // and @aelse; starts the body used when the scope is empty.
                    if (l.contains("@aend;")) {
                        executeAggregator(content, aggregatorRecord, aggregatorWhenEmpty, currentFile, moduleLineNumber, restrictions);
                        aggregatorWhenEmpty = null;
                        aggregatorRecord = null;
                    } else if (aggregatorWhenEmpty != null) {
                        aggregatorWhenEmpty.add(l);
                    } else if (l.contains("@aelse;")) {
                        aggregatorWhenEmpty = new StringList();
                    } else {
                        aggregatorRecord.add(l);
                    }
                    continue;
                }
                // @sql handling
                if (sql != null) {
                    // The query text is gathered raw. Its placeholders are filled inside
                    // executeSql under SQL character restrictions.
                    if (l.contains("@send;")) {
                        executeSql(sql, content, repeaterData, currentFile, moduleLineNumber, restrictions);
                        sql = null;
                    } else {
                        sql.add(l);
                    }
                    continue;
                }
                // special actions recordset
                if (sqlAction != null) {
                    // Lines after @message; form the message stored with the action. The action
                    // body and its message are stored unexpanded, so neither "~/" nor @{...} is
                    // replaced in them.
                    if (l.contains("@message;"))
                        sqlActionMessage = new StringList();
                    else if (l.contains("@saend;")) {
                        defineSqlAction(sqlAction, sqlActionMessage, content, repeaterData, currentFile, moduleLineNumber);
                        sqlAction = null;
                        sqlActionMessage = null;
                    } else if (sqlActionMessage != null)
                        sqlActionMessage.add(l);
                    else
                        sqlAction.add(l);
                    continue;
                }
                // The line is now visible and not gathered into any block. The base address is
                // swapped in before placeholders are filled, so a value inserted by @{...} is
                // never rewritten.
                if (l.contains("~/")) {
                    l = l.replace("~/", baseAddress);
                }
                if (l.contains("@{") && l.contains("}")) {
                    // Gives the data map the whole module for design-time position tracking before
                    // this line's placeholders are filled.
                    data.setDesignTimeList(module);
                    // Placeholders are filled before directive dispatch, so directive arguments
                    // can come from data. For example, @if @{role}=='admin'; compares the value
                    // stored under role.
                    l = renderData(l, data, repeaterData, currentFile, currentLine + moduleLineNumber, restrictions);
                }
                // Lines with a semicolon go through the first dispatch chain and lines without one
                // through the second. A line that matches no directive is emitted as it stands, @
                // included.
                if (l.contains("@")) {
                    if (l.contains(";")) {
                        // @session:{class};
                        if (l.contains("@session:")) {
                            checkSession(l);
                        } else
                        // @aggregate:{scope};
                        if (l.contains("@aggregate:")) {
                            if (aggregatorRecord != null) {
                                throw new IOException("previous '@aggregate' block left opened. Use '@aend'");
                            }
                            aggregatorRecord = new StringList();
                            aggregatorRecord.add(l);
                        } else
                        // @repeat:{scope}; (must be somewhere below @aggregate)
                        if (l.contains("@repeat:")) {
                            if (repeaterRecord != null) {
                                throw new IOException("previous '@repeat' block left opened. Use '@rend'");
                            }
                            repeaterRecord = new StringList();
                            repeaterRecord.add(l);
                        } else
                        // @if-exists:{scopeOrIndexScope};
                        if (l.contains("@if-exists:")) {
                            // Each if opener saves the current visibility and then hides the body
                            // when its test fails. ifAllowed records the outcome for a later
                            // @else.
                            parentHidden.add(contentHidden);
                            contentHidden = !executeIfExistsBlock(l);
                            ifAllowed.add(!contentHidden);
                        } else
                        // @if-not-exists:{scopeOrIndexScope};
                        if (l.contains("@if-not-exists:")) {
                            parentHidden.add(contentHidden);
                            contentHidden = !executeIfNotExistsBlock(l);
                            ifAllowed.add(!contentHidden);
                        } else
                        // @if {a}=={b};
                        if (l.contains("@if ")) {
                            parentHidden.add(contentHidden);
                            contentHidden = !executeIfBlock(l);
                            ifAllowed.add(!contentHidden);
                        } else
                        // @import:{something}; - @import:{javascript|stylesheet};
                        if (l.contains("@import")) {
                            processImports(l, currentFile, moduleLineNumber);
                        } else
                        // @showdata;
                        if (l.contains("@showdata;")) {
                            debugShowData(true);
                        } else
                        // @logdata;
                        if (l.contains("@logdata;")) {
                            debugShowData(false);
                        } else
                        // @sqlfile:{scope}:sqlfileName;
                        if (l.contains("@sqlfile:")) {
                            executeSqlFile(l, currentFile, moduleLineNumber);
                        } else
                        // @sql:{scope};
                        if (l.contains("@sql:")) {
                            sql = new StringList();
                            sql.add(l);
                        } else
                        // @sact:{scope};
                        if (l.contains("@sact:")) {
                            sqlAction = new StringList();
                            sqlAction.add(l);
                        } else
                        // @fragment:{file};
                        if (l.contains("@fragment:")) {
                            renderFragment(l, content, repeaterData, restrictions);
                        } else if (l.contains("@jsfragment:")) {
                            renderJavaScriptFragment(l, content, repeaterData, restrictions);
                        } else
                        // @content;
                        if (l.contains("@content;")) {
                            if (content != null && !content.isEmpty()) {
                                // Each @content; takes the next module off the queue, so the page
                                // body renders once. A later @content; finds the queue empty and
                                // emits nothing.
                                renderGxModule(content.remove(0), content, repeaterData, currentFile, moduleLineNumber, restrictions);
                            }
                        } else
                        // @inline:{file};
                        if (l.contains("@inline:")) {
                            renderInline(l, content, repeaterData, restrictions);
                        } else
                        // @layout:{layoutName};
                        if (l.contains("@layout:")) {
                            if (content == null) {
                                content = new ArrayList<StringList>();
                            }
                            // Queues the current module so the layout's @content; can resume it.
                            // renderLayout strips the lines already handled, and returning here
                            // stops this pass from emitting the remainder a second time.
                            content.add(0, module);
                            renderLayout(l, content, moduleLineNumber, restrictions);
                            return;
                        } else
                        // @datatype
                        if (l.contains("@datatype")) {
                            processDataType(l, currentFile, moduleLineNumber);
                        } else
                        // @disposition responseDisposition
                        if (l.contains("@disposition")) {
                            processDisposition(l, currentFile, moduleLineNumber);
                        } else
                        // @persist:{data}; store data values to session or restore them from it
                        if (l.contains("@persist")) {
                            processDataPersistence(l, currentFile, moduleLineNumber);
                        } else
                            // all other stuff passes to output
                            output.add(l);
                    } else {
                        // Directives written without a terminating semicolon.
                        if (l.contains("@handler")) {
                            processFragmentHandler(l, currentFile, moduleLineNumber);
                        } else if (l.contains("@data ")) {
                            processDataHandler(l, currentFile, moduleLineNumber);
                        } else
                        // @datatype
                        if (l.contains("@datatype")) {
                            processDataType(l, currentFile, moduleLineNumber);
                        } else
                        // @validate (currently does nothing)
                        if (l.contains("@validate")) {
                            processDataValidator(l, currentFile, moduleLineNumber);
                        } else
                        // @set:{data}={value}
                        if (l.contains("@set")) {
                            processDataSetter(l, currentFile, moduleLineNumber);
                        } else
                        // @persist:{data}; store data values to session or restore them from it
                        if (l.contains("@persist")) {
                            processDataPersistence(l, currentFile, moduleLineNumber);
                        } else
                        // @permission
                        if (l.contains("@permission")) {
                            checkPermission(l);
                        } else
                        // @import:{something}; - @import:{javascript|stylesheet};
                        if (l.contains("@import")) {
                            processImports(l, currentFile, moduleLineNumber);
                        } else
                        // @type:{responsetype}
                        if (l.contains("@type")) {
                            processType(l, currentFile, moduleLineNumber);
                        } else
                        // @throw {status} {message}
                        if (l.contains("@throw")) {
                            processThrow(l);
                        } else
                        // @redirect {location}
                        if (l.contains("@redirect")) {
                            processRedirect(l);
                        } else
                        // @disposition responseDisposition
                        if (l.contains("@disposition")) {
                            processDisposition(l, currentFile, moduleLineNumber);
                        } else
                            // all other stuff passes to output
                            output.add(l);
                    }
                } else
                // all other stuff passes to output
                    output.add(l);
            }
            // After the last line, an unclosed repeat, if or sql block raises an IOException.
            if (repeaterRecord != null) {
                throw new IOException("'@repeat' block left opened. Use '@rend'");
            } else if (ifAllowed.size() > 0) {
                throw new IOException("'@if-exists' or '@if-not-exists' or '@if' block left opened. Use '@endif'");
            } else if (sql != null) {
                throw new IOException("'@sql' block left opened. Use '@send'");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Does nothing outside design mode. With emit set, DebugDataOverlay adds the data to the
     * exchange's response; otherwise every key and value is printed to standard output.
     */
    private void debugShowData(boolean emit) {
        if (!designMode)
            return;
        if (emit) {
            BaseHttpExchange bhe = needExchange();
            DebugDataOverlay.process(bhe, data);
        } else {
            System.out.println("#### Available data dictionary ####");
            data.forEach((k, v) -> System.out.println(k + "=" + v));
            System.out.println("###################################");
        }
    }

    private void executeRepeater(List<StringList> content, StringList repeater, StringList repeaterEmpty, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
        String p = repeater.get(0);
        repeater.remove(0);
        // Moves the message line back from the closing tag to the opening one. Example: @repeat at
        // 10, body at 11–12, @rend at 13 gives 13 - (1 + 2) = 10.
        currentLine -= 1 + repeater.count();

        if (repeaterEmpty != null) {
            currentLine -= 1 + repeaterEmpty.count();
        }

        int ih = p.indexOf("@repeat:");
        int ie = p.indexOf(";", ih);
        String text = p.substring(ih, ie);
        // The limit of 2 keeps colons inside the scope, so "@repeat:orders:items?" yields scope
        // "orders:items" once the trailing ? is removed.
        String[] parts = text.split(":", 2);
        String scope = parts[1];
        boolean ignoreNull = false;

        if (scope.endsWith("?")) {
            scope = scope.substring(0, scope.length() - 1);
            ignoreNull = true;
        }

        // A missing or empty count key counts as an absent scope. A non-numeric count throws
        // NumberFormatException.
        String countStr = data.get(scope + ":$$count");
        if (countStr != null && !countStr.isEmpty()) {
            int count = Integer.parseInt(countStr);
            // One RepeaterData is reused and its row advanced, so on pass n a field such as
            // @{orders:id} resolves to the key "orders:id:n".
            RepeaterData rd = new RepeaterData(0, scope);
            if (count == 0) {
                if (repeaterEmpty != null) {
                    renderGxModule(repeaterEmpty, content, rd, currentFile, currentLine, restrictions);
                }
                return;
            }
            for (int n = 0; n < count; n++) {
                rd.row = n;
                renderGxModule(repeater, content, rd, currentFile, currentLine, restrictions);
            }
        } else {
            String message = "Data scope '" + scope + "' was not provided.";
            // A trailing ? on the scope suppresses both the server log entry and the client
            // warning.
            if (!ignoreNull) {
                Log.error(message + " - " + documentNameForLogging);
                logClientWarning(currentFile, currentLine, data, message);
            }
        }
    }

    private void executeAggregator(List<StringList> content, StringList aggregator, StringList aggregatorEmpty, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
        String p = aggregator.get(0);
        aggregator.remove(0);
        if (aggregator.count() == 0) {
            return;
        }
        int ih = p.indexOf("@aggregate:");
        int ie = p.indexOf(";", ih);
        String text = p.substring(ih, ie);
        // Unlike repeat, the split has no limit, so the scope is only the text up to the next
        // colon.
        String[] parts = text.split(":");
        String scope = parts[1];
        if (!data.containsKey(scope + ":$$count")) {
            String message = "Data scope '" + scope + "' was not provided.";
            Log.error(message + " - " + documentNameForLogging);
            logClientWarning(currentFile, currentLine, data, message);
            return;
        }
        int count = Integer.parseInt(data.get(scope + ":$$count"));
        RepeaterData rd = new RepeaterData(-1, scope);
        if (count == 0) {
            if (aggregatorEmpty != null) {
                renderGxModule(aggregatorEmpty, content, rd, currentFile, currentLine, restrictions);
            }
            return;
        }
        renderGxModule(aggregator, content, rd, currentFile, currentLine, restrictions);
    }

    /**
     * Passes when the key holds a non-empty value, when row 0 ("key:0") is non-empty, or when
     * "key:$$count" exists at all. A scope whose count is "0" therefore still passes.
     */
    private boolean executeIfExistsBlock(String line) throws Exception {
        String directive = "@if-exists:";
        int ih = line.indexOf(directive) + directive.length();
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String v = data.get(text);
        return (v != null && !v.isEmpty())
                || (data.containsKey(text + ":0") && data.get(text + ":0") != null && !data.get(text + ":0").isEmpty())
                || data.containsKey(text + ":$$count");
    }

    /**
     * Not the exact opposite of executeIfExistsBlock: a key "text:0" that is present but empty
     * makes both tests fail.
     */
    private boolean executeIfNotExistsBlock(String line) throws Exception {
        String directive = "@if-not-exists:";
        int ih = line.indexOf(directive) + directive.length();
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String v = data.get(text);
        return (v == null || v.isEmpty()) && !data.containsKey(text + ":0") && (data.get(text + ":0") == null || data.get(text + ":0").isEmpty()) && !data.containsKey(text + ":$$count");
    }

    /**
     * Compares literal text only, because values were already filled in by placeholder expansion.
     * Alternatives are split on ||, and each must contain exactly one ==; one malformed
     * alternative makes the whole test false. Example: "admin=='Admin' || a=='b'" is true because
     * the comparison ignores case.
     */
    private boolean executeIfBlock(String line) throws Exception {
        String directive = "@if ";
        int ih = line.indexOf(directive) + directive.length();
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        boolean result = false;
        String[] ors = text.split("\\|\\|");
        for (String or : ors) {
            String[] tokens = or.trim().split("==");
            if (tokens.length != 2) {
                return false;
            }
            String a = tokens[0].trim();
            String b = tokens[1].trim();
            // A leading single quote makes the code drop the first and the last character, without
            // checking the last one.
            if (a.startsWith("'") && a.length() >= 2) {
                a = a.substring(1, a.length() - 1);
            }
            if (b.startsWith("'") && b.length() >= 2) {
                b = b.substring(1, b.length() - 1);
            }
            result |= a.equalsIgnoreCase(b);
        }
        return result;
    }

    private void executeSql(StringList sql, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) throws Exception {
        String p = sql.get(0);
        sql.remove(0);
        if (sql.count() == 0) {
            return;
        }
        int ih = p.indexOf("@sql:");
        int ie = p.indexOf(";", ih);
        String text = p.substring(ih, ie);
        String[] parts = text.split(":");
        String scope = parts[1];
        boolean noCache = false;
        // A ! anywhere in the scope forces a fresh query, and the ! is removed from the scope
        // name, so "@sql:users!;" publishes under "users".
        if (scope.contains("!")) {
            noCache = true;
            scope = scope.replace("!", "");
        }
        StringList sqlToExecute = new StringList();
        StringList originalOutput = this.output;
        try {
            // Rendering into a scratch list combines the caller's restrictions with SQL, so
            // placeholder values pass through restrictions.apply unless a suffix such as !literal
            // picks another escaping. The finally block restores output even when rendering
            // throws.
            this.output = sqlToExecute;
            renderGxModule(sql, content, repeaterData, currentFile, currentLine, new CharsetRestrictions(restrictions, CharsetRestrictions.SQL));
        } finally {
            this.output = originalOutput;
        }
        Recordset rs;
        Object cacheObj = getViewObject(scope);
        if (noCache || cacheObj == null || !(cacheObj instanceof Recordset)) {
            try {
                long start = System.currentTimeMillis();
                rs = db.executeQuery(sqlToExecute.getText());
                long end = System.currentTimeMillis();
                logClientDebug(currentFile, currentLine, data, "Sql inline statement for scope '" + scope + "' took " + (end - start) + "ms to execute.");
            } catch (Exception ex) {
                String message = "Error while executing inline sql for scope '" + scope + "' - " + ex.getMessage();
                Log.error(message + " - " + documentNameForLogging, ex);
                logClientWarning(currentFile, currentLine, data, message);
                rs = null;
            }
        } else {
            rs = (Recordset) cacheObj;
        }
        BaseCodeHandler.provideRecordsetData(rs, scope, data);
    }

    /**
     * Hands the raw action body, its optional message and the page path to the web server. Without
     * a server, only a warning is logged.
     */
    private void defineSqlAction(StringList sqla, StringList message, List<StringList> content, RepeaterData repeaterData, String currentFile, int currentLine) throws Exception {
        String p = sqla.get(0);
        sqla.remove(0);
        if (sqla.count() == 0) {
            return;
        }
        int ih = p.indexOf("@sact:");
        int ie = p.indexOf(";", ih);
        String text = p.substring(ih, ie);
        String[] parts = text.split(":");
        String scope = parts[1];
        if (webServer == null) {
            Log.warning("No web server available to store sql action for scope \"" + scope + "\"");
            return;
        }
        // The value the server returns is stored under "sact:scope", so the page can refer to it
        // with a placeholder such as @{sact:scope}.
        data.put("sact:" + scope, webServer.storeSqlAction(path, sqla, message, scope));
    }

    private void executeSqlFile(String l, String currentFile, int currentLine) {
        int ih = l.indexOf("@sqlfile:");
        int ie = l.indexOf(";", ih);
        String text = l.substring(ih, ie);
        String[] parts = text.split(":");
        String scope = parts[1];
        String function = parts[2];
        Recordset rs;
        Object cacheObj = getViewObject(scope);
        // A recordset already stored under the scope is reused. A fresh result is stored with
        // setViewObject, so later @sqlfile lines with the same scope skip the query.
        if (cacheObj == null || !(cacheObj instanceof Recordset)) {
            try {
                ArrayList<String> strings = new ArrayList<>();
                for (int i = 3; i < parts.length; i++) {
                    strings.add(parts[i]);
                }
                long start = System.currentTimeMillis();
                rs = db.executeQueryFile(function, strings.toArray());
                long end = System.currentTimeMillis();
                logClientDebug(currentFile, currentLine, data, "Sql inline statement for scope '" + scope + "' took " + (end - start) + "ms to execute.");
                setViewObject(scope, rs);
            } catch (Exception ex) {
                String message = "Error while executing sql file for scope '" + scope + "' - " + ex.getMessage();
                Log.error(message + " - " + documentNameForLogging, ex);
                logClientWarning(currentFile, currentLine, data, message);
                rs = null;
            }
        } else {
            rs = (Recordset) cacheObj;
        }
        BaseCodeHandler.provideRecordsetData(rs, scope, data);
    }

    /**
     * The handler receives the live output list, so what it writes appears where the directive
     * line was. Failures are logged and turned into client warnings, and the page goes on
     * rendering.
     */
    private void processFragmentHandler(String line, String currentFile, int currentLine) throws Exception {
        String route = line.replace("@handler", "").trim();
        BaseHttpExchange bhe = needExchange();
        try {
            needServer().runFragmentHandler(route, bhe, session, this.data, this.output);
        } catch (Exception ex) {
            String message = "Error while executing fragment for scope '" + route + "' - " + ex.getMessage();
            Log.error(message + " - " + bhe.getDocument(), ex);
            logClientWarning(currentFile, currentLine, data, message);
        }
    }

    private void processDataHandler(String line, String currentFile, int currentLine) throws Exception {
        // The route is "/action" followed by the trimmed argument after
        // StringUtils.ensureStartsWith with "/" has been applied to it.
        String route = "/action" + StringUtils.ensureStartsWith(line.replace("@data ", "").trim(), "/");
        BaseHttpExchange bhe = needExchange();
        try {
            needServer().runDataHandler(route, bhe, session, this.data);
        } catch (Exception ex) {
            String message = "Error while executing data handler on scope '" + route + "'. " + ex.getMessage();
            Log.error(message + " - " + bhe.getDocument(), ex);
            logClientWarning(currentFile, currentLine, data, message);
        }
    }

    private void processDataType(String line, String currentFile, int currentLine) {
        String[] typeAndScope = line.replace("@datatype", "").trim().split(" ", 2);
        if (typeAndScope.length != 2) {
            return;
        }
        String type = typeAndScope[0];
        String scope = typeAndScope[1];
        Class cls = getClassByName(type);
        Map<String, EnumInfo> cachedEnumMap = cacheEnumMap(cls);
        if (cachedEnumMap == null) {
            logClientWarning(currentFile, currentLine, data, "Data type " + type + " not found");
            return;
        }
        DynamicRecordset dr = new DynamicRecordset();
        dr.addField("Name").addField("DisplayName").addField("Description");
        // The constants come from a TreeMap, so rows are ordered by constant name, not by
        // declaration order.
        cachedEnumMap.forEach((k, v) -> {
            dr.addRow().addCell(k).addCell(v.displayName).addCell(v.description);
        });
        data.provideRecordsetData(dr, scope + ":constants", data);
        data.put(scope + ":name", cls.getSimpleName());
        data.put(scope + ":canonical", cls.getName());
    }

    private void renderInline(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws IOException, Exception {
        int ih = line.indexOf("@inline:");
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String[] parts = text.split(":");
        String file = parts[1];
        StringList sl = new FileBasedStringList();
        try (InputStream is = needDocumentStreamProvider().getPubStream(file)) {
            sl.loadFromStream(is);
        }
        renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
    }

    /**
     * Turns a source file into a JavaScript string expression, then renders it like a fragment.
     * Lines "a" and "b" become "'a\n' + " and "'b';". Placeholders survive the escaping and are
     * still filled in.
     */
    private void renderJavaScriptFragment(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws IOException, Exception {
        int ih = line.indexOf("@jsfragment:");
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String[] parts = text.split(":");
        String file = parts[1];
        StringList sl = new FileBasedStringList();
        try (InputStream is = needDocumentStreamProvider().getSrcStream(file)) {
            sl.loadFromStream(is);
        }
        for (int i = 0; i < sl.count(); i++) {
            sl.set(i, "'" + StringEscapeUtils.escapeEcmaScript(sl.get(i)) + (i < sl.count() - 1 ? "\\n' + " : "';"));
        }
        renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
    }

    private void renderFragment(String line, List<StringList> content, RepeaterData repeaterData, CharsetRestrictions restrictions) throws Exception {
        int ih = line.indexOf("@fragment:");
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String[] parts = text.split(":");
        String file = parts[1];
        StringList sl = new FileBasedStringList();
        try (InputStream is = needDocumentStreamProvider().getSrcStream("fragment/" + file)) {
            sl.loadFromStream(is);
        }
        renderGxModule(sl, content, repeaterData, file.toLowerCase(), 0, restrictions);
    }

    private void renderLayout(String line, List<StringList> content, int fromLineNumber, CharsetRestrictions restrictions) throws Exception {
        int ih = line.indexOf("@layout:");
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String[] parts = text.split(":");
        String file = parts[1];
        StringList sl = new FileBasedStringList();
        try (InputStream is = needDocumentStreamProvider().getSrcStream("layout/" + file)) {
            sl.loadFromStream(is);
        }
        StringList originalModule = content.get(0);
        for (int i = 0; i <= fromLineNumber; i++) {
            originalModule.remove(0);
        }
        // The layout is rendered with no repeater row, so its placeholders do not see an enclosing
        // repeat.
        renderGxModule(sl, content, null, file.toLowerCase(), 0, restrictions);
    }

    private void logClientWarning(String currentFile, int currentLine, DataValues data, String message) {
        logClientWarning(currentFile, currentLine, data, message, true);
    }

    private void logClientWarning(String currentFile, int currentLine, DataValues data, String message, boolean error) {
        logClient("warning", data, error, message, currentFile, currentLine);
    }

    private void logClientDebug(String currentFile, int currentLine, DataValues data, String message) {
        logClient("debug", data, false,message, currentFile, currentLine);
    }

    /**
     * Appends an indexed entry and bumps the level's count. The first warning becomes
     * "warning:text:0" and "warning:$$count" is set to "1". The text is ECMAScript-escaped with "
     * (file:line)" added, and gets the "DGW3 Error: " prefix when error is set. An existing
     * non-numeric count throws NumberFormatException.
     */
    private void logClient(String level, DataValues data, boolean error, String message, String currentFile, int currentLine) throws NumberFormatException {
        String levelPrefix = level + ":";
        String countKey = levelPrefix + "$$count";
        String countValue = data.get(countKey);
        int count = countValue != null && !countValue.isEmpty() ? Integer.parseInt(countValue) : 0;
        data.put(levelPrefix + "text:" + count, (error ? "DGW3 Error: " : "") + StringEscapeUtils.escapeEcmaScript(message + " (" + currentFile + ":" + currentLine + ")"));
        count++;
        data.put(countKey, "" + count);
    }

    private void processImports(String line, String fileName, int lineNumber) {
        // The directive, colon, whitespace and semicolons all become spaces, and the result is
        // split once. "@import:lib/javascript;" gives context "lib/javascript" and no template;
        // any text after the first space becomes the template.
        String[] parts = line.replaceAll("(@import:?)|\\s|;", " ").trim().split(" ", 2);
        String context = parts[0];
        String template = null;
        if (parts.length > 1) {
            template = parts[1];
        }
        String base = webServer.getAddrBase();
        int lastSep = context.lastIndexOf("/");
        DocumentStreamProvider documentProvider = needDocumentStreamProvider();
        DocumentStreamProvider importProvider;
        // When the context has a folder part, that part is added to the URL base and must have its
        // own stream provider, or a 500 ErrorResult is thrown. A context with no folder part falls
        // back to the document provider when no provider matches.
        if (lastSep > 0) {
            String streamPath = context.substring(0, lastSep);
            context = context.substring(lastSep + 1, context.length());
            String subPath = StringUtils.ensureEndsWith(streamPath, "/");
            base = base + subPath;
            importProvider = documentProvider.getCompatibleStreamProvider(baseAddress + subPath);
            if (importProvider == null) {
                throw new ErrorResult(500, "Stream provider not defined for \"" + streamPath + "\"");
            }
        } else {
            importProvider = documentProvider.getCompatibleStreamProvider(baseAddress);
            if (importProvider == null) {
                importProvider = documentProvider;
            }
        }
        base = base + "compile/";

        if (template == null) {
            if (context.equalsIgnoreCase("javascript")) {
                template = "<script type=\"text/javascript\" src=\"{path}\"></script>";
            } else if (context.equalsIgnoreCase("stylesheet")) {
                template = "<link rel=\"stylesheet\" href=\"{path}\"></link>";
            } else {
                logClientWarning(fileName, lineNumber, data, "Unknown import template for \"" + context + "\"", true);
                return;
            }
        }
        // A template wrapped in matching double or single quotes loses the quotes. {path} inside
        // it is replaced by each URL.
        if ((template.startsWith("\"") && template.endsWith("\"")) || (template.startsWith("'") && template.endsWith("'"))) {
            template = template.substring(1, template.length() - 1);
        }
        // Design mode emits one tag per file listed by compileList. Otherwise a single bundle URL
        // is emitted: with base "/", context "javascript" and cache crumb C, the URL is
        // "/compile/compiled-javascript.Cx.js". Contexts other than javascript and stylesheet use
        // ".res".
        if (designMode) {
            for (String file : importProvider.compileList(context)) {
                output.add(template.replace("{path}", base + context + "/" + file));
            }
        } else {
            String ext;
            switch (context) {
                case "javascript":
                    ext = ".js";
                    break;
                case "stylesheet":
                    ext = ".css";
                    break;
                default:
                    ext = ".res";
                    break;
            }
            output.add(template.replace("{path}", base + "compiled-" + context + "." + this.needServer().getCacheCrumb() + "x" + ext));
        }
    }

    private void processType(String line, String fileName, int lineNumber) {
        // "@type text/html" sets Content-Type to "text/html". Whitespace inside the value is
        // turned into single spaces.
        String typeName = line.replaceAll("(@type:?)|\\s|;", " ").trim();
        needExchange().responseHeaders.put("Content-Type", typeName);
    }

    private void processDisposition(String line, String fileName, int lineNumber) {
        // Only the directive and a final semicolon are removed. "@disposition attachment;
        // filename=x.csv;" sets "attachment; filename=x.csv".
        String dispositionString = line.replaceAll("@disposition:?|;\\s*$", "").trim();
        needExchange().responseHeaders.put("Content-Disposition", dispositionString);
    }

    private void processThrow(String line) {
        String throwCodeStatus = line.replace("@throw", "").trim();
        String[] parts = throwCodeStatus.split("\\s", 2);
        throwCodeStatus = parts[0];
        String args = null;
        if (parts.length > 1) {
            args = parts[1];
        }
        int code = Integer.parseInt(throwCodeStatus);
        throw new ErrorResult(code, args);
    }

    private void processDataPersistence(String line, String currentFile, int moduleLineNumber) {
        if (this.session == null) {
            return;
        }
        String[] args = line.replaceAll("(@persist:?)|\\s|;", " ").trim().split(" ");
        String scope = args.length > 1 ? args[0] : "local";
        String dataPath = args[args.length - 1];
        if (data.containsKey(dataPath)) {
            this.session.updatePersistentValue(scope.equalsIgnoreCase("global") ? ":global" : currentFile, dataPath, data.get(dataPath));
        } else {
            String value = this.session.getPersistentValue(currentFile, dataPath);
            if (value == null) {
                value = this.session.getPersistentValue(":global", dataPath);
            }
            data.put(dataPath, value);
        }
    }

    private void processDataSetter(String line, String currentFile, int moduleLineNumber) {
        // "@set:title='It''s'" gives key "title" and value It's. The split keeps later = signs in
        // the value, and each whitespace character in the value becomes a single space.
        String[] parts = line.replaceAll("(@set:?)|\\s|;", " ").trim().split("=", 2);
        if (parts.length < 2) {
            return;
        }
        String key = parts[0].trim();
        String value = parts[1].trim();
        data.put(key, dequote(value));
    }

    private void processDataValidator(String line, String currentFile, int moduleLineNumber) {
    }

    private void processRedirect(String line) {
        // Always throws a 302 RedirectionResult whose location is the rest of the line.
        String location = line.replace("@redirect", "").trim();
        throw new RedirectionResult(302, "Moved temporarily", location);
    }

    class EnumInfo {
        String name;
        String displayName;
        String description;

        public EnumInfo(String name, String displayName, String description) {
            this.name = name;
            this.displayName = displayName;
            this.description = description;
        }
    }

    /**
     * Caches constants per enum class name for the life of this processor.
     */
    Map<String, Map<String, EnumInfo>> enumMap = new TreeMap<>();

    private Class<?> getClassByName(String name) {
        try {
            // Uses the system class loader and returns null for an unknown name. Classes that only
            // another loader can see are therefore not found.
            return ClassLoader.getSystemClassLoader().loadClass(name);
        } catch (ClassNotFoundException ex) {
            return null;
        }

    }

    private Map<String, EnumInfo> cacheEnumMap(String enumType) {
        return cacheEnumMap(getClassByName(enumType));
    }

    /**
     * Returns null for a null class. Returns an empty map, which is not cached, for a class that
     * is not an enum. Otherwise it builds the map of public enum constants once and caches it.
     */
    private Map<String, EnumInfo> cacheEnumMap(Class enumClass) {
        if (enumClass == null) {
            return null;
        }
        Map<String, EnumInfo> values = enumMap.get(enumClass.getName());
        if (values == null) {
            values = new TreeMap<>();
            if (!enumClass.isEnum()) {
                return values;
            }
            for (Field field : enumClass.getFields()) {
                if (field.isEnumConstant()) {
                    String name = field.getName();
                    String displayName = name;
                    String description = "";
                    EnumDisplay enumDisplay = field.getAnnotation(EnumDisplay.class);
                    if (enumDisplay != null) {
                        String enumDisplayNameValue = enumDisplay.value();
                        if (enumDisplayNameValue != null && !enumDisplayNameValue.isEmpty()) {
                            displayName = enumDisplayNameValue;
                        }
                    }
                    EnumDescription enumDescription = field.getAnnotation(EnumDescription.class);
                    if (enumDescription != null) {
                        String enumDescriptionValue = enumDescription.value();
                        if (enumDescriptionValue != null && !enumDescriptionValue.isEmpty()) {
                            description = enumDescriptionValue;
                        }
                    }
                    EnumInfo enumInfo = new EnumInfo(name, displayName, description);
                    values.put(name, enumInfo);
                }
            }
            enumMap.put(enumClass.getName(), values);
        }
        return values;
    }

    /**
     * Used by the !enum('type') modifier. Returns the constant's display name, or "" when the type
     * or the constant is unknown.
     */
    private String findEnumValue(String value, String enumType) {
        Map<String, EnumInfo> cachedEnumMap = cacheEnumMap(enumType);
        if (cachedEnumMap == null) {
            return "";
        }
        EnumInfo result = cachedEnumMap.get(value);
        if (result != null) {
            return result.displayName;
        }
        return "";
    }

    /**
     * row is the current repeat row, or -1 inside an aggregate block. context is the scope that
     * fields must start with, followed by a colon, to use that row.
     */
    class RepeaterData {
        int row;
        String context;

        public RepeaterData(int row, String context) {
            this.row = row;
            this.context = context;
        }
    }

    /**
     * Public entry for filling placeholders in a single line outside any repeater.
     */
    public String renderData(String line, DataValues data, String currentFile, int currentLine, CharsetRestrictions restrictions) {
        return renderData(line, data, null, currentFile, currentLine, restrictions);
    }

    /**
     * Copies the line and replaces each @{...} with its escaped value. A placeholder with no
     * closing } takes the rest of the line. In design mode, data.updatedLine can replace the line
     * being scanned, and scanning goes on from the same index.
     */
    private String renderData(String line, DataValues data, RepeaterData repeaterData, String currentFile, int currentLine, CharsetRestrictions restrictions) {
        StringBuilder sb = new StringBuilder(line.length());
        StringBuilder cmdb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            if ((line.charAt(i) == '@') && (i < line.length() - 1) && (line.charAt(i + 1) == '{')) {
                int start = i;
                i += 2;
                for (; (i < line.length()) && (line.charAt(i) != '}'); i++) {
                    cmdb.append(line.charAt(i));
                }
                int end = i;
                String field = cmdb.toString();
                cmdb.setLength(0);
                if (webServer != null && webServer.designMode) {
                    data.setDesignTimePosition(currentLine, start, end);
                }
                String value = getDataValue(field, repeaterData, currentFile, currentLine, data, restrictions);
                if (webServer != null && webServer.designMode && data.updatedLine != null) {
                    line = data.updatedLine;
                }
                sb.append(value);
            } else {
                sb.append(line.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * A suffix picks the escaping only when it ends the field. "@{x!url!literal}" is inserted
     * unescaped, while "@{x!literal!url}" still gets the default escaping.
     */
    private String getDataValue(String field, RepeaterData repeaterData, String currentFile, int currentLine, DataValues data, CharsetRestrictions restrictions) {
        String value = getUnsafeDataValue(field, repeaterData, currentFile, currentLine, data);
        if (field.contains("!")) {
            if (field.endsWith("!literal")) {
                return value;
            } else if (field.endsWith("!script")) {
                return StringEscapeUtils.escapeEcmaScript(value);
            } else if (field.endsWith("!json")) {
                return StringEscapeUtils.escapeJson(value);
            } else if (field.endsWith("!html")) {
                return StringEscapeUtils.escapeHtml4(value);
            }
        }
        // Compared by identity: only the HTML constant itself gets HTML escaping. Combined
        // restrictions, such as those used for SQL bodies, go through apply.
        if (restrictions == CharsetRestrictions.HTML) {
            return StringEscapeUtils.escapeHtml4(value);
        }
        return restrictions.apply(value);
    }

    /**
     * Resolves a field to its raw value. Modifiers after the first ! are read first, then a ??
     * fallback, then a lookup that depends on repeater state, and finally at most one conversion.
     */
    private String getUnsafeDataValue(String field, RepeaterData repeaterData, String currentFile, int currentLine, DataValues data) {
        boolean convert = false;
        String replaceEmpty = null;
        String useEnum = null;
        GxEncode encode = null;
        GxDateConvert convertDate = null;
        GxNumberConvert convertNumber = null;
        GxBooleanConvert convertBool = null;
        if (field.contains("!")) {
            convert = true;
            if (field.contains("!url")) {
                encode = GxEncode.URL;
            }
            // The offsets skip "!ifempty('", which is 10 characters. "name!ifempty('n/a')" gives
            // the replacement n/a.
            if (field.contains("!ifempty('")) {
                int s = field.indexOf("!ifempty('");
                int e = field.indexOf("')", s + 9);
                replaceEmpty = field.substring(s + 10, e);
            }
            for (GxBooleanConvert gbc : GxBooleanConvert.values()) {
                if (field.contains("!bool-" + gbc.name())) {
                    convertBool = gbc;
                }
            }
            if (field.contains("!boolTrueFalse") || field.contains("!bool-truefalse")) {
                convertBool = GxBooleanConvert.TrueFalse;
            }
            if (field.contains("!boolYesNo") || field.contains("!bool-yesno")) {
                convertBool = GxBooleanConvert.YesNo;
            }
            if (field.contains("!checkbox")) {
                convertBool = GxBooleanConvert.Checkbox;
            }
            // Later checks override earlier ones. "!date-isons" also contains "!date-iso", and
            // "!date-timens" also contains "!date-time", so the longer name wins.
            if (field.contains("!date-iso")) {
                convertDate = GxDateConvert.ISO;
            }
            if (field.contains("!date-isons")) {
                convertDate = GxDateConvert.ISONoSeconds;
            }
            if (field.contains("!date-isoms")) {
                convertDate = GxDateConvert.ISOMilliseconds;
            }
            if (field.contains("!date-time")) {
                convertDate = GxDateConvert.Time24;
            }
            if (field.contains("!date-rel")) {
                convertDate = GxDateConvert.SmartRelative;
            }
            if (field.contains("!date-smart")) {
                convertDate = GxDateConvert.SmartAbsolute;
            }
            if (field.contains("!date-timens")) {
                convertDate = GxDateConvert.Time24NoSeconds;
            }
            if (field.contains("!date-timems")) {
                convertDate = GxDateConvert.Time24Milliseconds;
            }
            if (field.contains("!size-si")) {
                convertNumber = GxNumberConvert.SI;
            }
            if (field.contains("!size-iec")) {
                convertNumber = GxNumberConvert.IEC;
            }
            // "!cash-nocd" and "!cash-defc" both contain "!cash", so the checks after this one
            // override it.
            if (field.contains("!cash") || field.contains("!cash-noc")) {
                convertNumber = GxNumberConvert.CashNoCurrency;
            }
            if (field.contains("!cash-nocd")) {
                convertNumber = GxNumberConvert.CashNoCurrencyNoFraction;
            }
            if (field.contains("!cash-defc")) {
                convertNumber = GxNumberConvert.CashDefaultCurrency;
            }
            if (field.contains("!enum('")) {
                int s = field.indexOf("!enum('");
                int e = field.indexOf("')", s + 6);
                // The offset skips "!enum('", which is 7 characters, leaving the class name
                // between the quotes.
                useEnum = field.substring(s + 7, e);
            }
            field = field.split("!", 2)[0];
        }
        int questionMarkIndex = field.indexOf("??");
        String altValue = null;
        // "a??b??'x'" splits at the first ??: a is tried first, then "b??'x'" is resolved
        // recursively, and the quoted x is used as a literal. An index of 0 is not treated as a
        // fallback.
        if (questionMarkIndex > 0) {
            altValue = field.substring(questionMarkIndex + 2);
            field = field.substring(0, questionMarkIndex);
        }
        String value;
        // Inside a repeat, "orders:id" at row 2 reads "orders:id:2". Inside an aggregate, the row
        // is -1 and the column is summed.
        if (repeaterData != null && field.startsWith(repeaterData.context + ":")) {
            if (repeaterData.row < 0) {
                value = aggregate(repeaterData.context, field, currentFile, currentLine);
            } else {
                value = data.get(field + ":" + repeaterData.row);
            }
        } else {
            // Outside a matching repeater, row 0 comes before the plain key: if both "user:name:0"
            // and "user:name" exist, the first is used.
            value = data.get(field + ":0");
        }
        if (value == null) {
            value = data.get(field);
        }
        if (value == null) {
            value = "";
        }
        if (value.isEmpty() && altValue != null) {
            if (altValue.startsWith("'") || altValue.startsWith("\"")) {
                value = dequote(altValue);
            } else {
                value = getUnsafeDataValue(altValue, repeaterData, currentFile, currentLine, data);
            }
        }
        // Only the first conversion that applies runs. ifempty applies only to an empty value, and
        // after it comes enum, then url, date, number and boolean.
        if (convert) {
            if (replaceEmpty != null && value.isEmpty()) {
                value = replaceEmpty;
            } else if (useEnum != null && !useEnum.isEmpty()) {
                value = findEnumValue(value, useEnum);
            } else if (encode != null) {
                value = encode.encode(value);
            } else if (convertDate != null) {
                value = convertDate.convert(value);
            } else if (convertNumber != null) {
                value = convertNumber.convert(value);
            } else if (convertBool != null) {
                // "t", "1", "true" and "yes", in any case, take the true branch; every other
                // string, empty included, takes the false branch.
                if (value == null)
                    convertBool.convert(false, false);
                else if (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
                    value = convertBool.convert(true, true);
                else
                    value = convertBool.convert(true, false);
            }
        }
        return value;
    }

    /**
     * Strips one pair of matching single or double quotes and undoubles the inner quote character:
     * "'it''s'" becomes it's. Other strings are returned as they are.
     */
    public String dequote(String value) {
        if (value.length() == 0) {
            return "";
        }
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            return value.substring(1, value.length() - 1).replace("''", "'");
        } else if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1).replace("\"\"", "\"");
        }
        return value;
    }

    /**
     * Adds up "field:i" over the scope's rows, skipping empty cells. Rows "5", "" and "x" give "5"
     * and one client warning for "x". A missing count key makes parseInt throw.
     */
    private String aggregate(String scope, String field, String currentFile, int currentLine) {
        int count = Integer.parseInt(data.get(scope + ":" + "$$count"));
        long value = 0;
        for (int i = 0; i < count; i++) {
            String d = data.get(field + ":" + i);
            if (d == null || d.isEmpty()) {
                continue;
            }
            try {
                value += Long.parseLong(d);
            } catch (Exception ex) {
                logClientWarning(currentFile, currentLine, data, "Aggregating over " + field + " data error: " + d, true);
            }
        }
        return "" + value;
    }

    private void checkPermission(String line) {
        String permissionPath = line.replace("@permission", "").trim();
        String[] parts = permissionPath.split("\\s", 2);
        permissionPath = parts[0];
        String args = null;
        if (parts.length > 1) {
            args = parts[1];
        }
        if (this.session != null && this.session.hasPermission(permissionPath, args)) {
            return;
        }
        // A missing exchange fails here with a RuntimeException instead of the 403.
        needExchange();
        throw new ErrorResult(403, "Access denied");
    }

    /**
     * Passes when the session class, or any superclass, has the given simple name, ignoring case.
     * Otherwise it sets Location to the login page with the current document as the go parameter
     * and throws a 302 ErrorResult.
     */
    private void checkSession(String line) {
        int ih = line.indexOf("@session:");
        int ie = line.indexOf(";", ih);
        String text = line.substring(ih, ie);
        String[] parts = text.split(":");
        String className = parts[1];
        if (this.session != null && sessionNameMatches(className)) {
            return;
        }
        BaseHttpExchange bhe = needExchange();
        bhe.getResponseHeaders().put("Location", bhe.getWebServer().getDefaultLoginPage() + "?go=" + StringUtils.encodeUrl(he.document));
        Log.debug("Redirected (302) to login page due to lack of known session...");
        throw new ErrorResult(302, "Known user session required", false);
    }

    private boolean sessionNameMatches(String className) {
        for (Class c = this.session.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equalsIgnoreCase(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The need* helpers turn a missing collaborator into a RuntimeException at the first directive
     * that needs it, instead of failing at construction.
     */
    private BaseWebServer needServer() {
        if (this.webServer == null) {
            throw new RuntimeException("Web server object is needed for completing this gx stream");
        }
        return this.webServer;
    }

    private BaseHttpExchange needExchange() {
        if (this.he == null) {
            throw new RuntimeException("Http exchange object is needed for completing this gx stream");
        }
        return this.he;
    }

    private DocumentStreamProvider needDocumentStreamProvider() {
        if (this.streamProvider == null) {
            throw new RuntimeException("Docuement stream provider object is needed for completing this gx stream");
        }
        return this.streamProvider;
    }

    /**
     * Recordset cache used when there is no exchange. Created lazily, with scope names compared
     * without regard to case.
     */
    TreeMap<String, Object> viewObjects = null;
    /**
     * Same suffix as the literal "$$count" count keys read and written in this class.
     */
    public static final String COUNT_SUFFIX = "$$count";

    /**
     * Stores on the exchange when there is one, so the cache lasts as long as the request rather
     * than only this processor.
     */
    private void setViewObject(String scope, Recordset rs) {
        if (this.he == null) {
            getLocalViewObjects().put(scope, rs);
        } else {
            this.he.setViewObject(scope, rs);
        }
    }

    private TreeMap<String, Object> getLocalViewObjects() {
        if (viewObjects == null) {
            viewObjects = new TreeMap<>((k1, k2) -> k1.compareToIgnoreCase(k2));
        }
        return viewObjects;
    }

    private Object getViewObject(String scope) {
        if (this.he == null) {
            return getLocalViewObjects().get(scope);
        } else {
            return this.he.getViewObject(scope);
        }
    }
}

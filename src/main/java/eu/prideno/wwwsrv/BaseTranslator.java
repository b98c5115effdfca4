package eu.prideno.wwwsrv;

/** A language of the web pages */
public class BaseTranslator {

    private final String langSymbol;
    private final String languageName;

    /**
     * Both values are stored as given, without checks.
     */
    public BaseTranslator(String langSymbol, String languageName) {
        this.langSymbol = langSymbol;
        this.languageName = languageName;
    }
}

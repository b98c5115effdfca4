/*
 * ProductData holds the forms and amounts collected during one client lookup. Forms are added by
 * name and kept in a map whose keys ignore case, and each form holds its own parameters.
 * getParameter searches across all forms, and getClientData builds the client record from a fixed
 * set of parameter names. The base amount and the final amount are kept apart, so the final amount
 * can change after the base amount is set.
 */
package dgs.kiosks.sdk.paystation.data;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

/**
 * All data relevant to the current client lookup, which could be later transformed into an on line transaction request.
 *
 */
public class ProductData {

    private final String transactionId;
    private int amt;
    private int finalAmt;
    private boolean forceAskAmt = false;
    /**
     * Gson's LinkedTreeMap looks keys up with the comparator but iterates in insertion order, so
     * "Client" and "client" are the same form, and searches visit forms in the order they were
     * added.
     */
    private final Map<String, ProductForm> forms = new LinkedTreeMap<>(String::compareToIgnoreCase);
    private String operationId;
    private String transactionName;
    private String customNrb;
    private String customData;
    private String customTitle;
    private String arrn;
    private String hash;

    public String getCustomNrb() {
        return customNrb;
    }

    public void setCustomNrb(String customNrb) {
        this.customNrb = customNrb;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getOperation() {
        return operationId;
    }

    public void setOperation(String operation) {
        this.operationId = operation;
    }

    public boolean isForceAskAmt() {
        return forceAskAmt;
    }

    public void setForceAskAmt(boolean forceAskAmt) {
        this.forceAskAmt = forceAskAmt;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public int getAmt() {
        return amt;
    }

    public void setAmt(int amt) {
        // Setting the base amount also resets the final amount, so any adjustment made through
        // setFinalAmt must come after this call.
        this.amt = amt;
        this.finalAmt = amt;
    }

    public int getFinalAmt() {
        return finalAmt;
    }

    public void setFinalAmt(int finalAmt) {
        this.finalAmt = finalAmt;
    }

    /**
     * Returns the live map, so changes made by callers alter this lookup's forms directly.
     */
    public Map<String, ProductForm> getProductForms() {
        return forms;
    }

    public ProductForm getProductForm(String formName) {
        return forms.get(formName);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getArrn() {
        return arrn;
    }

    public void setArrn(String arrn) {
        this.arrn = arrn;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * The numeric id is stored as its decimal string, e.g. 42 becomes "42".
     */
    public ProductData(long transactionId) {
        this.transactionId = "" + transactionId;
    }

    public ProductData(String transactionId) {
        this.transactionId = transactionId;
    }

    public ProductData(String transactionId, String operationId, String transactionName) {
        this.transactionId = transactionId;
        this.operationId = operationId;
        this.transactionName = transactionName;
    }

    public ProductForm addForm(String name, String displayName) {
        ProductForm form = new ProductForm(name, displayName);
        // A name that matches an existing form, ignoring case, replaces that form and all its
        // parameters.
        forms.put(name, form);
        return form;
    }

    /**
     * Search for a parameter in any attribute in all the forms. Safe solution would be to have a product that doesn't have repeating
     * parameter names.
     *
     * @param name parameter name
     * @return parameter value or null if parameter not found
     */
    public String getParameter(String name) {
        // The first form in insertion order that holds the name wins, so a name repeated across
        // forms always returns the earlier form's value. Matching ignores case because the
        // parameter maps use the same comparator.
        for (ProductForm form : forms.values()) {
            if (form.getParameters().containsKey(name)) {
                // Reads the current value, which starts as the element's default and changes
                // through setValue.
                return form.getParameters().get(name).value;
            }
        }
        return null;
    }

    /**
     * Reads client data from transaction parameters
     *
     * @return clientData object describing client for use by business/transaction services
     */
    public ClientDataDTO getClientData() {
        // Any field whose parameter is absent stays null. The document comes from the transaction
        // name and not from a parameter, and the first name falls back to "clientName" only when
        // "clientFirstName" is missing.
        ClientDataDTO clientData = new ClientDataDTO();
        clientData.setBuildingNo(getParameter("clientBuildingNo"));
        clientData.setCity(getParameter("clientCity"));
        clientData.setDocument(getTransactionName());
        String name = getParameter("clientFirstName");
        if (name == null) {
            name = getParameter("clientName");
        }
        clientData.setFirstName(name);
        clientData.setFlatNo(getParameter("clientFlatNo"));
        clientData.setId(getParameter("nip"));
        clientData.setLastName(getParameter("clientLastName"));
        clientData.setPostalCode(getParameter("clientPostalCode"));
        clientData.setStreet(getParameter("clientStreet"));
        return clientData;
    }

}

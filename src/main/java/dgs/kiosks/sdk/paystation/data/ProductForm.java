/*
 * ProductForm is one named form of a product, holding its parameters in a map whose keys ignore
 * case and which iterates in insertion order.
 */
package dgs.kiosks.sdk.paystation.data;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

public class ProductForm {
    private final String name;
    private final String displayName;
    /**
     * Returned live by getParameters; ProductData searches these maps to find parameter values.
     */
    private final Map<String, ProductParameter> parameters = new LinkedTreeMap<>(String::compareToIgnoreCase);

    public Map<String, ProductParameter> getParameters() {
        return parameters;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ProductForm(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

}

/*
 * ProductParameter builds one product input field from the attributes of an XML element. Every
 * attribute is read once in the constructor, and only the current value can change afterwards.
 * ProductData reads the package-private value field directly.
 */
package dgs.kiosks.sdk.paystation.data;

import org.w3c.dom.Element;

public class ProductParameter {

    String name;
    String aggregator;
    boolean mendatory;
    String label;
    String defaultValue;
    String value;
    boolean readOnly;
    boolean visible;
    String regExp;
    String inputMask;
    ProductParameterType type;

    public ProductParameter(Element element) {
        this.name = element.getAttribute("name");
        this.aggregator = element.getAttribute("aggregator");
        // Only a "required" attribute of "M", in either case, marks the field as mandatory;
        // anything else leaves it optional.
        this.mendatory = "M".equalsIgnoreCase(element.getAttribute("required"));
        this.label = element.getAttribute("label");
        this.defaultValue = element.getAttribute("value");
        this.regExp = element.getAttribute("regExp");
        this.inputMask = element.getAttribute("inputMask");
        // The current value starts as the element's "value" attribute, which the DOM returns as an
        // empty string when it is absent.
        this.value = defaultValue;
        this.readOnly = "true".equalsIgnoreCase(element.getAttribute("readOnly"));
        // The flags read differently: read-only needs an explicit "true", while a field is visible
        // unless it says "false", so an element with neither attribute is visible and editable.
        this.visible = !"false".equalsIgnoreCase(element.getAttribute("visible"));
        String typeString = element.getAttribute("type");
        // The match is case-sensitive: only "M" and "I" choose Money and Iban, while lowercase
        // letters and a missing attribute (an empty string) fall to Text.
        switch (typeString) {
            case "M":
                type = ProductParameterType.Money;
                break;
            case "I":
                type = ProductParameterType.Iban;
                break;
            default:
                type = ProductParameterType.Text;
        }
    }

    public String getName() {
        return name;
    }

    public String getAggregator() {
        return aggregator;
    }

    public String getInputMask() {
        return inputMask;
    }

    public boolean isMendatory() {
        return mendatory;
    }

    public String getLabel() {
        return label;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValue() {
        return value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getRegExp() {
        return regExp;
    }

    public ProductParameterType getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

}

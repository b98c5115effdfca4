/*
 * Plain holder of a transaction's client details. Each field is package-private and has a getter
 * and setter with no checks, so any field may be null and code in this package can also set the
 * fields directly.
 */
package dgs.kiosks.sdk.paystation.data;

/**
 * The client of a transaction; kept as JSON in Transaction.ClientData and printed on the receipt.
 */
public class ClientDataDTO {
    String firstName;
    String lastName;
    String street;
    String buildingNo;
    String flatNo;
    String postalCode;
    String city;
    /**
     * id and document are free text, and nothing here checks their format.
     */
    String id;
    String document;
    /**
     * Integer rather than int, so an absent amount stays null instead of defaulting to zero.
     */
    Integer originalAmt;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }

    public String getBuildingNo() { return buildingNo; }
    public void setBuildingNo(String buildingNo) { this.buildingNo = buildingNo; }

    public String getFlatNo() { return flatNo; }
    public void setFlatNo(String flatNo) { this.flatNo = flatNo; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDocument() { return document; }
    public void setDocument(String document) { this.document = document; }

    public Integer getOriginalAmt() { return originalAmt; }
    public void setOriginalAmt(Integer originalAmt) { this.originalAmt = originalAmt; }
}

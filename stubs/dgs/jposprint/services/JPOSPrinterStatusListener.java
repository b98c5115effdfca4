// Stand-in for the JavaPOS receipt printer library (dgs.jposprint): printer error and status events.
package dgs.jposprint.services;

public interface JPOSPrinterStatusListener {

    void printerError(String code, String codeExtended, String location, String response);

    void printerStatusUpdate(JPOSPrinterStatus status);
}

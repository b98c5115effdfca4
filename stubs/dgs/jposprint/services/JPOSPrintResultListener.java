// Stand-in for the JavaPOS receipt printer library (dgs.jposprint): outcome of one print job.
package dgs.jposprint.services;

public interface JPOSPrintResultListener {

    void printPresented();

    void printError(JPOSPrintError e);

    void printDone();
}

// Stand-in for the JavaPOS receipt printer library (dgs.jposprint): a printer status snapshot.
package dgs.jposprint.services;

public class JPOSPrinterStatus {

    final boolean offline, paperPresent, paperNearEnd, paperJam, coverOpen;

    JPOSPrinterStatus(boolean offline, boolean paperPresent, boolean paperNearEnd, boolean paperJam, boolean coverOpen) {
        this.offline = offline;
        this.paperPresent = paperPresent;
        this.paperNearEnd = paperNearEnd;
        this.paperJam = paperJam;
        this.coverOpen = coverOpen;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isPaperPresent() {
        return paperPresent;
    }

    public boolean isPaperNearEnd() {
        return paperNearEnd;
    }

    public boolean isPaperJam() {
        return paperJam;
    }

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isOperational() {
        return !offline && paperPresent && !paperJam && !coverOpen;
    }
}

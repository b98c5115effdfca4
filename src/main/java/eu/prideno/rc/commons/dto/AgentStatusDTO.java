package eu.prideno.rc.commons.dto;

/**
 * A DTO object that represents connection statistics of the app.
 */
public class AgentStatusDTO {
    /**
     * The index of the fork (same build may run concurrently).
     */
    int forkIndex;
    /**
     * The number of times the app reported connection.
     */
    int connections;
    
    /**
     * The number of times the app reported disconnection.
     */
    int disconnections;
    
    /**
     * The number of times the app reported that is it ready for use.
     */
    int readyConnections;
    
    /**
     * The number of times the app reported that it is serving requests.
     */
    int activeConnections;
    
    /**
     * The number of times the app encountered errors during connection attempts.
     */
    int connectErrors;
    
    /**
     * The total time in ms that it took the app to connect.
     */
    int timeMsToConnect;
    
    /**
     * Byte totals are long because they can exceed the int range that the counters above use.
     */
    long bytesUploaded;
    
    long bytesDownloaded;
    
    public AgentStatusDTO() {}

    public int getForkIndex() {
      return forkIndex;
    }

    public void setForkIndex(int forkIndex) {
      this.forkIndex = forkIndex;
    }
    
    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    /**
     * Counters only accumulate here; a negative argument lowers the total and large sums wrap past
     * the int range.
     */
    public void addConnections(int connections) {
      this.connections += connections;
    }
    
    public int getDisconnections() {
        return disconnections;
    }

    public void setDisconnections(int disconnections) {
        this.disconnections = disconnections;
    }

    public void addDisconnections(int disconnections) {
      this.disconnections += disconnections;
    }
    
    public int getReadyConnections() {
        return readyConnections;
    }

    public void setReadyConnections(int readyConnections) {
        this.readyConnections = readyConnections;
    }

    public void addReadyConnections(int readyConnections) {
      this.readyConnections += readyConnections;
    }
    
    public int getActiveConnections() {
        return activeConnections;
    }

    public void setActiveConnections(int activeConnections) {
        this.activeConnections = activeConnections;
    }

    public void addActiveConnections(int activeConnections) {
      this.activeConnections += activeConnections;
    }
    
    public int getConnectErrors() {
        return connectErrors;
    }

    public void setConnectErrors(int connectErrors) {
        this.connectErrors = connectErrors;
    }
    
    public void addConnectErrors(int connectErrors) {
      this.connectErrors += connectErrors;
    }
    
    public int getTimeMsToConnect() {
        return timeMsToConnect;
    }

    public void setTimeMsToConnect(int timeMsToConnect) {
        this.timeMsToConnect = timeMsToConnect;
    }

    /**
     * The total grows with each call, so an average per connection has to be divided out by the
     * caller, e.g. 900 ms over 3 connections gives 300 ms.
     */
    public void addTimeMsToConnect(int timeMsToConnect) {
      this.timeMsToConnect += timeMsToConnect;
    }
    
    public long getBytesUploaded() {
      return bytesUploaded;
    }

    public void setBytesUploaded(long bytesUploaded) {
      this.bytesUploaded = bytesUploaded;
    }
    
    public void addBytesUploaded(long bytesUploaded) {
      this.bytesUploaded += bytesUploaded;
    }

    public long getBytesDownloaded() {
      return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
      this.bytesDownloaded = bytesDownloaded;
    }

    public void addBytesDownloaded(long bytesDownloaded) {
      this.bytesDownloaded += bytesDownloaded;
    }

    /**
     * Copies every counter into a fresh instance, so later add calls on either object do not
     * affect the other.
     */
    public AgentStatusDTO cloneStats() {
    		AgentStatusDTO ret = new AgentStatusDTO();
    		ret.activeConnections = this.activeConnections;
    		ret.bytesDownloaded = this.bytesDownloaded;
    		ret.bytesUploaded = this.bytesUploaded;
    		ret.connectErrors = this.connectErrors;
    		ret.connections = this.connections;
    		ret.disconnections = this.disconnections;
    		ret.forkIndex = this.forkIndex;
    		ret.readyConnections = this.readyConnections;
    		ret.timeMsToConnect = this.timeMsToConnect;    		
    		return ret;
    }
}

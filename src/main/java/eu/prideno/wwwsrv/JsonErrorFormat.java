package eu.prideno.wwwsrv;

/** Builds the object sent as the JSON body of a failed call; implementations have a public no-arg constructor */
public interface JsonErrorFormat {

    /**
     * Its result is serialized as the body of the failed call.
     */
    Object getErrorObject(Exception ex);
}

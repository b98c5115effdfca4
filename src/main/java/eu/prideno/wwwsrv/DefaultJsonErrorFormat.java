/*
 * Turns any exception into a small object holding a code, a status and a message, for a JSON
 * serializer to render.
 */
package eu.prideno.wwwsrv;

/** Errors as {"code":..,"status":..,"message":..} */
public class DefaultJsonErrorFormat implements JsonErrorFormat {

    static class JsonError {
        int code;
        /**
         * Takes the ErrorResult status text, or "Exception" for any other exception.
         */
        String status;
        String message;
    }

    @Override
    public Object getErrorObject(Exception ex) {
        JsonError error = new JsonError();
        // An ErrorResult keeps its own code and status; anything else becomes 500. The message
        // comes from the exception and may be null.
        if (ex instanceof ErrorResult) {
            error.code = ((ErrorResult) ex).getCode();
            error.status = ((ErrorResult) ex).getStatus();
        } else {
            error.code = 500;
            error.status = "Exception";
        }
        error.message = ex.getMessage();
        return error;
    }
}

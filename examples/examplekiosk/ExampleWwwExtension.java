/*
 * Adds a JSON call to the kiosk's internal web server that returns every row of the Transaction
 * table as a list of field maps. listClasses registers the handler class under the action path,
 * and the class's route plus the call name complete the URL.
 */
package examplekiosk;

import dgs.kiosks.sdk.web.WebServerExtension;

import eu.prideno.db.DB;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.Route;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The example's part of the internal www server: GET http://127.0.0.1:803/action/example/transactions
 * lists the transactions of the kiosk database.
 */
public class ExampleWwwExtension implements WebServerExtension {

    @Route("example")
    public static class TransactionsHandler extends BaseCodeHandler {

        @JsonApiCall("transactions")
        public List<Map<String, String>> transactions() throws IOException {
            return DB.getDB().select("Transaction").stream().map(rec -> {
                Map<String, String> row = new LinkedHashMap<>();
                // Only these fields are copied, in this order. LinkedHashMap keeps that order in
                // each JSON object.
                for (String field : new String[]{"TransactionId", "CashRequested", "CashIn", "CashOut", "CardIn",
                    "CashReported", "PayModel", "Close", "Created", "Terminated"}) {
                    row.put(field, rec.getValue(field));
                }
                return row;
            }).collect(Collectors.toList());
        }
    }

    @Override
    public void listClasses(HandlerClassRepository repo) throws Exception {
        repo.add("action", TransactionsHandler.class);
    }
}

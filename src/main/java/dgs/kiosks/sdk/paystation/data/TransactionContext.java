/*
 * Holds the one current transaction in static state and points the cash container, status and log
 * contexts at its id. started must be called when a transaction begins so that cash movements and
 * log lines carry its id. reset clears all of that, restores the default language, drops card
 * terminal log consumers and ends the operator service. The logEvent overloads write a
 * TransactionEvent row and only log a database failure.
 */
package dgs.kiosks.sdk.paystation.data;

import dgs.cterm.utils.CardTerminalConnectionLogger;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.ui.components.lang.Language;

import eu.prideno.common.logging.Log;
import eu.prideno.sdk.common.ushm.db.CashContainer;

import java.io.IOException;

public class TransactionContext {
	
	private static BaseTransaction currentTransaction = null;
	
	/**
	 * Because Service.reset also closes the service, resetting a transaction ends any open
	 * operator session as well.
	 */
	public static void reset() {
		currentTransaction = null;
		CashContainer.resetContext();
		RaspuiStatus.getInstance().setTransactionId(0L);
		Log.setContextString(null);
		Language.switchToDefaultLang();
		CardTerminalConnectionLogger.removeAllConsumers();
		Service.reset();
	}
	
	/**
	 * Sets the log context to "tid-" plus the id, e.g. "tid-42" for transaction 42, replacing any
	 * "sid-" context set by Service.open.
	 */
	public static void started(BaseTransaction transaction) {
		currentTransaction  = transaction;
		long transactionId = transaction.transactionId;
		CashContainer.setTransactionContext(transactionId);
		RaspuiStatus.getInstance().setTransactionId(transactionId);
		Log.setContextString("tid-"+transactionId);
		Log.info("Transaction started");
	}
	
	public static BaseTransaction getCurrentTransaction() {
		return currentTransaction;
	}
	
	public static void logEvent(BaseTransaction transaction, String event) {
		try {
			RaspuiApplication.getDb().insert("TransactionEvent")
				.addValue("Transaction", transaction.getTransactionId())
				.addValue("Event", event)
				.execute();
		} catch (IOException ex) {
			Log.error(ex);
		}
	}
	
	public static void logEvent(long transactionId, String event) {
		try {
			RaspuiApplication.getDb().insert("TransactionEvent")
				.addValue("Transaction", transactionId)
				.addValue("Event", event)
				.execute();
		} catch (IOException ex) {
			Log.error(ex);
		}
	}

}

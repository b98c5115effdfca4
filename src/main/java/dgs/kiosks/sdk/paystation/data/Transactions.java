/*
 * Entry points for starting and cancelling transactions. startNewTransaction logs any previous
 * transaction as cancelled, then checks the operator's name and password against the Operator
 * table and shows a message when no row matches or the lookup fails. cancelTransaction clears the
 * touch-screen page history, logs the cancellation and resets the whole application.
 */
package dgs.kiosks.sdk.paystation.data;

import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.utils.PasswordUtils;

import java.io.IOException;

public class Transactions {

	private static void closeTransaction(TransactionClose cause) {
		
		Log.info("Transaction closed: "+cause.name());
	}
	
	public static void startNewTransaction(String uname, String pwd) {

		closeTransaction(TransactionClose.Cancelled);
		
		// Uses the same secret format as Service.changePasswsord (lowercased name, a colon, then
		// the password hash), so the case of the name does not matter.
		String secret = uname.toLowerCase() + ":" + PasswordUtils.getPasswordHash(pwd);
		Recordset rsUser;
		try {
			rsUser = RaspuiApplication.getDb().select("Operator", "Secret", secret);
			if (rsUser.eof()) {
				Log.error("A user " + uname + " with the given password not found in the database");
				RaspuiApplication.getApplication().showMessage("Nie znaleziono użytkownika", "Sprawdź czy "
						+ "nazwa jest wpisana prawidłowo");
				return;
			}
		} catch (IOException ex) {
			Log.error(ex);
			RaspuiApplication.getApplication().showMessage("Nie można sprawdzić użytkownika", "Spróbuj za kilka minut");
			return;
		}
		// Role.valueOf throws IllegalArgumentException if the stored Role text names no Role
		// constant.
		Role.valueOf(rsUser.getValue("Role"));

	}

	public static void cancelTransaction() {
		RaspuiApplication.getMainFrame().getTouchScreen().clearPageHistory();
		closeTransaction(TransactionClose.Cancelled);
		reset();
	}
	
	public static void reset() {
		RaspuiApplication.getApplication().reset();
	}
}

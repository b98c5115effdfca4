/*
 * Tracks the one active operator service session in static state. open records a Service row,
 * snapshots every cash container into ServiceCash and tags the cash, status and log contexts with
 * the new service id; close and reset stamp the end time and return the role to Public. Between
 * them, pushCash stores per-container counts and sums that checkCash later compares through a
 * CashReport, and a map of replaceable containers records which ones were swapped. Password change
 * and zone checks read the role and user name set by open, so they assume an open session.
 */
package dgs.kiosks.sdk.paystation.data;

import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.debug.RaspuiStatus;
import dgs.kiosks.sdk.paystation.reports.CashReport;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.utils.PasswordUtils;
import eu.prideno.common.version.Version;
import eu.prideno.db.DB;
import eu.prideno.sdk.common.ushm.db.CashContainer;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Service {

	/**
	 * Defaults to Public and is restored to it by close and by a failed open; getRole and
	 * authoriseZoneAccess read it.
	 */
	private static Role role = Role.Public;
	private static String userName = null;
	private static String userId = null;
	private static Long serviceId = null;
	
	public static void open(Role role, String userName,String userId) {
		open(role, userName,userId , null);
	}
	/**
	 * The role, user name and id are stored before any database work, so a failure inside the try
	 * must roll them back. When remoteUserName is given, only the OperatorName column gets it: the
	 * userName field keeps the local name because it is assigned before the parameter is replaced.
	 */
	public static void open(Role role, String userName,String userId , String remoteUserName) {
		Service.role = role;
		Service.userName = userName;
		Service.userId = userId;
		try {
			Record operator = DB.getDB().select("Operator", userId);
			if (remoteUserName!=null) userName = remoteUserName;
			// Convoy is true only when the operator row's Role text equals the enum name "Convoy".
			serviceId = DB.getDB().insert("Service")
					.addValue("Operator", userId)
					.addValue("OperatorName", userName)
					.addValue("UIVersion", Version.FULL_INFO)
					.addValue("Convoy", Role.Convoy.name().equals(operator.getValue("Role")))
					.executeAndGetId();
			// The snapshot must follow the insert because each ServiceCash row refers to the new
			// service id.
			doCashSnapshot(serviceId);
			CashContainer.setServiceContext(serviceId);
			RaspuiStatus.getInstance().setServiceId(serviceId);
			Log.setContextString("sid-"+getCurrentServiceId());
			logOperation(serviceId, "Service started");
		} catch (IOException ex) {
			Log.error(ex);
			// without its service row the role and user are not granted
			Service.role = Role.Public;
			Service.userName = null;
			Service.userId = null;
		}
	}

	public static void logOperation(String operationName) {
		logOperation(serviceId, operationName);
	}

	/**
	 * Failures are logged and swallowed, so callers never learn that the operation was not
	 * recorded.
	 */
	public static void logOperation(long serviceId, String operationName) {
		try {
			DB.getDB().insert("ServiceOp")
					.addValue("Service", serviceId)
					.addValue("Operation", operationName)
					.execute();
		} catch (IOException ex) {
			Log.error(ex);
		}
	}
	
	/**
	 * Keys are cash containers and false means not yet replaced; prepareEmptyContainers seeds only
	 * containers that have a replacement zone.
	 */
	static Map<CashContainer,Boolean> emptyContainers = new HashMap<>();
	
	public static void prepareEmptyContainers() {
		emptyContainers.clear();
		DeviceDbConfig.getInstance(false).getCashContainers().forEach(cc -> {
			if (cc.getReplacementZone()!=null) {
				emptyContainers.put(cc, false);
			}
		});
	}
	
	public static void containerReplaced(CashContainer cc,boolean value) {
		emptyContainers.put(cc, value);
	}
	
	/**
	 * Marks only containers whose name contains "billbox" in any case and whose device has the
	 * given id; other containers on the same device stay unchanged.
	 */
	public static void containerReplaced(int deviceId, boolean value) {
		Log.info("Setting container replace of deviceId "+deviceId+" to "+value);
		List<CashContainer> toChange = emptyContainers.keySet().stream().filter(cc -> {return cc.getName().toLowerCase().contains("billbox") && cc.getDevice()!=null && cc.getDevice().getDeviceId()==deviceId;}).collect(Collectors.toList());
		toChange.forEach(cc -> {containerReplaced(cc,value);});
	}
	
	public static void containerZoneReplaced(String zone, boolean value) {
		// Zone matching ignores case, so "a" and "A" select the same containers.
		List<CashContainer> toChange = emptyContainers.keySet().stream().filter(cc -> {return cc.getReplacementZone().equalsIgnoreCase(zone);}).collect(Collectors.toList());
		toChange.forEach(cc -> {emptyContainers.put(cc,value);});
	}
	
	/**
	 * Returns the map itself, so callers see and can alter the live replacement state.
	 */
	public static Map<CashContainer,Boolean> getEmptyContainers() {
		return emptyContainers;
	}
	
	
	/**
	 * Per container id, the count and sum captured by pushCash as the baseline that checkCash
	 * compares against.
	 */
	static Map<String,Integer> cashCount = new HashMap<>();
	static Map<String,Integer> cashSum = new HashMap<>();
	static Long cashServiceId;
	/**
	 * Must run before checkCash. A cash or bill box whose value is not zero is left out of both
	 * maps, while every other container is always recorded.
	 */
	public static void pushCash() {
		cashCount.clear();
		cashSum.clear();
		cashServiceId = serviceId;
		DeviceDbConfig.getInstance(true).getCashContainers().stream().forEach(cc -> {
			if (cc.getName().equalsIgnoreCase("cashbox") || cc.getName().equalsIgnoreCase("billbox")) {
				if (cc.getValue() == 0) {
					//cash and bill boxes are recorded only when their value is zero
					cashCount.put(cc.getCashContainerId(), cc.getCount());
					cashSum.put(cc.getCashContainerId(), cc.getSum());
				}
			} else {
				cashCount.put(cc.getCashContainerId(), cc.getCount());
				cashSum.put(cc.getCashContainerId(), cc.getSum());
			}
		});
	}
	public static boolean checkCash(String operationName) {
		return checkCash(operationName, null);
	}
	/**
	 * Prints to the printer named by the com.printer.reports property only when CashReport finds a
	 * change, and returns whether it printed. The report is tied to the service that was active
	 * when pushCash ran, not the current one.
	 */
	public static boolean checkCash(String operationName, Set<String> containersToForceReplace) {
		CashReport cr = 
				new CashReport(operationName, DeviceDbConfig.getInstance(true).getCashContainers(), cashCount, cashSum, containersToForceReplace);
		if (cr.isChanged()) {
			cr.setAssociatedServiceId(cashServiceId);
			cr.printReport(DB.getDB().getPropertyStr("com.printer.reports"), null) ;
			return true;
		}
		return false;
	}
	
	/**
	 * close leaves serviceId set, so it is cleared here to stop later logOperation calls from
	 * writing to the ended session.
	 */
	public static void reset() {
		close();
		serviceId =  null;
		RaspuiStatus.getInstance().setServiceId(0L);
		Log.setContextString(null);
	}
	
	/**
	 * Any exception while closing the row is caught and logged, so the role and user are still
	 * reset and the snapshot is still updated.
	 */
	public static void close() {
		try {
			if (serviceId!=null) {
				logOperation(serviceId, "Service closed");
				RaspuiApplication.getDb().update("Service", serviceId)
						.addValue("Terminated", DateTime.now())
						.execute();
			}
		} catch (Exception ex) {
			Log.error(ex);
		}

		role = Role.Public;
		userName = null;
		userId = null;
		CashContainer.setContext(null, null);
		updateCashSnapshot();
	}
	
	public static Role getRole() {
		return role;
	}

	public static String getUserName() {
		return userName;
	}
	
	public static String getUserId() {
		return userId;
	}

	public static Long getCurrentServiceId() {
		return serviceId;
	}

	/**
	 * Requires an open service, because userName.toLowerCase throws on null. The old password is
	 * checked by finding an Operator whose Secret is the lowercased user name, a colon and the
	 * password hash, and the new one must pass isPassStrong. After an attempted update the screen
	 * goes back one page even if the update failed.
	 */
	public static void changePasswsord(String oldPwd, String newPwd) {
		//Sprawdz czy hasło jest prawidłowe
		String secret = userName.toLowerCase() + ":" + PasswordUtils.getPasswordHash(oldPwd);
		Recordset rsUser;
		try {
			rsUser = RaspuiApplication.getDb().select("Operator", "Secret", secret);
		} catch (IOException ex) {
			Log.error(ex);
			RaspuiApplication.getApplication().showMessage("Nie można sprawdzić użytkownika", "Spróbuj za kilka minut");
			return;
		}
		if (rsUser.eof()) {
			RaspuiApplication.getApplication().showMessage("Nieprawidłowe hasło użyte przy logowaniu");
		} else if(!isPassStrong(newPwd)){
			RaspuiApplication.getApplication().showMessage("Wprowadzone hasło nie spełnia wymagań co do złożoności");
		} else {//reset pwd
			String newsecret = userName.toLowerCase() + ":" + PasswordUtils.getPasswordHash(newPwd);
			try {
				RaspuiApplication.getDb().update("Operator", userId)
						.addValue("Secret", newsecret)
						.execute();
			} catch (IOException ex) {
				Log.error(ex);
				RaspuiApplication.getApplication().showMessage("Nie można zmienić hasła.", "Spróbuj za kilka minut");
			}
			RaspuiApplication.getMainFrame().getTouchScreen().goBack(1);
		}
	}
		
	/**
	 * Sprawdza czy wpisane hasło jest odpowiednio silne
	 * @param aPwd badane hasło
	 * @return true jeśli hasło poprawne
	 */
	public static boolean isPassStrong(String aPwd) {
		// Needs at least eight characters including a digit, a lowercase and an uppercase letter.
		// "Abcdefg1" passes; "abcdefg1" fails for lacking an uppercase letter, and "Abcdef1" fails
		// for being seven characters long.
		boolean hasUpperLetter = false, hasLowerLetter = false, hasDigit = false;
		//sprawdz czy ma odpowiednio wiele dlugi
		if ( aPwd.length() > 7 ) {
			//sprawdz kolejní znak
			for (int i = 0; i < aPwd.length(); i++ ) {
				hasDigit = hasDigit ||  Character.isDigit( aPwd.charAt(i)) ;
				hasLowerLetter = hasLowerLetter || (Character.isLetter(aPwd.charAt(i)) & Character.isLowerCase(aPwd.charAt(i)));
				hasUpperLetter = hasUpperLetter || (Character.isLetter(aPwd.charAt(i)) & Character.isUpperCase(aPwd.charAt(i)));
			}		
		} else {
			return false;
		}
		return hasDigit & hasUpperLetter & hasLowerLetter;
	}
	
	/**
	 * Copies Count, Sum and Value of every CashContainer row into ServiceCash as this service's
	 * before-values. A failed insert is rethrown unchecked because the lambda cannot throw
	 * IOException, and that stops the remaining rows.
	 */
	public static void doCashSnapshot(long serviceId) throws IOException {
		DB.getDB().select("CashContainer").stream().forEachOrdered( t -> {
			try {
				DB.getDB().insert("ServiceCash")
					.addValue("CashContainer",t.getValue("CashContainerId"))
					.addValue("Service",serviceId)
					.addValue("Name",t.getValue("Name"))
					.addValue("CountBefore",t.getValue("Count"))
					.addValue("SumBefore",t.getValue("Sum"))
					.addValue("Value", t.getValue("Value"))
					.execute();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		});
	}


	/**
	 * Zones A and B need supervisory access and zone C needs administrative access; any other id,
	 * including null, is refused.
	 */
	public static boolean authoriseZoneAccess(String id) {
		if ("A".equals( id ) && getRole().hasSupervisoryAccess()) return true;
		if ("B".equals( id ) && getRole().hasSupervisoryAccess()) return true;
		if ("C".equals( id ) && getRole().hasAdministrativeAccess()) return true;
		return false;
	}
	
	private static void updateCashSnapshot() {
		DB.getDB().executeCommandFile("updateServiceCash.sql");
	}


}

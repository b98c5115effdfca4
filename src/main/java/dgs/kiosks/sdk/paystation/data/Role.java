/*
 * Role ranks the user roles and answers access checks on them through fixed sets of constants,
 * with each check testing the role's identity directly.
 */
package dgs.kiosks.sdk.paystation.data;

/**
 * User/client role in the system.
 *
 */
public enum Role {
    Public, Cashier, Supervisor, Manager, Admin, Www, Convoy, Sbp;

    public boolean hasSupervisoryAccess() {
        return this == Supervisor || this == Manager || this == Admin;
    }

    public boolean hasManagerialAccess() {
        return this == Manager || this == Admin;
    }

    public boolean hasAdministrativeAccess() {
        return this == Admin;
    }

    public boolean hasCashierAccess() {
        return this == Cashier || this == Supervisor || this == Manager || this == Admin;
    }

    public boolean hasSbpAccess() {
        // Access to this set includes Sbp alongside Supervisor, Manager and Admin, but leaves out
        // Cashier.
        return this == Admin || this == Supervisor || this == Manager || this == Sbp;
    }

    public boolean canLogIn() {
        // Every role but Public and Www may log in.
        return this == Cashier || this == Supervisor || this == Manager || this == Admin || this == Convoy || this == Sbp;
    }

}

package dataservice;

/**
 * Stand-in for the card processor behind the app's data service (not a real one): it only says
 * whether a charge to an account's stored card is accepted. It declines every charge unless a
 * test's own call to setAccepting(true) says otherwise; DataService.start() sets it back to
 * declining.
 */
public class Billing {

    private static volatile boolean _accepting;

    /** For tests only: true makes the following card charges go through. */
    public static void setAccepting(boolean accepting) {
        _accepting = accepting;
    }

    static boolean charge(String email, double amount) {
        System.out.println(String.format("DataService Billing charge %s %.2f -> %s", email, amount, _accepting ? "accepted" : "declined"));
        return _accepting;
    }
}

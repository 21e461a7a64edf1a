/**
 * Stand-in for the SMS billing service behind the purchase pages. No billing service can be had
 * here, so it answers unpaid: every purchase fails and nothing is recorded. Only a test may set
 * it to paid, through {@link #paid}.
 */
public class PaymentHelper {
    /** Set only by tests; the game itself never changes it. */
    static boolean paid;
    /** The codes of the purchases recorded as paid. */
    static java.util.Vector saved = new java.util.Vector();

    public static boolean requestPayment(javax.microedition.midlet.MIDlet app,
            javax.microedition.lcdui.Canvas canvas, String product, String service,
            String price, String code, String channel, int units) {
        return paid;
    }

    public static void savePayment(String code, int count) {
        if (paid) {
            saved.addElement(code);
        }
    }
}

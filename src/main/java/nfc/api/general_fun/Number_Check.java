package nfc.api.general_fun;

public class Number_Check {
    /** True for a non-empty string of decimal digits. */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }
}

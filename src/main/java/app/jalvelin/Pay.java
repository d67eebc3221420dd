package app.jalvelin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Hands a payment to a payment app: Swish is opened with a prefilled link, Vipps/MobilePay
 *  are only launched with the number on the clipboard. */
final class Pay {

    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";

    // Tried in this order; only an installed app is opened.
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    // --- Swish numbers ------------------------------------------------------------------------

    /** 0701234567 / +46 70 123 45 67 -> 46701234567. Empty if the input is not a usable number.
     *  Accepts the 0046 and +46 prefixes as well. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        // Drops the leading 00 so the number starts with 46, e.g. 0046701234567 becomes
        // 46701234567; the + of +46 was already dropped with the other non-digits.
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // Only 46 followed by 8 to 10 digits passes, so numbers with any other country code give
        // an empty result.
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The same number with a leading + and the country code. Empty if not usable. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        // Only numbers that pass the Swish check get a +, e.g. 0701234567 becomes +46701234567.
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps letters, digits and simple punctuation, at most 50 characters, trimmed. */
    static String cleanMessage(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Stops once 50 characters are kept, and the trim afterwards can make the result shorter.
        for (int i = 0; i < s.length() && b.length() < 50; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** Link that opens the Swish payment screen with number and message already filled in. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Swish data link with a JSON payload; payee and message cannot be edited. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        String data = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\""
                        + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        // The whole JSON is encoded as one query value.
        return "swish://payment?data=" + Uri.encode(data);
    }

    // --- availability -------------------------------------------------------------------------

    static boolean installed(Context c, String pkg) {
        // Any other failure also counts as not installed.
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
        catch (RuntimeException e) { return false; }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    // --- actions: 0 started, 1 app not installed, 2 could not open ------------------------------

    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // An unusable number gives 2 even when Swish is installed, because it is checked first.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // falls back to the data link if the web link is not handled
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                // setPackage keeps a browser from taking the https link; if Swish has no handler
                // for it, the exception moves on to the data link.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            }
            catch (ActivityNotFoundException|SecurityException e) {}
        }
        return 2;
    }

    /** Copies the number onto the clipboard and launches the first installed app. */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed package in VIPPS_PKGS order wins.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // An installed app with no launch activity counts as could not open.
        if (launch == null) return 2;

        // Copied before the launch, so the number stays on the clipboard even when starting the
        // app fails.
        copySensitive(a, number);
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException|SecurityException e) { return 2; }
    }

    private static void copySensitive(Context c, String s) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", s);
        // The sensitive flag exists only from API 33; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // mark the clip as sensitive
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}

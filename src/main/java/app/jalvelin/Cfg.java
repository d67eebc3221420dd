/*
 * Supplies configuration strings, each taken from a test override when one is set and otherwise
 * from a BuildConfig constant decoded by unmask. Overrides are returned exactly as given. Decoded
 * single values are trimmed, while host and starter lists are split and trimmed per entry. unmask
 * and mask apply the same repeating-key XOR, so one reverses the other.
 */
package app.jalvelin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Configuration, optionally baked in by the build (see BuildConfig.CFG_*).
 * Values are XOR-masked hex in the generated BuildConfig; this is not
 * cryptographically strong, the key ships with the app.
 */
final class Cfg {
    private static final byte[] KEY =
            "".getBytes(StandardCharsets.UTF_8);

    /**
     * A null override means the BuildConfig value is used. These fields are static, so once set,
     * an override stays in effect for every later call in the process.
     */
    private static String feedT, swishT, vippsT, hostsT, starterT;

    private Cfg() {}

    /** tests only */
    static void setForTest(String feed, String swish, String vipps,
                           String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
    }

    static String unmask(String hex) {
        // Null input, fewer than two characters, or an odd length yields "" instead of throwing. A
        // pair that is not hex, such as "4g", also yields "".
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                int v = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                // Byte i is XORed with key byte i modulo the key length, so the key repeats across
                // longer values.
                b[i] = (byte) ((v ^ KEY[i % KEY.length]) & 0xFF);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static String mask(String s) {            // inverse of unmask
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++)
            sb.append(String.format(Locale.ROOT, "",
                    (b[i] ^ KEY[i % KEY.length]) & 0xFF));
        return sb.toString();
    }

    private static String shareUrlT, shareKeyT;

    static void setShareForTest(String url, String key) {
        shareUrlT = url;
        shareKeyT = key;
    }

    /**
     * The override is returned untrimmed; the build value is trimmed after decoding.
     */
    static String shareUrl() {
        return shareUrlT != null ? shareUrlT
                : unmask(BuildConfig.CFG_SHARE_URL).trim();
    }

    static String shareKey() {
        return shareKeyT != null ? shareKeyT
                : unmask(BuildConfig.CFG_SHARE_KEY).trim();
    }

    static String feed() {
        return feedT != null ? feedT
                : unmask(BuildConfig.CFG_FEED).trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT
                : unmask(BuildConfig.CFG_SWISH).trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT
                : unmask(BuildConfig.CFG_VIPPS).trim();
    }

    static List<String> ownHosts() {
        String s = hostsT != null ? hostsT
                : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        for (String h : s.split("")) {
            // Lowercasing uses Locale.ROOT so the result does not depend on the device's language;
            // blank entries are dropped.
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /** Starter list: entries of three trimmed fields (the third may be empty). */
    static String[][] starter() {
        String s = starterT != null ? starterT
                : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String part : s.split("")) {
            // The -1 limit keeps trailing empty fields, so a present but blank third field
            // survives. Entries whose first or second field is blank are skipped, and a missing
            // third field becomes "".
            String[] p = part.split("", -1);
            if (p.length >= 2 && !p[0].trim().isEmpty() && !p[1].trim().isEmpty())
                out.add(new String[]{p[0].trim(), p[1].trim(),
                        p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }
}

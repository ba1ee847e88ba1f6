/*
 * Maps integer keys to BCP 47-style language tags, each flagged enabled or disabled, in a
 * SparseArray that the constructor fills once. getLanguage returns the entry for a key, or null
 * for a key with no entry. Keys are not contiguous (5 and 22 have no entry, for example), so
 * callers must handle null.
 */
package app.media;

import android.util.SparseArray;

public class LanguageTable {
    /**
     * A raw SparseArray, so getLanguage casts each value back to LanguageTag.
     */
    public final SparseArray table = new SparseArray();

    public LanguageTable() {
        populate();
    }

    public LanguageTag getLanguage(int key) {
        return table != null ? (LanguageTag) table.get(key) : null;
    }

    /**
     * Keys are appended out of order. SparseArray.append falls back to an ordered put when a key
     * is not above the current largest, so lookups still work, and calling populate again replaces
     * entries instead of duplicating them. 67 entries are added, 21 of them disabled.
     */
    public final void populate() {
        table.append(80, new LanguageTag("en-US"));
        table.append(16, new LanguageTag("en-GB"));
        table.append(1, new LanguageTag("af-ZA"));
        table.append(2, new LanguageTag("sq-AL", false));
        table.append(66, new LanguageTag("am-ET", false));
        table.append(3, new LanguageTag("ar-SA"));
        table.append(4, new LanguageTag("az-Latn-AZ", false));
        table.append(7, new LanguageTag("be-Cyrl-BY", false));
        table.append(6, new LanguageTag("bn-BD", false));
        table.append(67, new LanguageTag("bs-Latn-BA", false));
        table.append(65, new LanguageTag("pt-BR"));
        table.append(8, new LanguageTag("bg-BG"));
        table.append(11, new LanguageTag("zh-Hant-TW"));
        table.append(9, new LanguageTag("ca-ES"));
        table.append(10, new LanguageTag("zh-Hans-CN"));
        table.append(12, new LanguageTag("hr-HR"));
        table.append(13, new LanguageTag("cs-CZ"));
        table.append(14, new LanguageTag("da-DK"));
        table.append(15, new LanguageTag("nl-NL"));
        table.append(17, new LanguageTag("eo", false));
        table.append(18, new LanguageTag("et-EE", false));
        table.append(19, new LanguageTag("tl-PH"));
        table.append(20, new LanguageTag("fi-FI"));
        table.append(21, new LanguageTag("fr-FR"));
        table.append(23, new LanguageTag("ka-GE", false));
        table.append(24, new LanguageTag("de-DE"));
        table.append(25, new LanguageTag("el-GR"));
        table.append(28, new LanguageTag("he-IL"));
        table.append(29, new LanguageTag("hi-IN"));
        table.append(30, new LanguageTag("hu-HU"));
        table.append(31, new LanguageTag("is-IS"));
        table.append(70, new LanguageTag("ig-NG", false));
        table.append(32, new LanguageTag("id-ID"));
        table.append(33, new LanguageTag("ga-IE", false));
        table.append(34, new LanguageTag("it-IT"));
        table.append(35, new LanguageTag("ja-JP"));
        table.append(74, new LanguageTag("jv-Latn-ID", false));
        table.append(71, new LanguageTag("kk-Cyrl-KZ", false));
        table.append(75, new LanguageTag("km-KH", false));
        table.append(37, new LanguageTag("ko-KR"));
        table.append(76, new LanguageTag("es-419"));
        table.append(39, new LanguageTag("lv-LV", false));
        table.append(40, new LanguageTag("lt-LT"));
        table.append(41, new LanguageTag("mk-MK", false));
        table.append(42, new LanguageTag("ms-MY"));
        table.append(77, new LanguageTag("es-MX"));
        table.append(69, new LanguageTag("mn-MN", false));
        table.append(72, new LanguageTag("ne-NP", false));
        table.append(44, new LanguageTag("nb-NO"));
        table.append(45, new LanguageTag("fa-IR"));
        table.append(46, new LanguageTag("pl-PL"));
        table.append(47, new LanguageTag("pt-PT"));
        table.append(48, new LanguageTag("ro-RO"));
        table.append(49, new LanguageTag("ru-RU"));
        table.append(81, new LanguageTag("sr-Cyrl-RS"));
        table.append(51, new LanguageTag("sk-SK"));
        table.append(52, new LanguageTag("sl-SI"));
        table.append(53, new LanguageTag("es-ES"));
        table.append(54, new LanguageTag("sw-KE", false));
        table.append(55, new LanguageTag("sv-SE"));
        table.append(58, new LanguageTag("th-TH"));
        table.append(59, new LanguageTag("tr-TR"));
        table.append(60, new LanguageTag("uk-UA"));
        table.append(61, new LanguageTag("ur-PK", false));
        table.append(62, new LanguageTag("vi-VN"));
        table.append(78, new LanguageTag("yo-NG", false));
        table.append(79, new LanguageTag("zu-ZA"));
    }

    /**
     * The one-argument constructor marks a tag enabled. Fields are public and mutable, and the
     * same instance is returned for every lookup of its key, so a change is seen by all callers.
     */
    public static class LanguageTag {
        public String tag;
        public boolean enabled;

        public LanguageTag(String tag) {
            this(tag, true);
        }

        public LanguageTag(String tag, boolean enabled) {
            this.tag = tag;
            this.enabled = enabled;
        }

        public String getTag() {
            return tag;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}

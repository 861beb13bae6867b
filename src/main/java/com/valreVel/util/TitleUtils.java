/*
 * Holds text helpers for titles: a check for characters outside Latin-1 and a comparator that
 * orders strings by alphanumeric tokens, with numeric tokens compared by value. A static
 * initializer picks leading and trailing article lists from the default locale's language once, at
 * class load. containsNonLatin reads the punctuation table filled by that same initializer.
 */
package com.valreVel.util;

import java.util.Comparator;
import java.util.Locale;

public final class TitleUtils {
    
    /**
     * Both article arrays stay null when the default language is not English, Spanish, French,
     * German, Portuguese or Italian.
     */
    private static String[] leadingArticles;
    private static String[] trailingArticles;

    /**
     * Code points above Latin-1 that containsNonLatin does not count as non-Latin.
     */
    static int[] punctuation;

    static {
        // punctuation
        punctuation = new int[] { 0x2026, 0x20ac, 0x2022, 0x2013, 0x2014 };
        
        // articles
        String defaultLang = Locale.getDefault().getLanguage();

        // The language is read once, so a locale change after class load leaves the article lists
        // unchanged.
        if (defaultLang.equals(Locale.ENGLISH.getLanguage())) {
            leadingArticles = new String[] { 
                "The ", "THE ", "the ", "a ", "A ", "An ", "AN ", "an " 
            };
            trailingArticles = new String[] {
                ", The", ", THE", ", the"
            };
        } else if (defaultLang.equals("es")) {
            leadingArticles = new String[] { 
                "El ", "EL ", "el ", "La ", "LA ", "la ",
                "Los ", "LOS ", "los ", "Las ", "LAS ", "las " 
            };
            trailingArticles = new String[] {
                ", El", ", EL", ", el", ", La", ", LA", ", la",
                ", Los", ", LOS", ", los", ", Las", ", LAS", ", las"
            };
        } else if (defaultLang.equals(Locale.FRENCH.getLanguage())) {
            leadingArticles = new String[] { 
                "Le ", "LE ", "le ", "La ", "LA ", "la ", "L'", "l'", 
                "Les ", "LES ", "les ", 
                "Un ", "UN ", "un ", "Une ", "UNE ", "une ",
                "Des ", "DES " , "des ",
            };
            trailingArticles = new String[] {
                ", Le", ", LE", ", le", ", La", ", LA", ", la", ", L'", ", l'",
                ", Les", ", LES", ", les"
            };
        } else if (defaultLang.equals(Locale.GERMAN.getLanguage())) {
            leadingArticles = new String[] { 
                "Die ", "DIE ", "die ", "Das ", "DAS ", "das ", "Der ", "DER ", "der ",
                "Ein ", "EIN ", "ein ", "Eine ", "EINE ", "eine "
            };
            trailingArticles = new String[] {
                ", Die", ", DIE", ", die", ", Das", ", DAS", ", das", ", Der", ", DER",
                ", der"
            };
        } else if (defaultLang.equals("pt")) {
            leadingArticles = new String[] { 
                "O ", " o", "A ", "a ",
                "Os ", "OS ", "os ", "As ", "AS ", "as "
            };
            trailingArticles = new String[] {
                ", O", ", o", ", A", ", a", ", Os", ", OS", ", os", ", As", ", AS", ", as"
            };
        } else if (defaultLang.equals(Locale.ITALIAN.getLanguage())) {
            leadingArticles = new String[] { 
                "Il ", "IL ", "il ", "Lo ", "LO ", "lo ",
                "I ", "i ", "Gli ", "GLI ", "gli "
            };
            trailingArticles = new String[] {
                ", Il", ", IL", ", il", ", Lo", ", LO", ", lo",
                ", I", ", i", ", Gli", ", GLI", ", gli"
            };
        }
    }

    /**
     * A null sequence counts as containing no non-Latin text; otherwise its string form is
     * checked.
     */
    public static boolean containsNonLatin(CharSequence s, int maxLength) { 
        if (s == null) {
            return false;
        }
        return containsNonLatin(s.toString(), maxLength);
    }

    /**
     * A maxLength of zero or less checks the whole string; otherwise only the first maxLength
     * chars are examined, so with maxLength 3 on a ten-char string only three are looked at.
     */
    public static boolean containsNonLatin(String s, int maxLength) { 
        if (s == null) {
            return false;
        }
        
        // number of characters to check
        int end = s.length();
        if (maxLength > 0) {
            end = Math.min(maxLength, end);
        }
        
        int pos = 0; 
        while (pos < end) {
            // Values are UTF-16 units: below 128 and 161 to 255 are accepted, so "Café" returns
            // false, while 128 to 160 and anything above 255 count as non-Latin unless listed in
            // punctuation.
            int currentChar = s.charAt(pos);
            // analyse character
            if (currentChar < 128) {
                // Basic Latin  (A to Z and punctuation) 
            } else if (currentChar >= 161 && currentChar <= 255) {
                // Latin-1 Supplement - to currency symbols
            } else {
                // ignore punctuation
                boolean isSpecial = false;
                for (int special : punctuation) {
                    if (currentChar == special) {
                        isSpecial = true;
                        break;
                    }
                }
                if (!isSpecial) {
                    return true;
                }
            }
            pos++;
        } 
        return false;
    }
    
    public static class NaturalComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            // Non-String arguments throw ClassCastException from these casts.
            String left = (String) o1;
            String right = (String) o2;
            return compareStrings(left, right);
        }
        
        public int compareStrings(String left, String right) {
            return compareNatural(left, right);
        }
        
        /**
         * Nulls sort before any string; otherwise both strings are split on runs of
         * non-alphanumeric chars and compared token by token.
         */
        public static int compareNatural(String left, String right) {
            if (left == null && right == null) {
                return 0;
            }
            if (left == null) {
                return -1;
            }
            if (right == null) {
                return 1;
            }

            // A leading separator yields an empty first token, and strings differing only in
            // separators, such as "a-b" and "a b", compare equal.
            String[] w1 = left.split("[^a-zA-Z0-9]+");
            String[] w2 = right.split("[^a-zA-Z0-9]+");
            int qty = Math.min(w1.length, w2.length);
            // Running to qty inclusive lets the end of the shorter token list be seen: a string
            // whose tokens are a prefix of the other's sorts first, and equal lengths give 0.
            for (int pos = 0; pos <= qty; pos++) {
                if (pos == w1.length) {
                    // left is shorter
                    return pos == w2.length ? 0 : -1;
                }
                if (pos == w2.length) {
                    // right is shorter
                    return 1;
                }

                // Tokens that do not parse as int, words or numbers too big for int, become
                // Integer.MAX_VALUE, so any parsed number sorts before a word; tokens hold no
                // minus sign, so both values are non-negative and v1 - v2 cannot overflow.
                int v1 = Integer.MAX_VALUE;
                try {
                    v1 = Integer.parseInt(w1[pos]);
                } catch (Exception e) {
                    // ignore
                }
                
                int v2 = Integer.MAX_VALUE;
                try {
                    v2 = Integer.parseInt(w2[pos]);
                } catch (Exception e) {
                    // ignore
                }

                // numbers trump words
                if (v1 != v2) {
                    // For "Track 2" against "Track 10", "Track" ties on both checks, then 2 - 10 =
                    // -8 puts "Track 2" first.
                    return v1 - v2;
                }
                
                // Equal values fall back to case-sensitive text order: "02" sorts before "2", and
                // uppercase words before lowercase ones.
                int c = w1[pos].compareTo(w2[pos]);
                if (c != 0) {
                    return c;
                }
            }

            // same
            return 0;
        }
        
    }

}

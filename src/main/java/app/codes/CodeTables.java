/*
 * Holds fixed integer-to-integer code tables as static fields and, for most of them, an inverted
 * copy that invertMap builds while the class initializes. Each table is stored as Object and cast
 * to Map<Integer, Integer> wherever it is read, so the value returned by MapsKt.mapOf must be a Map at
 * runtime or the cast throws ClassCastException. Static fields initialize from top to bottom, so
 * every inverse is declared below its source table. lookupMain is the only method here that reads
 * a forward table; the other tables are read directly through their public fields.
 */
package app.codes;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Integer code lookup tables. Most tables also have an inverted copy
 * that maps each value back to its key.
 */
public abstract class CodeTables {

    private static <A, B> Pair<A, B> pairOf(A first, B second) {
        return new Pair<>(first, second);
    }

    /**
     * Every key maps to itself, so smallCodesInverse holds the same six pairs, in whatever order
     * smallCodes iterates.
     */
    public static final Object smallCodes = MapsKt.mapOf(
            new Pair<>(5, 5),
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4),
            new Pair<>(6, 6)
    );
    /**
     * Must stay below smallCodes: if moved above it, smallCodes would still be null here,
     * source.entrySet() would throw NullPointerException and the class would fail to initialize.
     */
    public static final LinkedHashMap<Integer, Integer> smallCodesInverse = invertMap((Map<Integer, Integer>) smallCodes);

    public static final Object basicCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4)
    );
    public static final LinkedHashMap<Integer, Integer> basicCodesInverse = invertMap((Map<Integer, Integer>) basicCodes);

    /**
     * Unlike the identity tables, keys here skip numbers such as 1, 3, 6 and 7, and values 58 to
     * 61 are given out of sequence (0→58, 69→59, 25→60, 54→61). Because no value repeats, the
     * inverse keeps every entry.
     */
    public static final Object mainCodes = MapsKt.mapOf( new Pair<>(0, 58),
            new Pair<>(2, 1),
            new Pair<>(4, 2),
            new Pair<>(5, 3),
            new Pair<>(8, 4),
            new Pair<>(9, 5),
            new Pair<>(10, 6),
            new Pair<>(11, 7),
            new Pair<>(13, 8),
            new Pair<>(14, 9),
            new Pair<>(16, 10),
            new Pair<>(25, 60),
            new Pair<>(26, 11),
            new Pair<>(27, 12),
            new Pair<>(28, 13),
            new Pair<>(29, 14),
            new Pair<>(31, 15),
            new Pair<>(32, 16),
            new Pair<>(33, 17),
            new Pair<>(34, 18),
            new Pair<>(35, 19),
            new Pair<>(36, 20),
            new Pair<>(37, 21),
            new Pair<>(38, 22),
            new Pair<>(39, 23),
            new Pair<>(44, 24),
            new Pair<>(46, 25),
            new Pair<>(47, 26),
            new Pair<>(48, 27),
            new Pair<>(50, 28),
            new Pair<>(51, 29),
            new Pair<>(52, 30),
            new Pair<>(53, 31),
            new Pair<>(54, 61),
            new Pair<>(55, 32),
            new Pair<>(56, 33),
            new Pair<>(57, 34),
            new Pair<>(58, 35),
            new Pair<>(59, 36),
            new Pair<>(60, 37),
            new Pair<>(61, 38),
            new Pair<>(62, 39),
            new Pair<>(63, 40),
            new Pair<>(64, 41),
            new Pair<>(65, 42),
            new Pair<>(66, 43),
            new Pair<>(68, 44),
            new Pair<>(69, 59),
            new Pair<>(70, 45),
            new Pair<>(71, 46),
            new Pair<>(72, 47),
            new Pair<>(73, 48),
            new Pair<>(74, 49),
            new Pair<>(75, 50),
            new Pair<>(76, 51),
            new Pair<>(78, 52),
            new Pair<>(79, 53),
            new Pair<>(80, 54),
            new Pair<>(81, 55),
            new Pair<>(82, 56),
            new Pair<>(83, 57));
    /**
     * Maps each value back to its key, e.g. get(60) returns 25 and get(1) returns 2; a number that
     * is not a value, such as 62, gives null.
     */
    public static final LinkedHashMap<Integer, Integer> mainCodesInverse = invertMap((Map<Integer, Integer>) mainCodes);

    /** Returns the value stored in mainCodes for the given key, or 0 if there is none. */
    public static int lookupMain(final int pos) {
        // No value in mainCodes is 0, so a result of 0 always means the key was absent:
        // lookupMain(25) is 60, lookupMain(0) is 58, and lookupMain(1) is 0 because 1 is not a
        // key. The cast is repeated on every call because the field is typed Object.
        return ((Map<Integer, Integer>) mainCodes).getOrDefault(pos, 0);
    }

    public static final Object shortCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4)
    );
    public static final LinkedHashMap<Integer, Integer> shortCodesInverse = invertMap((Map<Integer, Integer>) shortCodes);

    public static final Object tinyCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4),
            new Pair<>(5, 5)
    );
    public static final LinkedHashMap<Integer, Integer> tinyCodesInverse = invertMap((Map<Integer, Integer>) tinyCodes);

    public static final Object threeCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3)
    );
    public static final LinkedHashMap<Integer, Integer> threeCodesInverse = invertMap((Map<Integer, Integer>) threeCodes);

    public static final Object extendedCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4),
            new Pair<>(5, 5),
            new Pair<>(6, 6),
            new Pair<>(7, 7),
            new Pair<>(8, 8),
            new Pair<>(9, 9),
            new Pair<>(10, 10)
    );
    public static final LinkedHashMap<Integer, Integer> extendedCodesInverse = invertMap((Map<Integer, Integer>) extendedCodes);

    public static final Object fourCodes = MapsKt.mapOf(
            new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(4, 4)
    );
    public static final LinkedHashMap<Integer, Integer> fourCodesInverse = invertMap((Map<Integer, Integer>) fourCodes);

    /**
     * Here 0→0 is a real entry, listed last, so key 0 and value 0 both resolve normally in this
     * table and in its inverse.
     */
    public static final Object fiveCodes = MapsKt.mapOf(new Pair<>(1, 1),
            new Pair<>(2, 2),
            new Pair<>(3, 3),
            new Pair<>(0, 0)
    );
    public static final LinkedHashMap<Integer, Integer> fiveCodesInverse = invertMap((Map<Integer, Integer>) fiveCodes);

    public static final Object sixCodes = MapsKt.mapOf(new Pair<>(1, 1),
            new Pair<>(2, 2),
            pairOf(3, 3)
    );
    public static final LinkedHashMap<Integer, Integer> sixCodesInverse = invertMap((Map<Integer, Integer>) sixCodes);

    public static final Object twoCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2)
    );
    public static final LinkedHashMap<Integer, Integer> twoCodesInverse = invertMap((Map<Integer, Integer>) twoCodes);

    public static final Object threeVariantCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3)
    );
    public static final LinkedHashMap<Integer, Integer> threeVariantCodesInverse = invertMap((Map<Integer, Integer>) threeVariantCodes);

    public static final Object fourVariantCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3),
            pairOf(4, 4),
            pairOf(5, 5),
            pairOf(6, 6)
    );
    public static final LinkedHashMap<Integer, Integer> fourVariantCodesInverse = invertMap((Map<Integer, Integer>) fourVariantCodes);

    public static final Object wideCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3),
            pairOf(4, 4)
    );
    public static final LinkedHashMap<Integer, Integer> wideCodesInverse = invertMap((Map<Integer, Integer>) wideCodes);

    public static final Object altCodes = null;

    /**
     * Built from its own inline table, not from altCodes, which holds null; keys 0 to 5 map to
     * themselves, so the result equals the table it inverts.
     */
    public static final LinkedHashMap<Integer, Integer> altCodesInverse = invertMap(MapsKt.mapOf(pairOf(0, 0),
            pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3),
            pairOf(4, 4),
            pairOf(5, 5)
    ));

    public static final Object fiveAltCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3),
            pairOf(4, 4),
            pairOf(5, 5),
            pairOf(6, 6),
            pairOf(7, 7)
    );
    public static final LinkedHashMap<Integer, Integer> fiveAltCodesInverse = invertMap((Map<Integer, Integer>) fiveAltCodes);

    /**
     * Keys run without gaps from 1 to 67 and the values are a reordering of the same range, e.g.
     * 4→1, 24→62 and 1→26.
     */
    public static final Object lengthCodes = MapsKt.mapOf(
            pairOf(1, 26),
            pairOf(2, 27),
            pairOf(3, 28),
            pairOf(4, 1),
            pairOf(5, 29),
            pairOf(6, 2),
            pairOf(7, 3),
            pairOf(8, 4),
            pairOf(9, 30),
            pairOf(10, 31),
            pairOf(11, 32),
            pairOf(12, 33),
            pairOf(13, 5),
            pairOf(14, 6),
            pairOf(15, 7),
            pairOf(16, 8),
            pairOf(17, 34),
            pairOf(18, 9),
            pairOf(19, 10),
            pairOf(20, 11),
            pairOf(21, 12),
            pairOf(22, 13),
            pairOf(23, 35),
            pairOf(24, 62),
            pairOf(25, 36),
            pairOf(26, 37),
            pairOf(27, 38),
            pairOf(28, 39),
            pairOf(29, 40),
            pairOf(30, 41),
            pairOf(31, 42),
            pairOf(32, 43),
            pairOf(33, 44),
            pairOf(34, 45),
            pairOf(35, 46),
            pairOf(36, 47),
            pairOf(37, 48),
            pairOf(38, 64),
            pairOf(39, 67),
            pairOf(40, 14),
            pairOf(41, 49),
            pairOf(42, 50),
            pairOf(43, 51),
            pairOf(44, 66),
            pairOf(45, 15),
            pairOf(46, 16),
            pairOf(47, 17),
            pairOf(48, 52),
            pairOf(49, 53),
            pairOf(50, 54),
            pairOf(51, 55),
            pairOf(52, 18),
            pairOf(53, 19),
            pairOf(54, 20),
            pairOf(55, 57),
            pairOf(56, 58),
            pairOf(57, 59),
            pairOf(58, 56),
            pairOf(59, 60),
            pairOf(60, 21),
            pairOf(61, 61),
            pairOf(62, 22),
            pairOf(63, 23),
            pairOf(64, 24),
            pairOf(65, 63),
            pairOf(66, 25),
            pairOf(67, 65)
    );
    /**
     * Reverses lengthCodes, so get(1) is 4, get(62) is 24 and get(26) is 1; every number from 1 to
     * 67 appears once as a key.
     */
    public static final LinkedHashMap<Integer, Integer> lengthCodesInverse = invertMap((Map<Integer, Integer>) lengthCodes);

    /**
     * Most keys map to a value one higher (2→3, 3→4, 4→5, 5→6), while 1 maps to itself.
     */
    public static final Object pairCodes = MapsKt.mapOf(
            pairOf(2, 3),
            pairOf(1, 1),
            pairOf(4, 5),
            pairOf(3, 4),
            pairOf(5, 6)
    );
    /**
     * Holds 3→2, 1→1, 5→4, 4→3 and 6→5, so get(5) is 4 and get(2) is null because 2 is never a
     * value in pairCodes.
     */
    public static final LinkedHashMap<Integer, Integer> pairCodesInverse = invertMap((Map<Integer, Integer>) pairCodes);

    public static final Object triCodes = MapsKt.mapOf(pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3)
    );
    public static final LinkedHashMap<Integer, Integer> triCodesInverse = invertMap((Map<Integer, Integer>) triCodes);

    /**
     * Both fields hold null, so any reader must check for null before casting or iterating.
     */
    public static final Object fullCodes = null;
    public static final Object fullCodesInverse = null;

    static {
        // The inverted table is built but not kept.
        invertMap(MapsKt.mapOf(pairOf(1, 1),
                pairOf(2, 2),
                pairOf(3, 3),
                pairOf(4, 4),
                pairOf(5, 5),
                pairOf(6, 6),
                pairOf(7, 7),
                pairOf(8, 8),
                pairOf(9, 9),
                pairOf(10, 10),
                pairOf(11, 11),
                pairOf(12, 12),
                pairOf(13, 13),
                pairOf(14, 14)
        ));
    }

    /**
     * Holds null; nothing below assigns the table built in the next static block to it.
     */
    public static final Object extraCodesInverse = null;

    static {
        // The inverted table is built but not kept.
        invertMap(MapsKt.mapOf(pairOf(2, 2),
                pairOf(7, 7),
                pairOf(6, 6),
                pairOf(9, 9),
                pairOf(10, 10),
                pairOf(11, 11),
                pairOf(3, 3),
                pairOf(8, 8),
                pairOf(4, 4),
                pairOf(1, 1),
                pairOf(12, 12),
                pairOf(5, 5)
        ));
    }

    /**
     * Although built by invertMap, every pair maps 0 to 8 onto itself, so orderedCodes has the
     * same contents as the table passed in; its iteration order follows that table's.
     */
    public static final LinkedHashMap<Integer, Integer> orderedCodes = invertMap(MapsKt.mapOf(pairOf(0, 0),
            pairOf(1, 1),
            pairOf(2, 2),
            pairOf(3, 3),
            pairOf(4, 4),
            pairOf(5, 5),
            pairOf(6, 6),
            pairOf(7, 7),
            pairOf(8, 8)
    ));

    /**
     * Returns a new LinkedHashMap that swaps key and value for each entry of source and leaves
     * source unchanged. Entries are inserted in source's iteration order, so the result iterates
     * in that same order. A null source throws NullPointerException at the first entrySet call.
     */
    public static LinkedHashMap<Integer, Integer> invertMap(Map<Integer, Integer> source) {
        // The value from MapsKt.mapCapacity is only used as the starting capacity of the new map; it does not
        // limit how many entries the map can hold.
        final int capacity1 = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(source.entrySet(), 10));
        // Takes at least 16, so for example a result of 4 becomes 16 while 20 stays 20; this
        // changes only the initial sizing, never the contents.
        final int capacity = capacity1 < 16 ? 16 : capacity1;
        final LinkedHashMap<Integer, Integer> inverted = new LinkedHashMap<>(capacity);
        for (Map.Entry<Integer, Integer> entry : source.entrySet()) {
            // If two source keys share a value, the later one overwrites the earlier, e.g. {1→7,
            // 2→7} yields {7→2}, and the entry keeps the position where 7 was first inserted.
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }
}

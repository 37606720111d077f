/*
 * Parses version strings into nested item lists and orders them. parse lowercases the text and
 * splits it at '.', at '-' and wherever digits and letters meet. Numbers are stored as int, long
 * or BigInteger items by digit count, and letters become qualifier string items, while '-' and
 * digit/letter switches open nested lists. Trailing zero or empty items are then removed, so
 * "1.0.0" and "1" compare and hash as equal. Comparison walks two lists in step with a missing
 * item passed as null, and each item type ranks itself against null and against the other types.
 */
package app.text;

import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * 修订号
 */
public class Version implements Comparable {
    /**
     * The string as given, before lowercasing; toString returns it.
     */
    public String text;
    /**
     * Root list built by parse.
     */
    public ItemList items;

    public Version(final String version) {
        parse(version);
    }

    // 数字版本号区间
    // 1. 不超过 9 个字符，使用 int 数字存储
    // 2. 不超过 18 个字符，使用 long 数字存储
    // 3. 否则使用 bigint
    public static Item2 parseItem(final boolean isDigit, final String buffer) {
        // Example: "00123" strips to "123", which becomes an IntItem, while 12 digits become a
        // LongItem and 20 become a BigIntItem. Nine digits stay below the int limit and eighteen
        // below the long limit.
        if (isDigit) {
            final String buf = stripLeadingZeros(buffer);
            if (buf.length() <= 9) {
                return new IntItem(buf);
            } else if (buf.length() <= 18) {
                return new LongItem(buf);
            } else {
                return new BigIntItem(buf);
            }
        } else {
            // Passes false for followedByDigit, so single letters are not expanded here.
            return new StringItem(buffer, false);
        }
    }


    /**
     * "0042" gives "42", and null or empty gives "0". A string of only zeros such as "000" comes
     * back unchanged and still parses to 0.
     */
    public static String stripLeadingZeros(String buf) {
        if (buf == null || buf.isEmpty()) {
            return "0";
        } else {
            for (int i = 0; i < buf.length(); ++i) {
                char c = buf.charAt(i);
                if (c != '0') {
                    return buf.substring(i);
                }
            }
        }
        return buf;
    }

    /**
     * 版本对比
     *
     * @param version 版本号
     * @return 对比结果
     */
    public int compare(Version version) {
        // Negative, zero or positive, from the root lists' comparison.
        return items.compareTo2(version.items);
    }

    public final void parse(String version) {
        this.text = version;

        // A new root list, so calling parse again replaces earlier content.
        items = new ItemList();

        // Locale.ENGLISH keeps case mapping independent of the device locale.
        version = version.toLowerCase(Locale.ENGLISH);

        ItemList list = items;

        // Every list created is pushed here so the final pass can trim each of them.
        Deque<Item2> stack = new ArrayDeque<Item2>();
        stack.push(list);

        // Kind of the current run of characters; it is not reset at '.' or '-'.
        boolean isDigit = false;

        int startIndex = 0;

        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);

            if (c == '.') {
                // An empty segment, such as the middle of "1..2", becomes 0.
                if (i == startIndex) {
                    list.add(IntItem.ZERO);
                } else {
                    list.add(parseItem(isDigit, version.substring(startIndex, i)));
                }
                startIndex = i + 1;
            } else if (c == '-') {
                if (i == startIndex) {
                    list.add(IntItem.ZERO);
                } else {
                    list.add(parseItem(isDigit, version.substring(startIndex, i)));
                }
                startIndex = i + 1;

                // '-' opens a sublist inside the current list, and later items go there, so "1-2"
                // parses to [1,[2]].
                list.add(list = new ItemList());
                stack.push(list);

            } else if (Character.isDigit(c)) {
                // A letter run ending at a digit is a qualifier. If the current list already has
                // items, the qualifier opens its own sublist first, and the digits that follow go
                // into a further sublist. Example: "1.0.rc1" gives [1,0,[rc,[1]]].
                if (!isDigit && i > startIndex) {
                    if (!list.isEmpty()) {
                        list.add(list = new ItemList());
                        stack.push(list);
                    }
                    list.add(new StringItem(version.substring(startIndex, i), true));
                    list.add(list = new ItemList());
                    stack.push(list);
                    startIndex = i;
                }
                isDigit = true;
            } else {
                // A digit run ending at a letter is stored as a number, and what follows goes into
                // a new sublist, so "1a" gives [1,[a]].
                if (isDigit && i > startIndex) {
                    list.add(parseItem(true, version.substring(startIndex, i)));
                    list.add(list = new ItemList());
                    stack.push(list);
                    startIndex = i;
                }
                isDigit = false;
            }
        }

        // Stores the last run, since the loop only stores a run when a separator or a kind switch
        // ends it.
        if (version.length() > startIndex) {
            if (!isDigit && !list.isEmpty()) {
                list.add(list = new ItemList());
                stack.push(list);
            }

            list.add(parseItem(isDigit, version.substring(startIndex)));
        }

        // Pops innermost lists first, so a list emptied by trimming counts as null when its parent
        // is trimmed. Example: "1.0-final" parses to [1,0,[""]] and trims to [1].
        while (!stack.isEmpty()) {
            list = (ItemList) stack.pop();
            list.removeTrailingEmpty();
        }
    }

    @Override
    public int compareTo(Object object) {
        // Throws ClassCastException for anything that is not a Version.
        return compare((Version) object);
    }

    @Override
    public boolean equals(Object o) {
        // Compares parsed items, not text, so "1.0" equals "1" and hashCode stays consistent with
        // this.
        return (this == o) || (o instanceof Version && items.equals((((Version) o).items)));
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * The type codes let each compareTo2 switch on the other item's kind before casting it.
     */
    public interface Item2 {

        int BIGINTEGER_ITEM = 0;

        int STRING_ITEM = 1;

        int LIST_ITEM = 2;

        int INT_ITEM = 3;

        int LONG_ITEM = 4;

        int compareTo2(Item2 item);

        int getType();

        boolean isNull();

    }

    // 列表结构
    public static class ItemList extends ArrayList<Item2> implements Item2 {

        @Override
        public int compareTo2(final Item2 item) {
            // Against an absent item, the first element that differs from null decides the result.
            if (item == null) {
                if (size() == 0) {
                    return 0; // 1.0 == 1.0
                } else {
                    for (Item2 i : this) {
                        int result = i.compareTo2(null);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            }

            // A list ranks above qualifiers and below every number item.
            switch (item.getType()) {
                case BIGINTEGER_ITEM:
                    return -1;
                case STRING_ITEM:
                    return 1; // 列表大于字符
                case LIST_ITEM:
                    Iterator<Item2> left = iterator();
                    Iterator<Item2> right = ((ItemList) item).iterator();

                    while (left.hasNext() || right.hasNext()) {
                        Item2 l = left.hasNext() ? left.next() : null;
                        Item2 r = right.hasNext() ? right.next() : null;

                        // if this is shorter, then invert the compare and mul with -1
                        int result = l == null ? (r == null ? 0 : -1 * r.compareTo2(l)) : l.compareTo2(r);

                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                case INT_ITEM:
                case LONG_ITEM:
                    return -1;
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public boolean isNull() {
            // An empty list counts as null, so it is trimmed and matches a missing item.
            return (size() == 0); // 1.0 == 1
        }

        /**
         * Scans from the end and removes null items, stepping past non-empty sublists and stopping
         * at the first non-null plain item. Example: [1,0,[rc]] becomes [1,[rc]], so "1.0-rc"
         * equals "1-rc".
         */
        public void removeTrailingEmpty() {
            for (int i = size() - 1; i >= 0; i--) {
                Item2 item = get(i);

                if (item.isNull()) {
                    this.remove(i);
                } else if (!(item instanceof ItemList)) {
                    break;
                }
            }
        }

        @Override
        public int getType() {
            return Item2.LIST_ITEM;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            for (Item2 item : this) {
                if (buffer.length() > 0) {
                    // A nested list is written after '-' and any other item after '.'.
                    buffer.append((item instanceof ItemList) ? '-' : '.');
                }
                buffer.append(item);
            }
            return buffer.toString();
        }
    }

    // 字符
    public static class StringItem implements Item2 {

        /**
         * Order ranks the known qualifiers. The empty string stands for a plain release at index
         * 5, so alpha to snapshot rank below a release and sp above it.
         */
        public static final List QUALIFIERS = Arrays.asList("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");

        /**
         * Maps release words to the empty qualifier and cr to rc.
         */
        public static final Properties ALIASES = new Properties();

        static {
            ALIASES.put("ga", "");
            ALIASES.put("final", "");
            ALIASES.put("release", "");
            ALIASES.put("cr", "rc");
        }

        /**
         * A comparable value for the empty-string qualifier. This one is used to determine if a given qualifier makes
         * the version older than one without a qualifier, or more recent.
         */
        public static final String DEFAULT_INDEX = String.valueOf(QUALIFIERS.indexOf(""));

        public final String value;

        public StringItem(String value, boolean followedByDigit) {
            // Expands a single letter only when a digit follows, so "a1" becomes alpha but the "a"
            // in "1a" is left as it is.
            if (followedByDigit && value.length() == 1) {
                // a1 = alpha-1, b1 = beta-1, m1 = milestone-1
                switch (value.charAt(0)) {
                    case 'a':
                        value = "alpha";
                        break;
                    case 'b':
                        value = "beta";
                        break;
                    case 'm':
                        value = "milestone";
                        break;
                }
            }
            // Aliases are applied after the expansion, and an unknown value maps to itself.
            this.value = ALIASES.getProperty(value, value);
        }

        /**
         * 修订后缀的可比较键
         * <br>已知后缀为其序号，未知后缀为 "列表长度-后缀"
         *
         * @param qualifier 修订号
         * @return 可比较键
         */
        public static String canonicalize(String qualifier) {
            List aliases = QUALIFIERS;
            // Example: "rc" gives "3" and "foo" gives "7-foo". Known ranks are single digits, so
            // string order matches numeric order, and unknown qualifiers sort after all known ones
            // and alphabetically among themselves.
            int pos = aliases.indexOf(qualifier);

            return pos == -1 ? (aliases.size() + "-" + qualifier) : String.valueOf(pos);
        }

        @Override
        public int compareTo2(Item2 item) {
            if (item == null) {
                // Against an absent item, the qualifier is ranked against a plain release, so
                // "1-alpha" < "1" and "1-sp" > "1".
                return canonicalize(value).compareTo(DEFAULT_INDEX);
            }
            switch (item.getType()) {
                case BIGINTEGER_ITEM:
                    // Qualifiers rank below every other item type.
                    return -1; // 1.any < 1.1 ?

                case STRING_ITEM:
                    return canonicalize(value).compareTo(canonicalize(((StringItem) item).value));

                case LIST_ITEM:
                    return -1; // 1.any < 1-1

                case INT_ITEM:
                case LONG_ITEM:
                    return -1;

                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public boolean isNull() {
            // Release words ("", ga, final, release) count as null and are trimmed after parsing.
            return (canonicalize(value).compareTo(DEFAULT_INDEX) == 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StringItem that = (StringItem) o;

            return value.equals(that.value);
        }

        @Override
        public int getType() {
            return Item2.STRING_ITEM;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    // 大数字
    public static class BigIntItem implements Item2 {

        public final BigInteger value;

        public BigIntItem(String buf) {
            this.value = new BigInteger(buf);
        }

        @Override
        public int compareTo2(Item2 item) {
            if (item == null) {
                // A zero value equals an absent item, and any other value is greater.
                return BigInteger.ZERO.equals(value) ? 0 : 1; // 1.0 == 1, 1.1 > 1
            }

            switch (item.getType()) {
                case BIGINTEGER_ITEM:
                    return value.compareTo(((BigIntItem) item).value);
                case STRING_ITEM:
                case LIST_ITEM:
                case INT_ITEM:
                case LONG_ITEM:
                    // Ranks above every other type, since it holds more digits than any of them.
                    return 1; // 1.1 > 1-sp

                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public boolean isNull() {
            return BigInteger.ZERO.equals(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BigIntItem bigIntItem = (BigIntItem) o;

            return value.equals(bigIntItem.value);
        }

        @Override
        public int getType() {
            return Item2.BIGINTEGER_ITEM;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    // 长整数
    public static class LongItem implements Item2 {

        public final long value;

        public LongItem(String buf) {
            this.value = Long.parseLong(buf);
        }

        @Override
        public int compareTo2(Item2 item) {
            if (item == null) {
                return (value == 0) ? 0 : 1; // 1.0 == 1, 1.1 > 1
            }
            switch (item.getType()) {
                case BIGINTEGER_ITEM:
                    // Stripped longs have more digits than ints and fewer than big integers, which
                    // fixes their place between the two.
                    return -1;
                case STRING_ITEM:
                case LIST_ITEM:
                case INT_ITEM:
                    return 1; // 1.1 > 1-sp
                case LONG_ITEM:
                    long itemValue = ((LongItem) item).value;
                    return (value < itemValue) ? -1 : ((value == itemValue) ? 0 : 1);
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public boolean isNull() {
            return (value == 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LongItem that = (LongItem) o;

            return value == that.value;
        }

        @Override
        public int getType() {
            return Item2.LONG_ITEM;
        }

        @Override
        public int hashCode() {
            // Folds the high and low 32 bits together, the same hash Long uses.
            return (int) (value ^ (value >>> 32));
        }

        @Override
        public String toString() {
            return Long.toString(value);
        }
    }

    // Int 类型
    public static class IntItem implements Item2 {
        public final int value;

        public IntItem() {
            this.value = 0;
        }

        public IntItem(String buf) {
            this.value = Integer.parseInt(buf);
        }

        @Override
        public int compareTo2(Item2 item) {
            if (item == null) {
                return (value == 0) ? 0 : 1; // 1.0 == 1, 1.1 > 1
            }

            switch (item.getType()) {
                case STRING_ITEM:
                case LIST_ITEM:
                    // Numbers rank above qualifiers and lists, so "1.1" > "1-sp".
                    return 1; // 1.1 > 1-sp
                case INT_ITEM:
                    int itemValue = ((IntItem) item).value;
                    return (value < itemValue) ? -1 : ((value == itemValue) ? 0 : 1);
                case BIGINTEGER_ITEM:
                case LONG_ITEM:
                    // An int has fewer significant digits than a long or big integer, so it is
                    // smaller.
                    return -1;
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public boolean isNull() {
            return value == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IntItem intItem = (IntItem) o;

            return value == intItem.value;
        }

        @Override
        public int getType() {
            return Item2.INT_ITEM;
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }

        /**
         * Shared zero used by parse for empty segments; its value is final, so one instance serves
         * every use.
         */
        public static final IntItem ZERO = new IntItem();
    }
}

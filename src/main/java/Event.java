/**
 * A text: a growable run of characters, as the texts engine {@link Ui} reads and draws it.
 *
 * <p>A text may hold numbered places, <code>{0}</code>, <code>{1}</code> and so on, that
 * the format methods fill.</p>
 */
public final class Event
{
    /**
     * Capacity is chars.length; only the first length characters count, and the rest may hold
     * leftovers of a shortened text.
     */
    private char[] chars;
    private int length;
    private int flags;

    /**
     * Creates an empty text.
     *
     * @param capacity initial capacity in characters
     * @param flags value kept for {@link #getFlags()}
     */
    public Event(int capacity, int flags) {
        // At least one slot, so a text created with capacity 0 still has an array to copy into and
        // grow.
        this.chars = new char[Math.max(capacity, 1)];
        this.flags = flags;
    }

    /**
     * Creates a text holding the characters of a string.
     *
     * @param text initial characters
     */
    public Event(String text) {
        // The text must not be null: its length is read before append could skip it.
        this(text.length(), 0);
        append(text);
    }

    /**
     * Makes room for more characters.
     *
     * @param extra number of characters to be added
     */
    private void ensureCapacity(int extra) {
        if (length + extra > chars.length) {
            // Doubles, or grows to exactly what is needed if that is more: capacity 10, length 8,
            // extra 5 gives 20.
            char[] grown = new char[Math.max(chars.length << 1, length + extra)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    /**
     * Appends the characters of a string.
     *
     * @param text characters to add; null adds nothing
     * @return this text
     */
    public Event append(String text) {
        if (text != null) {
            ensureCapacity(text.length());
            text.getChars(0, text.length(), chars, length);
            length += text.length();
        }
        return this;
    }

    /**
     * Appends a number in decimal.
     *
     * @param value number to add
     * @return this text
     */
    public Event append(int value) {
        return append(String.valueOf(value));
    }

    /**
     * Appends the characters of another text.
     *
     * @param text characters to add; null adds nothing
     * @return this text
     */
    public Event append(Event text) {
        if (text != null) {
            ensureCapacity(text.length);
            System.arraycopy(text.chars, 0, chars, length, text.length);
            length += text.length;
        }
        return this;
    }

    /**
     * Cuts or pads the text to a length.
     *
     * @param newLength new length in characters
     */
    public void setLength(int newLength) {
        // A shorter length gives a negative extra, which grows nothing; the cut characters stay in
        // the array but are no longer read.
        ensureCapacity(newLength - length);
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    /**
     * Returns the length of the text.
     *
     * @return number of characters
     */
    public int length() {
        return length;
    }

    /**
     * Returns a character of the text.
     *
     * @param index character index
     * @return the character
     */
    public char charAt(int index) {
        return chars[index];
    }

    /**
     * Returns the flags given at creation.
     *
     * @return flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Compares the characters of two texts.
     *
     * @param other text to compare with
     * @return 0 when both hold the same characters, else the difference of the first
     *         characters that differ, or of the lengths
     */
    public int compareTo(Event other) {
        int n = Math.min(length, other.length);
        for (int i = 0; i < n; i++) {
            if (chars[i] != other.chars[i]) {
                // The difference of the char values: "ab" against "ac" gives -1, and "ab" against
                // "abc" also gives -1, from the lengths.
                return chars[i] - other.chars[i];
            }
        }
        return length - other.length;
    }

    /**
     * Returns the characters as a string.
     *
     * @return the text
     */
    public String toString() {
        return new String(chars, 0, length);
    }

    /**
     * Fills place {0} with a number.
     *
     * @param value number
     * @return the filled text, a new one
     */
    public Event format(int value) {
        return format(new Event[] { new Event(String.valueOf(value)) });
    }

    /**
     * Fills place {0} with a string.
     *
     * @param value string; null leaves the place empty
     * @return the filled text, a new one
     */
    public Event format(String value) {
        return format(new Event[] { new Event(value == null? "": value) });
    }

    /**
     * Fills the numbered places: {n} takes values[n]; a place without a value stays empty.
     *
     * @param values texts for the places
     * @return the filled text, a new one
     */
    public Event format(Event[] values) {
        // Spare room of 16 characters, so short values fill in without growing the array.
        Event out = new Event(length + 16, flags);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int end = i + 2;
            // A place is exactly '{', one digit, '}'. Checking end < length first keeps chars[end]
            // inside the text. "{10}" is not a place and is copied as it stands.
            if (c == '{' && end < length && chars[end] == '}' && chars[i + 1] >= '0' && chars[i + 1] <= '9') {
                int place = chars[i + 1] - '0';
                // A place with no value is dropped: neither its characters nor a value are
                // written.
                if (place < values.length) {
                    out.append(values[place]);
                }
                // With the loop's i++, this moves on to the character after '}'.
                i = end;
            } else {
                out.ensureCapacity(1);
                out.chars[out.length++] = c;
            }
        }
        return out;
    }
}

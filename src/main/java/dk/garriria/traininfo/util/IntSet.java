/*
 * A sorted set of ints written as ascending comma-separated text, so {12, 3} becomes "3,12", which
 * fromString reads back.
 */
package dk.garriria.traininfo.util;

import java.util.TreeSet;

public class IntSet extends TreeSet<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i : this) {
            if (sb.length()>0) sb.append(",");
            sb.append(i);
        }
        return sb.toString();
    }

    public void fromString(String intStr) {
        // Clearing first makes the result match the string exactly.
        clear();
        for (String istr : intStr.split(",")) {
            add(Integer.parseInt(istr));
        }
    }
}

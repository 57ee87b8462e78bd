package com.talnora.android.followme;

/**
 * Orders strings the way people read them: runs of digits compare by their number ("A2" before
 * "A10"), everything else compares without regard to case.
 */
public class HumanComparer {

	/** Negative, zero or positive as a sorts before, with or after b; null sorts first. */
	public static int compareStringTo(String a, String b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (isDigit(ca) && isDigit(cb)) {
				int startA = i;
				int startB = j;
				while (i < a.length() && isDigit(a.charAt(i))) {
					i++;
				}
				while (j < b.length() && isDigit(b.charAt(j))) {
					j++;
				}
				// Drops leading zeros, so "007" equals "7"; both runs are already consumed, so the
				// loop carries on after them.
				String numberA = stripLeadingZeros(a.substring(startA, i));
				String numberB = stripLeadingZeros(b.substring(startB, j));
				// Without leading zeros, the longer run is the bigger number.
				if (numberA.length() != numberB.length()) {
					return numberA.length() < numberB.length() ? -1 : 1;
				}
				// Equal lengths make digit order numeric order; no run is parsed into a number, so
				// long runs cannot overflow.
				int result = numberA.compareTo(numberB);
				if (result != 0) {
					return result < 0 ? -1 : 1;
				}
			}
			else {
				// Folding through upper then lower case also matches letters whose cases do not
				// map back one to one.
				char la = Character.toLowerCase(Character.toUpperCase(ca));
				char lb = Character.toLowerCase(Character.toUpperCase(cb));
				if (la != lb) {
					return la < lb ? -1 : 1;
				}
				i++;
				j++;
			}
		}
		// Equal so far: the string with nothing left comes first.
		int restA = a.length() - i;
		int restB = b.length() - j;
		return restA == restB ? 0 : (restA < restB ? -1 : 1);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static String stripLeadingZeros(String digits) {
		int k = 0;
		// Stopping one short keeps the last digit: "000" becomes "0", never empty.
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}

/*
 * Builds fast-scroll sections for a list from the first character of each item, using toString for
 * items that are not CharSequences. Sections keep the order in which a character first appears,
 * and each one remembers the index of its first item.
 */
package widget;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public final class AlphabetIndexer<T> implements SectionIndexer {

	/**
	 * These are parallel lists: entry k of each belongs to section k. Positions rise strictly
	 * because items are scanned in order.
	 */
	private ArrayList<Character> sectionLetters;
	private ArrayList<Integer> sectionPositions;

	/**
	 * For example, ["Apple", "Avocado", "Banana"] gives letters [A, B] and positions [0, 2].
	 * Characters compare exactly, so 'a' and 'A' form two sections, and null or empty items share
	 * the '\0' section.
	 */
	public AlphabetIndexer(List<T> items) {
		sectionLetters = new ArrayList<>(64);
		sectionPositions = new ArrayList<>(64);
		if (items != null) {
			int size = items.size();
			for (int i = 0; i < size; ++i) {
				char ch = firstCharOf(items.get(i));
				if (!sectionLetters.contains(ch)) {
					sectionLetters.add(ch);
					sectionPositions.add(i);
				}
			}
		}
	}

	private static char firstCharOf(Object str) {
		if (str == null) {
			return '\0';
		}
		CharSequence cs;
		if (str instanceof CharSequence) {
			cs = (CharSequence) str;
		}
		else {
			cs = str.toString();
		}
		return cs.length() > 0 ? cs.charAt(0) : '\0';
	}

	/**
	 * Section numbers below zero map to the top, and numbers past the end clamp to the start of
	 * the last section.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		if (sectionIndex <= 0) {
			return 0;
		}
		if (sectionIndex >= sectionPositions.size()) {
			return sectionPositions.get(sectionPositions.size() - 1);
		}
		return sectionPositions.get(sectionIndex);
	}

	/**
	 * Returns the section just before the first one that starts after the position. With positions
	 * [0, 2], position 1 stops at index 1 and yields section 0.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int size = sectionPositions.size();
		for (int i = 0; i < size; i++) {
			if (sectionPositions.get(i) > position) {
				return i - 1;
			}
		}
		// Position lies within the last section
		return size > 0 ? size - 1 : 0;
	}

	@Override
	public Object[] getSections() {
		return sectionLetters.toArray();
	}
}

/*
 * Four assist levels, each with a numeric id, a short display label and a string resource for its
 * tip. up and down move one level at a time and stay put at the top and bottom ends, while
 * getAssit maps a numeric id back to a level.
 */
package com.evtelio.bike.pojo;

import com.evtelio.kupper.R;

public enum Assit {
	CLOSE(0, "N", R.string.control_exercisingmode), ONE(1, "1",
			R.string.control_easymode), TWO(2, "2", R.string.control_fastmode), MAX(
			3, "S", R.string.control_amazingmode);

	public int getId() {
		return id;
	}

	private final int id;

	public String getValue() {
		return value;
	}

	public int getTip() {
		return tip;
	}

	private final String value;
	private final int tip;

	/**
	 * Example: TWO goes to MAX, and MAX stays MAX.
	 */
	public static Assit up(Assit assit) {
		switch (assit) {
		case CLOSE:
			assit = ONE;
			break;
		case ONE:
			assit = TWO;
			break;
		case TWO:
			assit = MAX;
			break;
		case MAX:
			assit = MAX;
			break;
		default:
			break;
		}

		return assit;
	}

	/**
	 * Example: ONE goes to CLOSE, and CLOSE stays CLOSE through the default branch.
	 */
	public static Assit down(Assit assit) {
		switch (assit) {
		case ONE:
			assit = CLOSE;
			break;
		case TWO:
			assit = ONE;
			break;
		case MAX:
			assit = TWO;
			break;
		default:
			break;
		}
		return assit;
	}

	private Assit(int id, String value, int tip) {
		this.value = value;
		this.id = id;
		this.tip = tip;
	}

	/**
	 * Ids 0, 1 and 2 map to their own level; any other id, including negatives and values above 3,
	 * yields MAX.
	 */
	public static Assit getAssit(int id) {
		Assit assit = CLOSE;
		try {
			switch (id) {
			case 0:
				assit = CLOSE;
				break;
			case 1:
				assit = ONE;
				break;
			case 2:
				assit = TWO;
				break;
			default:
				assit = MAX;
			}
		} catch (NumberFormatException e) {
		}
		return assit;
	}
}

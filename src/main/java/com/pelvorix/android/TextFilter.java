/*
 * Case-insensitive substring filter: the filter is trimmed and lowercased when set, and a null or
 * empty filter matches any text.
 */
package com.pelvorix.android;

public class TextFilter {
	
	private String filterText;

	public void setFilter(String text) {
		this.filterText = text != null ? text.trim().toLowerCase() : text;
	}

	public boolean isEmpty() {
		return filterText == null || "".equals(filterText);
	}

	public boolean matches(String text) {
		if (filterText == null || "".equals(filterText)) {
			return true;
		} else {
			text = text.toLowerCase();
		}

		if (text.indexOf(filterText) < 0) {
			return false;
		} else {
			return true;
		}
	}

}

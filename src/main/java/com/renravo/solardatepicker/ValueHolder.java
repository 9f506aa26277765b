/*
 * A mutable pair of an integer code and its label.
 */
package com.renravo.solardatepicker;

class ValueHolder {
	public ValueHolder() {
	}
	
	public ValueHolder(int code, String label) {
		this.code = code;
		this.label = label;
	}
	
	public int code;
	public String label;
}

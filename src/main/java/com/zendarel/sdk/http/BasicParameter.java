/*
 * Holds one name and value pair, fixed at construction, that HttpParameter collects into its list
 * of plain parameters.
 */
package com.zendarel.sdk.http;

/** A plain name=value request parameter. */
public class BasicParameter {
	private String name;
	private String value;

	public BasicParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

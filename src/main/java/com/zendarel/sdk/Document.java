package com.zendarel.sdk;

/** A parsed XML document: an Element whose child is the root element. */
public class Document extends Element {
	public Document() {
		super("");
	}
}

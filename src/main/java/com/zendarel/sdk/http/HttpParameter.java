/*
 * Collects a request's plain parameters, file parameters and headers through add methods that each
 * return the same instance, so calls can be chained. The getters hand out the live list and map
 * rather than copies, so a caller that changes them changes this request.
 */
package com.zendarel.sdk.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A request's parameters, files and headers. */
public class HttpParameter {
	private List<BasicParameter> basicParameters = new ArrayList<BasicParameter>();
	private List<FileParameter> fileParameters = new ArrayList<FileParameter>();
	/**
	 * Keeps headers in insertion order; adding a name a second time replaces its value but keeps
	 * its first position.
	 */
	private Map<String, String> headerMap = new LinkedHashMap<String, String>();

	public HttpParameter addParameter(String name, String value) {
		basicParameters.add(new BasicParameter(name, value));
		return this;
	}

	public HttpParameter addFileParameter(FileParameter param) {
		fileParameters.add(param);
		return this;
	}

	public HttpParameter addHeader(String name, String value) {
		headerMap.put(name, value);
		return this;
	}

	public List<BasicParameter> getBasicParameters() {
		return basicParameters;
	}

	public List<FileParameter> getFileParameters() {
		return fileParameters;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	/**
	 * Only plain and file parameters count here; headers are checked separately by isEmptyHeader.
	 */
	public boolean isAllParameterEmpty() {
		return basicParameters.isEmpty() && fileParameters.isEmpty();
	}

	public boolean isFileParameterEmpty() {
		return fileParameters.isEmpty();
	}

	public boolean isEmptyHeader() {
		return headerMap.isEmpty();
	}
}

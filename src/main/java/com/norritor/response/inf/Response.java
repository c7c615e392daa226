/*
 * Contract for an endpoint: its URL and a parser for its raw reply.
 */
package com.norritor.response.inf;

public interface Response {
	
	String getUrl();
	
	Object getObj(String json);
	
}

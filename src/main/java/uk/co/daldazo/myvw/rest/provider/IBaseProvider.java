/*
 * Request contract: init takes a model for the body, and the other methods supply method,
 * parameters, headers, content type and user agent.
 */
package uk.co.daldazo.myvw.rest.provider;

import java.util.Map;

public interface IBaseProvider<T> {

	public int getRequestMethod();

	public Map<String, String> getParams();

	public void init(T t);

	public byte[] getPayload();

	public String getContentType();
	
	public String getUserAgent();
	
	public Map<String, String> getHeader();
}

/*
 * Ignores the map given to init and supplies no request body.
 */
package uk.co.daldazo.myvw.rest.provider;

import java.util.Map;

public class DefaultRequestProvider extends VWProvider<Map<String, String>>{

	@Override
	public void init(Map<String, String> m) {
	}

	@Override
	public byte[] getPayload() {
		return null;
	}
}

/*
 * Passes the raw response through unchanged, accepting every input as parsable.
 */
package uk.co.daldazo.myvw.rest.parser;

public class VWStringParser implements IBaseParser<String>{

	@Override
	public String parse(String JSON) {
		return JSON;
	}

	@Override
	public boolean isParsable(String JSON) {
		return true;
	}

}

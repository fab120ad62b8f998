package uk.co.daldazo.myvw.rest.parser;

/**
 * Base methods to be implemented for a parser.
 *
 * @param <T>
 *            - T value to be returned.
 */
public interface IBaseParser<T> {

    /**
     * Parse the response.
     *
     * @param response
     *            - response.
     * @return T - targeted value.
     */
    T parse(String response);

    /**
     * Whether the response is parsable.
     *
     * @param response
     *            - response.
     * @return true if parsable.
     */
    boolean isParsable(String response);

}

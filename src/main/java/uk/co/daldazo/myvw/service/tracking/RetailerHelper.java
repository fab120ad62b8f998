/*
 * Sends an asynchronous GET that looks up retailers by dealer number. RetailerListParser parses
 * the body, and the outcome goes straight to the caller's RestResultCallback with no handling
 * here.
 */
package uk.co.daldazo.myvw.service.tracking;

import com.android.volley.Request;

import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.rest.RestHelper;
import uk.co.daldazo.myvw.rest.RestRequest;
import uk.co.daldazo.myvw.rest.RestResultCallback;
import uk.co.daldazo.myvw.rest.parser.cars.RetailerListParser;
import uk.co.daldazo.myvw.rest.provider.DefaultRequestProvider;

/**
 * The Class RetailerHelper.
 */
public class RetailerHelper {

    /**
     * Fetch retailer details.
     *
     * @param dealerNumber the retailer number
     * @param callback     RestResultCallback
     */
    public void fetchRetailerDetails(String dealerNumber, RestResultCallback<?> callback) {
        // String.format inserts the dealer number as given into the dealerNumber query parameter,
        // and max=5 asks for at most five matches.
        String url = String.format(FeedConfig.get("api/retailer/1.7/retailer/retailerByDealerNumber?max=5&dealerNumber=%s"), dealerNumber);
        // The activity is set to null, while the inspection fetch passes one.
        RestRequest.Builder builder = new RestRequest.Builder()
                .setActivity(null)
                .setParserClass(RetailerListParser.class)
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setProvider(new DefaultRequestProvider())
                .setCallback(callback);
        RestHelper.getInstance().requestAsync(builder, false);
    }

}

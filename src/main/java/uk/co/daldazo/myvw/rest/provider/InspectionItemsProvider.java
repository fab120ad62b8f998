/*
 * Serialises inspection items as {"inspectionItems": [{"itemId", "outcomeStatus"}, ...]} in list
 * order; an empty list gives an empty array. getPayload returns null before init.
 */
package uk.co.daldazo.myvw.rest.provider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.util.Log;

public class InspectionItemsProvider extends VWProvider<List<InspectionItem>> {

	private JSONObject parent;

	@Override
	public void init(List<InspectionItem> items) {
		
        parent = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			// A null list throws a NullPointerException here, which the JSONException handler does
			// not catch.
			for (InspectionItem inspectionItem : items) {
				JSONObject inspectionItems = new JSONObject();
				inspectionItems.put("itemId", inspectionItem.getItemId());
				inspectionItems.put("outcomeStatus",inspectionItem.getOutcomeStatus());
				jsonArray.put(inspectionItems);
			}
			
			parent.put("inspectionItems",jsonArray);
		} catch (JSONException e) {
			Log.e("Error while creating json",e);
		}
		
	}

	@Override
	public byte[] getPayload() {	
		
		if(parent==null)
			return null;
		return parent.toString().getBytes();
	}

}

/*
 * A single-method callback that hands a JSONObject to its implementer.
 */
package com.Belvonex.main.activities;

import org.json.JSONObject;

public interface ServerResponse {
	public void getResponse(JSONObject jObj);
}

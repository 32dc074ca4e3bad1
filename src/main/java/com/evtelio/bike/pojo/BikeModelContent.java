/*
 * API response wrapping a list of bike model content items in a public field.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;
import java.util.List;

public class BikeModelContent extends ApiResponse implements Serializable {
	
	public List<BikeModelContentItem> content;
}

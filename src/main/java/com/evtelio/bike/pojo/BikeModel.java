/*
 * API response describing a bike model by id and model text, with its list of content items in
 * public fields.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;
import java.util.List;

public class BikeModel extends ApiResponse implements Serializable {
	public int id;
	public String model;
	public List<BikeModelItem> content;
}
